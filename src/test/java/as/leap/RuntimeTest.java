/*
 * Checks the runtime layer beneath every request: the app-id check that initialize runs against
 * local data, the file-backed event cache with its count and size limits, how failed requests
 * become LCException subtypes, file handles and stream copies, and a few shared helpers. Each test
 * builds its own files in the TemporaryFolder rule or calls the backend inherited from
 * BackendTest. The one test that changes global LeapCloud state re-initializes with APP_ID before
 * it returns. Threaded checks either give their work five seconds through the ends helper or poll
 * with waitUntil.
 */
package as.leap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;
import android.util.Base64;

import as.leap.exception.LCException;
import as.leap.exception.LCExceptionHandler;
import as.leap.exception.LCServerException;
import as.leap.exception.LCTimeoutException;
import as.leap.utils.FileHandle;
import as.leap.utils.FileHandles;
import as.leap.utils.FileUtils;
import as.leap.utils.LCUtils;
import as.leap.utils.PreferencesUtils;
import as.leap.utils.Source;
import as.leap.utils.Validator;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stub.FilesApi;
import unnamed.FileCache;
import unnamed.RequestManager;

/** Start-up, the event cache and the error model that every request rests on. */
public class RuntimeTest extends BackendTest {

    /**
     * The rule gives each test fresh folders and files and removes them afterwards, so the caches
     * and handles below start empty.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // ---------------------------------------------------------------- start-up

    @Test
    public void differentAppIdClearsLocalData() throws Exception {
        // Robolectric reports external storage as mounted, so initialize can write the sdcard
        // backup of the app id that the assertions read.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context context = LeapCloud.getApplicationContext();
        // A user-state file and a preference entry are seeded first. Whether they survive is how
        // the test sees whether initialize cleared local data.
        FileHandle state = FileHandles.absolute(LeapCloud.getDataDir(), "currentUser");
        state.writeString("{}");
        PreferencesUtils.putString(context, LeapCloud.getPreferencesName(), "k", "v");

        // The same app id keeps everything, and a mounted sdcard gets its copy.
        LeapCloud.initialize(context, APP_ID, CLIENT_KEY);
        // With APP_ID unchanged, the seeded file is still there and the backup file holds the same
        // id.
        assertTrue(state.exist());
        assertEquals(APP_ID, LeapCloud.getAppIdBackupFile().tryReadString());

        // Another app id clears it, even when only the sdcard copy is left to tell.
        LeapCloud.getAppIdFile().delete();
        // The primary app id file was just deleted, so only the backup copy is left to compare
        // against the new id.
        LeapCloud.initialize(context, "otherAppId", CLIENT_KEY);
        assertFalse(state.exist());
        assertNull(PreferencesUtils.getString(context, LeapCloud.getPreferencesName(), "k", null));
        assertEquals("otherAppId", LeapCloud.getAppIdFile().tryReadString());
        assertEquals("otherAppId", LeapCloud.getAppIdBackupFile().tryReadString());
        assertEquals("otherAppId", LeapCloud.getApplicationId());

        // Restores the app id that the other tests expect, because initialize changed shared
        // LeapCloud state.
        LeapCloud.initialize(context, APP_ID, CLIENT_KEY);
    }

    // ---------------------------------------------------------------- event cache

    @Test
    public void fileCacheKeepsTheNewestWithinItsLimits() throws Exception {
        // The test store's limit is only seen through the assertions: seven writes leave five
        // entries.
        FileCache byCount = TestUtils.getTestCacheStore(tmp.newFolder("count"));
        for (int i = 0; i < 7; i++) {
            byCount.write(entry("Session", "{\"n\":" + i + "}"));
        }
        // getFiles(n) gives up to n files, oldest first. Of the writes n=0 to n=6, entries 0 and 1
        // were dropped, so the three oldest left are n=2, 3 and 4.
        List<File> oldest = byCount.getFiles(3);
        assertEquals(3, oldest.size());
        assertEquals("{\"n\":2}", read(oldest.get(0)));
        assertEquals("{\"n\":4}", read(oldest.get(2)));
        // Each file name carries the entry type, here Session.
        assertTrue(oldest.get(0).getName().contains("Session"));
        assertEquals(5, byCount.getFiles(50).size());

        byCount.deleteFiles(oldest);
        // With n=2, 3 and 4 deleted, the oldest file remaining is n=5.
        assertEquals("{\"n\":5}", read(byCount.getFiles(1).get(0)));

        // 30 bytes each, 100 bytes at most: the oldest goes once a fourth comes.
        FileCache bySize = new FileCache(FileHandles.absolute(tmp.newFolder("size")), 100, 500);
        // Three entries take 90 bytes and fit. A fourth would make 120, which is over 100, so i=0
        // is dropped and i=1, 2 and 3 remain.
        for (int i = 0; i < 4; i++) {
            bySize.write(entry("PageView", "{\"i\":" + i + ",\"p\":\"0123456789012345\"}"));
        }
        List<File> left = bySize.getFiles(50);
        assertEquals(3, left.size());
        assertTrue(read(left.get(0)).startsWith("{\"i\":1"));
    }

    // ---------------------------------------------------------------- error model

    @Test
    public void requestErrorsBecomeLCExceptions() throws Exception {
        // The stand-in answers {errorCode, errorMessage} with a 4xx status; the code is kept.
        LCException server = send(backend.restServer() + "/no/such/route", 5000);
        assertTrue(server instanceof LCServerException);
        // The route is unknown to the backend, so the exception code is expected to be the 404
        // status.
        assertEquals(404, server.getCode());

        // Nothing listens: no connection is code 100.
        int closedPort;
        // Port 0 asks the OS for a free port. Closing the socket at once leaves a port with no
        // listener, so the connection is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        LCException noConnection = send("http://127.0.0.1:" + closedPort + "/2.0/x", 5000);
        assertTrue(noConnection instanceof LCServerException);
        assertEquals(100, noConnection.getCode());

        // A server that never answers: the synchronous wait ends in a timeout.
        try (ServerSocket silent = new ServerSocket(0)) {
            List<Socket> accepted = new ArrayList<>();
            // This thread accepts one connection and never writes to it. The client connects and
            // then waits until the 300 ms passed to send, used as the command timeout, runs out.
            Thread acceptor = new Thread(() -> {
                try {
                    accepted.add(silent.accept());
                } catch (Exception ignored) {
                }
            });
            acceptor.start();
            LCException timeout = send("http://127.0.0.1:" + silent.getLocalPort() + "/2.0/x", 300);
            assertTrue(timeout instanceof LCTimeoutException);
            // The accepted sockets are closed first. Leaving the try block then closes the
            // listener, and an acceptor still blocked in accept gets an exception that is ignored.
            for (Socket socket : accepted) {
                socket.close();
            }
        }
    }

    // ---------------------------------------------------------------- file utilities

    @Test
    public void filesReadBackWhatWasWritten() throws Exception {
        // A character split between two reads of the file stays whole.
        FileHandle text = FileHandles.absolute(tmp.newFile());
        // In UTF-8 this is 12001 bytes: one for x, then three for each of 4000 characters. Reads
        // in fixed-size blocks can therefore end partway through a character.
        String words = "x" + "\u6570\u636e".repeat(2000);
        text.writeString(words);
        assertEquals(words, text.readString());

        // Base64 text appended block by block reads back as one text.
        FileHandle encoded = FileHandles.absolute(tmp.newFile());
        // With a Base64 type set, the second writeString appends, and readString is expected to
        // decode both parts together as ab.
        encoded.setBase64Type(Base64.DEFAULT);
        encoded.writeString("a");
        encoded.writeString("b", true);
        assertEquals("ab", encoded.readString());

        // A file stream copy goes after what the output holds, opened to append or partly written.
        File source = tmp.newFile();
        File target = tmp.newFile();
        Files.write(source.toPath(), "body".getBytes(StandardCharsets.UTF_8));
        Files.write(target.toPath(), "head".getBytes(StandardCharsets.UTF_8));
        // The output was opened in append mode, so it already sits after head, and the copy is
        // expected to follow it.
        FileUtils.copyLargeTo(new FileInputStream(source), new FileOutputStream(target, true));
        assertEquals("headbody", read(target));
        // Opening without append truncates target. Writing head then moves the stream to byte 4,
        // and the second copy must go on from there to give headbody again.
        FileOutputStream partly = new FileOutputStream(target);
        partly.write("head".getBytes(StandardCharsets.UTF_8));
        FileUtils.copyLargeTo(new FileInputStream(source), partly);
        assertEquals("headbody", read(target));
    }

    @Test
    public void aDirectoryNotCopiedWholeIsNotMoved() throws Exception {
        File dir = tmp.newFolder("dir");
        Files.write(new File(dir, "a.txt").toPath(), "a".getBytes(StandardCharsets.UTF_8));
        // The target's parent is a plain file, so nothing can be written under it.
        FileHandle target = FileHandles.absolute(new File(tmp.newFile(), "moved"));

        // The target cannot be created under a plain file, so moveDirectoryTo is expected to
        // return false and leave the source directory and its file untouched.
        assertFalse(FileHandles.absolute(dir).moveDirectoryTo(target));
        assertEquals("a", read(new File(dir, "a.txt")));
    }

    @Test
    public void synchronizedHandlesCopyAndMoveWithoutHanging() throws Exception {
        FileHandle a = FileHandles.synchronizedHandle(FileHandles.absolute(tmp.newFile()));
        FileHandle b = FileHandles.synchronizedHandle(FileHandles.absolute(tmp.newFile()));
        a.writeString("a");
        // Copying a handle onto itself, and copying a and b in opposite directions on two threads
        // at once, are where per-handle locking could hang. Each run must finish within the five
        // seconds given by ends.
        assertTrue(ends(() -> copyQuietly(a, a)));
        assertTrue(ends(() -> {
            for (int i = 0; i < 2000; i++) {
                copyQuietly(a, b);
            }
        }, () -> {
            for (int i = 0; i < 2000; i++) {
                copyQuietly(b, a);
            }
        }));

        // Renamed or moved, the handle reads and writes at its new path.
        FileHandle c = FileHandles.synchronizedHandle(FileHandles.absolute(new File(tmp.getRoot(), "c")));
        // After renameTo, a itself reports c's path, so the handle follows its file rather than
        // keeping the old name.
        assertTrue(a.renameTo(c));
        assertEquals(c.getFile(), a.getFile());
        FileHandle d = FileHandles.synchronizedHandle(FileHandles.absolute(new File(tmp.getRoot(), "d")));
        // moveTo points a at d. b only ever received copies of a, so the content read back is
        // still a.
        assertTrue(a.moveTo(d));
        assertTrue(a.exist());
        assertEquals("a", FileUtils.readString(a.getInputStream()));
    }

    // ---------------------------------------------------------------- shared utilities

    @Test
    public void listenersRegisteredDuringADeliveryBreakNoDelivery() {
        EventBus bus = new EventBus();
        // A CopyOnWriteArrayList lets onUIEvent add entries while waitUntil reads the size,
        // whichever threads those run on.
        List<Object> shown = new CopyOnWriteArrayList<>();
        for (int i = 0; i < 2; i++) {
            // Two listeners share one tag. Each registers one more listener under the same tag
            // from inside onEvent, while that tag is being delivered.
            bus.register("tag", new EventAdapter<Object>() {
                @Override
                public void onEvent(Object evt) {
                    bus.register("tag", new EventAdapter<Object>());
                }

                @Override
                public void onUIEvent(Object evt) {
                    shown.add(evt);
                }
            });
        }
        bus.post("tag", "evt");
        // Both original listeners must still reach onUIEvent. The adapters added during delivery
        // keep the default onUIEvent and add nothing to shown.
        waitUntil(() -> shown.size() == 2);
    }

    @Test
    public void helpersGiveWhatTheirNamesSay() {
        // A single text comes back bracketed. With a second argument, the bracketed second text
        // follows the first after a space.
        assertEquals("[x]", LCUtils.addPrefixAndSuffix("x"));
        assertEquals("msg [Cls]", LCUtils.addPrefixAndSuffix("msg", "Cls"));
        Validator.assertFalse(false, "holds");
        // Validator.assertFalse returns quietly on false and throws IllegalArgumentException on
        // true.
        assertThrows(IllegalArgumentException.class, () -> Validator.assertFalse(true, "fails"));
    }

    @Test
    public void readStringKeepsCharactersSplitAcrossReads() throws Exception {
        // The euro sign takes three bytes in UTF-8, so the one-byte a followed by 3000 of them
        // makes 9001 bytes in which block reads can split a character.
        String text = "a" + "\u20ac".repeat(3000);
        FilesApi.Entry file = new FilesApi.Entry("euros.txt", false, backend.now());
        file.bytes = text.getBytes();
        // The key euros.txt matches the path in the URL below, which Source.fromURL reads through
        // the backend's file server.
        FilesApi.publicFiles.put("euros.txt", file);
        assertEquals(text, Source.fromURL(backend.fileServer() + "/files/euros.txt").readString());
    }

    // ---------------------------------------------------------------- helpers

    /** Copies, ignoring the refusal of a target that exists. */
    private static void copyQuietly(FileHandle from, FileHandle to) {
        // Any RuntimeException is swallowed, so a refused copy does not end a loop early. Only
        // whether the threads finish is checked.
        try {
            from.copyTo(to);
        } catch (RuntimeException ignored) {
        }
    }

