// Stand-in for the backend's endpoints for users, sessions, passports and installations.
package stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Endpoints for users, sessions, passports and installations. Users live in the "_User" table
 * (so the classes endpoints see them too), passports in "_Passport", installations in
 * "_Installation". A user keeps its password (and the master key wrapped with it) in its stored
 * JSON; neither is answered but to a log in. A password change (PUT classes/_User/<id> with the new
 * password and the re-wrapped master key) is ObjectsApi's update of that stored user, allowed only
 * to the user's own session (checkUserWrite). Sessions map a token to a user or passport id. The
 * mails the backend would send are kept in records "passwordReset" and "emailVerify".
 */
public final class UsersApi {

    static final int OBJECT_NOT_FOUND = 101;
    static final int USERNAME_TAKEN = 202;
    static final int EMAIL_NOT_FOUND = 205;
    static final int SESSION_MISSING = 206;
    static final int ACCOUNT_ALREADY_LINKED = 208;
    static final int INVALID_SESSION_TOKEN = 209;
    static final int PASSWORD_MISMATCH = 210;
    static final int NOT_ENOUGH_COIN = 600;

    private UsersApi() {
    }

    static void install(Backend b) {
        installUsers(b);
        installPassports(b);
        installInstallations(b);
    }

    // ------------------------------------------------------------------ users

    private static void installUsers(Backend b) {
        // Sign up, log in with auth data (anonymous or a provider's), or the first save of an
        // anonymous user.
        b.route("POST", "/2.0/users", req -> {
            JSONObject body = req.json();
            JSONObject authData = body.optJSONObject("authData");
            if (!body.has("username") && authData != null && authData.length() > 0) {
                return logInWithAuthData(b, body, authData);
            }
            if (body.optString("username").isEmpty() || body.optString("password").isEmpty()) {
                throw new Backend.Fail(400, 200, "username and password are required");
            }
            if (findUser(b, "username", body.getString("username")) != null) {
                throw new Backend.Fail(400, USERNAME_TAKEN, "username " + body.getString("username") + " already taken");
            }
            JSONObject user = create(b, "_User", body);
            String token = newSession(b, user.getString("objectId"));
            return Backend.Reply.json(new JSONObject()
                    .put("objectId", user.getString("objectId"))
                    .put("createdAt", user.getString("createdAt"))
                    .put("sessionToken", token));
        });

        // Log in: username, password and installationIds in the body.
        b.route("POST", "/2.0/login", req -> {
            JSONObject body = req.json();
            JSONObject user = findUser(b, "username", body.optString("username"));
            if (user == null || !user.optString("password").equals(body.optString("password"))) {
                throw new Backend.Fail(400, PASSWORD_MISMATCH, "username or password is wrong");
            }
            JSONArray sent = body.optJSONArray("installationIds");
            String installationId = sent == null ? null : sent.optString(0, null);
            if (installationId != null && !installationId.isEmpty()) {
                JSONArray ids = user.optJSONArray("installationIds");
                if (ids == null) {
                    ids = new JSONArray();
                    user.put("installationIds", ids);
                }
                if (!ids.toString().contains(JSONObject.quote(installationId))) {
                    ids.put(installationId);
                }
            }
            JSONObject reply = ObjectsApi.view(user).put("sessionToken", newSession(b, user.getString("objectId")));
            if (user.has("masterKey")) {
                reply.put("masterKey", user.getString("masterKey"));
            }
            return Backend.Reply.json(reply);
        });

        b.route("GET", "/2.0/users/me", req -> {
            String token = req.header("X-LAS-Session-Token");
            String id = token == null ? null : b.sessions.get(token);
            JSONObject user = id == null ? null : b.table("_User").get(id);
            if (user == null) {
                throw new Backend.Fail(400, INVALID_SESSION_TOKEN, "invalid session token");
            }
            return Backend.Reply.json(ObjectsApi.view(user).put("sessionToken", token));
        });

        b.route("POST", "/2.0/users/checkPassword", req -> {
            JSONObject body = req.json();
            JSONObject user = findUser(b, "username", body.optString("username"));
            boolean matches = user != null && user.optString("password").equals(body.optString("password"));
            return Backend.Reply.json(new JSONObject().put("success", matches));
        });

        // Whether the username is held by a user.
        b.route("POST", "/2.0/users/validate", req -> {
            JSONObject user = findUser(b, "username", req.json().optString("username"));
            return Backend.Reply.json(new JSONObject().put("success", user != null));
        });

        b.route("PUT", "/2.0/users/([^/]+)", req -> {
            JSONObject user = ownUser(b, req, req.group(1));
            JSONObject body = req.json();
            if (body.has("username") && !body.getString("username").equals(user.optString("username"))
                    && findUser(b, "username", body.getString("username")) != null) {
                throw new Backend.Fail(400, USERNAME_TAKEN, "username " + body.getString("username") + " already taken");
            }
            JSONObject authData = body.optJSONObject("authData");
            if (authData != null) {
                body.remove("authData");
                mergeAuthData(b, user, authData);
            }
            update(b, user, body);
            return Backend.Reply.json(new JSONObject().put("updatedAt", user.getString("updatedAt")));
        });

        b.route("DELETE", "/2.0/users/([^/]+)", req -> {
            ownUser(b, req, req.group(1));
            b.table("_User").remove(req.group(1));
            b.sessions.values().removeIf(id -> id.equals(req.group(1)));
            return Backend.Reply.json(new JSONObject().put("number", 1));
        });

        b.route("POST", "/2.0/requestPasswordReset", req -> {
            return Backend.Reply.json(mail(b, "passwordReset", req.json().optString("email")));
        });

        b.route("POST", "/2.0/requestEmailVerify", req -> {
            return Backend.Reply.json(mail(b, "emailVerify", req.json().optString("email")));
        });
    }

