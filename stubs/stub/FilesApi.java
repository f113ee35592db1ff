// Stand-in for the backend's endpoints for the file server (public files) and the private-file drive.
package stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Endpoints for the file server (public files) and the private-file drive of each user. */
public final class FilesApi {

    private static final String BASE = "/cs/2.0/";
    private static final String DRIVE = BASE + "privateFiles/";

    /** One stored file or folder. */
    public static final class Entry {
        public final String path;
        public final boolean folder;
        public byte[] bytes = new byte[0];
        public String contentType;
        public String hash;
        public String createdAt;
        public String updatedAt;
        public String sharedUrl;

        public Entry(String path, boolean folder, String now) {
            this.path = path;
            this.folder = folder;
            this.createdAt = now;
            this.updatedAt = now;
        }

        Entry copyTo(String newPath, String now) {
            Entry copy = new Entry(newPath, folder, now);
            copy.bytes = bytes;
            copy.contentType = contentType;
            copy.hash = hash;
            return copy;
        }
    }

    /** Public files by stored name. */
    public static final Map<String, Entry> publicFiles = new ConcurrentHashMap<>();

    /** Each user's drive: user objectId -> path ("/a/b.txt") -> entry; the root "/" is implicit. */
    public static final Map<String, Map<String, Entry>> drives = new ConcurrentHashMap<>();

    /** While a test sets it, downloads are answered only once the latch is counted down. */
    public static volatile CountDownLatch hold;

    /** How many downloads have waited for hold. */
    public static final AtomicInteger held = new AtomicInteger();

    private FilesApi() {
    }

    /** The user's drive, empty if the user never stored anything. */
    public static Map<String, Entry> drive(String userId) {
        return drives.computeIfAbsent(userId, k -> new TreeMap<>());
    }

