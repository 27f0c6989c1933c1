package cloud.dordetec.workforce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cloud.dordetec.workforce.TestServer.Result;
import cloud.dordetec.workforce.stubs.GoogleSignIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private TestServer server;
    private ApiClient api;

    @Before public void start() throws Exception {
        server = new TestServer(folder.newFile().toPath());
        server.employee(TestServer.shift("s-1", "2030-03-04", "09:00", "18:00", "regular", "published"), "");
        api = new ApiClient(RuntimeEnvironment.getApplication());
    }

    @After public void stop() { server.stop(); }

    @Test public void keepsNonceThenSessionCookieAndClearsThem() {
        String nonce = new Result().await(api::getNonce).value.optString("nonce");
        assertEquals("dordetec_google_nonce=" + nonce, api.sessionCookie());
        assertFalse(api.hasSession());

        String[] token = new String[1];
        GoogleSignIn.requestIdToken(nonce, new GoogleSignIn.Callback() {
            @Override public void signedIn(String idToken) { token[0] = idToken; }
            @Override public void cancelled(String message) { throw new AssertionError(message); }
        });
        assertNotNull(new Result().await(callback -> api.login(token[0], callback)).value);
        assertTrue(api.hasSession());
        assertFalse(api.sessionCookie().contains("dordetec_google_nonce"));
        assertEquals("s-1", new Result().await(api::loadPortal).value.optJSONArray("schedules").optJSONObject(0).optString("id"));

        new Result().await(api::logout);
        assertEquals("", api.sessionCookie());
        Result refused = new Result().await(api::loadPortal);
        assertEquals(401, refused.status);
        assertEquals("Your session has ended. Please sign in again.", refused.message);
    }

    @Test public void errorWithoutJsonBody() {
        System.setProperty("workforce.baseUrl", server.url + "/api/missing");
        Result empty = new Result().await(api::loadPortal);
        assertEquals(404, empty.status);
        assertEquals("Hindi makakonekta sa Workforce.", empty.message);

        System.setProperty("workforce.baseUrl", server.url + "/missing");
        Result notJson = new Result().await(api::loadPortal);
        assertEquals(0, notJson.status);
        assertEquals("Hindi makakonekta sa Workforce. Tingnan ang internet connection.", notJson.message);
    }

    @Test public void logoutSucceedsAndClearsCookiesWhenServerIsDown() {
        new Result().await(api::getNonce);
        server.stop();
        assertNotNull(new Result().await(api::logout).value);
        assertEquals("", api.sessionCookie());
    }
}
