// Stand-in for the Workforce server, which cannot be had here: a small working replacement of the
// four calls the app makes (nonce, Google sign-in, self-service portal, logout) on the JDK's HTTP
// server. Employees, shifts and attendance come from a JSON data file that is read on each request.
package cloud.dordetec.workforce.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves four JSON routes under /api/ on loopback; handle dispatches on method plus path, answers
 * 404 otherwise, turns any exception into a 500 JSON error and always closes the exchange. Sign-in
 * needs GET nonce first, which sets a nonce cookie; POST google then takes the middle segment of a
 * three-part credential as claims, requires their nonce to equal that cookie, and requires the
 * email to match a data-file employee ignoring case. It then maps a random session id to that
 * email in the shared concurrent map and expires the nonce cookie. Self-service resolves the
 * session cookie to the employee's schedules and attendance, empty arrays when absent, and logout
 * drops the session.
 */
public final class WorkforceServer {
    private static final String NONCE_COOKIE = "dordetec_google_nonce";
    private static final String SESSION_COOKIE = "dordetec_google_session";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer server;
    private final Path dataFile;
    /** Session id to the employee's email. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    public WorkforceServer(int port, Path dataFile) throws IOException {
        this.dataFile = dataFile;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        WorkforceServer server = new WorkforceServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        server.start();
        System.out.println("Workforce server replacement on http://127.0.0.1:" + server.port());
    }

    public void start() { server.start(); }
    public void stop() { server.stop(0); }
    public int port() { return server.getAddress().getPort(); }

    private void handle(HttpExchange exchange) throws IOException {
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        try {
            switch (route) {
                case "GET /api/auth/nonce": nonce(exchange); break;
                case "POST /api/auth/google": google(exchange); break;
                case "GET /api/self-service": selfService(exchange); break;
                case "GET /api/auth/logout": logout(exchange); break;
                default: exchange.sendResponseHeaders(404, -1);
            }
        } catch (Exception error) {
            send(exchange, 500, new JSONObject(Map.of("error", "Server error: " + error)));
        } finally {
            exchange.close();
        }
    }

    private void nonce(HttpExchange exchange) throws Exception {
        String nonce = randomId();
        setCookie(exchange, NONCE_COOKIE, nonce);
        send(exchange, 200, new JSONObject().put("nonce", nonce));
    }

    private void google(HttpExchange exchange) throws Exception {
        JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        JSONObject token = idTokenClaims(body.optString("credential"));
        String nonce = cookie(exchange, NONCE_COOKIE);
        if (token == null || nonce.isEmpty() || !nonce.equals(token.optString("nonce"))) {
            send(exchange, 401, new JSONObject().put("error", "Google sign-in could not be verified."));
            return;
        }
        String email = token.optString("email");
        if (employee(email) == null) {
            send(exchange, 403, new JSONObject().put("error", "This Google account is not a Workforce employee."));
            return;
        }
        String session = randomId();
        sessions.put(session, email);
        setCookie(exchange, SESSION_COOKIE, session);
        setCookie(exchange, NONCE_COOKIE, "");
        send(exchange, 200, new JSONObject().put("ok", true).put("returnTo", body.optString("returnTo")));
    }

    private void selfService(HttpExchange exchange) throws Exception {
        String email = sessions.get(cookie(exchange, SESSION_COOKIE));
        JSONObject employee = email == null ? null : employee(email);
        if (employee == null) {
            send(exchange, 401, new JSONObject().put("error", "Your session has ended. Please sign in again."));
            return;
        }
        JSONArray schedules = employee.optJSONArray("schedules");
        JSONArray attendance = employee.optJSONArray("attendance");
        send(exchange, 200, new JSONObject()
            .put("schedules", schedules != null ? schedules : new JSONArray())
            .put("attendance", attendance != null ? attendance : new JSONArray()));
    }

    private void logout(HttpExchange exchange) throws Exception {
        sessions.remove(cookie(exchange, SESSION_COOKIE));
        setCookie(exchange, SESSION_COOKIE, "");
        send(exchange, 200, new JSONObject());
    }

    /** Reads the data file anew, so that an edit shows on the next call. */
    private JSONObject employee(String email) throws IOException, org.json.JSONException {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
        JSONArray employees = data.getJSONArray("employees");
        for (int index = 0; index < employees.length(); index++) {
            JSONObject employee = employees.getJSONObject(index);
            if (employee.optString("email").equalsIgnoreCase(email)) return employee;
        }
        return null;
    }

    /** The claims of an ID token as the sign-in stand-in makes it: an unsigned JWT. */
    private static JSONObject idTokenClaims(String credential) {
        String[] parts = credential.split("\\.", -1);
        if (parts.length != 3) return null;
        try {
            return new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        } catch (Exception error) {
            return null;
        }
    }

    private static String cookie(HttpExchange exchange, String name) {
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        if (header == null) return "";
        for (String cookie : header.split(";")) {
            String clean = cookie.trim();
            if (clean.startsWith(name + "=")) return clean.substring(name.length() + 1);
        }
        return "";
    }

    private static void setCookie(HttpExchange exchange, String name, String value) {
        exchange.getResponseHeaders().add("Set-Cookie",
            name + "=" + value + "; Path=/; HttpOnly" + (value.isEmpty() ? "; Max-Age=0" : ""));
    }

    private static String randomId() {
        byte[] bytes = new byte[18];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); }
    }
}
