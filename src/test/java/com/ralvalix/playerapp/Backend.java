/*
 * Builds and reads test data by talking straight to the stub servers over HTTP. Parse REST calls,
 * realtime-tree reads and writes, and uploads all end in call, which sends one request with the
 * same headers and returns the response body as text. The pointer, date and geo helpers build the
 * typed JSON values that Parse fields take, for use in the bodies given to create or update.
 * create also keeps a static record of the game systems it made, each with the Robolectric
 * application current at the time, and later calls read that record to retire them.
 */
package com.ralvalix.playerapp;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Test data through the stub server's own APIs: Parse REST with the master key, the realtime tree's REST, S3 PUT. */
public class Backend {
    static final String PARSE = "http://localhost:1337/parse/";
    static final String FIREBASE = "https://playerapp-default-rtdb.firebaseio.com/";
    static final String S3 = "https://bcp-army-lists.s3.amazonaws.com/";

    /** A unique suffix, so that tests never share data. */
    public static String unique() {
        // A random UUID with its dashes removed, cut to its first 12 hex characters, e.g.
        // "3f2a9c1b7d4e".
        return UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    public static JSONObject pointer(String className, String objectId) throws Exception {
        return new JSONObject().put("__type", "Pointer").put("className", className).put("objectId", objectId);
    }

    public static JSONObject date(java.util.Date d) throws Exception {
        // Setting the zone to UTC keeps the literal 'Z' true whatever the JVM's own zone is; a
        // Date at noon UTC formats as "...T12:00:00.000Z".
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return new JSONObject().put("__type", "Date").put("iso", f.format(d));
    }

    public static JSONObject geo(double lat, double lng) throws Exception {
        return new JSONObject().put("__type", "GeoPoint").put("latitude", lat).put("longitude", lng);
    }

    /** Game systems made by the running test; the app loads at most 100, so earlier tests' ones are retired. */
    private static final java.util.Map<String, Object> gameSystems = new java.util.HashMap<>();

    /** Creates a Parse object and returns its objectId. */
    public static String create(String className, JSONObject fields) throws Exception {
        boolean gameSystem = className.equals("BCPGameSystem");
        // Robolectric gives each test its own application object, so this reference tells which
        // test made a game system.
        Object test = org.robolectric.RuntimeEnvironment.getApplication();
        if (gameSystem) {
            for (java.util.Iterator<java.util.Map.Entry<String, Object>> it = gameSystems.entrySet().iterator(); it.hasNext(); ) {
                java.util.Map.Entry<String, Object> made = it.next();
                // An entry stored under another application came from an earlier test: it is set
                // inactive on the server and dropped, which keeps the app's limit of 100 loaded
                // systems from filling up. Removing through the iterator avoids a
                // ConcurrentModificationException. If the update throws, that entry and later ones
                // stay for the next call.
                if (made.getValue() != test) {
                    update(className, made.getKey(), new JSONObject().put("active", false));
                    it.remove();
                }
            }
        }
        // Parse answers a successful POST with a JSON body holding the new objectId.
        String id = new JSONObject(parse("POST", "classes/" + className, fields)).getString("objectId");
        if (gameSystem) {
            // Recorded only after the POST succeeded, so a refused create leaves nothing to
            // retire.
            gameSystems.put(id, test);
        }
        return id;
    }

    public static void update(String className, String objectId, JSONObject fields) throws Exception {
        parse("PUT", "classes/" + className + "/" + objectId, fields);
    }

    public static JSONObject get(String className, String objectId) throws Exception {
        return new JSONObject(parse("GET", "classes/" + className + "/" + objectId, null));
    }

    /** Finds rows with a where clause, e.g. {"user": pointer}. */
    public static JSONArray find(String className, JSONObject where) throws Exception {
        // The where clause travels as URL-encoded JSON in the query; the server wraps matching
        // rows in a results array.
        String q = java.net.URLEncoder.encode(where.toString(), "UTF-8");
        return new JSONObject(parse("GET", "classes/" + className + "?where=" + q, null)).getJSONArray("results");
    }

    /** Signs up an active user (username = email) and returns its objectId. */
    public static String createUser(String email, String password, JSONObject fields) throws Exception {
        // A non-null fields object is changed in place and sent as the body, so the caller's JSON
        // gains username, email and password.
        JSONObject body = fields == null ? new JSONObject() : fields;
        // Both username and email are stored lowercased, so lookups by username must use the
        // lowercased address.
        body.put("username", email.toLowerCase()).put("email", email.toLowerCase()).put("password", password);
        // A caller may pass active false; otherwise the user is made active.
        if (!body.has("active")) body.put("active", true);
        return new JSONObject(parse("POST", "users", body)).getString("objectId");
    }

    /** Ends the signed-in user's session on the server, as an expiry does. */
    public static void endSession() throws Exception {
        JSONObject where = new JSONObject().put("sessionToken", com.parse.ParseUser.getCurrentUser().getSessionToken());
        // getJSONObject(0) throws a JSONException when no session row carries the current token.
        parse("DELETE", "classes/_Session/" + find("_Session", where).getJSONObject(0).getString("objectId"), null);
    }

    public static String parse(String method, String path, JSONObject body) throws Exception {
        // A null body means the request is sent with no body at all.
        return call(method, PARSE + path, body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Writes a node of the realtime tree (PUT replaces it). */
    public static void firebasePut(String path, Object json) throws Exception {
        // The realtime tree's REST addresses a node by its path with ".json" appended.
        call("PUT", FIREBASE + path + ".json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static String firebaseGet(String path) throws Exception {
        return call("GET", FIREBASE + path + ".json", null);
    }

    public static void s3Put(String key, byte[] data) throws Exception {
        call("PUT", S3 + key, data);
    }

    static String call(String method, String url, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        // The Parse application id and master key headers go on every request, including tree and
        // upload calls.
        c.setRequestProperty("X-Parse-Application-Id", "playerapp");
        c.setRequestProperty("X-Parse-Master-Key", "playerapp-master");
        c.setRequestProperty("Content-Type", "application/json");
        if (body != null) {
            // Output is turned on only when there is a body, so a GET or DELETE without one sends
            // none.
            c.setDoOutput(true);
            try (OutputStream o = c.getOutputStream()) {
                o.write(body);
            }
        }
        // getResponseCode sends the request and waits for the status.
        int code = c.getResponseCode();
        // From status 400 up the body is on the error stream, which can be null, hence the check
        // below.
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            in.transferTo(out);
        }
        String text = out.toString(StandardCharsets.UTF_8);
        // Every status of 400 or more becomes an exception carrying method, URL, status and body,
        // so callers never get an error body back as a result.
        if (code >= 400) {
            throw new IllegalStateException(method + " " + url + " -> " + code + " " + text);
        }
        return text;
    }
}
