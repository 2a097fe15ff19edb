/*
 * Runs one scheduled backup per start on a background task: backs up into a new file in the
 * backup folder, prunes backups older than the days to keep and posts a result notification.
 * The wake lock taken by AlarmProcessorBase is released when the run ends.
 */
package com.mirazo.BackupRestoreCommon;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.text.TextUtils;

import com.mirazo.Common.LogHelper;
import com.mirazo.Common.NotificationHelper;
import com.mirazo.Common.PreferenceHelper;
import com.mirazo.Common.WakeLocker;

import java.util.GregorianCalendar;

public abstract class AlarmProcessorServiceBase extends Service {

	protected abstract BackupProcessor getBackupProcessor();

	protected abstract String getScheduledBackupsToKeepPreferenceKey();

	/**
	 * The screen the notification opens when tapped.
	 */
	protected Intent createPendingIntent() {
		return getPackageManager().getLaunchIntentForPackage(getPackageName());
	}

	/**
	 * Work done after a successful backup; the returned text is added to the notification.
	 */
	protected String performExtraProcessingAfterBackup() {
		return "";
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		LogHelper.logDebug("onStart Called");
		super.onStart(intent, startId);

		// The backup runs off the main thread, because file work there could block the UI and
		// cause an ANR.
		new BackupTask().execute();
	}

	private class BackupTask extends AsyncTask<Object, Object, Object> {
		@Override
		protected Object doInBackground(Object... objects) {
			processBackup();
			return null;
		}
	}

	private void processBackup() {
		try {
			// Stays set if the run does not finish, so the main screen can tell the user
			PreferenceHelper.setBooleanPreference(this, PreferenceKeys.ScheduledBackupStarted, true);

			BackupFileHelper fileHelper = BackupFileHelper.Instance();
			LogHelper.logDebug("Scheduled backup starting");
			OperationResult backupResult = getBackupProcessor().createBackup(this,
					new BackupFile(fileHelper.getBackupFolder(this), fileHelper.getBackupFileName(this)), false, null,
					null);
			LogHelper.logDebug("Scheduled backup finished");

			// An empty value becomes 0, which keeps every file
			String daysToKeepValue = PreferenceHelper.getStringPreference(this, getScheduledBackupsToKeepPreferenceKey());
			int daysToKeep = TextUtils.isEmpty(daysToKeepValue) ? 0 : Integer.parseInt(daysToKeepValue);
			int fileDeleteCount = 0;

			// In archive mode the one file is kept, whatever its age
			if ((daysToKeep > 0) && !PreferenceHelper.getBooleanPreference(this, PreferenceKeys.UseArchiveMode)) {
				GregorianCalendar date = new GregorianCalendar();
				date.add(GregorianCalendar.DATE, -daysToKeep);
				fileDeleteCount = fileHelper.deleteOldFiles(date.getTimeInMillis(), this);
			}

			String extraText = performExtraProcessingAfterBackup();

			PreferenceHelper.setBooleanPreference(this, PreferenceKeys.ScheduledBackupStarted, false);

			// A message from the processor replaces the counts, as in the result dialog
			String textBody = backupResult.getMessage();
			if (TextUtils.isEmpty(textBody)) {
				textBody = String.format(getString(R.string.scheduled_backup_finished), backupResult.getSuccessful(),
						backupResult.getFailed(), backupResult.getTotal(), fileDeleteCount);
			}
			if (!TextUtils.isEmpty(extraText)) {
				textBody = textBody + "\n" + extraText;
			}

			showNotification(R.drawable.notification, textBody, false);
			LogHelper.logDebug("end of processBackup");
		} catch (Exception ex) {
			LogHelper.logError("Scheduled backup failed", ex);
			showNotification(android.R.drawable.stat_notify_error,
					String.format(getString(R.string.scheduled_backup_failed), ex.getMessage()), true);
		} finally {
			// Runs whether the backup succeeds or fails, so the service always stops and the wake
			// lock taken by AlarmProcessorBase is always released.
			stopSelf();
			WakeLocker.releaseLock();
		}
	}

	private void showNotification(int notificationImage, CharSequence textBody, boolean displayError) {
		// Error notifications are shown even when the user has turned notifications off.
		if (!PreferenceHelper.getBooleanPreference(this, PreferenceKeys.DisableNotifications) || displayError) {
			// The main screen shows the message again when the notification is tapped.
			NotificationHelper.showNotification(this,
					createPendingIntent().putExtra(Common.NotificationMessageExtraName, textBody.toString()),
					notificationImage, textBody, false);
		}
	}
}
