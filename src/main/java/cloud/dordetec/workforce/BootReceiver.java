package cloud.dordetec.workforce;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A restart drops every alarm, so the saved shift reminders are set again once the device has
 * booted.
 */
public final class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) ShiftReminderScheduler.rescheduleSaved(context);
    }
}
