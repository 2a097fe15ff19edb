/*
 * Serves as the base preferences activity: every activity result goes to BackupFileHelper along
 * with the file-picker intent a subclass builds, and a theme change rebuilds the screen.
 */
package com.mirazo.BackupRestoreCommon;

import android.content.Intent;
import android.os.Bundle;

import com.mirazo.Common.LogHelper;
import com.mirazo.Common.PreferenceHelper;

public abstract class BackupRestorePreferencesActivity extends ActionBarPreferenceActivity
{
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		BackupFileHelper.Instance().processActivityResult(this, requestCode,
													resultCode, data,
													createSelectFileActivityIntent());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.preferences);
	}

	public void refreshTheme()
	{
		LogHelper.logDebug("refreshThemeCalled UseDarkTheme:"
						   + PreferenceHelper.getBooleanPreference(this,
																   "use_dark_theme"));
		// Recreating the activity is what makes a changed dark-theme setting take effect across
		// the whole screen.
		recreateActivity();
	}

	protected abstract Intent createSelectFileActivityIntent();
}
