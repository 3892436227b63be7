// STAND-IN for the porters' service REST API and its Azure AD sign-in service, which can't be had here.
// A small working HTTPS server on 127.0.0.1, seeded from stubs/seed.json; every answer is computed from
// its state and the request. The run and the tests start it in-process; the app reaches it through
// the settings field (127.0.0.1:PORT).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    static final int FREE = 1, HOLD = 2, ON_TASK = 3, AT_LUNCH = 4, AT_TEA = 5, OFFLINE = 0;
    static final String[] TASK_TIMES = {"createdAt", "timeBooked", "maxAcknowledgeTime", "maxResponseTime",
            "responseTime", "maxStartTime", "startTime", "maxEndTime", "endTime", "holdTime", "appointmentTime"};
    static final String[] TASK_FLAGS = {"verifyDelivery", "allowEditingBarcodes", "allowBlankBarcodes",
            "allowEditingNFC", "allowBlankNFC"};
    static final String[] TASK_KEPT = {"startFailureReasonId", "startFailureReasonComments", "failureReasonId",
            "failureReasonComments", "holdReasonId", "holdReasonComments", "verificationId", "verificationData",
            "verificationComment"};

    private final JSONObject seed;
    private final long started = System.currentTimeMillis();
    private final Map<Integer, JSONObject> users = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> employees = new HashMap<>();
    private final Map<Integer, JSONObject> tasks = new LinkedHashMap<>();
    private final Map<String, JSONObject> devices = new HashMap<>();
    private final Map<String, Integer> accessTokens = new HashMap<>();
    private final Map<String, Integer> refreshTokens = new HashMap<>();
    private final Map<String, String[]> adCodes = new HashMap<>();
    private final Map<Integer, String> sessionStamps = new HashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, JSONObject> lastBodies = new HashMap<>();
    private volatile HttpsServer server;
    private boolean adEnabled;
    private int tokenLifetime;

    public StubServer(String seedFile) throws IOException, JSONException {
        seed = new JSONObject(new String(Files.readAllBytes(Paths.get(seedFile)), StandardCharsets.UTF_8));
        adEnabled = seed.getJSONObject("azureAd").getBoolean("enabled");
        tokenLifetime = seed.getInt("tokenLifetimeSeconds");
        JSONArray list = seed.getJSONArray("users");
        for (int i = 0; i < list.length(); i++) users.put(list.getJSONObject(i).getInt("id"), list.getJSONObject(i));
        list = seed.getJSONArray("employees");
        for (int i = 0; i < list.length(); i++) {
            JSONObject e = list.getJSONObject(i);
            employees.put(e.getInt("id"), new JSONObject().put("statusId", e.getInt("statusId"))
                    .put("breakEndTime", JSONObject.NULL).put("shiftEndTime", JSONObject.NULL)
                    .put("buildingId", e.getInt("buildingId")).put("breakPending", JSONObject.NULL));
        }
        list = seed.getJSONArray("tasks");
        for (int i = 0; i < list.length(); i++) addTask(list.getJSONObject(i));
    }

    /** Starts on 127.0.0.1; port 0 takes a free one. The key store is the keytool one named by test.keystore. */
    public synchronized void start(int port) throws Exception {
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("test.keystore"))) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Not synchronized: HttpServer.stop waits for the dispatcher, which may be waiting for this lock in handle. */
    public void stop() {
        HttpsServer running = server;
        server = null;
        if (running != null) running.stop(0);
    }

    /** host:port, as typed into the app's settings. */
    public String getAddress() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public synchronized void setAdEnabled(boolean enabled) {
        adEnabled = enabled;
    }

    public synchronized void setTokenLifetime(int seconds) {
        tokenLifetime = seconds;
    }

    /** "METHOD /path?query" of every request received, oldest first. */
    public List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    public synchronized JSONObject lastBody(String methodAndPath) {
        return lastBodies.get(methodAndPath);
    }

    public synchronized JSONObject getTask(int id) {
        return tasks.get(id);
    }

    public synchronized JSONObject getEmployee(int id) {
        return employees.get(id);
    }

    public synchronized JSONObject getDevice(String id) {
        return devices.get(id);
    }

    /** Adds a task given in seed form (times in minutes from the server's start). */
    public synchronized void addTask(JSONObject s) throws JSONException {
        JSONObject t = new JSONObject().put("id", s.getInt("id")).put("statusId", s.getInt("statusId"))
                .put("isHeld", s.optBoolean("isHeld")).put("isPriority", s.optBoolean("isPriority"));
        for (String key : new String[]{"taskTypeId", "categoryId", "transportTypeId"}) t.put(key, s.getInt(key));
        t.put("buildingId", s.optInt("buildingId", 1));
        for (String key : new String[]{"fromLocationId", "fromRoomId", "toLocationId", "toRoomId", "porterId", "assistantId"}) {
            t.put(key, s.has(key) ? s.get(key) : JSONObject.NULL);
        }
        t.put("patientName", s.getString("patientName")).put("comment", s.getString("comment"));
        for (String key : TASK_TIMES) {
            t.put(key, s.has(key) ? format(new Date(started + s.getLong(key) * 60000)) : JSONObject.NULL);
        }
        t.put("porterAcknowledgeTime", s.optBoolean("ack") ? t.get("createdAt") : JSONObject.NULL);
        t.put("assistantAcknowledgeTime", JSONObject.NULL);
        for (String key : TASK_FLAGS) t.put(key, s.optBoolean(key));
        t.put("verificationType", s.optString("verificationType", ""));
        for (String key : TASK_KEPT) t.put(key, JSONObject.NULL);
        tasks.put(t.getInt("id"), t);
    }

    static String format(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(date);
    }

    static Date parse(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX").parse(text);
        } catch (Exception e) {
            return null;
        }
    }

    /** A reply: HTTP status and JSON text, or a redirect location. */
    static class Reply {
        int status;
        String body;
        String location;

        Reply(int status, Object json) {
            this.status = status;
            this.body = json.toString();
        }
    }

    static Reply error(int status, String message) throws JSONException {
        return new Reply(status, new JSONObject().put("message", message));
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String method = exchange.getRequestMethod();
        try {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
            Map<String, String> params = new HashMap<>();
            if (query != null) {
                for (String pair : query.split("&")) {
                    String[] kv = pair.split("=", 2);
                    params.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            // Logged under the lock that routing holds, so a test that sees a request also sees its effects.
            synchronized (this) {
                requests.add(method + " " + path + (query == null ? "" : "?" + query));
                lastBodies.put(method + " " + path, body);
                reply = route(method, path.replaceAll("/$", ""), params, body,
                        auth != null && auth.startsWith("Bearer ") ? accessTokens.get(auth.substring(7)) : null);
            }
        } catch (JSONException e) {
            reply = new Reply(400, JSONObject.quote(e.getMessage()));
        }
        if (reply.location != null) {
            exchange.getResponseHeaders().add("Location", reply.location);
            exchange.sendResponseHeaders(reply.status, -1);
            exchange.close();
            return;
        }
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private Reply route(String method, String path, Map<String, String> params, JSONObject body, Integer userId)
            throws JSONException {
        String base = "https://" + getAddress();
        switch (method + " " + path) {
            case "POST /api/account/token":
                if (body.has("refreshToken")) {
                    Integer owner = refreshTokens.remove(body.optString("refreshToken"));
                    if (owner == null) return error(401, "Your session has expired, please sign in again.");
                    return new Reply(200, issueTokens(owner, false));
                }
                JSONObject user = findUser(body.optString("username"), body.optString("password"));
                if (user == null) return error(401, "Invalid username or password.");
                return new Reply(200, issueTokens(user.getInt("id"), true));
            case "POST /api/account/signIn":
                user = findUser(body.optString("username"), body.optString("password"));
                if (user == null) return error(401, "Invalid username or password.");
                sessionStamps.put(user.getInt("id"), UUID.randomUUID().toString());
                return new Reply(200, session(user.getInt("id")));
            case "GET /api/settings/mobilesupportmessage":
                return new Reply(200, new JSONObject().put("value", seed.getString("supportMessage")));
            case "GET /api/settings/azuread":
                return new Reply(200, new JSONObject().put("enabled", adEnabled)
                        .put("clientId", seed.getJSONObject("azureAd").getString("clientId"))
                        .put("tokenUrl", base + "/ad/token").put("logoutUrl", base + "/ad/logout")
                        .put("authorizeUrl", base + "/ad/authorize"));
            // Issues a code at once for the user named in the seed's azureAd section and redirects
            // straight to the given redirect_uri, unlike Azure AD, which shows a sign-in page
            // first, checks redirect_uri against the app's registered ones and sends any state
            // parameter back on the redirect; here state is dropped and the code is tied only to
            // the client_id check and the code_challenge.
            case "GET /ad/authorize":
                if (!adEnabled || !seed.getJSONObject("azureAd").getString("clientId").equals(params.get("client_id"))) {
                    return error(400, "Unknown client.");
                }
                String code = UUID.randomUUID().toString();
                JSONObject adUser = findUser(seed.getJSONObject("azureAd").getString("user"), null);
                adCodes.put(code, new String[]{String.valueOf(adUser.getInt("id")), params.get("code_challenge")});
                Reply redirect = new Reply(302, "");
                redirect.location = params.get("redirect_uri") + "?code=" + code;
                return redirect;
            // The grant is read from query parameters of a GET, unlike Azure AD, whose token
            // endpoint takes only a POST with a form-encoded body.
            case "GET /ad/token":
                return adToken(params);
        }
        if (userId == null) return error(401, "Authorization has been denied for this request.");

        Matcher m;
        if (method.equals("POST") && path.equals("/api/account/azuread/session")) {
            sessionStamps.put(userId, UUID.randomUUID().toString());
            return new Reply(200, session(userId));
        } else if (method.equals("GET") && path.equals("/api/account")) {
            return new Reply(200, session(userId));
        } else if (method.equals("POST") && path.equals("/api/account/token/signOut")) {
            accessTokens.values().removeIf(id -> id.equals(userId));
            refreshTokens.values().removeIf(id -> id.equals(userId));
            if (body.has("deviceId")) {
                employees.get(userId).put("statusId", OFFLINE).put("shiftEndTime", JSONObject.NULL);
            }
            return new Reply(200, new JSONObject().put("id", JSONObject.NULL));
        } else if ((m = match("PATCH /api/devices/([^/]+)", method, path)) != null) {
            JSONObject device = new JSONObject(body.toString()).put("id", m.group(1)).put("employeeId", userId)
                    .put("lastSeen", format(new Date()));
            devices.put(m.group(1), device);
            return new Reply(200, device);
        } else if ((m = match("GET /api/employees/(\\d+)", method, path)) != null) {
            JSONObject employee = employees.get(Integer.parseInt(m.group(1)));
            return employee == null ? error(404, "No such employee.") : new Reply(200, employee);
        } else if ((m = match("PUT /api/employees/(\\d+)/(shift|lunch|tea)/(start|end)", method, path)) != null) {
            return employeeAction(Integer.parseInt(m.group(1)), m.group(2), m.group(3).equals("start"));
        } else if (method.equals("GET") && path.equals("/api/tasks")) {
            List<String> statuses = List.of(params.getOrDefault("statusId", "1,2").split(","));
            int employeeId = Integer.parseInt(params.getOrDefault("employeeId", String.valueOf(userId)));
            JSONArray list = new JSONArray();
            for (JSONObject t : tasks.values()) {
                if (statuses.contains(String.valueOf(t.getInt("statusId")))
                        && (t.optInt("porterId") == employeeId || t.optInt("assistantId") == employeeId)) {
                    list.put(t);
                }
            }
            return new Reply(200, list);
        } else if ((m = match("PUT /api/tasks/(\\d+)/(start|end|hold|resume|acknowledge)", method, path)) != null) {
            JSONObject task = tasks.get(Integer.parseInt(m.group(1)));
            if (task == null) return error(404, "No such task.");
            return taskAction(task, m.group(2), body, userId);
        } else if (method.equals("GET")) {
            return fieldValues(path);
        }
        return error(404, "No such resource.");
    }

    static Matcher match(String pattern, String method, String path) {
        Matcher m = Pattern.compile(pattern).matcher(method + " " + path);
        return m.matches() ? m : null;
    }

    private JSONObject findUser(String username, String password) throws JSONException {
        for (JSONObject user : users.values()) {
            if (user.getString("username").equalsIgnoreCase(username)
                    && (password == null || user.getString("password").equals(password))) {
                return user;
            }
        }
        return null;
    }

    /** A sign-in starts a new session stamp; a refresh keeps it. */
    private JSONObject issueTokens(int userId, boolean newSession) throws JSONException {
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        accessTokens.put(access, userId);
        refreshTokens.put(refresh, userId);
        if (newSession) sessionStamps.put(userId, UUID.randomUUID().toString());
        return new JSONObject().put("accessToken", access).put("refreshToken", refresh)
                .put("notBefore", System.currentTimeMillis() / 1000).put("expiresIn", tokenLifetime);
    }

    private Reply adToken(Map<String, String> params) throws JSONException {
        Integer userId;
        if ("refresh_token".equals(params.get("grant_type"))) {
            userId = refreshTokens.remove(params.get("refresh_token"));
        } else {
            String[] grant = adCodes.remove(params.get("code"));
            // The verifier is always checked as SHA-256 then base64url without padding, whatever
            // code_challenge_method the authorize request named, unlike Azure AD, which also
            // accepts the plain method.
            if (grant == null || !grant[1].equals(challenge(params.get("code_verifier")))) {
                return error(400, "The code or its verifier is not valid.");
            }
            userId = Integer.parseInt(grant[0]);
        }
        if (userId == null) return error(400, "The refresh token is not valid.");
        JSONObject tokens = issueTokens(userId, false);
        // The reply carries only access_token, refresh_token, expires_in and expires_on, unlike
        // Azure AD, whose token reply also has token_type.
        return new Reply(200, new JSONObject().put("access_token", tokens.getString("accessToken"))
                .put("refresh_token", tokens.getString("refreshToken")).put("expires_in", tokenLifetime)
                .put("expires_on", System.currentTimeMillis() / 1000 + tokenLifetime));
    }

    static String challenge(String verifier) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (Exception e) {
            return null;
        }
    }

    private JSONObject session(int userId) throws JSONException {
        JSONObject user = users.get(userId);
        return new JSONObject().put("id", userId).put("username", user.getString("username"))
                .put("fullName", user.getString("fullName")).put("sessionStamp", sessionStamps.get(userId))
                .put("serverTime", format(new Date()))
                .put("settings", new JSONObject().put("mobileRefreshInterval", seed.getInt("refreshIntervalSeconds"))
                        .put("mobileUseAccessPointBSSID", false).put("settingsLastUpdate", format(new Date(started))))
                .put("rights", user.getJSONArray("rights"));
    }

    private JSONObject building(JSONObject employee) throws JSONException {
        JSONArray buildings = seed.getJSONArray("buildings");
        for (int i = 0; i < buildings.length(); i++) {
            if (buildings.getJSONObject(i).getInt("id") == employee.getInt("buildingId")) return buildings.getJSONObject(i);
        }
        return buildings.getJSONObject(0);
    }

    private Reply employeeAction(int employeeId, String kind, boolean start) throws JSONException {
        JSONObject e = employees.get(employeeId);
        if (e == null) return error(404, "No such employee.");
        int status = e.getInt("statusId");
        if (kind.equals("shift")) {
            if (status == OFFLINE) e.put("statusId", FREE);
            long length = building(e).getLong("shiftLength") * 1000;
            return new Reply(200, e.put("shiftEndTime", format(new Date(System.currentTimeMillis() + length))));
        }
        int breakStatus = kind.equals("lunch") ? AT_LUNCH : AT_TEA;
        if (start) {
            if (status == AT_LUNCH || status == AT_TEA || !e.isNull("breakPending")) return error(400, "Already on a break.");
            if (status == ON_TASK || status == HOLD) e.put("breakPending", kind);
            else startBreak(e, kind);
        } else if (status == breakStatus) {
            e.put("statusId", FREE).put("breakEndTime", JSONObject.NULL);
        } else if (kind.equals(e.opt("breakPending"))) {
            e.put("breakPending", JSONObject.NULL);
        } else {
            return error(400, "Not on that break.");
        }
        return new Reply(200, e);
    }

    private void startBreak(JSONObject e, String kind) throws JSONException {
        long length = building(e).getLong(kind + "Length") * 1000;
        e.put("statusId", kind.equals("lunch") ? AT_LUNCH : AT_TEA).put("breakPending", JSONObject.NULL)
                .put("breakEndTime", format(new Date(System.currentTimeMillis() + length)));
    }

    private Reply taskAction(JSONObject t, String action, JSONObject body, int userId) throws JSONException {
        int status = t.getInt("statusId");
        boolean held = t.getBoolean("isHeld");
        String time = body.optString(action + "Time", format(new Date()));
        JSONObject e = employees.get(userId);
        switch (action) {
            case "start":
                if (status != 1 || held) return error(400, "Only an assigned task can be started.");
                t.put("statusId", 2).put("startTime", time);
                keep(t, body, "startFailureReasonId", "startFailureReasonComments", "failureReasonId", "failureReasonComments");
                if (e != null) e.put("statusId", ON_TASK);
                break;
            case "end":
                if (status != 2 || held) return error(400, "Only a started task can be ended.");
                if (t.getBoolean("verifyDelivery") && !body.has("verificationId") && !body.has("verificationData")) {
                    return error(400, "This task needs a delivery verification.");
                }
                t.put("statusId", 4).put("endTime", time);
                keep(t, body, "failureReasonId", "failureReasonComments", "verificationId", "verificationData", "verificationComment");
                if (e != null && countTasks(userId, 2) == 0) {
                    e.put("statusId", FREE);
                    if (!e.isNull("breakPending")) startBreak(e, e.getString("breakPending"));
                }
                break;
            case "hold":
                if (status > 2 || held) return error(400, "This task can't be held.");
                t.put("isHeld", true).put("holdTime", time);
                keep(t, body, "holdReasonId", "holdReasonComments");
                if (e != null) e.put("statusId", HOLD);
                break;
            case "resume":
                if (!held) return error(400, "This task is not on hold.");
                Date holdTime = parse(t.getString("holdTime"));
                if (holdTime != null && e != null && building(e).getBoolean("freezePhaseTimeOnHold")) {
                    long shift = System.currentTimeMillis() - holdTime.getTime();
                    for (String key : new String[]{"maxStartTime", "maxEndTime"}) {
                        if (!t.isNull(key)) t.put(key, format(new Date(parse(t.getString(key)).getTime() + shift)));
                    }
                }
                t.put("isHeld", false).put("holdTime", JSONObject.NULL);
                if (e != null) e.put("statusId", ON_TASK);
                break;
            default:
                String field = t.optInt("porterId") == userId ? "porterAcknowledgeTime"
                        : t.optInt("assistantId") == userId ? "assistantAcknowledgeTime" : null;
                if (field == null || !t.isNull(field)) return error(400, "Nothing to acknowledge.");
                t.put(field, time);
        }
        return new Reply(200, t);
    }

    private static void keep(JSONObject task, JSONObject body, String... keys) throws JSONException {
        for (String key : keys) {
            if (body.has(key)) task.put(key, body.get(key));
        }
    }

    private int countTasks(int userId, int status) throws JSONException {
        int count = 0;
        for (JSONObject t : tasks.values()) {
            if (t.optInt("porterId") == userId && t.getInt("statusId") == status) count++;
        }
        return count;
    }

    /** The drop-down lists, one per FieldValues.ValueType path. */
    private Reply fieldValues(String path) throws JSONException {
        String name = path.replace("/api/", "");
        if (name.equals("rooms")) name = "locations";
        if (name.equals("employees")) {
            JSONArray list = new JSONArray();
            for (JSONObject user : users.values()) {
                list.put(new JSONObject().put("id", user.getInt("id")).put("name", user.getString("fullName"))
                        .put("short", user.getString("username")).put("isActive", true));
            }
            return new Reply(200, list);
        }
        if (!seed.has(name) || !(seed.get(name) instanceof JSONArray)) return error(404, "No such resource.");
        return new Reply(200, seed.getJSONArray(name));
    }
}