    static void install(Backend b) {
        // Public files: the raw bytes under a unique name, fetched back by url without any sign.
        b.route("PUT", BASE + "files/(.+)", req -> {
            String name = b.newId() + "-" + req.group(1);
            Entry file = new Entry(name, false, b.now());
            file.bytes = req.bytes();
            file.contentType = req.header("Content-Type");
            publicFiles.put(name, file);
            return Backend.Reply.json(new JSONObject().put("name", name)
                    .put("url", b.host() + BASE + "files/" + name));
        });
        b.openRoute("GET", BASE + "files/(.+)", req -> {
            pause();
            Entry file = publicFiles.get(req.group(1));
            if (file == null) {
                throw new Backend.Fail(404, 101, "no file " + req.group(1));
            }
            return Backend.Reply.bytes(200, file.bytes, file.contentType);
        });
        b.route("DELETE", BASE + "files/(.+)", req -> {
            if (publicFiles.remove(req.group(1)) == null) {
                throw new Backend.Fail(404, 101, "no file " + req.group(1));
            }
            return Backend.Reply.noContent();
        });

        b.route("PUT", DRIVE + "fileop/(.+)", req -> {
            Map<String, Entry> drive = session(req);
            synchronized (drive) {
                String path = normalize(req.group(1));
                Entry old = drive.get(path);
                if (old != null && (old.folder || !"true".equals(req.param("overwrite")))) {
                    throw new Backend.Fail(409, 409, path + " already exists");
                }
                makeParents(b, drive, path);
                Entry file = new Entry(path, false, b.now());
                if (old != null) {
                    file.createdAt = old.createdAt;
                }
                file.bytes = req.bytes();
                file.contentType = req.header("Content-Type");
                file.hash = req.param("hash");
                drive.put(path, file);
                return Backend.Reply.json(metadata(file, false));
            }
        });
        b.route("GET", DRIVE + "fileop/(.+)", req -> {
            pause();
            Map<String, Entry> drive = session(req);
            synchronized (drive) {
                Entry file = find(drive, normalize(req.group(1)));
                if (file.folder) {
                    throw new Backend.Fail(400, 400, file.path + " is a folder");
                }
                return Backend.Reply.bytes(200, file.bytes, file.contentType);
            }
        });
        b.route("DELETE", DRIVE + "fileop/(.+)", req -> {
            Map<String, Entry> drive = session(req);
            synchronized (drive) {
                Entry file = find(drive, normalize(req.group(1)));
                remove(drive, file.path);
                return Backend.Reply.json(metadata(file, false).put("is_deleted", true));
            }
        });
        b.route("POST", DRIVE + "createFolder/(.+)", req -> {
            Map<String, Entry> drive = session(req);
            synchronized (drive) {
                String path = normalize(req.group(1));
                if (path.equals("/") || drive.containsKey(path)) {
                    throw new Backend.Fail(409, 409, path + " already exists");
                }
                makeParents(b, drive, path);
                Entry folder = new Entry(path, true, b.now());
                drive.put(path, folder);
                return Backend.Reply.json(metadata(folder, false));
            }
        });
        b.route("GET", DRIVE + "metaData(?:/(.*))?", req -> {
            Map<String, Entry> drive = session(req);
            synchronized (drive) {
                String path = normalize(req.group(1) == null ? "/" : req.group(1));
                Entry entry = path.equals("/") ? new Entry("/", true, null) : find(drive, path);
                JSONObject reply = metadata(entry, false).put("isShared", entry.sharedUrl != null);
                if (entry.folder && "true".equals(req.param("list"))) {
                    int limit = req.param("limit") == null ? 200 : Integer.parseInt(req.param("limit"));
                    int skip = req.param("skip") == null ? 0 : Integer.parseInt(req.param("skip"));
                    JSONArray contents = new JSONArray();
                    int index = 0;
                    for (Entry child : drive.values()) {
                        if (parent(child.path).equals(path)) {
                            if (index >= skip && contents.length() < limit) {
                                contents.put(metadata(child, true));
                            }
                            index++;
                        }
                    }
                    reply.put("contents", contents);
                }
                return Backend.Reply.json(reply);
            }
        });
        b.route("POST", DRIVE + "(move|copy)", req -> {
            Map<String, Entry> drive = session(req);
            synchronized (drive) {
                Entry moved = transfer(b, drive, normalize(req.param("from_path")), normalize(req.param("to_path")),
                        "true".equals(req.param("overwrite")), req.group(1).equals("move"));
                return Backend.Reply.json(metadata(moved, false));
            }
        });
        b.route("POST", DRIVE + "share/(.+)", req -> {
            Map<String, Entry> drive = session(req);
            synchronized (drive) {
                Entry file = find(drive, normalize(req.group(1)));
                if (file.sharedUrl == null) {
                    file.sharedUrl = b.host() + BASE + "shared/" + b.newId();
                }
                return Backend.Reply.json(new JSONObject().put("url", file.sharedUrl).put("visibility", "public"));
            }
        });
        b.route("POST", DRIVE + "batchdel", req -> {
            Map<String, Entry> drive = session(req);
            synchronized (drive) {
                JSONArray paths = req.json().getJSONArray("paths");
                if (paths.length() > 50) {
                    throw new Backend.Fail(400, 400, "at most 50 paths");
                }
                JSONArray deleted = new JSONArray();
                for (int i = 0; i < paths.length(); i++) {
                    String path = normalize(paths.getString(i));
                    if (drive.containsKey(path)) {
                        remove(drive, path);
                        deleted.put(path);
                    }
                }
                return Backend.Reply.json(new JSONObject().put("is_all_deleted", deleted.length() == paths.length())
                        .put("deleted_paths", deleted));
            }
        });
        b.route("POST", DRIVE + "batch(Move|Copy)", req -> {
            Map<String, Entry> drive = session(req);
            synchronized (drive) {
                JSONArray pairs = req.json().getJSONArray("paths");
                JSONArray completed = new JSONArray();
                for (int i = 0; i < pairs.length(); i++) {
                    JSONObject pair = pairs.getJSONObject(i);
                    try {
                        transfer(b, drive, normalize(pair.getString("from")), normalize(pair.getString("to")),
                                false, req.group(1).equals("Move"));
                        completed.put(pair.getString("from"));
                    } catch (Backend.Fail f) {
                        // this pair is left out of completed_paths
                    }
                }
                return Backend.Reply.json(new JSONObject().put("is_all_completed", completed.length() == pairs.length())
                        .put("completed_paths", completed));
            }
        });
        b.route("POST", DRIVE + "statistics", req -> {
            Map<String, Entry> drive = session(req);
            synchronized (drive) {
                int files = 0;
                long bytes = 0;
                for (Entry entry : drive.values()) {
                    if (!entry.folder) {
                        files++;
                        bytes += entry.bytes.length;
                    }
                }
                return Backend.Reply.json(new JSONObject().put("fileNum", files).put("fileCap", bytes));
            }
        });
    }

