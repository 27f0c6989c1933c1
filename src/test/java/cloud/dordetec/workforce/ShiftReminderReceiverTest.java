package cloud.dordetec.workforce;

import static cloud.dordetec.workforce.TestServer.attendance;
import static cloud.dordetec.workforce.TestServer.await;
import static cloud.dordetec.workforce.TestServer.manilaDate;
import static cloud.dordetec.workforce.TestServer.shift;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ShiftReminderReceiverTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Application context = RuntimeEnvironment.getApplication();
    private final String tomorrow = manilaDate(1);
    private final String worked = "2020-01-06";
    private TestServer server;

    @Before public void start() throws Exception {
        server = new TestServer(folder.newFile().toPath());
        server.employee(shift("s-1", tomorrow, "09:00", "18:00", "regular", "published")
            + "," + shift("s-2", worked, "00:00", "23:59", "regular", "published"), attendance(worked, "clock_in"));
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        TestServer.signIn(TestServer.launch());
    }

    @After public void stop() { server.stop(); }

    @Test public void alarmAsksServerAgainAndPostsReminder() {
        // The first alarm is the clock-in reminder 15 minutes before s-1.
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        await(() -> !notifications().isEmpty());

        Notification notification = notifications().get(0);
        assertEquals("Shift starts in 15 minutes", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Get ready to clock in at Makati.", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.app_icon, notification.getSmallIcon().getResId());
        assertEquals(MainActivity.class.getName(),
            shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test public void remindsOnlyForCurrentShiftWhenAttendanceAllows() throws Exception {
        assertEquals(List.of(), remind("s-1", worked, "clock_in", 15, "Makati"));
        assertEquals(List.of(), remind("s-2", worked, "clock_in", 15, "Makati"));
        assertEquals(List.of("Please clock out when your shift finishes."), remind("s-2", worked, "clock_out", 5, ""));
        assertEquals(List.of("Wrap up your tasks and remember to clock out."), remind("s-2", worked, "clock_out", 15, ""));
        assertEquals(List.of("Open Acme Workforce when you’re ready to clock in."), remind("s-1", tomorrow, "clock_in", 5, ""));
        server.employee(shift("s-2", worked, "00:00", "23:59", "regular", "published"), attendance(worked, "clock_out"));
        assertEquals(List.of(), remind("s-2", worked, "clock_out", 5, ""));
    }

    @Test public void silentWithoutPermissionOrSessionAndRemindsWhenServerIsDown() throws Exception {
        shadowOf(context).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals(List.of(), remind("s-1", tomorrow, "clock_in", 15, "Makati"));
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        server.write("{\"employees\":[]}");
        assertEquals(List.of(), remind("s-1", tomorrow, "clock_in", 15, "Makati"));
        server.stop();
        assertEquals(List.of("Get ready to clock in at Makati."), remind("s-1", tomorrow, "clock_in", 15, "Makati"));
        new ApiClient(context).clearSession();
        assertEquals(List.of(), remind("s-1", tomorrow, "clock_in", 15, "Makati"));
    }

    /** Sends a reminder as the alarm does and waits until the receiver is done; returns the texts it posted. */
    private List<String> remind(String shiftId, String date, String kind, int minutes, String branch) {
        context.getSystemService(NotificationManager.class).cancelAll();
        Intent alarm = new Intent(context, ShiftReminderReceiver.class).setAction(ShiftReminderScheduler.ACTION_REMINDER)
            .putExtra(ShiftReminderScheduler.EXTRA_SHIFT_ID, shiftId).putExtra(ShiftReminderScheduler.EXTRA_WORK_DATE, date)
            .putExtra(ShiftReminderScheduler.EXTRA_KIND, kind).putExtra(ShiftReminderScheduler.EXTRA_MINUTES, minutes)
            .putExtra(ShiftReminderScheduler.EXTRA_BRANCH, branch);
        AtomicBoolean done = new AtomicBoolean();
        context.sendOrderedBroadcast(alarm, null, new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { done.set(true); }
        }, null, 0, null, null);
        await(done::get);
        return notifications().stream().map(n -> n.extras.getString(Notification.EXTRA_TEXT)).collect(Collectors.toList());
    }

    private List<Notification> notifications() {
        return shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
    }
}
