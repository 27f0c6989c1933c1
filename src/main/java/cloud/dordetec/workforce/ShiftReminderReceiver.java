/*
 * Handles a shift reminder alarm by asking the server whether the reminder still applies and
 * posting a notification when it does. onReceive ignores other actions and users with no stored
 * session, then calls goAsync so the broadcast stays alive while ApiClient fetches the portal on
 * its worker thread. shouldNotify checks the alarm's shift id, date and kind against the returned
 * schedules and attendance. showNotification then builds the notification, and the id from
 * notificationId also keys its tap intent.
 */
package cloud.dordetec.workforce;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ShiftReminderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (!ShiftReminderScheduler.ACTION_REMINDER.equals(intent.getAction())) return;

        // goAsync has to be called before onReceive returns. Each branch below calls finish
        // exactly once to release the broadcast.
        final PendingResult pending = goAsync();
        ApiClient client = new ApiClient(context);
        if (!client.hasSession()) {
            pending.finish();
            return;
        }
        client.loadReminderPortal(new ApiClient.Callback() {
            @Override public void success(JSONObject response) {
                if (shouldNotify(response, intent)) showNotification(context, intent);
                pending.finish();
            }

            @Override public void error(String message, int statusCode) {
                // A 401 means the server no longer accepts the session, so nothing is shown. Any
                // other failure, including status 0 when there is no connection, shows the
                // reminder without the schedule check.
                if (statusCode != 401) showNotification(context, intent);
                pending.finish();
            }
        });
    }

    /**
     * Returns false unless some schedule has the alarm's id and date, status "published" and a
     * shift type other than "rest_day". If the id matches but the date differs, no reminder is
     * shown. A missing shift id extra never matches, because optString returns "" instead of null.
     */
    private boolean shouldNotify(JSONObject response, Intent alarm) {
        String shiftId = alarm.getStringExtra(ShiftReminderScheduler.EXTRA_SHIFT_ID);
        String shiftDate = alarm.getStringExtra(ShiftReminderScheduler.EXTRA_WORK_DATE);
        String kind = alarm.getStringExtra(ShiftReminderScheduler.EXTRA_KIND);
        JSONArray schedules = response.optJSONArray("schedules");
        boolean currentShift = false;
        for (int i = 0; schedules != null && i < schedules.length(); i++) {
            JSONObject schedule = schedules.optJSONObject(i);
            if (schedule == null || !schedule.optString("id").equals(shiftId)) continue;
            if (schedule.optString("shiftDate").equals(shiftDate)
                && "published".equals(schedule.optString("status"))
                && !"rest_day".equals(schedule.optString("shiftType"))) {
                currentShift = true;
            }
        }
        if (!currentShift) return false;

        // Only the first attendance record for the shift date is used. A null date skips the loop
        // and leaves lastAction empty.
        JSONArray attendance = response.optJSONArray("attendance");
        String lastAction = "";
        for (int i = 0; attendance != null && i < attendance.length(); i++) {
            JSONObject record = attendance.optJSONObject(i);
            if (record != null && shiftDate != null && shiftDate.equals(record.optString("workDate"))) {
                lastAction = record.optString("lastAction");
                break;
            }
        }

        // Clock-out reminders only while still on shift; clock-in reminders only before any action that day.
        boolean isClockedIn = "clock_in".equals(lastAction)
            || "break_start".equals(lastAction)
            || "break_end".equals(lastAction);
        // Any kind other than "clock_out", including null, is handled as a clock-in reminder. For
        // example, a clock_in reminder after lastAction "clock_in" returns false, and a clock_out
        // reminder after lastAction "clock_out" also returns false, because that action is not in
        // the on-shift set.
        return "clock_out".equals(kind) ? isClockedIn : lastAction.isEmpty();
    }

    private void showNotification(Context context, Intent alarm) {
        // On Android 13 and later, the method returns without posting anything if the
        // POST_NOTIFICATIONS permission has not been granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        ShiftReminderScheduler.createNotificationChannel(context);
        String kind = alarm.getStringExtra(ShiftReminderScheduler.EXTRA_KIND);
        // When the minutes extra is missing it defaults to 5, which also selects the 5-minute
        // clock-out wording below.
        int minutes = alarm.getIntExtra(ShiftReminderScheduler.EXTRA_MINUTES, 5);
        String branch = alarm.getStringExtra(ShiftReminderScheduler.EXTRA_BRANCH);
        boolean clockOut = "clock_out".equals(kind);
        String title = clockOut
            ? "Shift ends in " + minutes + " minutes"
            : "Shift starts in " + minutes + " minutes";
        String body = clockOut
            ? (minutes == 5 ? "Please clock out when your shift finishes." : "Wrap up your tasks and remember to clock out.")
            : branch != null && !branch.isEmpty()
                ? "Get ready to clock in at " + branch + "."
                : "Open Acme Workforce when you’re ready to clock in.";

        // Together, SINGLE_TOP and CLEAR_TOP bring an existing MainActivity to the top and reuse
        // it, instead of starting a second copy.
        Intent open = new Intent(context, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Using the notification id as the request code gives each reminder its own PendingIntent.
        // FLAG_IMMUTABLE is required from Android 12 onward.
        PendingIntent contentIntent = PendingIntent.getActivity(
            context,
            notificationId(alarm),
            open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // The channel constructor exists only from Android 8. Older versions use the plain
        // builder, where setPriority below controls importance.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(context, ShiftReminderScheduler.CHANNEL_ID)
            : new Notification.Builder(context);
        builder.setSmallIcon(R.drawable.app_icon)
            .setColor(context.getColor(R.color.dordetec_orange))
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(new Notification.BigTextStyle().bigText(body))
            .setCategory(Notification.CATEGORY_REMINDER)
            .setPriority(Notification.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setContentIntent(contentIntent);

        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Posting with the same id replaces an earlier notification for the same shift, kind and
        // minutes.
        if (manager != null) manager.notify(notificationId(alarm), builder.build());
    }

    /**
     * Hashes a token such as "42:clock_out:15", then masks the sign bit so the id is never
     * negative. Missing string extras appear as "null", and missing minutes appear as 0 here,
     * unlike the default of 5 used for the text.
     */
    private int notificationId(Intent alarm) {
        String token = alarm.getStringExtra(ShiftReminderScheduler.EXTRA_SHIFT_ID)
            + ":" + alarm.getStringExtra(ShiftReminderScheduler.EXTRA_KIND)
            + ":" + alarm.getIntExtra(ShiftReminderScheduler.EXTRA_MINUTES, 0);
        return token.hashCode() & 0x7fffffff;
    }
}