    private static void pause() throws InterruptedException {
        CountDownLatch latch = hold;
        if (latch != null) {
            held.incrementAndGet();
            latch.await(20, TimeUnit.SECONDS);
        }
    }

    /** The drive of the user behind the request's session; a request without one is refused. */
    private static Map<String, Entry> session(Backend.Req req) {
        String user = req.sessionUser();
        if (user == null) {
            throw new Backend.Fail(400, UsersApi.INVALID_SESSION_TOKEN, "a valid session token is required");
        }
        return drive(user);
    }

    /** "a/b/", "/a/b" and "a/b" all give "/a/b"; "" gives "/". */
    static String normalize(String path) {
        if (path == null) {
            throw new Backend.Fail(400, 400, "path is missing");
        }
        String result = path.startsWith("/") ? path : "/" + path;
        while (result.length() > 1 && result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    static String parent(String path) {
        int slash = path.lastIndexOf('/');
        return slash <= 0 ? "/" : path.substring(0, slash);
    }

    private static Entry find(Map<String, Entry> drive, String path) {
        Entry entry = drive.get(path);
        if (entry == null) {
            throw new Backend.Fail(404, 101, "no such file or folder: " + path);
        }
        return entry;
    }

    /** Creates the missing folders above path; a file in the way is refused. */
    private static void makeParents(Backend b, Map<String, Entry> drive, String path) {
        List<String> missing = new ArrayList<>();
        for (String p = parent(path); !p.equals("/"); p = parent(p)) {
            Entry entry = drive.get(p);
            if (entry != null) {
                if (!entry.folder) {
                    throw new Backend.Fail(400, 400, p + " is not a folder");
                }
                break;
            }
            missing.add(p);
        }
        for (String p : missing) {
            drive.put(p, new Entry(p, true, b.now()));
        }
    }

    /** Removes the entry at path and, for a folder, everything below it. */
    private static void remove(Map<String, Entry> drive, String path) {
        for (String key : new ArrayList<>(drive.keySet())) {
            if (key.equals(path) || key.startsWith(path + "/")) {
                drive.remove(key);
            }
        }
    }

    /** Copies (or moves) the entry at from, with everything below it, to to. */
    private static Entry transfer(Backend b, Map<String, Entry> drive, String from, String to,
                                  boolean overwrite, boolean move) {
        Entry source = find(drive, from);
        if (to.equals(from) || to.startsWith(from + "/")) {
            throw new Backend.Fail(400, 400, "cannot put " + from + " into itself");
        }
        Entry old = drive.get(to);
        if (old != null) {
            if (!overwrite || old.folder != source.folder) {
                throw new Backend.Fail(409, 409, to + " already exists");
            }
            remove(drive, to);
        }
        makeParents(b, drive, to);
        String now = b.now();
        for (String key : new ArrayList<>(drive.keySet())) {
            if (key.equals(from) || key.startsWith(from + "/")) {
                Entry entry = drive.get(key);
                String target = to + key.substring(from.length());
                Entry copy = entry.copyTo(target, now);
                if (move) {
                    copy.createdAt = entry.createdAt;
                    copy.sharedUrl = entry.sharedUrl;
                    drive.remove(key);
                }
                drive.put(target, copy);
            }
        }
        return drive.get(to);
    }

    private static JSONObject metadata(Entry entry, boolean encodePath) throws JSONException {
        JSONObject json = new JSONObject()
                .put("path", encodePath ? encode(entry.path) : entry.path)
                .put("is_dir", entry.folder);
        if (entry.createdAt != null) {
            json.put("createdAt", entry.createdAt).put("updatedAt", entry.updatedAt);
        }
        if (!entry.folder) {
            json.put("bytes", (long) entry.bytes.length)
                    .put("size", size(entry.bytes.length))
                    .put("Content-Type", entry.contentType == null ? "application/octet-stream" : entry.contentType);
            if (entry.hash != null) {
                json.put("hash", entry.hash);
            }
        } else {
            json.put("bytes", 0L).put("size", size(0));
        }
        return json;
    }

    /** A readable size: "512 bytes", "1.5 KB", "2.0 MB". */
    static String size(long bytes) {
        if (bytes < 1024) {
            return bytes + " bytes";
        }
        List<String> units = Arrays.asList("KB", "MB", "GB");
        double value = bytes;
        int unit = -1;
        while (value >= 1024 && unit < units.size() - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, units.get(unit));
    }

    private static String encode(String path) {
        try {
            return URLEncoder.encode(path, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
