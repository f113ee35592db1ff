// Stand-in for the library's REST backend (rest, analytics and file servers): in memory, on 127.0.0.1.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An in-memory HTTP server that answers the library's requests. It checks the app id and the
 * request sign on every route but the open ones and answers errors as {errorCode, errorMessage}.
 * The endpoints are installed by the *Api classes beside it.
 */
public class Backend {

    public interface Handler {
        Reply handle(Req req) throws Exception;
    }

    /** Thrown by a handler to answer an error. */
    public static class Fail extends RuntimeException {
        final int status;
        final int code;

        public Fail(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    public static class Reply {
        final int status;
        final byte[] body;
        final String contentType;

        Reply(int status, byte[] body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }

        public static Reply json(Object json) {
            return json(200, json);
        }

        public static Reply json(int status, Object json) {
            return new Reply(status, json.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        }

        public static Reply bytes(int status, byte[] body, String contentType) {
            return new Reply(status, body, contentType);
        }

        public static Reply noContent() {
            return new Reply(204, null, null);
        }
    }

    public class Req {
        public final String method;
        public final String path;
        final Matcher matcher;
        final HttpExchange exchange;
        final Map<String, String> params = new HashMap<>();
        byte[] body;

        Req(HttpExchange exchange, Matcher matcher) throws IOException {
            this.exchange = exchange;
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getPath();
            this.matcher = matcher;
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    int eq = pair.indexOf('=');
                    String key = eq < 0 ? pair : pair.substring(0, eq);
                    String value = eq < 0 ? "" : pair.substring(eq + 1);
                    params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
                }
            }
            body = readAll(exchange.getRequestBody());
        }

        public String group(int i) {
            return matcher.group(i);
        }

        public String param(String name) {
            return params.get(name);
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        public byte[] bytes() {
            return body;
        }

        public JSONObject json() throws JSONException {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        }

        public JSONArray jsonArray() throws JSONException {
            return new JSONArray(new String(body, StandardCharsets.UTF_8));
        }

        /** The user objectId behind X-LAS-Session-Token, or null. */
        public String sessionUser() {
            String token = header("X-LAS-Session-Token");
            return token == null ? null : sessions.get(token);
        }
    }

    private static class Route {
        final String method;
        final Pattern pattern;
        final Handler handler;
        final boolean open;

        Route(String method, String regex, Handler handler, boolean open) {
            this.method = method;
            this.pattern = Pattern.compile(regex);
            this.handler = handler;
            this.open = open;
        }
    }

    public final String appId;
    public final String clientKey;
    public final Map<String, Map<String, JSONObject>> store = new ConcurrentHashMap<>();
    public final Map<String, String> sessions = new ConcurrentHashMap<>();
    public final Map<String, List<JSONObject>> records = new ConcurrentHashMap<>();
    private final List<Route> routes = new ArrayList<>();
    private HttpServer server;

    public Backend(String appId, String clientKey) {
        this.appId = appId;
        this.clientKey = clientKey;
        ObjectsApi.install(this);
        UsersApi.install(this);
        FilesApi.install(this);
        ServicesApi.install(this);
        AnalyticsApi.install(this);
        MarketingApi.install(this);
    }

    public Backend start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(4));
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String host() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String restServer() {
        return host() + "/2.0";
    }

    public String analyticsServer() {
        return host() + "/2.0/analytics/at";
    }

    public String fileServer() {
        return host() + "/cs/2.0";
    }

    public void route(String method, String regex, Handler handler) {
        routes.add(new Route(method, regex, handler, false));
    }

    public void openRoute(String method, String regex, Handler handler) {
        routes.add(new Route(method, regex, handler, true));
    }

    public Map<String, JSONObject> table(String cls) {
        return store.computeIfAbsent(cls, k -> new ConcurrentHashMap<>());
    }

    public List<JSONObject> records(String kind) {
        return records.computeIfAbsent(kind, k -> Collections.synchronizedList(new ArrayList<>()));
    }

    public String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 24);
    }

    public String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    public static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = dispatch(exchange);
        } catch (Fail f) {
            reply = error(f.status, f.code, f.getMessage());
        } catch (Exception e) {
            reply = error(400, 1, String.valueOf(e));
        }
        if (reply.contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        }
        if (reply.body == null) {
            exchange.sendResponseHeaders(reply.status, -1);
        } else {
            exchange.sendResponseHeaders(reply.status, reply.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        }
        exchange.close();
    }

    private Reply dispatch(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        for (Route route : routes) {
            Matcher matcher = route.pattern.matcher(path);
            if (route.method.equals(method) && matcher.matches()) {
                if (!route.open) {
                    checkSign(exchange);
                }
                return route.handler.handle(new Req(exchange, matcher));
            }
        }
        throw new Fail(404, 404, "no route for " + method + " " + path);
    }

    private void checkSign(HttpExchange exchange) {
        String id = exchange.getRequestHeaders().getFirst("X-LAS-AppId");
        String sign = exchange.getRequestHeaders().getFirst("X-LAS-Request-Sign");
        if (!appId.equals(id)) {
            throw new Fail(401, 401, "unknown app id");
        }
        String[] parts = sign == null ? new String[0] : sign.split(",");
        if (parts.length != 2 || !parts[0].equals(md5(parts[1] + clientKey))) {
            throw new Fail(401, 401, "bad request sign");
        }
    }

    private static Reply error(int status, int code, String message) {
        try {
            return Reply.json(status, new JSONObject().put("errorCode", code).put("errorMessage", message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
