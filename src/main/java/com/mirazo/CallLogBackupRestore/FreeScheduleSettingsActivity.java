/*
 * Schedule settings screen that lets the user turn notifications off and reschedules through
 * FreeAlarmProcessor. It stores backups-to-keep under the same key that AlarmProcessorService
 * reads.
 */
package com.mirazo.CallLogBackupRestore;

import com.mirazo.BackupRestoreCommon.ScheduleSettingsActivity;

public class FreeScheduleSettingsActivity extends ScheduleSettingsActivity {

	@Override
	protected boolean allowDisableNotifications() {
		return true;
	}

	@Override
	protected void UpdateAlarm() {
		new FreeAlarmProcessor().UpdateAlarm(this);
	}

	@Override
	protected String getScheduleBackupsToKeepKey() {
		return "Days to Keep Old Backups";
	}

}
