/*
 * Links three entries of the shared call-log preferences screen to the activities that open them:
 * schedule settings, cloud backup settings and language selection.
 */
package com.mirazo.CallLogBackupRestore;

import android.content.Intent;
import android.preference.Preference;

import com.mirazo.CallLogBackupRestoreBase.CallLogBackupRestorePreferencesFragment;

public class FreeBackupRestorePreferencesFragment extends CallLogBackupRestorePreferencesFragment {

	@Override
	protected void addAdditionalPreferences() {
		// findPreference returns null for a key absent from the loaded layout, so each of these
		// keys must exist there or setIntent fails.
		Preference schedulePrefs = findPreference("schedule_preferences");
		schedulePrefs.setIntent(new Intent(getActivity(), FreeScheduleSettingsActivity.class));
		
		Preference drivePrefs = findPreference("cloud_backup_preferences");
		drivePrefs.setIntent(new Intent(getActivity(), FreeCallLogsCloudBackupPreferencesActivity.class));
		
		Preference langPrefs = findPreference("language_preferences");
		langPrefs.setIntent(new Intent(getActivity(), FreeLanguageSelectionActivity.class));
	}
	
}