    /**
     * Logs in the user holding one of the given auth data entries, or creates a user with them.
     */
    private static Backend.Reply logInWithAuthData(Backend b, JSONObject body, JSONObject authData)
            throws JSONException {
        JSONObject user = null;
        for (Iterator<String> it = authData.keys(); it.hasNext() && user == null; ) {
            String type = it.next();
            user = findByAuthData(b, type, authData.optJSONObject(type));
        }
        boolean isNew = user == null;
        if (isNew) {
            body.remove("authData");
            user = create(b, "_User", body);
            user.put("authData", new JSONObject());
        } else {
            body.remove("authData");
            body.remove("installationIds");
            update(b, user, body);
        }
        mergeAuthData(b, user, authData);
        JSONObject reply = ObjectsApi.view(user)
                .put("sessionToken", newSession(b, user.getString("objectId")))
                .put("isNew", isNew);
        return Backend.Reply.json(reply);
    }

    /**
     * Sets each entry; an empty or null entry unlinks its type. An account held by another user
     * can't be linked.
     */
    private static void mergeAuthData(Backend b, JSONObject user, JSONObject authData) throws JSONException {
        JSONObject current = user.optJSONObject("authData");
        if (current == null) {
            current = new JSONObject();
            user.put("authData", current);
        }
        for (Iterator<String> it = authData.keys(); it.hasNext(); ) {
            String type = it.next();
            JSONObject entry = authData.optJSONObject(type);
            if (entry == null || entry.length() == 0) {
                current.remove(type);
                continue;
            }
            JSONObject holder = findByAuthData(b, type, entry);
            if (holder != null && !holder.getString("objectId").equals(user.getString("objectId"))) {
                throw new Backend.Fail(400, ACCOUNT_ALREADY_LINKED, type + " account already linked to another user");
            }
            current.put(type, entry);
        }
    }

    /**
     * An entry names its account by "id", or (Twitter's token form) by "screen_name".
     */
    private static String accountOf(JSONObject entry) {
        if (entry == null) {
            return null;
        }
        String id = entry.optString("id");
        return id.isEmpty() ? entry.optString("screen_name", null) : id;
    }

    private static JSONObject findByAuthData(Backend b, String type, JSONObject entry) {
        String account = accountOf(entry);
        if (account == null || account.isEmpty()) {
            return null;
        }
        for (JSONObject user : b.table("_User").values()) {
            JSONObject authData = user.optJSONObject("authData");
            if (authData != null && account.equals(accountOf(authData.optJSONObject(type)))) {
                return user;
            }
        }
        return null;
    }

    private static JSONObject mail(Backend b, String kind, String email) throws JSONException {
        JSONObject user = findUser(b, "email", email);
        if (user == null) {
            throw new Backend.Fail(404, EMAIL_NOT_FOUND, "no user with email " + email);
        }
        b.records(kind).add(new JSONObject().put("email", email).put("userId", user.getString("objectId")));
        return new JSONObject();
    }

