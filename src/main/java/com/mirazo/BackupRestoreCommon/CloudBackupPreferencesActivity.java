/*
 * Hosts the cloud backup settings by setting the screen title and supplying a
 * CloudBackupPreferencesFragment as its content.
 */
package com.mirazo.BackupRestoreCommon;

import android.os.Bundle;
import android.support.v4.preference.PreferenceFragment;

public class CloudBackupPreferencesActivity extends ActionBarPreferenceActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.cloud_backup_settings);
	}

	@Override
	protected PreferenceFragment getPreferenceFragment()
	{
		return new CloudBackupPreferencesFragment();
	}
}
