/*
 * Main screen for the call-log app that fills in the hooks of the base Main class. It sets the
 * title and names the delete, select-file, preferences and search activities, and it reschedules
 * the alarm through FreeAlarmProcessor.
 */
package com.mirazo.CallLogBackupRestore;

import android.content.Intent;
import android.util.Log;

import com.mirazo.CallLogBackupRestoreBase.Main;
import com.mirazo.Common.LogHelper;

public class FreeMainActivity extends Main {

	@Override
	protected void addAdditionalControls() {
		setTitle(getText(R.string.app_name));
	}

	@Override
	protected Intent createDeleteFileActivityIntent() {
		return new Intent(this, FreeDeleteFilesActivity.class);
	}

	@Override
	protected Intent createSelectFileActivityIntent() {
		return new Intent(this, FreeSelectFileActivity.class);
	}

	@Override
	protected void openPreferences() {
		// A failure to start the activity is logged and swallowed, so the main screen stays open.
		try {
			startActivity(new Intent(this,
					FreePreferencesActivity.class));
		} catch (Exception e) {
			Log.e("", e.getMessage());
		}
	}

	@Override
	protected void openSearch() {
		// A failure here is logged with its exception and not rethrown.
		try {
			startActivity(new Intent(this, FreeSearchActivity.class));
		} catch (Exception ex) {
			LogHelper.logError("Could not open Search Activiy", ex);
		}
	}

	@Override
	protected void UpdateAlarm() {
		new FreeAlarmProcessor().UpdateAlarm(this);
	}
}