    /**
     * The user addressed by id, which must be the user of the request's session.
     */
    private static JSONObject ownUser(Backend b, Backend.Req req, String id) {
        JSONObject user = b.table("_User").get(id);
        if (user == null) {
            throw new Backend.Fail(404, OBJECT_NOT_FOUND, "no user " + id);
        }
        checkUserWrite(req, "_User", id);
        return user;
    }

    /**
     * A user is changed only through its own session; ObjectsApi asks this before it updates.
     */
    static void checkUserWrite(Backend.Req req, String cls, String id) {
        if ("_User".equals(cls) && !id.equals(req.sessionUser())) {
            throw new Backend.Fail(400, SESSION_MISSING, "the session does not belong to user " + id);
        }
    }

    private static JSONObject findUser(Backend b, String key, String value) {
        for (JSONObject user : b.table("_User").values()) {
            if (value != null && value.equals(user.optString(key, null))) {
                return user;
            }
        }
        return null;
    }

    // -------------------------------------------------------------- passports

    private static void installPassports(Backend b) {
        b.route("POST", "/2.0/passport/register", req -> {
            JSONObject body = req.json();
            if (findPassport(b, body.optString("username")) != null) {
                throw new Backend.Fail(400, USERNAME_TAKEN, "username " + body.optString("username") + " already taken");
            }
            body.put("coin", 0);
            JSONObject passport = create(b, "_Passport", body);
            return Backend.Reply.json(new JSONObject()
                    .put("objectId", passport.getString("objectId"))
                    .put("createdAt", passport.getString("createdAt"))
                    .put("sessionToken", newSession(b, passport.getString("objectId"))));
        });

        b.route("POST", "/2.0/passport/login", req -> {
            JSONObject body = req.json();
            JSONObject passport = checkedPassport(b, body);
            JSONObject reply = ObjectsApi.view(passport).put("sessionToken", newSession(b, passport.getString("objectId")));
            if (passport.has("masterKey")) {
                reply.put("masterKey", passport.getString("masterKey"));
            }
            return Backend.Reply.json(reply);
        });

        b.route("GET", "/2.0/passport/getUserInfo", req -> Backend.Reply.json(ObjectsApi.view(ownPassport(b, req))));

        // The app user linked to the passport, with the passport's coin balance.
        b.route("GET", "/2.0/passport/getAppUserInfo", req -> {
            JSONObject passport = ownPassport(b, req);
            JSONObject user = findUser(b, "passport", passport.getString("objectId"));
            if (user == null) {
                throw new Backend.Fail(404, OBJECT_NOT_FOUND, "no app user linked to the passport");
            }
            return Backend.Reply.json(ObjectsApi.view(user).put("coin", passport.optLong("coin")));
        });

        b.route("POST", "/2.0/passport/(earn|consume)AppCoin", req -> {
            JSONObject passport = ownPassport(b, req);
            long coin = req.json().getLong("coin");
            long balance = passport.optLong("coin");
            if (req.group(1).equals("consume")) {
                if (coin > balance) {
                    throw new Backend.Fail(400, NOT_ENOUGH_COIN, "not enough coin");
                }
                coin = -coin;
            }
            passport.put("coin", balance + coin);
            return Backend.Reply.json(new JSONObject().put("coin", balance + coin));
        });

        b.route("GET", "/2.0/passport/logout", req -> {
            ownPassport(b, req);
            b.sessions.remove(req.header("X-LAS-Session-Token"));
            return Backend.Reply.json(new JSONObject());
        });

        // Links the passport named by loginid and password to the user of the session.
        b.route("POST", "/2.0/passport/appUser/linkInBackground", req -> {
            JSONObject user = sessionUser(b, req);
            JSONObject passport = checkedPassport(b, req.json());
            update(b, user, new JSONObject().put("passport", passport.getString("objectId")));
            return Backend.Reply.json(new JSONObject().put("updatedAt", user.getString("updatedAt")));
        });

        b.route("POST", "/2.0/passport/appUser/unlinkInBackground", req -> {
            JSONObject user = sessionUser(b, req);
            user.remove("passport");
            update(b, user, new JSONObject());
            return Backend.Reply.json(new JSONObject().put("updatedAt", user.getString("updatedAt")));
        });

        b.route("PUT", "/2.0/passport/([^/]+)", req -> {
            JSONObject passport = ownPassport(b, req);
            if (!passport.getString("objectId").equals(req.group(1))) {
                throw new Backend.Fail(400, SESSION_MISSING, "the session does not belong to passport " + req.group(1));
            }
            JSONObject body = req.json();
            body.remove("coin");
            update(b, passport, body);
            return Backend.Reply.json(new JSONObject().put("updatedAt", passport.getString("updatedAt")));
        });
    }

