/*
 * Runs one scheduled backup off the main thread and reports the result. onStart hands off to an
 * AsyncTask whose doInBackground calls processBackup. processBackup writes a new backup file,
 * prunes old backups according to a day-count preference, advances a donation-reminder counter and
 * posts a notification. Whatever happens, the finally block stops the service and releases the
 * wake lock that AlarmProcessor takes before starting it, so the device can sleep again.
 */
package com.mirazo.CallLogBackupRestore;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;

import com.mirazo.BackupRestoreCommon.OperationResult;

import java.util.GregorianCalendar;

public class AlarmProcessorService extends Service {
    /** Interface for clients that bind */
    private final IBinder mBinder;
    /** Number of backups after which the donation reminder is shown. */
    private static final int mReminderCount = 5;

    /** Binder given to clients */
    public class LocalBinder extends Binder {
        AlarmProcessorService getService() {
            return AlarmProcessorService.this;
        }
    }

    /** Creates the binder handed to clients. */
    public AlarmProcessorService() {
        this.mBinder = new LocalBinder();
    }

    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void onStart(Intent intent, int startId) {
        Common.logDebug("onStart Called");
        super.onStart(intent, startId);

        // The backup does file work, so it runs on the AsyncTask's worker thread rather than on
        // the main thread that calls onStart.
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
            Common.logDebug("before saveXml");
            OperationResult backupResult = BackupProcessor.createBackup(this, Common.getNewBackupFileName(this), false, null, null);
            Common.logDebug("after saveXml");

            String daysToKeepString;
            int fileDeleteCount = 0;

            daysToKeepString = Common.getStringPreference(this, R.string.pref_backups_to_keep);
            // An unset preference reads as empty text; mapping it to 0 keeps parseInt from
            // throwing and turns pruning off.
            daysToKeepString = (daysToKeepString.length() == 0) ? "0" : daysToKeepString;
            Integer daysToKeepBack = Integer.parseInt(daysToKeepString);

            if (daysToKeepBack > 0) {
                GregorianCalendar date = new GregorianCalendar();
                // The cutoff is now minus that many days; for example, a value of 7 passes the
                // moment one week ago, in milliseconds, to deleteOldFiles, and its return value is
                // reported in the notification.
                date.add(GregorianCalendar.DATE, -daysToKeepBack);
                fileDeleteCount = Common.deleteOldFiles(date.getTimeInMillis(), this);
            }

            // Show a notification
            String textBody = "Backup finished. S:" + backupResult.getSuccessful() + ", F:" + backupResult.getFailed() + ", Total:" + backupResult.getTotal() + ", Old Backups Deleted:" + fileDeleteCount;

            if (!Common.getBooleanPreference(this, R.string.pref_disable_donate)) {
                // Periodically remind about donating
                int donateCount = Common.getIntPreference(this, R.string.pref_backup_donate_count);
                if (donateCount >= mReminderCount) {
                    textBody = "Please consider donating for this App.\n" + textBody;
                    donateCount = 0;
                } else {
                    donateCount++;
                }
                Common.setIntPreference(this, R.string.pref_backup_donate_count, donateCount);
            }

            showNotification(R.drawable.notification, textBody, false);

            Common.logDebug("end of processBackup");
        } catch (Exception ex) {
            Common.logDebug(ex.getMessage());
            showNotification(android.R.drawable.stat_notify_error, "Backup failed: " + ex.getMessage(), true);
        } finally {
            // Runs after success and after any exception, so the service stops and the wake lock
            // taken by AlarmProcessor is released in both cases.
            stopSelf();
            WakeLocker.releaseLock();
        }
    }

    private void showNotification(int notificationImage, CharSequence textBody, boolean displayError) {
        // Error notifications are shown even when the user has disabled notifications; ordinary
        // results respect that preference.
        if ((!Common.getBooleanPreference(this, R.string.pref_disable_notifications)) || displayError) {
            Notification notification = new Notification(notificationImage, textBody, System.currentTimeMillis());

            // Tapping the notification opens Main. R.string.app_name is reused below as the
            // notification id, so each new result replaces the previous one instead of stacking.
            notification.setLatestEventInfo(this, getText(R.string.app_name), textBody, PendingIntent.getActivity(this, 0, new Intent(this, Main.class), 0));
            notification.flags |= android.app.Notification.FLAG_AUTO_CANCEL;
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(R.string.app_name, notification);
        }
    }
}
