// Stand-in for Google sign-in (the account chooser that hands the app a Google ID token for a
// nonce), which cannot be had here. The account is the JVM system property google.account; the
// token is an unsigned JWT carrying that email and the nonce, as the server replacement reads it.
package cloud.dordetec.workforce.stubs;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class GoogleSignIn {
    public interface Callback {
        void signedIn(String idToken);
        void cancelled(String message);
    }

    private GoogleSignIn() {}

    public static void requestIdToken(String nonce, Callback callback) {
        String account = System.getProperty("google.account", "");
        if (account.isEmpty()) {
            callback.cancelled("Google sign-in was cancelled.");
            return;
        }
        try {
            JSONObject claims = new JSONObject()
                .put("iss", "https://accounts.google.com")
                .put("email", account)
                .put("nonce", nonce);
            callback.signedIn(encode("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + encode(claims.toString()) + ".");
        } catch (Exception error) {
            callback.cancelled("Google sign-in failed.");
        }
    }

    private static String encode(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8),
            Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
