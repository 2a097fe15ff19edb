/*
 * Manages the cloud backup settings screen, where sending backups to an external Drive connector
 * app can be switched on. Turning the checkbox on, or tapping the settings entry, runs the same
 * check. If the connector package is installed at a high enough version, a message appears whose
 * button opens the connector's setup activity. Otherwise the user is offered the connector's store
 * page and the checkbox stays off. Turning the checkbox off is always allowed, and the static
 * overload lets other code run the same check by connector type.
 */
package com.mirazo.BackupRestoreCommon;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.support.v4.preference.PreferenceFragment;

import com.mirazo.Common.AlertDialogHelper;
import com.mirazo.Common.ApplicationHelper;
import com.mirazo.Common.LogHelper;
import com.mirazo.Common.PreferenceHelper;

public class CloudBackupPreferencesFragment extends PreferenceFragment
{
	/**
	 * These are connector type codes for the public allowCheckChange overload; only DriveConnector
	 * is handled there, and other codes yield false.
	 */
	public static final int EmailConnector = 1;

	public static final int DriveConnector = 2;

	public static final int DropboxConnector = 3;

	private static final String DriveConnectorPackageName = "com.mirazo.CloudBackupDriveConnector";

	private static final String DriveConnectorSetupActivityName = "DriveSetupActivity";

	/**
	 * This value is multiplied by 100 and compared against the package versionCode, so 1.0
	 * requires versionCode 100 or higher.
	 */
	private static final double mMinimumVersionForDrive = 1.0;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.layout.cloud_backup_preferences);

		CheckBoxPreference driveConnectorEnabled = (CheckBoxPreference)findPreference("drive_connector_enabled");
		driveConnectorEnabled.setTitle(String.format(getString(R.string.connector_send_backup),
													 Common.GoogleDriveConnectorName));
		driveConnectorEnabled.setSummary(String.format(getString(R.string.connector_send_backup_summary),
													   Common.GoogleDriveConnectorName));
		driveConnectorEnabled.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				// The returned value decides whether the checkbox keeps its new state, so a
				// missing connector leaves it unchecked.
				return allowCheckChange(getActivity(), (Boolean)newValue, DriveConnectorPackageName, DriveConnectorSetupActivityName,
										mMinimumVersionForDrive, Common.GoogleDriveConnectorName, R.string.send_backup_drive_settings);
			}
		});

		Preference driveConnectorSettings = findPreference("drive_connector_settings");
		driveConnectorSettings.setTitle(String.format(getString(R.string.connector_send_backup_settings),
													  Common.GoogleDriveConnectorName));
		driveConnectorSettings.setSummary(String.format(getString(R.string.connector_send_backup_settings_summary),
														Common.GoogleDriveConnectorName));
		driveConnectorSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				// Passing true always runs the install check; the result is ignored because no
				// checkbox state depends on it.
				allowCheckChange(getActivity(), true, DriveConnectorPackageName, DriveConnectorSetupActivityName,
								 mMinimumVersionForDrive, Common.GoogleDriveConnectorName, R.string.send_backup_drive_settings);
				return true;
			}
		});

		addAdditionalPreferences();
	}

	protected void addAdditionalPreferences()
	{
	}

	/**
	 * Unknown connector types fall through the switch and return false, which rejects the change
	 * even when unchecking.
	 */
	public static boolean allowCheckChange(Context context, boolean checkingItem, int connectorType)
	{
		boolean result = false;
		switch(connectorType)
		{
			case DriveConnector:
				result = allowCheckChange(context, checkingItem, DriveConnectorPackageName, DriveConnectorSetupActivityName,
										  mMinimumVersionForDrive, Common.GoogleDriveConnectorName, R.string.send_backup_drive_settings);
				break;
		}
		return result;
	}

	private static boolean allowCheckChange(final Context context, boolean checkingItem, final String connectorPackageName,
											final String connectorSetupActivityName, double minimumVersion, String connectorDisplayName,
											int connectorSettingsScreenName)
	{
		boolean result = false;

		// Unchecking needs no connector, so it is accepted without any dialog.
		if(!checkingItem)
		{
			result = true;
		}
		else
		{
			PackageManager pm = context.getPackageManager();
			Boolean connectorInstalled = false;
			try
			{
				PackageInfo pi = pm.getPackageInfo(connectorPackageName, PackageManager.GET_ACTIVITIES);
				// Worked example: with minimum 1.0 the threshold is 100.0, so versionCode 99 fails
				// and 100 passes. GET_ACTIVITIES only adds activity data to the returned info.
				connectorInstalled = (pi != null) && (pi.versionCode >= minimumVersion * 100.0);
			}
			catch(PackageManager.NameNotFoundException nnfe)
			{
				connectorInstalled = false;
			}

			// The setup activity opens only when the user confirms the message, so this check
			// returns true before the connector runs.
			if(connectorInstalled)
			{
				AlertDialogHelper.DisplayMessage(context,
												 String.format(context.getString(R.string.connector_settings_screen_will_open),
															   context.getString(connectorSettingsScreenName)),
												 new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						context.startActivity(createConnectorActivityIntent(context, connectorPackageName, connectorSetupActivityName));
					}
				});
				result = true;
			}
			else
			{
				// The message includes the connector name and minimum version. The yes button
				// opens the store page for the connector package, and the no button only
				// dismisses.
				AlertDialogHelper.DisplayMessage(context,
												 String.format(context.getString(R.string.connector_backup_cannot_be_enabled),
															   connectorDisplayName, minimumVersion),
												 R.string.button_yes,
												 new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						Uri uri = Uri.parse("https://market.android.com/details?id=" + connectorPackageName);
						context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
					}
				},
												 R.string.button_no,
												 null);
				result = false;
			}
		}
		return result;
	}

	/**
	 * Targets the setup activity by explicit component name, built as package plus "." plus class
	 * name, so "DriveSetupActivity" resolves to
	 * com.mirazo.CloudBackupDriveConnector.DriveSetupActivity. It passes the client's logging
	 * flag, internal app name and dark-theme setting as extras.
	 */
	private static Intent createConnectorActivityIntent(Context context, String connectorPackageName, String connectorSetupActivityName)
	{
		Intent driveIntent = new Intent().setComponent(new ComponentName(connectorPackageName, connectorPackageName + "." +
																								   connectorSetupActivityName));
		driveIntent.putExtra("DebugEnabled", LogHelper.getLoggingEnabled());
		driveIntent.putExtra("ClientAppName", ApplicationHelper.getApplicationInternalName());
		driveIntent.putExtra("Theme", PreferenceHelper.getBooleanPreference(context,
																			"use_dark_theme"));
		return driveIntent;
	}
}
