/*
 * Exercises public file transfers through LCFileManager and the signed-up user's private drive
 * through LCPrivateFileManager, and checks the results in FilesApi's maps, which the tests read
 * and seed directly. Each call gets a callback adapter (saved, deleted, downloaded, gotData,
 * batchCopied, batchMoved, got) that fills a Done, and await runs the main looper until the
 * callback fires. Private tests first call signUp, whose user id selects the drive map; upload
 * writes content to a temporary file and saves it plainly or encrypted. Setting FilesApi.hold to a
 * latch holds transfers back so that cancelling can be tested, and release lets them go on.
 */
package as.leap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Pair;

import as.leap.exception.LCException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import stub.FilesApi;
import unnamed.FileCommand;

/** Public files (LCFileManager) and the user's private drive (LCPrivateFileManager). */
public class FilesTest extends BackendTest {

    /**
     * Source files for uploads and target paths for downloads; JUnit deletes the folder after each
     * test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Shared content; the phrase "private words" is what the encrypted upload must not show in
     * plain text.
     */
    private static final byte[] TEXT = "some private words".getBytes(StandardCharsets.UTF_8);

    // ---------------------------------------------------------------- public files

    @Test
    public void uploadPublicFileWithProgress() {
        // The MIME type is given here; publicUploadWithoutMimeTypeSendsTheFallbackType covers the
        // case without one.
        LCFile file = new LCFile("hello.txt", TEXT, "text/plain");
        Progress progress = new Progress();
        Done<Void> done = new Done<>();
        LCFileManager.saveInBackground(file, saved(done), progress);

        assertNull(await(done).error);
        // The server puts a prefix in front of the name, so only the "-hello.txt" ending is fixed.
        assertTrue(file.getName().endsWith("-hello.txt"));
        // The URL is the file server, then "/files/", then the stored name.
        assertEquals(backend.fileServer() + "/files/" + file.getName(), file.getUrl());
        assertFalse(file.isDirty());
        // The progress callback must reach 100 by the end of the upload.
        assertEquals(100, progress.last);
        FilesApi.Entry stored = FilesApi.publicFiles.get(file.getName());
        assertArrayEquals(TEXT, stored.bytes);
        assertEquals("text/plain", stored.contentType);
    }

    @Test
    public void savingAnObjectUploadsItsFileFirst() throws Exception {
        // The file is only attached, not uploaded; saving the object must upload it first.
        LCFile file = new LCFile("attached.txt", TEXT);
        LCObject object = new LCObject("Note");
        object.put("attachment", file);
        Done<Void> done = new Done<>();
        LCDataManager.saveInBackground(object, saved(done));

        assertNull(await(done).error);
        assertArrayEquals(TEXT, FilesApi.publicFiles.get(file.getName()).bytes);
        // The stored row holds the uploaded name, so the upload finished before the object was
        // written.
        JSONObject row = backend.table("Note").get(object.getObjectId());
        assertEquals(file.getName(), row.getJSONObject("attachment").getString("name"));
    }

    @Test
    public void getDataDownloadsOnceThenReadsTheLocalCopy() {
        String name = seedPublicFile();
        // Built from name and URL only, so getData has to download the bytes.
        LCFile file = new LCFile(name, backend.fileServer() + "/files/" + name);
        Progress progress = new Progress();
        Done<byte[]> done = new Done<>();
        LCFileManager.getDataInBackground(file, gotData(done), progress);

        assertArrayEquals(TEXT, await(done).value);
        assertEquals(100, progress.last);
        // After the download, the local handle holds the same bytes.
        assertArrayEquals(TEXT, file.getLocalHandle().tryReadBytes());

        // Gone from the server, the bytes still come from the local copy.
        FilesApi.publicFiles.remove(name);
        Done<byte[]> again = new Done<>();
        // A new LCFile with the same name and URL still gets the bytes, so the local copy is found
        // from those values and not from the first object.
        LCFileManager.getDataInBackground(new LCFile(name, file.getUrl()), gotData(again));
        assertArrayEquals(TEXT, await(again).value);
    }

