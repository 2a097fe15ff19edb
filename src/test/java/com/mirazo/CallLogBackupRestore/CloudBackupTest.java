package com.mirazo.CallLogBackupRestore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.CallLog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.mirazo.Common.ApplicationHelper;
import com.mirazo.Common.PreferenceHelper;
import com.mirazo.stubs.ConnectorProvider;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Cloud backup through the connector app, played by the connector provider stand-in, which copies
 * each uploaded file into a folder of the test.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudBackupTest extends ScreenTestSupport {
	private static final String Connector = "com.mirazo.CloudBackupDriveConnector";
	private File mUploads;

	@Before
	public void setUp() {
		Robolectric.setupContentProvider(ConnectorProvider.class, "com.mirazo.cloudbackupdriveconnector.networkcontentprovider");
		addCall("5550001", 1700000000000L, 60, CallLog.Calls.INCOMING_TYPE);
		PreferenceHelper.setStringPreference(mContext, "Version", ApplicationHelper.getVersion(mContext));
		mUploads = new File(mContext.getFilesDir(), "uploads");
		System.setProperty(ConnectorProvider.FolderProperty, mUploads.getPath());
	}

	@After
	public void tearDown() {
		System.clearProperty(ConnectorProvider.FolderProperty);
	}

	@Test
	public void enabledConnectorUploadsTheBackupMadeFromTheMainScreen() throws Exception {
		installConnector();
		Activity preferences = Robolectric.buildActivity(FreePreferencesActivity.class).setup().get();
		click(preferences, "cloud_backup_preferences");
		Intent intent = shadowOf(preferences).getNextStartedActivity();
		Activity cloud = Robolectric.buildActivity(FreeCallLogsCloudBackupPreferencesActivity.class, intent).setup().get();
		CheckBoxPreference box = (CheckBoxPreference) click(cloud, "drive_connector_enabled");
		assertTrue(box.isChecked());
		pressOk();
		assertEquals(Connector + ".DriveSetupActivity", shadowOf(cloud).getNextStartedActivity().getComponent().getClassName());

		AlertDialog backup = backUpFromMainScreen();
		assertTrue(((RadioButton) backup.findViewById(R.id.new_calls_backup_dialog_destinations_local_plus_radio)).isChecked());
		assertEquals(mContext.getString(R.string.operation_completed, mContext.getString(R.string.backup)),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		File local = new File(mFolder, "cloud.xml");
		assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(new File(mUploads, "cloud.xml").toPath()));
		assertTrue(new File(mUploads, "calls.xsl").exists());
	}

	@Test
	public void withoutTheConnectorTheBoxStaysUntickedAndItsInstallIsOffered() {
		Activity cloud = Robolectric.buildActivity(FreeCallLogsCloudBackupPreferencesActivity.class).setup().get();
		CheckBoxPreference box = (CheckBoxPreference) click(cloud, "drive_connector_enabled");

		assertFalse(box.isChecked());
		assertFalse(PreferenceHelper.getBooleanPreference(mContext, "drive_connector_enabled"));
		pressOk();
		Intent market = shadowOf(cloud).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertTrue(market.getData().toString().endsWith("?id=" + Connector));
	}

	@Test
	public void failingUploadReportsTheNetworkError() throws Exception {
		installConnector();
		PreferenceHelper.setBooleanPreference(mContext, "drive_connector_enabled", true);
		File notAFolder = new File(mContext.getFilesDir(), "file");
		Files.write(notAFolder.toPath(), new byte[1]);
		System.setProperty(ConnectorProvider.FolderProperty, new File(notAFolder, "uploads").getPath());

		backUpFromMainScreen();
		assertEquals(mContext.getString(R.string.network_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	private void installConnector() {
		PackageInfo info = new PackageInfo();
		info.packageName = Connector;
		info.versionCode = 100;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = Connector;
		shadowOf(mContext.getPackageManager()).installPackage(info);
	}

	/** Taps the preference with that key in the screen's list. */
	private static Preference click(Activity screen, String key) {
		idle();
		PreferenceFragment fragment = (PreferenceFragment) screen.getFragmentManager().findFragmentById(android.R.id.content);
		Preference preference = fragment.findPreference(key);
		ListView list = fragment.getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i) == preference) {
				list.performItemClick(null, i, i);
			}
		}
		idle();
		return preference;
	}

	/** Backs up as "cloud" with the main screen's backup button; returns the name dialog once the result shows. */
	private AlertDialog backUpFromMainScreen() throws Exception {
		FreeMainActivity main = Robolectric.buildActivity(FreeMainActivity.class).setup().get();
		main.findViewById(R.id.mBackupButton).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.new_calls_backup_dialog_edittext)).setText("cloud");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		long end = System.currentTimeMillis() + 20000;
		AlertDialog latest;
		do {
			Thread.sleep(20);
			idle();
			latest = ShadowAlertDialog.getLatestAlertDialog();
		} while ((latest == dialog || latest instanceof ProgressDialog) && System.currentTimeMillis() < end);
		return dialog;
	}

	private static void pressOk() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
