package cloud.dordetec.workforce;

import static cloud.dordetec.workforce.TestServer.MANILA;
import static cloud.dordetec.workforce.TestServer.manilaDate;
import static cloud.dordetec.workforce.TestServer.shift;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShiftReminderSchedulerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test public void syncSetsRemindersBeforeWorkingShiftsAndReplacesEarlierOnes() throws Exception {
        String tomorrow = manilaDate(1);
        String nextDay = manilaDate(2);
        sync(shift("day", tomorrow, "09:00", "18:00", "regular", "published"),
            shift("night", nextDay, "22:00", "06:00", "regular", "published"),
            shift("rest", tomorrow, "09:00", "18:00", "rest_day", "published"),
            shift("draft", nextDay, "09:00", "18:00", "regular", "draft"));
        assertEquals(List.of(
            at(tomorrow, "08:45"), at(tomorrow, "08:55"), at(tomorrow, "17:45"), at(tomorrow, "17:55"),
            at(nextDay, "21:45"), at(nextDay, "21:55"), at(manilaDate(3), "05:45"), at(manilaDate(3), "05:55")), alarms());

        Intent first = shadowOf(shadowOf(alarmManager()).getScheduledAlarms().stream()
            .filter(alarm -> alarm.getTriggerAtMs() == at(tomorrow, "08:45")).findFirst().get().operation).getSavedIntent();
        assertEquals("day", first.getStringExtra(ShiftReminderScheduler.EXTRA_SHIFT_ID));
        assertEquals("clock_in", first.getStringExtra(ShiftReminderScheduler.EXTRA_KIND));
        assertEquals(15, first.getIntExtra(ShiftReminderScheduler.EXTRA_MINUTES, 0));

        sync(shift("night", nextDay, "22:00", "06:00", "regular", "published"));
        assertEquals(List.of(at(nextDay, "21:45"), at(nextDay, "21:55"), at(manilaDate(3), "05:45"), at(manilaDate(3), "05:55")), alarms());
        ShiftReminderScheduler.clear(context);
        assertEquals(List.of(), alarms());
    }

    @Test public void skipsPastRemindersAndUnreadableTimes() throws Exception {
        ZonedDateTime start = ZonedDateTime.now(MANILA).plusMinutes(11).truncatedTo(ChronoUnit.MINUTES);
        String date = start.toLocalDate().toString();
        ZonedDateTime end = start.plusHours(8);
        sync(shift("soon", date, hhmm(start), hhmm(end), "regular", "published"),
            shift("past", "2020-01-06", "09:00", "18:00", "regular", "published"),
            shift("bad", manilaDate(1), "25:00", "26:00", "regular", "published"),
            shift("short", manilaDate(1), "9:00", "18:00", "regular", "published"));
        assertEquals(List.of(millis(start.minusMinutes(5)), millis(end.minusMinutes(15)), millis(end.minusMinutes(5))), alarms());
    }

    private void sync(String... shifts) throws Exception {
        ShiftReminderScheduler.sync(context, new JSONObject("{\"schedules\":[" + String.join(",", shifts) + "],\"attendance\":[]}"));
    }

    private AlarmManager alarmManager() { return context.getSystemService(AlarmManager.class); }

    private List<Long> alarms() {
        return shadowOf(alarmManager()).getScheduledAlarms().stream()
            .map(alarm -> alarm.getTriggerAtMs()).sorted().collect(Collectors.toList());
    }

    private static long at(String date, String time) {
        return millis(LocalDateTime.parse(date + "T" + time).atZone(MANILA));
    }

    private static long millis(ZonedDateTime time) { return time.toInstant().toEpochMilli(); }

    private static String hhmm(ZonedDateTime time) { return time.toLocalTime().toString().substring(0, 5); }
}
