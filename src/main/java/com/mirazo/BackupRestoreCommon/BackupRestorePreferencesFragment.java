/*
 * Builds the shared preference screen from a subclass layout and wires the common entries. The
 * dark-theme checkbox asks the host activity to recreate itself. The backup-folder entry opens
 * BackupFileHelper's folder dialog and refreshes its summary through a callback. An optional
 * licenses entry shows a bundled HTML page in a dialog. Subclass summaries are refreshed after
 * creation and on every resume, along with the language summary. The host must be a
 * BackupRestorePreferencesActivity, since the theme and folder handlers cast getActivity() to it.
 */
package com.mirazo.BackupRestoreCommon;

import android.app.AlertDialog;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.support.v4.preference.PreferenceFragment;
import android.text.TextUtils;
import android.webkit.WebView;

import com.mirazo.Common.IStringCallBack;
import com.mirazo.Common.PreferenceHelper;

public abstract class BackupRestorePreferencesFragment extends PreferenceFragment
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The layout must define the "use_dark_theme" and "Backup Folder" keys, because both are
		// dereferenced below without a null check.
		addPreferencesFromResource(getPreferencesLayoutId());

		CheckBoxPreference useDarkTheme = (CheckBoxPreference)findPreference("use_dark_theme");
		useDarkTheme.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference,
											  Object newValue)
			{
				((BackupRestorePreferencesActivity)getActivity()).refreshTheme();
				// Returning true lets the checkbox store the new value.
				return true;
			}
		});

		final Preference updateFolderPreference = findPreference("Backup Folder");
		// Fills the summary from the stored folder path at creation, so it is already correct
		// before any dialog runs.
		updateFolderPreference.setSummary(String.format(getString(R.string.backup_folder_description),
														BackupFileHelper.Instance().getFolderDisplayName(
																PreferenceHelper.getStringPreference(
																		getActivity(),
																		"Backup Folder"),
																"")));


		updateFolderPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				boolean handled = false;

				if(preference.getKey().equalsIgnoreCase("Backup Folder"))
				{
					handled = true;
					BackupFileHelper.Instance().showBackupFolderDialog(getActivity(),
																	   ((BackupRestorePreferencesActivity)getActivity()).createSelectFileActivityIntent(),
																	   new IStringCallBack()
					{
						@Override
						public void invoke(String value)
						{
							// The callback may arrive after the fragment is detached, and
							// getString needs an attached fragment, so the update is skipped in
							// that case.
							if(isAdded())
							{
								updateFolderPreference.setSummary(String.format(getString(R.string.backup_folder_description),
																				BackupFileHelper.Instance().getFolderDisplayName(value,
																																 "")));
							}
						}
					});
				}

				return handled;
			}
		});

		Preference licensesPreference = findPreference("licenses");
		// Unlike the theme and folder entries, the licenses entry is optional in subclass layouts.
		if(licensesPreference != null)
		{
			licensesPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					WebView licensesView = new WebView(getActivity());
					licensesView.loadUrl("file:///android_asset/Licenses.html");
					new AlertDialog.Builder(getActivity())
							.setTitle(getString(R.string.pref_licenses))
							.setView(licensesView)
							.setPositiveButton(android.R.string.ok,
											   null)
							.show();
					return true;
				}
			});
		}

		addAdditionalPreferences();
		updateSummaries();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// The language summary is rebuilt on each resume, so a language chosen on another screen
		// appears once the user returns.
		String languageName = PreferenceHelper.getStringPreference(getActivity(),
																   "selected_language_name");
		if(TextUtils.isEmpty(languageName))
		{
			languageName = "Default";
		}
		Preference languagePreference = findPreference("language_preferences");
		languagePreference.setSummary(String.format(getString(R.string.change_app_language_summary),
													languageName));

		updateSummaries();
	}

	protected abstract void addAdditionalPreferences();

	protected abstract int getPreferencesLayoutId();

	protected abstract void updateSummaries();

}
