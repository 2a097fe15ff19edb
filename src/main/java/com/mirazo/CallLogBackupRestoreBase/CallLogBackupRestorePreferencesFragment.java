/*
 * Shared preferences screen for call-log backups that concrete subclasses extend with extra
 * entries. On creation it normalizes the archive filename and disables the Samsung filter option
 * on other brands. It also supplies the preference layout and keeps the schedule entry's summary
 * showing whether scheduled backups are on.
 */
package com.mirazo.CallLogBackupRestoreBase;

import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.text.TextUtils;

import com.mirazo.BackupRestoreCommon.BackupFileHelper;
import com.mirazo.BackupRestoreCommon.BackupRestorePreferencesFragment;
import com.mirazo.Common.PreferenceHelper;

public abstract class CallLogBackupRestorePreferencesFragment extends
		BackupRestorePreferencesFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		EditTextPreference archiveFilenamePref = (EditTextPreference) findPreference("Archive Filename");

		archiveFilenamePref
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

					// Stores the fixed-up filename directly and returns false, so Android does not
					// also save the raw input; the string resource supplies the fallback name.
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						((EditTextPreference) preference).setText(
								BackupFileHelper.Instance().fixFileName(
										newValue.toString(), 
										getString(R.string.archive_default_filename)));
						return false;
					}
				});

		// The brand is matched without regard to case, and an empty brand counts as another brand,
		// which disables the option.
		String brand = Build.BRAND;
		if (TextUtils.isEmpty(brand) == false
				&& brand.equalsIgnoreCase("samsung")) {
			// no op. samsung preference stays enabled by default.
		} else {
			// disable the preference on other brands
			findPreference("disable_samsung_filter").setEnabled(false);
		}

	}

	@Override
	protected int getPreferencesLayoutId() {
		return R.layout.preferences;
	}

	@Override
	protected void updateSummaries() {
		Preference schedulePrefs = findPreference("schedule_preferences");
		schedulePrefs.setSummary(String.format(
				getString(R.string.schedule_settings_summary),
				PreferenceHelper.getBooleanPreference(getActivity(),
						"Use Scheduled Backups") ? getString(R.string.enabled)
						: getString(R.string.disabled)));
	}
}
