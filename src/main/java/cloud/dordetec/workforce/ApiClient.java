/*
 * Sends JSON requests to the workforce server on a single background thread and keeps the login
 * cookies between requests in private shared preferences. Each public call goes through execute,
 * which attaches the stored cookies, writes an optional JSON body, reads the reply as JSON, and
 * then calls success for status 200–399 or error for anything else. After each response is
 * received, captureCookies merges any Set-Cookie headers into the stored nonce and session pair,
 * so a cookie set by one reply, such as the one from getNonce, goes out with later requests.
 * Callbacks run on the worker thread, not the main thread.
 */
package cloud.dordetec.workforce;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class ApiClient {
    /**
     * Exactly one of these two methods runs per request. statusCode is the HTTP status, or 0 when
     * no usable reply was read, such as after a connection failure or a body that is not valid
     * JSON.
     */
    interface Callback {
        void success(JSONObject value);
        void error(String message, int statusCode);
    }

    private static final String BASE_URL = "https://app.acme.example";
    private static final String COOKIE_PREF = "native_session_cookie";
    private final SharedPreferences preferences;
    /**
     * With one thread, requests run one at a time in the order they were submitted, so the cookie
     * saved from one reply is already stored when the next request reads it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    ApiClient(Context context) { preferences = context.getSharedPreferences("dordetec_native", Context.MODE_PRIVATE); }

    /**
     * Looks for the session cookie name in the stored header text; a stored nonce by itself does
     * not count as a session.
     */
    boolean hasSession() { return sessionCookie().contains("dordetec_google_session="); }
    String sessionCookie() { return preferences.getString(COOKIE_PREF, ""); }
    void clearSession() { preferences.edit().remove(COOKIE_PREF).apply(); }

    void getNonce(Callback callback) { execute("GET", "/api/auth/nonce", null, callback); }

    void login(String credential, Callback callback) {
        JSONObject body = new JSONObject();
        // put declares a checked JSONException, but it does not throw for a non-null key with
        // string values, so the catch block is left empty.
        try { body.put("credential", credential); body.put("returnTo", "/employee"); } catch (Exception ignored) {}
        execute("POST", "/api/auth/google", body, callback);
    }
    void loadPortal(Callback callback) { execute("GET", "/api/self-service?native=1", null, callback); }
    /**
     * Uses a 4 second timeout instead of the 15 second default and leaves out the native query
     * flag that loadPortal sends.
     */
    void loadReminderPortal(Callback callback) { execute("GET", "/api/self-service", null, callback, 4000); }

    void logout(Callback callback) {
        // Both outcomes clear the stored cookie and report success, so the caller always sees the
        // logout succeed, even when the server cannot be reached; the error branch passes an empty
        // JSON object.
        execute("GET", "/api/auth/logout?return_to=/", null, new Callback() {
            @Override public void success(JSONObject value) { clearSession(); callback.success(value); }
            @Override public void error(String message, int statusCode) { clearSession(); callback.success(new JSONObject()); }
        });
    }

    private void execute(String method, String path, JSONObject body, Callback callback) {
        execute(method, path, body, callback, 15000);
    }

    private void execute(String method, String path, JSONObject body, Callback callback, int timeoutMs) {
        executor.execute(() -> {
            HttpURLConnection connection = null;
            try {
                // When the system property is set, it replaces the base URL. The path is appended
                // exactly as given, including its query string.
                connection = (HttpURLConnection) new URL(System.getProperty("workforce.baseUrl", BASE_URL) + path).openConnection();
                connection.setRequestMethod(method);
                connection.setConnectTimeout(timeoutMs);
                connection.setReadTimeout(timeoutMs);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("User-Agent", "AcmeWorkforceNative/2.0 Android");
                String cookies = sessionCookie();
                // When nothing is stored, the request goes out with no Cookie header at all.
                if (!cookies.isEmpty()) connection.setRequestProperty("Cookie", cookies);
                if (body != null) {
                    byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    // Fixed-length mode sends a Content-Length equal to the UTF-8 byte count
                    // instead of using chunked transfer, so exactly bytes.length bytes must be
                    // written.
                    connection.setFixedLengthStreamingMode(bytes.length);
                    try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
                }
                int code = connection.getResponseCode();
                // Cookies are captured before the body is read and on error statuses as well, so a
                // reply that clears the session takes effect even when callback.error follows.
                captureCookies(connection.getHeaderFields());
                // The error stream may be null, and read returns "" for null. An empty body
                // becomes {}, while text that is not JSON throws into the catch below and is
                // reported with status 0.
                String raw = read(code >= 200 && code < 400 ? connection.getInputStream() : connection.getErrorStream());
                JSONObject json = raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
                if (code >= 200 && code < 400) callback.success(json);
                else callback.error(json.optString("error", "Hindi makakonekta sa Workforce."), code);
            } catch (Exception error) {
                // Timeouts, I/O errors and parse failures all end up here with status 0, which
                // ShiftReminderReceiver handles differently from a 401.
                callback.error("Hindi makakonekta sa Workforce. Tingnan ang internet connection.", 0);
            } finally {
                if (connection != null) connection.disconnect();
            }
        });
    }

    /**
     * Starts from the stored nonce and session pairs and lets each matching Set-Cookie header
     * replace one of them. Only the text before the first semicolon is kept, and cookies with
     * other names are dropped. An empty value clears its pair: the header
     * "dordetec_google_session=; Max-Age=0" becomes "dordetec_google_session=", which matches
     * startsWith and then equals, so session ends up as "".
     */
    private void captureCookies(Map<String, List<String>> headers) {
        String nonce = cookieValue(sessionCookie(), "dordetec_google_nonce");
        String session = cookieValue(sessionCookie(), "dordetec_google_session");
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            // Header names are compared without regard to case. The null key, which
            // HttpURLConnection uses for the status line, is skipped.
            if (entry.getKey() == null || !"set-cookie".equalsIgnoreCase(entry.getKey())) continue;
            for (String header : entry.getValue()) {
                String cookie = header.split(";", 2)[0].trim();
                if (cookie.startsWith("dordetec_google_nonce=")) nonce = cookie;
                if (cookie.startsWith("dordetec_google_session=")) session = cookie;
                if (cookie.equals("dordetec_google_nonce=")) nonce = "";
                if (cookie.equals("dordetec_google_session=")) session = "";
            }
        }
        // The pair is written even when no header changed it, which simply stores the same value
        // again.
        preferences.edit().putString(COOKIE_PREF, joinCookies(nonce, session)).apply();
    }
    /**
     * Returns the whole "name=value" pair rather than just the value, or "" when the name is
     * absent; this is the form joinCookies takes.
     */
    private String cookieValue(String header, String name) {
        for (String cookie : header.split(";")) {
            String clean = cookie.trim();
            if (clean.startsWith(name + "=")) return clean;
        }
        return "";
    }
    /**
     * Example: "dordetec_google_nonce=a; dordetec_google_session=b". Both empty gives "", so the
     * next request sends no Cookie header.
     */
    private String joinCookies(String nonce, String session) {
        if (nonce.isEmpty()) return session;
        if (session.isEmpty()) return nonce;
        return nonce + "; " + session;
    }
    /**
     * Lines are appended without separators, so any line breaks in the body are lost; JSON parsing
     * still works on the joined text.
     */
    private String read(InputStream stream) throws Exception {
        if (stream == null) return "";
        StringBuilder output = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) output.append(line);
        }
        return output.toString();
    }
}