    /**
     * The passport whose username or email is the loginid and whose password matches.
     */
    private static JSONObject checkedPassport(Backend b, JSONObject body) {
        JSONObject passport = findPassport(b, body.optString("loginid"));
        if (passport == null || !passport.optString("password").equals(body.optString("password"))) {
            throw new Backend.Fail(400, PASSWORD_MISMATCH, "login id or password is wrong");
        }
        return passport;
    }

    private static JSONObject findPassport(Backend b, String loginId) {
        for (JSONObject passport : b.table("_Passport").values()) {
            if (loginId.equals(passport.optString("username")) || loginId.equals(passport.optString("email"))) {
                return passport;
            }
        }
        return null;
    }

    private static JSONObject ownPassport(Backend b, Backend.Req req) {
        String id = req.sessionUser();
        JSONObject passport = id == null ? null : b.table("_Passport").get(id);
        if (passport == null) {
            throw new Backend.Fail(400, INVALID_SESSION_TOKEN, "invalid session token");
        }
        return passport;
    }

    private static JSONObject sessionUser(Backend b, Backend.Req req) {
        String id = req.sessionUser();
        JSONObject user = id == null ? null : b.table("_User").get(id);
        if (user == null) {
            throw new Backend.Fail(400, INVALID_SESSION_TOKEN, "invalid session token");
        }
        return user;
    }

    // ---------------------------------------------------------- installations

    private static void installInstallations(Backend b) {
        b.route("POST", "/2.0/installations", req -> {
            JSONObject installation = create(b, "_Installation", req.json());
            return Backend.Reply.json(new JSONObject()
                    .put("objectId", installation.getString("objectId"))
                    .put("createdAt", installation.getString("createdAt")));
        });

        b.route("PUT", "/2.0/installations/([^/]+)", req -> {
            JSONObject installation = installation(b, req.group(1));
            update(b, installation, req.json());
            return Backend.Reply.json(new JSONObject().put("updatedAt", installation.getString("updatedAt")));
        });

        b.route("DELETE", "/2.0/installations/([^/]+)", req -> {
            installation(b, req.group(1));
            b.table("_Installation").remove(req.group(1));
            return Backend.Reply.json(new JSONObject().put("number", 1));
        });

        b.route("GET", "/2.0/installations", req -> {
            JSONArray results = new JSONArray();
            for (JSONObject installation : new ArrayList<>(b.table("_Installation").values())) {
                results.put(ObjectsApi.view(installation));
            }
            return Backend.Reply.json(new JSONObject().put("results", results));
        });

        b.route("GET", "/2.0/installations/installId/([^/]+)", req -> {
            for (JSONObject installation : b.table("_Installation").values()) {
                if (req.group(1).equals(installation.optString("installationId"))) {
                    return Backend.Reply.json(ObjectsApi.view(installation));
                }
            }
            throw new Backend.Fail(404, OBJECT_NOT_FOUND, "no installation with installationId " + req.group(1));
        });

        b.route("GET", "/2.0/installations/([^/]+)", req -> Backend.Reply.json(ObjectsApi.view(installation(b, req.group(1)))));
    }

    private static JSONObject installation(Backend b, String id) {
        JSONObject installation = b.table("_Installation").get(id);
        if (installation == null) {
            throw new Backend.Fail(404, OBJECT_NOT_FOUND, "no installation " + id);
        }
        return installation;
    }

    // ----------------------------------------------------------------- common

    private static JSONObject create(Backend b, String cls, JSONObject fields) throws JSONException {
        String id = b.newId();
        String now = b.now();
        JSONObject object = new JSONObject(fields.toString())
                .put("objectId", id)
                .put("createdAt", now)
                .put("updatedAt", now);
        b.table(cls).put(id, object);
        return object;
    }

    private static void update(Backend b, JSONObject object, JSONObject fields) throws JSONException {
        for (Iterator<String> it = fields.keys(); it.hasNext(); ) {
            String key = it.next();
            if (key.equals("objectId") || key.equals("createdAt")) {
                continue;
            }
            Object value = fields.get(key);
            if (value instanceof JSONObject && "Delete".equals(((JSONObject) value).optString("__op"))) {
                object.remove(key);
            } else {
                object.put(key, value);
            }
        }
        object.put("updatedAt", b.now());
    }

    private static String newSession(Backend b, String id) {
        String token = "r:" + b.newId();
        b.sessions.put(token, id);
        return token;
    }
}