    /** Runs each work on its own thread and tells whether all ended within five seconds. */
    private static boolean ends(Runnable... works) throws InterruptedException {
        List<Thread> threads = new ArrayList<>();
        for (Runnable work : works) {
            Thread thread = new Thread(work);
            // Daemon threads keep a hung worker from holding the JVM open after the test has given
            // up on it.
            thread.setDaemon(true);
            thread.start();
            threads.add(thread);
        }
        // There is one shared deadline: each join waits only for the time left, so all threads
        // together get five seconds, not five each. Math.max keeps the wait at least 1 ms, because
        // join(0) would wait forever.
        long end = System.currentTimeMillis() + 5000;
        for (Thread thread : threads) {
            thread.join(Math.max(1, end - System.currentTimeMillis()));
            if (thread.isAlive()) {
                return false;
            }
        }
        return true;
    }

    private static ILCCache.Entry entry(String type, String data) {
        // The payload goes straight into mData, and the cache tests read it back as the file's
        // whole content.
        ILCCache.Entry entry = ILCCache.Entry.createEntry(type, "2.0");
        entry.mData = data;
        return entry;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Sends a synchronous GET the way the tasks do and gives back the exception it ended in. */
    private static LCException send(String url, int timeout) {
        // The cast picks the createCommand overload that takes a String, since null alone would
        // fit more than one overload.
        Command command = Command.createCommand(url, Request.Method.GET, (String) null).setTimeout(timeout);
        // A one-slot array lets the anonymous listener store into a local the method returns.
        final LCException[] error = new LCException[1];
        // send reads error[0] as soon as sendJsonObject returns, so it relies on the call
        // finishing first, error listener included. On success error[0] stays null.
        RequestManager.getInstance().sendJsonObject(command, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // The tests above check what this conversion yields: LCServerException with the
                // status or 100 as its code, and LCTimeoutException when the wait runs out.
                error[0] = LCExceptionHandler.volleyError(volleyError);
            }
        });
        return error[0];
    }
}
