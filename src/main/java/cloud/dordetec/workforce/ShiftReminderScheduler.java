/*
 * Schedules local Android alarms that fire reminders before the start and end of published work
 * shifts, reading shift dates and times as Manila time. A JSON payload goes through sync, which
 * strips each row to a fixed set of fields, cancels the alarms recorded by the previous run,
 * stores the stripped payload and schedules new alarms from it. rescheduleSaved rebuilds alarms
 * from that stored payload, and clear cancels them and drops the stored data. Shared preferences
 * hold both the payload and the list of request codes, and cancelScheduledAlarms reads that list
 * to find earlier alarms again.
 */
package cloud.dordetec.workforce;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

final class ShiftReminderScheduler {
  static final String ACTION_REMINDER = "cloud.dordetec.workforce.SHIFT_REMINDER";
  static final String EXTRA_SHIFT_ID = "shift_id";
  static final String EXTRA_WORK_DATE = "work_date";
  static final String EXTRA_KIND = "kind";
  static final String EXTRA_MINUTES = "minutes_before";
  static final String EXTRA_BRANCH = "branch_name";
  static final String CHANNEL_ID = "shift_reminders";
  /**
   * Each lead time gives one clock-in and one clock-out alarm per shift, so a shift gets up to
   * four alarms. The lead value is also part of each request code.
   */
  static final int[] REMINDER_LEADS_MINUTES = new int[] { 15, 5 };

  private static final String PREFS = "dordetec_shift_reminders";
  private static final String SAVED_PAYLOAD = "saved_payload";
  private static final String REQUEST_CODES = "request_codes";
  private static final TimeZone MANILA = TimeZone.getTimeZone("Asia/Manila");

  private ShiftReminderScheduler() {}

  static void createNotificationChannel(Context context) {
    // Notification channels exist only from Android O on, so earlier versions return without
    // creating one.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    if (manager == null) return;
    NotificationChannel channel = new NotificationChannel(
      CHANNEL_ID,
      "Shift reminders",
      NotificationManager.IMPORTANCE_DEFAULT
    );
    channel.setDescription("Gentle reminders before clock-in and clock-out");
    channel.enableVibration(false);
    manager.createNotificationChannel(channel);
  }

  static void sync(Context context, JSONObject payload) {
    JSONObject cleanPayload = sanitizedPayload(payload);
    SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    // Cancelling has to happen before scheduling, because the stored request codes describe the
    // previous payload's alarms and schedulePayload overwrites them.
    cancelScheduledAlarms(context, prefs);
    prefs.edit().putString(SAVED_PAYLOAD, cleanPayload.toString()).apply();
    schedulePayload(context, cleanPayload, prefs);
  }

  static void rescheduleSaved(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    String rawPayload = prefs.getString(SAVED_PAYLOAD, "");
    // With nothing saved, existing alarms are left as they are.
    if (rawPayload.isEmpty()) return;
    try {
      cancelScheduledAlarms(context, prefs);
      schedulePayload(context, new JSONObject(rawPayload), prefs);
    } catch (Exception ignored) {
      // A stored payload that fails to parse, or that fails while scheduling, is wiped so the same
      // failure does not repeat.
      clear(context);
    }
  }

  static void clear(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    cancelScheduledAlarms(context, prefs);
    prefs.edit().remove(SAVED_PAYLOAD).remove(REQUEST_CODES).apply();
  }

  /**
   * Copies only the named fields. Missing values become empty strings or false through the opt
   * methods, rows that are not objects are dropped, and a missing array becomes an empty one.
   */
  private static JSONObject sanitizedPayload(JSONObject payload) {
    JSONObject clean = new JSONObject();
    JSONArray schedules = new JSONArray();
    JSONArray attendance = new JSONArray();
    try {
      JSONArray rawSchedules = payload.optJSONArray("schedules");
      for (int index = 0; rawSchedules != null && index < rawSchedules.length(); index++) {
        JSONObject row = rawSchedules.optJSONObject(index);
        if (row == null) continue;
        JSONObject safeRow = new JSONObject();
        safeRow.put("id", row.optString("id"));
        safeRow.put("shiftDate", row.optString("shiftDate"));
        safeRow.put("startTime", row.optString("startTime"));
        safeRow.put("endTime", row.optString("endTime"));
        safeRow.put("endsNextDay", row.optBoolean("endsNextDay"));
        safeRow.put("shiftType", row.optString("shiftType"));
        safeRow.put("status", row.optString("status"));
        safeRow.put("branchName", row.optString("branchName"));
        schedules.put(safeRow);
      }
      JSONArray rawAttendance = payload.optJSONArray("attendance");
      for (int index = 0; rawAttendance != null && index < rawAttendance.length(); index++) {
        JSONObject row = rawAttendance.optJSONObject(index);
        if (row == null) continue;
        JSONObject safeRow = new JSONObject();
        safeRow.put("workDate", row.optString("workDate"));
        safeRow.put("lastAction", row.optString("lastAction"));
        attendance.put(safeRow);
      }
      clean.put("schedules", schedules);
      clean.put("attendance", attendance);
    } catch (Exception ignored) {}
    return clean;
  }

