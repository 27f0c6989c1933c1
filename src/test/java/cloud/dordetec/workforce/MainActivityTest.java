package cloud.dordetec.workforce;

import static cloud.dordetec.workforce.TestServer.attendance;
import static cloud.dordetec.workforce.TestServer.await;
import static cloud.dordetec.workforce.TestServer.find;
import static cloud.dordetec.workforce.TestServer.launch;
import static cloud.dordetec.workforce.TestServer.screen;
import static cloud.dordetec.workforce.TestServer.shift;
import static cloud.dordetec.workforce.TestServer.signIn;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private TestServer server;

    @Before public void start() throws Exception {
        server = new TestServer(folder.newFile().toPath());
        server.employee(shift("s-1", "2030-03-04", "09:00", "18:00", "regular", "published"), attendance("2030-03-04", "clock_in"));
    }

    @After public void stop() { server.stop(); }

    @Test public void signInShowsShiftsAndAttendanceAndSetsReminders() {
        MainActivity activity = launch();
        assertEquals("\nSign in with Google\n", screen(activity));
        assertEquals(0xFFFF4D00, ((ColorDrawable) find(activity, "Sign in with Google").getBackground()).getColor());
        signIn(activity);
        assertEquals("\nSign out\nMy shifts\n2030-03-04  09:00–18:00  Makati\nAttendance\n2030-03-04  clock_in\n", screen(activity));
        assertEquals(4, shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
    }

    @Test public void startWithSessionLoadsPortalAtOnce() {
        signIn(launch());
        MainActivity activity = launch();
        await(() -> screen(activity).contains("2030-03-04  09:00–18:00  Makati"));
    }

    @Test public void refusedSignInShowsMessageAndKeepsButton() {
        System.setProperty("google.account", "visitor@acme.example");
        MainActivity activity = launch();
        find(activity, "Sign in with Google").performClick();
        await(() -> screen(activity).equals("This Google account is not a Workforce employee.\nSign in with Google\n"));

        System.clearProperty("google.account");
        find(activity, "Sign in with Google").performClick();
        await(() -> screen(activity).equals("Google sign-in was cancelled.\nSign in with Google\n"));
        assertFalse(new ApiClient(context).hasSession());
    }

    @Test public void portalErrorShowsMessageAndEndedSessionReturnsToSignIn() throws Exception {
        signIn(launch());
        server.write("not json");
        MainActivity broken = launch();
        await(() -> screen(broken).startsWith("Server error: "));
        assertTrue(screen(broken).contains("Sign out"));

        server.write("{\"employees\":[]}");
        MainActivity ended = launch();
        await(() -> screen(ended).equals("Your session has ended. Please sign in again.\nSign in with Google\n"));
        assertFalse(new ApiClient(context).hasSession());
    }

    @Test public void asksToPostNotifications() {
        assertArrayEquals(new String[] { Manifest.permission.POST_NOTIFICATIONS },
            shadowOf(launch()).getLastRequestedPermission().requestedPermissions);
    }

    @Test public void signOutClearsRemindersAndShowsSignIn() {
        MainActivity activity = signIn(launch());
        find(activity, "Sign out").performClick();
        await(() -> screen(activity).equals("\nSign in with Google\n"));
        assertFalse(new ApiClient(context).hasSession());
        assertEquals(0, shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
    }
}
