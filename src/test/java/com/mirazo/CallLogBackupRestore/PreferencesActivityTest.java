/*
 * Opens FreePreferencesActivity through an activity controller and finds its PreferenceFragment in
 * the content frame. Preferences are clicked by key, with a settle after each click so dialogs and
 * stored values are in place. The controller is kept because changing the theme recreates the
 * activity, and the recreated instance can only be reached through it. Each test checks a stored
 * preference, a dialog's content, or the screen a preference link starts.
 */
package com.mirazo.CallLogBackupRestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.webkit.WebView;

import com.mirazo.BackupRestoreCommon.BackupFileHelper;
import com.mirazo.Common.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The preferences screen the main screen's menu opens. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest extends ScreenTestSupport {
	/**
	 * Holds the screen across recreation; get() returns the new instance after a recreate.
	 */
	private ActivityController<FreePreferencesActivity> mController;
	private PreferenceFragment mFragment;

	@Before
	public void openPreferences() {
		mController = Robolectric.buildActivity(FreePreferencesActivity.class).setup();
		// The fragment placed in android.R.id.content of the first activity built.
		mFragment = (PreferenceFragment) mController.get().getFragmentManager().findFragmentById(android.R.id.content);
	}

	private Preference click(String key) throws InterruptedException {
		Preference preference = mFragment.findPreference(key);
		// The click goes through the preference screen, as a tap on its row would.
		preference.performClick(mFragment.getPreferenceScreen());
		settle();
		return preference;
	}

	@Test
	public void darkThemeRecreatesTheScreenDark() throws Exception {
		FreePreferencesActivity light = mController.get();
		click("use_dark_theme");

		assertTrue(PreferenceHelper.getBooleanPreference(mContext, "use_dark_theme"));
		// Getting a different activity from the controller shows the screen was recreated, now
		// with the dark theme.
		assertNotSame(light, mController.get());
		assertEquals(R.style.BackupRestoreAppThemeDark, mController.get().getThemeResId());
	}

	@Test
	public void backupFolderDialogSwitchesToTheDefaultFolder() throws Exception {
		Preference folder = click("Backup Folder");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Choosing the default-location radio button and confirming stores the default folder path
		// and shows it in the preference summary.
		dialog.findViewById(R.id.backup_folder_dialog_default_location_radiobutton).performClick();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();

		String defaultFolder = BackupFileHelper.Instance().getDefaultBackupFolder();
		assertTrue(defaultFolder, defaultFolder.endsWith("/CallLogBackupRestore/"));
		assertEquals(defaultFolder, PreferenceHelper.getStringPreference(mContext, "Backup Folder"));
		assertTrue(folder.getSummary().toString().contains("CallLogBackupRestore"));
	}

	@Test
	public void archiveFileNameIsStoredAsAValidFileName() throws Exception {
		EditTextPreference archive = (EditTextPreference) click("Archive Filename");
		archive.getEditText().setText("my:calls");
		((AlertDialog) archive.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();

		// The colon is replaced with an underscore and .xml is appended before the value is
		// stored.
		assertEquals("my_calls.xml", PreferenceHelper.getStringPreference(mContext, "Archive Filename"));
	}

	@Test
	public void licencesShowTheBundledPage() throws Exception {
		click("licenses");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();

		assertEquals(mContext.getString(R.string.pref_licenses), shadowOf(dialog).getTitle().toString());
		WebView page = (WebView) shadowOf(dialog).getView();
		// The dialog's view is a WebView loading the licences page from the app assets. An opening
		// byte of < shows the bundled file exists and begins as markup.
		assertEquals("file:///android_asset/Licenses.html", shadowOf(page).getLastLoadedUrl());
		assertEquals('<', mContext.getAssets().open("Licenses.html").read());
	}

	@Test
	public void linksOpenTheScheduleCloudAndLanguageScreens() throws Exception {
		// Each link starts its own screen, read back from the activity's recorded started intents
		// in click order.
		click("schedule_preferences");
		assertEquals(FreeScheduleSettingsActivity.class.getName(),
				shadowOf(mController.get()).getNextStartedActivity().getComponent().getClassName());
		click("cloud_backup_preferences");
		assertEquals(FreeCallLogsCloudBackupPreferencesActivity.class.getName(),
				shadowOf(mController.get()).getNextStartedActivity().getComponent().getClassName());
		click("language_preferences");
		assertEquals(FreeLanguageSelectionActivity.class.getName(),
				shadowOf(mController.get()).getNextStartedActivity().getComponent().getClassName());
	}
}