  private static void schedulePayload(Context context, JSONObject payload, SharedPreferences prefs) {
    JSONArray rawSchedules = payload.optJSONArray("schedules");
    // Returning here writes no code list, so the list stays empty after the earlier cancel removed
    // it.
    if (rawSchedules == null) return;
    JSONArray requestCodes = new JSONArray();
    long now = System.currentTimeMillis();

    for (int index = 0; index < rawSchedules.length(); index++) {
      JSONObject shift = rawSchedules.optJSONObject(index);
      if (!isPublishedWorkingShift(shift)) continue;
      long start = parseManila(shift.optString("shiftDate"), shift.optString("startTime"));
      long end = parseManila(shift.optString("shiftDate"), shift.optString("endTime"));
      // parseManila returns 0 for missing or invalid input, so such shifts get no reminders.
      if (start <= 0 || end <= 0) continue;
      // A shift from 22:00 to 06:00 on the same shiftDate parses with end before start, so one day
      // is added and the end falls on the next morning. An end equal to start also becomes a
      // 24-hour shift.
      if (shift.optBoolean("endsNextDay") || end <= start) end += DateUtils.DAY_IN_MILLIS;

      for (int minutes : REMINDER_LEADS_MINUTES) {
        // For example, 15 minutes gives 900000 ms before the start or end.
        long lead = minutes * DateUtils.MINUTE_IN_MILLIS;
        scheduleOne(context, shift, "clock_in", minutes, start - lead, now, requestCodes);
        scheduleOne(context, shift, "clock_out", minutes, end - lead, now, requestCodes);
      }
    }
    prefs.edit().putString(REQUEST_CODES, requestCodes.toString()).apply();
  }

  private static void scheduleOne(
    Context context,
    JSONObject shift,
    String kind,
    int minutes,
    long triggerMillis,
    long now,
    JSONArray requestCodes
  ) {
    // If now is 10 minutes before the start, the 15-minute clock-in reminder is skipped and only
    // the 5-minute one is set.
    if (triggerMillis <= now) return;
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    if (alarmManager == null) return;
    // The same shift, kind and lead always give the same code, so rescheduling replaces the
    // existing PendingIntent's extras through FLAG_UPDATE_CURRENT instead of adding a second one.
    int requestCode = requestCode(shift, kind, minutes);
    PendingIntent pendingIntent = PendingIntent.getBroadcast(
      context,
      requestCode,
      reminderIntent(context, shift, kind, minutes),
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
    // Fires even in Doze, but the platform may defer it, so the reminder is not exact to the
    // minute.
    alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerMillis, pendingIntent);
    requestCodes.put(requestCode);
  }

  private static void cancelScheduledAlarms(Context context, SharedPreferences prefs) {
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    if (alarmManager == null) return;
    try {
      JSONArray requestCodes = new JSONArray(prefs.getString(REQUEST_CODES, "[]"));
      for (int index = 0; index < requestCodes.length(); index++) {
        // Malformed entries read as -1 and are skipped. Codes from requestCode are never negative.
        int requestCode = requestCodes.optInt(index, -1);
        if (requestCode < 0) continue;
        // PendingIntent matching ignores extras, so an intent with only the receiver and action
        // finds the alarm built by reminderIntent. FLAG_NO_CREATE returns null when no such alarm
        // exists.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
          context,
          requestCode,
          new Intent(context, ShiftReminderReceiver.class).setAction(ACTION_REMINDER),
          PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE
        );
        if (pendingIntent != null) {
          alarmManager.cancel(pendingIntent);
          // Cancelling the PendingIntent as well means a later FLAG_NO_CREATE lookup no longer
          // finds it.
          pendingIntent.cancel();
        }
      }
    } catch (Exception ignored) {}
    // The list is removed even when parsing it failed, so bad data is not retried.
    prefs.edit().remove(REQUEST_CODES).apply();
  }

  private static Intent reminderIntent(Context context, JSONObject shift, String kind, int minutes) {
    return new Intent(context, ShiftReminderReceiver.class)
      .setAction(ACTION_REMINDER)
      .putExtra(EXTRA_SHIFT_ID, shift.optString("id"))
      .putExtra(EXTRA_WORK_DATE, shift.optString("shiftDate"))
      .putExtra(EXTRA_KIND, kind)
      .putExtra(EXTRA_MINUTES, minutes)
      .putExtra(EXTRA_BRANCH, shift.optString("branchName"));
  }

  private static int requestCode(JSONObject shift, String kind, int minutes) {
    String key = shift.optString("id") + ":" + shift.optString("shiftDate") + ":" + kind + ":" + minutes;
    // Clearing the sign bit keeps the code non-negative, which the below-zero check in
    // cancelScheduledAlarms depends on.
    return key.hashCode() & 0x7fffffff;
  }

  private static boolean isPublishedWorkingShift(JSONObject shift) {
    // Rest days and any status other than published get no alarms.
    return shift != null
      && "published".equals(shift.optString("status"))
      && !"rest_day".equals(shift.optString("shiftType"));
  }

  private static long parseManila(String workDate, String hhmm) {
    // Needs at least "HH:mm". Longer values such as "08:30:00" are cut to their first five
    // characters.
    if (workDate.isEmpty() || hhmm.length() < 5) return 0;
    try {
      SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
      // Strict parsing rejects values such as "25:00" or "2024-02-30", which then return 0 instead
      // of rolling over.
      format.setLenient(false);
      format.setTimeZone(MANILA);
      Date date = format.parse(workDate + " " + hhmm.substring(0, 5));
      return date != null ? date.getTime() : 0;
    } catch (Exception ignored) {
      return 0;
    }
  }
}
