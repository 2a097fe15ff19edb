/*
 * Fills the base schedule-settings hooks for the free edition.
 */
package com.mirazo.CallLogBackupRestore;

import com.mirazo.BackupRestoreCommon.SchedulePreferences;
import com.mirazo.Common.PreferenceHelper;

public class FreeSchedulePreferences extends SchedulePreferences {
	protected boolean allowDisableNotifications() {
		// Notifications may be turned off only when the DisableDonate preference is true.
		return PreferenceHelper.getBooleanPreference(this, PreferenceKeys.DisableDonate);
	}

	protected String getScheduleBackupsToKeepKey() {
		return "Days to Keep Old Backups";
	}
	
	protected void UpdateAlarm() {
		new FreeAlarmProcessor().UpdateAlarm(this);
	}
}
