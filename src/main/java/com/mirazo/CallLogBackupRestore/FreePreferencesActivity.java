/*
 * Preferences screen that hosts a new FreeBackupRestorePreferencesFragment on each base-class
 * request and sends file selection to FreeSelectFileActivity.
 */
package com.mirazo.CallLogBackupRestore;

import android.content.Intent;
import android.support.v4.preference.PreferenceFragment;

import com.mirazo.BackupRestoreCommon.BackupRestorePreferencesActivity;

public class FreePreferencesActivity extends BackupRestorePreferencesActivity {

	@Override
	protected Intent createSelectFileActivityIntent() {
		return new Intent(this, FreeSelectFileActivity.class);
	}

	@Override
	protected PreferenceFragment getPreferenceFragment() {
		return new FreeBackupRestorePreferencesFragment();
	}	

}
