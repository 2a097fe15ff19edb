package com.mirazo.CallLogBackupRestore;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.GregorianCalendar;

/**
 * Handles two broadcasts: boot completion, which re-arms the daily alarm, and its own alarm
 * action, which starts a backup run.
 */
public class AlarmProcessor extends BroadcastReceiver {
	private static final String mAlarmActionName = "AlarmProcessorAlarm";

	@Override
	public void onReceive(Context context, Intent intent) {
		// When boot, re-schedule the alarm based on preferences
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			UpdateAlarm(context);
		}

		// The wake lock taken here is released by AlarmProcessorService when the backup finishes,
		// so the device stays awake until the service gets going.
		if (mAlarmActionName.equals(intent.getAction())) {
			WakeLocker.acquireLock(context);
			context.startService(new Intent(context, AlarmProcessorService.class));
		}
	}

	// Updates the alarm based on the settings
	public static void UpdateAlarm(Context context) {
		// Cancel any existing alarm
		Intent intentAlarm = new Intent(context, AlarmProcessor.class);
		// The action must match the one checked in onReceive; the same intent also identifies the
		// PendingIntent that cancel() removes.
		intentAlarm.setAction(mAlarmActionName);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intentAlarm, 0);

		AlarmManager amManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		amManager.cancel(pendingIntent);

		GregorianCalendar cal = new GregorianCalendar();

		if (Common.getBooleanPreference(context, R.string.pref_use_schedule)) {
			// Set next alarm to the scheduled hour from the preferences
			String scheduleTime = Common.getStringPreference(context, R.string.pref_schedule_time);
			// An empty preference is treated as midnight; a non-numeric value would throw
			// NumberFormatException.
			scheduleTime = (scheduleTime.length() == 0) ? "0" : scheduleTime;
			cal.set(GregorianCalendar.HOUR_OF_DAY, Integer.parseInt(scheduleTime));
			cal.set(GregorianCalendar.MINUTE, 0);
			cal.set(GregorianCalendar.SECOND, 0);

			GregorianCalendar now = new GregorianCalendar();
			// If the hour has already passed, set the alarm for the next day
			if (now.after(cal)) {
				// Example: with a schedule hour of 2 and a current time of 14:30, the first alarm
				// fires at 02:00 the next day and then repeats every 24 hours.
				cal.add(GregorianCalendar.DATE, 1);
			}

			amManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
					AlarmManager.INTERVAL_DAY, pendingIntent);
		}
	}
}
