/*
 * Base preferences screen that supplies its layout and shows in the schedule entry's summary
 * whether scheduled backups are on.
 */
package com.mirazo.CallLogBackupRestoreBase;

import com.mirazo.BackupRestoreCommon.BackupRestorePreferencesActivity;
import com.mirazo.Common.PreferenceHelper;

public abstract class Preferences extends BackupRestorePreferencesActivity {
	
	
    protected void updateSummaries() {
    	// The summary format gets the enabled or disabled string, chosen by the Use Scheduled
    	// Backups flag.
    	findPreference("schedule_preferences").setSummary(
    			String.format(
    					this.getString(R.string.schedule_settings_summary),
    					PreferenceHelper.getBooleanPreference(this, "Use Scheduled Backups") ?
    							this.getString(R.string.enabled) : this.getString(R.string.disabled)));
    }
	
	protected int getPreferencesLayoutId() {
    	return R.layout.preferences;
	}	
}
