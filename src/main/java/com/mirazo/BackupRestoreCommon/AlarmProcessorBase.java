/*
 * Handles two broadcasts: boot completion, which re-arms the scheduled-backup alarm, and its own
 * alarm action, which starts a backup run through the subclass's service. UpdateAlarm arms the
 * alarm from the settings the schedule screen saves.
 */
package com.mirazo.BackupRestoreCommon;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.mirazo.Common.LogHelper;
import com.mirazo.Common.PreferenceHelper;
import com.mirazo.Common.WakeLocker;

import java.util.GregorianCalendar;

public abstract class AlarmProcessorBase extends BroadcastReceiver {
	private static final String AlarmActionName = "AlarmProcessorAlarm";

	protected abstract Intent createAlarmProcessorServiceIntent(Context context);

	protected abstract Intent createAlarmProcessorIntent(Context context);

	@Override
	public void onReceive(Context context, Intent intent) {
		// When boot, re-schedule the alarm based on preferences
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			UpdateAlarm(context);
		}

		// The wake lock taken here is released by the service when the backup finishes, so the
		// device stays awake until the service gets going.
		if (AlarmActionName.equals(intent.getAction())) {
			WakeLocker.acquireLock(context);
			context.startService(createAlarmProcessorServiceIntent(context));
		}
	}

	/**
	 * Cancels the pending alarm and, when scheduled backups are on, arms a repeating alarm at the
	 * hour in "Time of Backup", every "Repeat Every" units of "Repeat Type" (the positions of the
	 * schedule screen's spinner: 0 days, 1 weeks, 2 hours). A stored "Last Schedule Date" keeps
	 * the current cycle; 0, as the schedule screen saves it, computes the first alarm afresh.
	 */
	public void UpdateAlarm(Context context) {
		// Cancel any existing alarm; the same intent identifies the PendingIntent cancel() removes
		Intent intentAlarm = createAlarmProcessorIntent(context);
		intentAlarm.setAction(AlarmActionName);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intentAlarm, 0);

		AlarmManager amManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		amManager.cancel(pendingIntent);

		if (PreferenceHelper.getBooleanPreference(context, PreferenceKeys.UseScheduledBackups)) {
			String scheduleTime = PreferenceHelper.getStringPreference(context, PreferenceKeys.ScheduleTimeofBackup);
			String repeatEvery = PreferenceHelper.getStringPreference(context, PreferenceKeys.ScheduleRepeatEvery);
			// Empty preferences mean midnight, every 1 unit
			int hour = TextUtils.isEmpty(scheduleTime) ? 0 : Integer.parseInt(scheduleTime);
			int repeatCount = TextUtils.isEmpty(repeatEvery) ? 1 : Integer.parseInt(repeatEvery);

			long interval;
			switch (PreferenceHelper.getIntPreference(context, PreferenceKeys.ScheduleRepeatType)) {
			case 1:
				interval = AlarmManager.INTERVAL_DAY * 7;
				break;
			case 2:
				interval = AlarmManager.INTERVAL_HOUR;
				break;
			default:
				interval = AlarmManager.INTERVAL_DAY;
				break;
			}
			interval = interval * repeatCount;

			long now = System.currentTimeMillis();
			long triggerTime = PreferenceHelper.getLongPreference(context, PreferenceKeys.LastScheduleDate);

			if (triggerTime <= 0) {
				// Set next alarm to the scheduled hour from the preferences
				GregorianCalendar cal = new GregorianCalendar();
				cal.set(GregorianCalendar.HOUR_OF_DAY, hour);
				cal.set(GregorianCalendar.MINUTE, 0);
				cal.set(GregorianCalendar.SECOND, 0);
				cal.set(GregorianCalendar.MILLISECOND, 0);

				// If the hour has already passed, set the alarm for the next day
				if (cal.getTimeInMillis() <= now) {
					cal.add(GregorianCalendar.DATE, 1);
				}
				triggerTime = cal.getTimeInMillis();
			} else {
				// Keep the cycle of the alarm armed before, moved to its next time from now
				if (triggerTime <= now) {
					triggerTime += ((now - triggerTime) / interval + 1) * interval;
				}
			}

			amManager.setRepeating(AlarmManager.RTC_WAKEUP, triggerTime, interval, pendingIntent);
			PreferenceHelper.setLongPreference(context, PreferenceKeys.LastScheduleDate, triggerTime);
			LogHelper.logDebug("Scheduled backup alarm set for " + triggerTime + ", every " + interval + " ms");
		}
	}
}
