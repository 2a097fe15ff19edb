/*
 * The tests arm, cancel or re-arm the alarm through FreeScheduleSettingsActivity,
 * FreeAlarmProcessor or a boot broadcast, then read the result from Robolectric's alarm manager.
 * The alarm is fired by hand, and the service is built from the recorded intent and given a start
 * command. Because the async task runs inline, the backup, pruning and notification are complete
 * once the main looper is idled. Old backups for pruning are short XML files with back-dated
 * modification times.
 */
package com.mirazo.CallLogBackupRestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.CallLog;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.mirazo.Common.PreferenceHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * Scheduled backups as the program joins them: the schedule screen arms the alarm of
 * FreeAlarmProcessor, the alarm or the boot reaches the receiver, the receiver starts
 * FreeAlarmProcessorService, which backs up the call log, prunes old backups and notifies.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest extends ScreenTestSupport {
	/**
	 * One day in milliseconds (86,400,000), used for alarm intervals and for back-dating files.
	 */
	private static final long Day = AlarmManager.INTERVAL_DAY;
	private ShadowAlarmManager mAlarms;
	private ShadowNotificationManager mNotifications;

	@Before
	public void setUp() {
		mAlarms = shadowOf((AlarmManager) mContext.getSystemService(AlarmManager.class));
		mNotifications = shadowOf((NotificationManager) mContext.getSystemService(NotificationManager.class));
		// The service's background task runs on the test thread (reset by Robolectric after each test)
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Two calls, so the scheduled backup's file must contain both numbers.
		addCall("5550001", 1700000000000L, 10, CallLog.Calls.INCOMING_TYPE);
		addCall("5550002", 1700000100000L, 10, CallLog.Calls.MISSED_TYPE);
	}

	@Test
	public void scheduleScreenArmsTheAlarmAndTheChainBacksUpPrunesAndNotifies() throws Exception {
		// A file 10 days old is past the 7 days kept and must be pruned; a file 2 days old must
		// stay.
		File oldBackup = backupFile("calls-old.xml", 10);
		File newerBackup = backupFile("calls-newer.xml", 2);

		// Schedule at 05:00 every 2 weeks, keeping 7 days of backups
		FreeScheduleSettingsActivity screen = Robolectric.buildActivity(FreeScheduleSettingsActivity.class).setup().get();
		((CompoundButton) screen.findViewById(R.id.schedule_toggle)).setChecked(true);
		// Spinners are set by their displayed text, so the hour 5 and the counts are given as
		// strings.
		select(screen, R.id.schedule_start_time_spinner, "5");
		select(screen, R.id.schedule_repeat_spinner, "2");
		((Spinner) screen.findViewById(R.id.schedule_repeat_type_spinner)).setSelection(1);
		select(screen, R.id.schedule_backups_to_keep_spinner, "7");
		screen.findViewById(R.id.schedule_save_button).performClick();
		assertTrue(screen.isFinishing());

		List<ShadowAlarmManager.ScheduledAlarm> alarms = mAlarms.getScheduledAlarms();
		assertEquals(1, alarms.size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.get(0);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// Every 2 with the second repeat type gives 14 days between alarms.
		assertEquals(14 * Day, alarm.getIntervalMs());
		// The first run falls at 05:00 within the next day.
		assertNextAt(5, alarm.getTriggerAtMs());
		// The alarm's PendingIntent targets the FreeAlarmProcessor receiver.
		Intent alarmIntent = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(FreeAlarmProcessor.class.getName(), alarmIntent.getComponent().getClassName());

		// The alarm goes off: the receiver takes the wake lock and starts the service
		mAlarms.fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		Intent serviceIntent = shadowOf(mContext).getNextStartedService();
		assertEquals(FreeAlarmProcessorService.class.getName(), serviceIntent.getComponent().getClassName());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

		// Robolectric records the service start but does not run it, so the service is built from
		// the recorded intent with flags 0 and start id 1.
		Robolectric.buildService(FreeAlarmProcessorService.class, serviceIntent).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();

		// Apart from calls-newer.xml, only the new backup should remain as an .xml file, since
		// calls-old.xml has been pruned.
		File[] backups = mFolder.listFiles((dir, name) -> !name.equals("calls-newer.xml") && name.endsWith(".xml"));
		assertEquals(1, backups.length);
		String xml = new String(Files.readAllBytes(backups[0].toPath()), "UTF-8");
		assertTrue(xml, xml.contains("5550001") && xml.contains("5550002"));
		assertFalse(oldBackup.exists());
		assertTrue(newerBackup.exists());
		// The started flag is cleared and the wake lock released when the run ends.
		assertFalse(PreferenceHelper.getBooleanPreference(mContext, "Scheduled Backup Started"));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

		// The notification's tap opens the main screen
		List<Notification> notifications = mNotifications.getAllNotifications();
		assertEquals(1, notifications.size());
		// Sending the content intent acts as a tap on the notification.
		notifications.get(0).contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent opened = shadowOf(mContext).getNextStartedActivity();
		assertEquals(FreeMainActivity.class.getName(), opened.getComponent().getClassName());
		// and shows the notification's message
		Robolectric.buildActivity(FreeMainActivity.class, opened).setup();
		// The main screen opened from the notification shows its ticker text in a dialog.
		assertEquals(notifications.get(0).tickerText.toString(),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void turningTheScheduleOffCancelsTheAlarm() {
		PreferenceHelper.setBooleanPreference(mContext, "Use Scheduled Backups", true);
		// Arms the alarm directly so there is one to cancel.
		new FreeAlarmProcessor().UpdateAlarm(mContext);
		assertEquals(1, mAlarms.getScheduledAlarms().size());

		FreeScheduleSettingsActivity screen = Robolectric.buildActivity(FreeScheduleSettingsActivity.class).setup().get();
		((CompoundButton) screen.findViewById(R.id.schedule_toggle)).setChecked(false);
		screen.findViewById(R.id.schedule_save_button).performClick();

		assertTrue(mAlarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void bootReArmsTheAlarmOnItsCycle() {
		PreferenceHelper.setBooleanPreference(mContext, "Use Scheduled Backups", true);
		PreferenceHelper.setStringPreference(mContext, "Repeat Every", "1");
		// Daily, armed ten days ago two hours later in the day than now
		long armed = System.currentTimeMillis() - 10 * Day + 2 * AlarmManager.INTERVAL_HOUR;
		PreferenceHelper.setLongPreference(mContext, "Last Schedule Date", armed);

		mContext.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();

		ShadowAlarmManager.ScheduledAlarm alarm = mAlarms.getNextScheduledAlarm();
		assertNotNull(alarm);
		assertEquals(Day, alarm.getIntervalMs());
		// Worked example: armed lies 10 days minus 2 hours in the past. Adding 9 days lands 22
		// hours ago and adding 10 days lands 2 hours ahead, so the first cycle point after now is
		// armed plus 10 days. That time is also stored back as the new schedule date.
		assertEquals(armed + 10 * Day, alarm.getTriggerAtMs());
		assertEquals(alarm.getTriggerAtMs(), PreferenceHelper.getLongPreference(mContext, "Last Schedule Date"));
	}

	@Test
	public void disabledNotificationsHideSuccessesButNotFailures() throws Exception {
		PreferenceHelper.setBooleanPreference(mContext, "Disable Notifications", true);
		// A successful run with notifications disabled posts none.
		runService();
		assertTrue(mNotifications.getAllNotifications().isEmpty());

		// A backup folder under a plain file cannot be made: the run fails and says so
		File plainFile = new File(mContext.getCacheDir(), "plain");
		assertTrue(plainFile.createNewFile());
		PreferenceHelper.setStringPreference(mContext, "Backup Folder", plainFile + "/backups");
		runService();
		// The failed run posts one notification despite the setting.
		assertEquals(1, mNotifications.getAllNotifications().size());
	}

	private void runService() {
		// Built without an intent, the service runs its whole job inline because of the executor
		// override.
		Robolectric.buildService(FreeAlarmProcessorService.class).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void assertNextAt(int hour, long triggerAt) {
		Calendar next = Calendar.getInstance();
		next.setTimeInMillis(triggerAt);
		// The trigger falls on the given hour, at minute 0.
		assertEquals(hour, next.get(Calendar.HOUR_OF_DAY));
		assertEquals(0, next.get(Calendar.MINUTE));
		// The trigger must lie after now and be no later than the next such hour.
		long fromNow = triggerAt - System.currentTimeMillis();
		// A day may have 25 hours when the clocks change
		assertTrue(fromNow > 0 && fromNow <= Day + AlarmManager.INTERVAL_HOUR);
	}

	private void select(android.app.Activity screen, int spinnerId, String value) {
		Spinner spinner = (Spinner) screen.findViewById(spinnerId);
		for (int position = 0; position < spinner.getCount(); position++) {
			// Item text is matched exactly; a missing value fails the test rather than leaving the
			// spinner unchanged.
			if (value.equals(spinner.getItemAtPosition(position))) {
				spinner.setSelection(position);
				return;
			}
		}
		throw new AssertionError("no " + value + " in spinner");
	}

	private File backupFile(String name, int daysOld) throws Exception {
		File file = new File(mFolder, name);
		// A minimal calls document with count 0 is enough, since its age comes from the back-dated
		// modification time.
		Files.write(file.toPath(), "<calls count=\"0\"></calls>".getBytes("UTF-8"));
		// daysOld is multiplied by the long Day, so the offset is computed as a long and cannot
		// overflow an int.
		file.setLastModified(System.currentTimeMillis() - daysOld * Day);
		return file;
	}
}
