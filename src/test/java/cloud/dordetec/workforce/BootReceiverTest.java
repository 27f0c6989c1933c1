package cloud.dordetec.workforce;

import static cloud.dordetec.workforce.TestServer.manilaDate;
import static cloud.dordetec.workforce.TestServer.shift;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    @Test public void bootSetsSavedRemindersAgain() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShiftReminderScheduler.sync(context, new JSONObject("{\"schedules\":["
            + shift("s-1", manilaDate(1), "09:00", "18:00", "regular", "published") + ","
            + shift("s-2", "2020-01-06", "09:00", "18:00", "regular", "published") + "]}"));
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        assertEquals(4, alarms.getScheduledAlarms().size());
        // A restart drops every alarm.
        alarms.getScheduledAlarms().forEach(alarm -> context.getSystemService(AlarmManager.class).cancel(alarm.operation));
        assertEquals(0, alarms.getScheduledAlarms().size());

        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(4, alarms.getScheduledAlarms().size());
    }
}