    @Test
    public void missingPublicFileGivesTheServerErrorAndFreesTheLocalFile() throws Exception {
        // A fresh random name the server does not have.
        LCFile file = new LCFile("gone.txt", backend.fileServer() + "/files/" + backend.newId() + "-gone.txt");
        Done<byte[]> done = new Done<>();
        LCFileManager.getDataInBackground(file, gotData(done));

        // The server's error reaches the callback as code 101.
        assertEquals(101, await(done).error.getCode());
        String local = file.getLocalHandle().getFile().getAbsolutePath();
        // Scans the process's open descriptors (Linux /proc); none may still point at the local
        // copy's path, so the failed download closed its file.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                assertFalse(Files.readSymbolicLink(fd.toPath()).toString().startsWith(local));
            } catch (IOException closedMeanwhile) {
            }
        }
    }

    @Test
    public void brokenDownloadLeavesNoLocalCopy() throws Exception {
        // A one-connection loopback server that gives a broken answer.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket socket = server.accept()) {
                    socket.getInputStream().read(new byte[8192]);
                    // Sends a chunked header and one chunk, then closes without the end chunk, so
                    // the body ends early.
                    socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n"
                            + "4\r\npart\r\n").getBytes(StandardCharsets.US_ASCII));
                } catch (IOException ignored) {
                }
            }).start();
            LCFile file = new LCFile(backend.newId() + "-broken.txt", "http://127.0.0.1:" + server.getLocalPort() + "/broken.txt");
            Done<byte[]> done = new Done<>();
            LCFileManager.getDataInBackground(file, gotData(done));

            assertNotNull(await(done).error);
            // The failed download leaves no local file behind.
            assertFalse(file.getLocalHandle().getFile().exists());
        }
    }

    @Test
    public void deletePublicFileByName() {
        String name = seedPublicFile();
        Done<Void> done = new Done<>();
        // Runs the delete command directly with FileCommand, without the manager.
        new FileCommand<>(Command.Operation.DELETE, new LCFile(name, backend.fileServer() + "/files/" + name), null)
                .submitAsync(deleted(done));

        assertNull(await(done).error);
        assertFalse(FilesApi.publicFiles.containsKey(name));
    }

    @Test
    public void cancelledPublicTransfersDeliverNothing() {
        // The latch holds the transfers, so both downloads are still open when they are cancelled.
        FilesApi.hold = new CountDownLatch(1);
        LCFile one = newPublicDownload();
        LCFile two = newPublicDownload();
        Done<byte[]> doneOne = new Done<>();
        Done<byte[]> doneTwo = new Done<>();
        LCFileManager.getDataInBackground(one, gotData(doneOne));
        LCFileManager.getDataInBackground(two, gotData(doneTwo));
        // Task ids appear once the downloads are under way, which is when they can be cancelled.
        waitUntil(() -> one.getTaskId() != null && two.getTaskId() != null);

        // One is cancelled by file, then cancel() with no argument cancels all the rest.
        LCFileManager.cancel(one);
        LCFileManager.cancel();
        release();
        // Downloads run one after another, so once a later one is delivered the two are over.
        Done<byte[]> later = new Done<>();
        LCFileManager.getDataInBackground(newPublicDownload(), gotData(later));
        assertArrayEquals(TEXT, await(later).value);

        // Neither cancelled callback ran, and the first file got no data.
        assertFalse(doneOne.done);
        assertFalse(doneTwo.done);
        assertNull(one.getData());
    }

    @Test
    public void publicUploadWithoutMimeTypeSendsTheFallbackType() {
        // No MIME type is given, and "README" has no extension.
        LCFile file = new LCFile("README", TEXT);
        Done<Void> done = new Done<>();
        LCFileManager.saveInBackground(file, saved(done));

        assertNull(await(done).error);
        assertEquals("application/octet-stream", FilesApi.publicFiles.get(file.getName()).contentType);
    }

    // ---------------------------------------------------------------- private files

    @Test
    public void uploadPrivateFilePlainAndEncrypted() throws Exception {
        // The drive map of the new user, keyed by remote path with a leading slash.
        Map<String, FilesApi.Entry> drive = FilesApi.drive(signUp());
        // Local path first, remote path second; "docs/plain.txt" is stored as "/docs/plain.txt".
        LCPrivateFile plain = LCPrivateFile.createFile(local(TEXT), "docs/plain.txt");
        Progress progress = new Progress();
        Done<Void> done = new Done<>();
        LCPrivateFileManager.saveInBackground(plain, false, saved(done), progress);

        assertNull(await(done).error);
        assertEquals(100, progress.last);
        assertFalse(plain.isDirty());
        // The hash is the lowercase hex MD5 of the plain content, as md5() builds it.
        assertEquals(md5(TEXT), plain.getHash());
        assertArrayEquals(TEXT, drive.get("/docs/plain.txt").bytes);
        assertEquals(md5(TEXT), drive.get("/docs/plain.txt").hash);

        LCPrivateFile secret = LCPrivateFile.createFile(local(TEXT), "secret.txt");
        Done<Void> encrypted = new Done<>();
        LCPrivateFileManager.saveEncryptedInBackground(secret, false, saved(encrypted), null);

        assertNull(await(encrypted).error);
        byte[] stored = drive.get("/secret.txt").bytes;
        // The stored encrypted bytes are checked for a fixed first byte and must not hold the
        // plain text.
        assertEquals(3, stored[0]);
        assertFalse(new String(stored, StandardCharsets.ISO_8859_1).contains("private words"));
        // The recorded hash is still that of the plain content, not of the stored bytes.
        assertEquals(md5(TEXT), drive.get("/secret.txt").hash);
    }

    @Test
    public void downloadPrivateFileToPathAndDecryptingToFolder() throws Exception {
        signUp();
        upload("plain.txt", TEXT, false);
        upload("dir/secret.txt", TEXT, true);

        // Created from a remote path only, for downloading.
        LCPrivateFile plain = LCPrivateFile.createFile("plain.txt");
        String path = new File(tmp.getRoot(), "copy.txt").getAbsolutePath();
        Done<String> done = new Done<>();
        // The callback gives the target path, and the file keeps it as its local path.
        LCPrivateFileManager.downloadInBackground(plain, path, downloaded(done), null);
        assertNull(await(done).error);
        assertEquals(path, done.value);
        assertEquals(path, plain.getLocalPath());
        assertArrayEquals(TEXT, Files.readAllBytes(new File(path).toPath()));

        LCPrivateFile secret = LCPrivateFile.createFile("dir/secret.txt");
        File folder = tmp.newFolder();
        Progress progress = new Progress();
        Done<String> decrypted = new Done<>();
        // Decrypting into a folder keeps the remote subfolders: "dir/secret.txt" ends up as
        // folder/dir/secret.txt.
        LCPrivateFileManager.downloadDecryptedToFolderInBackground(secret, folder.getPath(), downloaded(decrypted), progress);
        assertNull(await(decrypted).error);
        File target = new File(folder, "dir/secret.txt");
        assertEquals(target.getAbsolutePath(), decrypted.value);
        assertArrayEquals(TEXT, Files.readAllBytes(target.toPath()));
        assertEquals(100, progress.last);
    }

    @Test
    public void createFolderGetMetadataAndListPage() throws Exception {
        Map<String, FilesApi.Entry> drive = FilesApi.drive(signUp());
        LCPrivateFile folder = LCPrivateFile.createDirectory("photos");
        Done<Void> created = new Done<>();
        LCPrivateFileManager.createFolderInBackground(folder, saved(created));
        assertNull(await(created).error);
        assertTrue(folder.isDirectory());
        // The folder becomes a drive entry of its own, marked as a folder.
        assertTrue(drive.get("/photos").folder);

        upload("photos/1.txt", TEXT, false);
        upload("photos/2.txt", "two".getBytes(StandardCharsets.UTF_8), false);
        upload("photos/3.txt", TEXT, false);

        LCPrivateFile two = LCPrivateFile.createFile("photos/2.txt");
        Done<LCPrivateFile> metadata = new Done<>();
        // The metadata call fills in and hands back the same object it was given.
        LCPrivateFileManager.getMetadataInBackground(two, got(metadata));
        assertSame(two, await(metadata).value);
        assertEquals(md5("two".getBytes(StandardCharsets.UTF_8)), two.getHash());
        assertNotNull(two.getCreatedAt());
        assertFalse(two.isDirectory());

        LCPrivateFile listed = LCPrivateFile.createDirectory("photos");
        Done<LCPrivateFile> page = new Done<>();
        // With 2 and 1, the page holds the second and third of photos/1.txt, 2.txt and 3.txt: one
        // entry skipped and at most two returned.
        LCPrivateFileManager.listInBackground(listed, 2, 1, got(page));
        assertNull(await(page).error);
        assertEquals(Arrays.asList("/photos/2.txt", "/photos/3.txt"), paths(listed.getChildren()));
    }

    @Test
    public void deleteOneAndMany() throws Exception {
        Map<String, FilesApi.Entry> drive = FilesApi.drive(signUp());
        LCPrivateFile x = upload("x.txt", TEXT, false);
        LCPrivateFile y = upload("y.txt", TEXT, false);
        LCPrivateFile z = upload("z.txt", TEXT, false);

        Done<Void> one = new Done<>();
        LCPrivateFileManager.deleteInBackground(x, deleted(one));
        assertNull(await(one).error);
        // A successful delete marks the object deleted.
        assertTrue(x.isDeleted());
        assertFalse(drive.containsKey("/x.txt"));

        Done<Void> many = new Done<>();
        // x is already gone from the drive, yet the batch still ends without an error.
        LCPrivateFileManager.deleteAllInBackground(Arrays.asList(x, y, z), deleted(many));
        assertNull(await(many).error);
        assertTrue(y.isDeleted() && z.isDeleted());
        assertTrue(drive.isEmpty());
    }

    @Test
    public void moveAndCopyOneAndMany() throws Exception {
        Map<String, FilesApi.Entry> drive = FilesApi.drive(signUp());
        LCPrivateFile a = upload("a.txt", TEXT, false);
        LCPrivateFile b = upload("b.txt", TEXT, false);
        LCPrivateFile c = upload("c.txt", TEXT, false);

        LCPrivateFile movedA = LCPrivateFile.createFile("moved/a.txt");
        Done<Void> moved = new Done<>();
        // false is passed for the overwrite flag; the target object gets the moved file's hash,
        // and the old path disappears.
        LCPrivateFileManager.moveInBackground(a, movedA, false, saved(moved));
        assertNull(await(moved).error);
        assertEquals(md5(TEXT), movedA.getHash());
        assertFalse(drive.containsKey("/a.txt"));

        Done<Void> copied = new Done<>();
        LCPrivateFileManager.copyInBackground(b, LCPrivateFile.createFile("b2.txt"), false, saved(copied));
        assertNull(await(copied).error);

        Done<JSONArray> movedAll = new Done<>();
        // Sources and targets are matched by position in the two lists.
        LCPrivateFileManager.moveAllInBackground(Arrays.asList(c), Arrays.asList(LCPrivateFile.createFile("m/c.txt")),
                batchMoved(movedAll));
        assertNull(await(movedAll).error);

        Done<JSONArray> copiedAll = new Done<>();
        LCPrivateFileManager.copyAllInBackground(Arrays.asList(b), Arrays.asList(LCPrivateFile.createFile("m/b.txt")),
                batchCopied(copiedAll));
        assertNull(await(copiedAll).error);

        // The expected keys are in sorted order, which is the drive map's iteration order; folders
        // /m and /moved are entries of their own.
        assertEquals(Arrays.asList("/b.txt", "/b2.txt", "/m", "/m/b.txt", "/m/c.txt", "/moved", "/moved/a.txt"),
                new ArrayList<>(drive.keySet()));
        assertArrayEquals(TEXT, drive.get("/m/c.txt").bytes);
    }

    @Test
    public void shareFileGivesUrlAndVisibility() throws Exception {
        Map<String, FilesApi.Entry> drive = FilesApi.drive(signUp());
        LCPrivateFile file = upload("shared.txt", TEXT, false);
        Done<Void> done = new Done<>();
        LCPrivateFileManager.shareInBackground(file, saved(done));

        assertNull(await(done).error);
        assertEquals(drive.get("/shared.txt").sharedUrl, file.getSharedUrl());
        assertNotNull(file.getSharedUrl());
        // Sharing gives visibility "public"; the getter name is spelled as declared.
        assertEquals("public", file.getSharedVisiblity());
    }

    @Test
    public void statisticsCountFilesAndBytes() throws Exception {
        signUp();
        upload("one.txt", TEXT, false);
        upload("sub/two.txt", "12345".getBytes(StandardCharsets.UTF_8), false);
        Done<Pair<Integer, Long>> done = new Done<>();
        LCPrivateFileManager.getStatisticsInBackground(got(done));

        assertNull(await(done).error);
        // Two files, and the folder "sub" is not counted; bytes are 18 for TEXT plus 5, which is
        // 23.
        assertEquals(Integer.valueOf(2), done.value.first);
        assertEquals(Long.valueOf(TEXT.length + 5), done.value.second);
    }

    @Test
    public void privateDownloadOfAMissingFileGivesTheServerError() throws Exception {
        signUp();
        String path = new File(tmp.getRoot(), "none.txt").getPath();
        Done<String> plain = new Done<>();
        LCPrivateFileManager.downloadInBackground(LCPrivateFile.createFile("none.txt"), path, downloaded(plain), null);
        // The server's missing-file answer reaches the callback as 101, for the plain download and
        // for the decrypting one.
        assertEquals(101, await(plain).error.getCode());
        Done<String> decrypted = new Done<>();
        LCPrivateFileManager.downloadDecryptedInBackground(LCPrivateFile.createFile("none.txt"), path, downloaded(decrypted), null);
        assertEquals(101, await(decrypted).error.getCode());
    }

    @Test
    public void cancelledPrivateDownloadDeliversNothing() throws Exception {
        signUp();
        upload("held.txt", TEXT, false);
        FilesApi.hold = new CountDownLatch(1);
        // Counts held requests from here on, so the wait below ends once this download has reached
        // the server.
        int held = FilesApi.held.get();
        LCPrivateFile file = LCPrivateFile.createFile("held.txt");
        Done<String> done = new Done<>();
        LCPrivateFileManager.downloadInBackground(file, new File(tmp.getRoot(), "held.txt").getPath(), downloaded(done), null);
        waitUntil(() -> FilesApi.held.get() > held);

        // Cancelled while the answer is held, so nothing has been written yet.
        LCPrivateFileManager.cancel(file);
        release();
        // The main looper runs for half a second, so a callback that still came would be seen.
        settle();

        assertFalse(done.done);
        // A cancelled download sets no local path.
        assertNull(file.getLocalPath());
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void privateTransfersLeaveTheRegistry() throws Exception {
        signUp();
        upload("plain.txt", TEXT, false);
        upload("kept.txt", TEXT, true);
        Done<String> plain = new Done<>();
        // A null folder means the default files directory, where the file lands under its remote
        // path.
        LCPrivateFileManager.downloadToFolderInBackground(LCPrivateFile.createFile("plain.txt"), null, downloaded(plain), null);
        assertEquals(new File(LCPrivateFile.getFilesDirectory().getFile(), "plain.txt").getAbsolutePath(), await(plain).value);
        Done<String> done = new Done<>();
        LCPrivateFileManager.downloadDecryptedInBackground(LCPrivateFile.createFile("kept.txt"),
                new File(tmp.getRoot(), "kept.txt").getPath(), downloaded(done), null);
        assertNull(await(done).error);

        // No public call shows what the registry holds once a transfer is over.
        Field tasks = LCPrivateFileManager.class.getDeclaredField("tasks");
        tasks.setAccessible(true);
        assertTrue(((Map<?, ?>) tasks.get(null)).isEmpty());
    }

    @Test
    public void nestedDownloadsWithNoFolderMakeTheirFolders() throws Exception {
        signUp();
        upload("trip/2024/log.txt", TEXT, false);
        upload("trip/2025/log.txt", TEXT, true);
        // The default folder for downloads with no folder given.
        File files = LCPrivateFile.getFilesDirectory().getFile();

        Done<String> plain = new Done<>();
        LCPrivateFileManager.downloadToFolderInBackground(LCPrivateFile.createFile("trip/2024/log.txt"), null, downloaded(plain), null);
        assertNull(await(plain).error);
        // Nested folders such as trip/2024 are made, both for plain and for decrypted downloads.
        assertArrayEquals(TEXT, Files.readAllBytes(new File(files, "trip/2024/log.txt").toPath()));

        Done<String> decrypted = new Done<>();
        LCPrivateFileManager.downloadDecryptedToFolderInBackground(LCPrivateFile.createFile("trip/2025/log.txt"), null, downloaded(decrypted), null);
        assertNull(await(decrypted).error);
        assertArrayEquals(TEXT, Files.readAllBytes(new File(files, "trip/2025/log.txt").toPath()));
    }

    @Test
    public void uploadToATakenPathNeedsOverwrite() throws Exception {
        Map<String, FilesApi.Entry> drive = FilesApi.drive(signUp());
        upload("taken.txt", TEXT, false);
        byte[] other = "other".getBytes(StandardCharsets.UTF_8);

        Done<Void> refused = new Done<>();
        LCPrivateFileManager.saveInBackground(LCPrivateFile.createFile(local(other), "taken.txt"), false, saved(refused), null);
        // Without overwrite a taken path gives 409, for plain and for encrypted uploads alike.
        assertEquals(409, await(refused).error.getCode());
        Done<Void> refusedEncrypted = new Done<>();
        LCPrivateFileManager.saveEncryptedInBackground(LCPrivateFile.createFile(local(other), "taken.txt"), false, saved(refusedEncrypted), null);
        assertEquals(409, await(refusedEncrypted).error.getCode());
        // The refused uploads leave the stored bytes as they were.
        assertArrayEquals(TEXT, drive.get("/taken.txt").bytes);

        Done<Void> replaced = new Done<>();
        // With overwrite set to true, the same upload replaces the stored bytes.
        LCPrivateFileManager.saveInBackground(LCPrivateFile.createFile(local(other), "taken.txt"), true, saved(replaced), null);
        assertNull(await(replaced).error);
        assertArrayEquals(other, drive.get("/taken.txt").bytes);
    }

    @Test
    public void batchesReportWhatWasDone() throws Exception {
        Map<String, FilesApi.Entry> drive = FilesApi.drive(signUp());
        LCPrivateFile kept = upload("kept.txt", TEXT, false);
        LCPrivateFile missing = LCPrivateFile.createFile("missing.txt");

        Done<JSONArray> copied = new Done<>();
        LCPrivateFileManager.copyAllInBackground(Arrays.asList(kept, missing),
                Arrays.asList(LCPrivateFile.createFile("k2.txt"), LCPrivateFile.createFile("m2.txt")), batchCopied(copied));
        // One missing source gives the batch an error, but the value still lists the source paths
        // that were done.
        assertNotNull(await(copied).error);
        assertEquals("/kept.txt", copied.value.getString(0));
        // Only the kept file was copied, and its copy exists under the new path.
        assertEquals(1, copied.value.length());
        assertTrue(drive.containsKey("/k2.txt"));

        Done<Void> deleted = new Done<>();
        LCPrivateFileManager.deleteAllInBackground(Arrays.asList(kept, missing), deleted(deleted));
        // The batch delete reports an error for the missing file, yet marks only the file that
        // existed as deleted.
        assertNotNull(await(deleted).error);
        assertTrue(kept.isDeleted());
        assertFalse(missing.isDeleted());

        List<LCPrivateFile> tooMany = new ArrayList<>();
        for (int i = 0; i < 51; i++) {
            tooMany.add(LCPrivateFile.createFile("f" + i));
        }
        // 51 entries make the call throw IllegalArgumentException at once, not through the
        // callback.
        assertThrows(IllegalArgumentException.class, () -> LCPrivateFileManager.deleteAllInBackground(tooMany, deleted(new Done<>())));
    }

    // ---------------------------------------------------------------- helpers

    static class Progress extends ProgressCallback {
        /**
         * The last percent reported; the tests expect 100 after a finished transfer.
         */
        volatile int last;

        @Override
        public void done(int percentDone) {
            last = percentDone;
        }
    }

    /** Signs a new user up (it becomes the current user) and gives back its objectId. */
    private String signUp() {
        LCUser user = new LCUser();
        // nanoTime keeps user names unique across tests that share the backend.
        user.setUserName("files" + System.nanoTime());
        user.setPassword("secret");
        Done<Void> done = new Done<>();
        LCUserManager.signUpInBackground(user, new SignUpCallback() {
            @Override
            public void done(LCException e) {
                done.set(null, e);
            }
        });
        assertNull(await(done).error);
        // The new user becomes the current user, and its objectId selects its drive in
        // FilesApi.drive.
        return LCUser.getCurrentUser().getObjectId();
    }

    private String local(byte[] content) throws IOException {
        // A new temporary file each call, so several uploads can use the same content.
        File file = tmp.newFile();
        Files.write(file.toPath(), content);
        return file.getPath();
    }

    private LCPrivateFile upload(String remotePath, byte[] content, boolean encrypted) throws IOException {
        // The content goes to a local temp file first, since private uploads read from a local
        // path.
        LCPrivateFile file = LCPrivateFile.createFile(local(content), remotePath);
        Done<Void> done = new Done<>();
        if (encrypted) {
            LCPrivateFileManager.saveEncryptedInBackground(file, false, saved(done), null);
        } else {
            LCPrivateFileManager.saveInBackground(file, false, saved(done), null);
        }
        assertNull(await(done).error);
        return file;
    }

    private String seedPublicFile() {
        // Written straight into the public map, with no upload; the random id keeps names apart.
        String name = backend.newId() + "-seeded.txt";
        FilesApi.Entry entry = new FilesApi.Entry(name, false, backend.now());
        entry.bytes = TEXT;
        FilesApi.publicFiles.put(name, entry);
        return name;
    }

    private LCFile newPublicDownload() {
        String name = seedPublicFile();
        return new LCFile(name, backend.fileServer() + "/files/" + name);
    }

    private static void release() {
        // Lets the held requests go on, and clearing the field makes later requests run without
        // waiting.
        FilesApi.hold.countDown();
        FilesApi.hold = null;
    }

    /** Runs the main looper for half a second, so anything that would be delivered is. */
    private static void settle() {
        // Idles the main looper again and again for 500 ms, since there is no callback to wait
        // for.
        long end = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static List<String> paths(List<LCPrivateFile> files) {
        List<String> paths = new ArrayList<>();
        for (LCPrivateFile file : files) {
            paths.add(file.getRemotePath());
        }
        return paths;
    }

    private static String md5(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            // Two lowercase hex digits per byte, so a byte of 10 becomes "0a", matching the hash
            // strings the files report.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static SaveCallback saved(Done<Void> done) {
        // The adapters below all just copy the callback's value and error into a Done, which await
        // polls.
        return new SaveCallback() {
            @Override
            public void done(LCException e) {
                done.set(null, e);
            }
        };
    }

    private static DeleteCallback deleted(Done<Void> done) {
        return new DeleteCallback() {
            @Override
            public void done(LCException e) {
                done.set(null, e);
            }
        };
    }

    private static DownloadCallback downloaded(Done<String> done) {
        return new DownloadCallback() {
            @Override
            public void done(String path, LCException e) {
                done.set(path, e);
            }
        };
    }

    private static GetDataCallback gotData(Done<byte[]> done) {
        return new GetDataCallback() {
            @Override
            public void done(byte[] data, LCException e) {
                done.set(data, e);
            }
        };
    }

    private static BatchCopyFileCallback batchCopied(Done<JSONArray> done) {
        return new BatchCopyFileCallback() {
            @Override
            public void done(JSONArray paths, LCException e) {
                done.set(paths, e);
            }
        };
    }

    private static BatchMoveFileCallback batchMoved(Done<JSONArray> done) {
        return new BatchMoveFileCallback() {
            @Override
            public void done(JSONArray paths, LCException e) {
                done.set(paths, e);
            }
        };
    }
}
