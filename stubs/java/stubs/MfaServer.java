// Stand-in for the MFA server the app talks to (ServerConnectionManager), used by tests and
// started alone. Plain HTTP on 127.0.0.1 (com.sun.net.httpserver), JSON bodies (org.json).
//
// Paths (put <baseUrl()><path> into the otpauth URI's url_* parameters; helpers below):
//   POST   /api/sec_request      {"upn"}  header "Token token=<auth_token>"
//          -> 200 {"result": "<Base32 secret>"}; bad token or unknown upn -> 401 {"message":"unauthorized"}
//   POST   /api/registrations    {app_identifier, device_type, device_token, otp, [counter], qr_registration}
//          -> 201 {"result":"success"} when the device is registered, else
//             200 {"message": user_auth_not_active | missing_param | registration_blocked_by_license_status
//                            | otp_validation_error | user_already_on_device | too_many_registrations}
//   DELETE /api/registrations/<any id, the app sends 1>  {device_token}
//          -> 200 {"result":"success"}; no such registration -> 404 {"message":"not_found"}
//   POST   /api/query            {upn, device_token} -> 200 [{req_uuid, user_upn, app_name}, ...] (pending ones)
//   POST   /api/response         {req_uuid, otp, [counter]}: empty otp = deny, valid otp = approve
//          -> 200 {"result":"success"}; bad otp -> 422 otp_validation_error (stays pending);
//             unknown / other user's request -> 404; already answered -> 409
//   POST   /api/settoken         {upn, device_token} -> 200 {"result":"success"} (stores the token)
// All but sec_request need "Authorization: Token token=<upn>--<lower-case hex SHA-256 of the UTF-8
// bytes of the Base32 secret text>", as the app computes it; otherwise 401 {"message":"unauthorized"}.
// The body upn (query, settoken) must be the header's upn.
// OTP check: TOTP at now +-1 step with the user's algorithm/digits/period, or, for users added
// with hotp=true, HOTP at the request's "counter" (the app sends HOTP codes with a counter for
// accounts whose otpauth URI has url_sec_request, TOTP codes otherwise).
// Alone: java -cp <android-all.jar (for org.json)>:<classes> stubs.MfaServer [port] ["command"...]
// then commands on stdin: user <upn> <secret> <authToken> | hotpuser <upn> <secret> <authToken>
// | request <upn> <appName...> (prints req_uuid) | answer <req_uuid> | quit
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class MfaServer {
    public static final String SEC_REQUEST = "/api/sec_request";
    public static final String REGISTRATIONS = "/api/registrations";
    public static final String QUERY = "/api/query";
    public static final String RESPONSE = "/api/response";
    public static final String SETTOKEN = "/api/settoken";

    /** One request as received, with the answer given. */
    public static final class RecordedRequest {
        public final String method, path, authorization, body;
        public final int status;
        public final String response;
        RecordedRequest(String method, String path, String authorization, String body, int status, String response) {
            this.method = method; this.path = path; this.authorization = authorization;
            this.body = body; this.status = status; this.response = response;
        }
        @Override public String toString() { return method + " " + path + " " + body + " -> " + status + " " + response; }
    }

    static final class User {
        String secret, authToken, algorithm = "SHA1", deviceToken;
        int digits = 6, period = 30;
        boolean hotp, active = true;
        final Map<String, Boolean> registrations = new LinkedHashMap<>(); // device_token -> qr_registration
    }

    static final class SignIn {
        final String upn, appName;
        String answer;
        SignIn(String upn, String appName) { this.upn = upn; this.appName = appName; }
    }

    private final int requestedPort;
    private HttpServer server;
    private ExecutorService executor;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, SignIn> signIns = new LinkedHashMap<>();
    private final List<RecordedRequest> requests = new ArrayList<>();
    private boolean licenseBlocked;
    private int maxRegistrations = 5;

    public MfaServer(int port) { this.requestedPort = port; }

    public synchronized MfaServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 0);
        executor = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "MfaServer"); t.setDaemon(true); return t; });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
        server = null;
    }

    public int getPort() { return server.getAddress().getPort(); }
    public String baseUrl() { return "http://127.0.0.1:" + getPort(); }
    public String secRequestUrl() { return baseUrl() + SEC_REQUEST; }
    public String registrationsUrl() { return baseUrl() + REGISTRATIONS; }
    public String queryUrl() { return baseUrl() + QUERY; }
    public String responseUrl() { return baseUrl() + RESPONSE; }

    // ---- Java API for tests ----

    /** A TOTP user: HMAC-SHA1, 6 digits, 30 s. */
    public void addUser(String upn, String base32Secret, String authToken) {
        addUser(upn, base32Secret, authToken, false, "SHA1", 6, 30);
    }

    public synchronized void addUser(String upn, String base32Secret, String authToken, boolean hotp,
                                     String algorithm, int digits, int period) {
        User u = new User();
        u.secret = base32Secret; u.authToken = authToken; u.hotp = hotp;
        u.algorithm = algorithm; u.digits = digits; u.period = period;
        users.put(upn, u);
    }

    public synchronized void setUserActive(String upn, boolean active) { user(upn).active = active; }
    public synchronized void setLicenseBlocked(boolean blocked) { licenseBlocked = blocked; }
    public synchronized void setMaxRegistrations(int max) { maxRegistrations = max; }

    /** Queues a sign-in request for the user; returns its req_uuid. */
    public synchronized String addPendingRequest(String upn, String appName) {
        user(upn);
        String uuid = UUID.randomUUID().toString();
        signIns.put(uuid, new SignIn(upn, appName));
        return uuid;
    }

    /** "approved", "denied", or null while pending (or unknown). */
    public synchronized String getAnswer(String reqUuid) {
        SignIn s = signIns.get(reqUuid);
        return s == null ? null : s.answer;
    }

    public synchronized boolean isRegistered(String upn, String deviceToken) {
        return user(upn).registrations.containsKey(deviceToken);
    }

    /** Device tokens registered for the user, in order. */
    public synchronized List<String> getRegistrations(String upn) {
        return new ArrayList<>(user(upn).registrations.keySet());
    }

    /** The token last stored for the user by settoken, or null. */
    public synchronized String getDeviceToken(String upn) { return user(upn).deviceToken; }

    public synchronized List<RecordedRequest> getRequests() { return new ArrayList<>(requests); }

    /** Waits until at least count requests to path arrived (or timeout); returns those that did. */
    public synchronized List<RecordedRequest> awaitRequests(String path, int count, long timeoutMillis)
            throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            List<RecordedRequest> found = new ArrayList<>();
            for (RecordedRequest r : requests) if (r.path.equals(path)) found.add(r);
            long left = end - System.currentTimeMillis();
            if (found.size() >= count || left <= 0) return found;
            wait(left);
        }
    }

    private User user(String upn) {
        User u = users.get(upn);
        if (u == null) throw new IllegalArgumentException("no user " + upn);
        return u;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        int status;
        Object answer;
        synchronized (this) {
            Object[] r;
            try {
                r = route(method, path, auth, body.isEmpty() ? new JSONObject() : new JSONObject(body));
            } catch (Exception e) {
                r = reply(400, "message", "bad_request");
            }
            status = (Integer) r[0];
            answer = r[1];
            requests.add(new RecordedRequest(method, path, auth, body, status, answer.toString()));
            notifyAll();
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private Object[] route(String method, String path, String auth, JSONObject in) throws Exception {
        boolean post = method.equals("POST");
        if (post && path.equals(SEC_REQUEST)) return secRequest(auth, in);
        if (post && path.equals(REGISTRATIONS)) return register(auth, in);
        if (method.equals("DELETE") && path.startsWith(REGISTRATIONS + "/")) return unregister(auth, in);
        if (post && path.equals(QUERY)) return query(auth, in);
        if (post && path.equals(RESPONSE)) return respond(auth, in);
        if (post && path.equals(SETTOKEN)) return setToken(auth, in);
        return reply(404, "message", "not_found");
    }

    private static Object[] reply(int status, String key, String value) {
        try {
            return new Object[] {status, new JSONObject().put(key, value)};
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Object[] secRequest(String auth, JSONObject in) throws Exception {
        User u = users.get(in.optString("upn"));
        if (u == null || u.authToken == null || !("Token token=" + u.authToken).equals(auth)) {
            return reply(401, "message", "unauthorized");
        }
        return reply(200, "result", u.secret);
    }

    /** The upn named by a valid "Token token=<upn>--<sha256 hex of secret>" header, or null. */
    private String authorizedUpn(String auth) throws Exception {
        String prefix = "Token token=";
        if (auth == null || !auth.startsWith(prefix)) return null;
        int sep = auth.lastIndexOf("--");
        if (sep < prefix.length()) return null;
        String upn = auth.substring(prefix.length(), sep);
        User u = users.get(upn);
        return u != null && sha256Hex(u.secret).equals(auth.substring(sep + 2)) ? upn : null;
    }

    private Object[] register(String auth, JSONObject in) throws Exception {
        String upn = authorizedUpn(auth);
        if (upn == null) return reply(401, "message", "unauthorized");
        User u = users.get(upn);
        String device = in.optString("device_token");
        if (!u.active) return reply(200, "message", "user_auth_not_active");
        if (in.optString("app_identifier").isEmpty() || in.optString("device_type").isEmpty()
                || device.isEmpty() || in.optString("otp").isEmpty() || (u.hotp && !in.has("counter"))) {
            return reply(200, "message", "missing_param");
        }
        if (licenseBlocked) return reply(200, "message", "registration_blocked_by_license_status");
        if (!otpValid(u, in)) return reply(200, "message", "otp_validation_error");
        if (u.registrations.containsKey(device)) return reply(200, "message", "user_already_on_device");
        if (u.registrations.size() >= maxRegistrations) return reply(200, "message", "too_many_registrations");
        u.registrations.put(device, in.optBoolean("qr_registration"));
        return reply(201, "result", "success");
    }

    private Object[] unregister(String auth, JSONObject in) throws Exception {
        String upn = authorizedUpn(auth);
        if (upn == null) return reply(401, "message", "unauthorized");
        String device = in.optString("device_token");
        if (device.isEmpty()) return reply(422, "message", "missing_param");
        if (users.get(upn).registrations.remove(device) == null) return reply(404, "message", "not_found");
        return reply(200, "result", "success");
    }

    private Object[] query(String auth, JSONObject in) throws Exception {
        String upn = authorizedUpn(auth);
        if (upn == null || !upn.equals(in.optString("upn"))) return reply(401, "message", "unauthorized");
        JSONArray out = new JSONArray();
        for (Map.Entry<String, SignIn> e : signIns.entrySet()) {
            SignIn s = e.getValue();
            if (s.upn.equals(upn) && s.answer == null) {
                out.put(new JSONObject().put("req_uuid", e.getKey()).put("user_upn", s.upn).put("app_name", s.appName));
            }
        }
        return new Object[] {200, out};
    }

    private Object[] respond(String auth, JSONObject in) throws Exception {
        String upn = authorizedUpn(auth);
        if (upn == null) return reply(401, "message", "unauthorized");
        SignIn s = signIns.get(in.optString("req_uuid"));
        if (s == null || !s.upn.equals(upn)) return reply(404, "message", "not_found");
        if (s.answer != null) return reply(409, "message", "already_answered");
        if (in.optString("otp").isEmpty()) {
            s.answer = "denied";
        } else if (otpValid(users.get(upn), in)) {
            s.answer = "approved";
        } else {
            return reply(422, "message", "otp_validation_error");
        }
        return reply(200, "result", "success");
    }

    private Object[] setToken(String auth, JSONObject in) throws Exception {
        String upn = authorizedUpn(auth);
        if (upn == null || !upn.equals(in.optString("upn"))) return reply(401, "message", "unauthorized");
        if (in.optString("device_token").isEmpty()) return reply(422, "message", "missing_param");
        users.get(upn).deviceToken = in.getString("device_token");
        return reply(200, "result", "success");
    }

    private static boolean otpValid(User u, JSONObject in) throws Exception {
        String otp = in.optString("otp");
        if (u.hotp) {
            long counter = Long.parseLong(String.valueOf(in.get("counter"))); // the app sends a string or a number
            return otp.equals(hotp(u.secret, u.algorithm, u.digits, counter));
        }
        long step = System.currentTimeMillis() / 1000 / u.period;
        for (long c = step - 1; c <= step + 1; c++) {
            if (otp.equals(hotp(u.secret, u.algorithm, u.digits, c))) return true;
        }
        return false;
    }

    // ---- OTP, Base32, hashing (RFC 4226 / 6238 / 4648) ----

    /** The HOTP code of a Base32 secret at a counter; algorithm SHA1, SHA256 or SHA512. */
    public static String hotp(String base32Secret, String algorithm, int digits, long counter) throws Exception {
        String mac = "Hmac" + algorithm.toUpperCase().replace("-", "");
        Mac m = Mac.getInstance(mac);
        m.init(new SecretKeySpec(base32Decode(base32Secret), mac));
        byte[] h = m.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
        int o = h[h.length - 1] & 0xf;
        long bin = ((h[o] & 0x7fL) << 24) | ((h[o + 1] & 0xffL) << 16) | ((h[o + 2] & 0xffL) << 8) | (h[o + 3] & 0xffL);
        StringBuilder s = new StringBuilder(Long.toString(bin % (long) Math.pow(10, digits)));
        while (s.length() < digits) s.insert(0, '0');
        return s.toString();
    }

    /** The current TOTP code (as the server sees it). */
    public static String totp(String base32Secret, String algorithm, int digits, int period) throws Exception {
        return hotp(base32Secret, algorithm, digits, System.currentTimeMillis() / 1000 / period);
    }

    public static byte[] base32Decode(String s) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int buffer = 0, bits = 0;
        for (char c : s.toUpperCase().toCharArray()) {
            if (c == '=' || c == ' ' || c == '-') continue;
            int v = alphabet.indexOf(c);
            if (v < 0) throw new IllegalArgumentException("not Base32: " + c);
            buffer = (buffer << 5) | v;
            bits += 5;
            if (bits >= 8) { out.write(buffer >> (bits - 8)); bits -= 8; buffer &= (1 << bits) - 1; }
        }
        return out.toByteArray();
    }

    /** Lower-case hex SHA-256 of the UTF-8 bytes, as in the app's Authorization header. */
    public static String sha256Hex(String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    // ---- started alone ----

    public static void main(String[] args) throws Exception {
        MfaServer s = new MfaServer(args.length > 0 ? Integer.parseInt(args[0]) : 0).start();
        System.out.println("MfaServer at " + s.baseUrl() + " (paths " + SEC_REQUEST + ", " + REGISTRATIONS
                + ", " + QUERY + ", " + RESPONSE + ", " + SETTOKEN + ")");
        for (int i = 1; i < args.length; i++) s.command(args[i]);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().equals("quit")) break;
            s.command(line);
        }
        s.stop();
    }

    private void command(String line) {
        String[] w = line.trim().split("\\s+", 3);
        try {
            if ((w[0].equals("user") || w[0].equals("hotpuser")) && w.length == 3) {
                String[] rest = w[2].split("\\s+");
                addUser(w[1], rest[0], rest.length > 1 ? rest[1] : null, w[0].equals("hotpuser"), "SHA1", 6, 30);
                System.out.println("added " + w[1]);
            } else if (w[0].equals("request") && w.length == 3) {
                System.out.println(addPendingRequest(w[1], w[2]));
            } else if (w[0].equals("answer") && w.length == 2) {
                System.out.println(getAnswer(w[1]));
            } else if (!w[0].isEmpty()) {
                System.out.println("commands: user|hotpuser <upn> <secret> <authToken>, request <upn> <app>, answer <uuid>, quit");
            }
        } catch (Exception e) {
            System.out.println("error: " + e.getMessage());
        }
    }
}
