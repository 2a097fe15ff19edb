package com.mirazo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.mirazo.stubs.CallLogProvider;
import com.mirazo.stubs.ConnectorProvider;
import com.mirazo.stubs.ContactsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: starts the app the way the phone does, under Robolectric, and
 * prints what its first screen shows. Robolectric plays the phone: it registers the call log and
 * contacts stand-ins, holding a few calls, then launches the manifest's launcher activity. It runs
 * no job. Not a test: its name keeps it out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(CallLogProvider.class, "call_log");
		Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
		// The cloud connector app is installed on this phone
		Robolectric.setupContentProvider(ConnectorProvider.class, "com.mirazo.cloudbackupdriveconnector.networkcontentprovider");
		PackageInfo connector = new PackageInfo();
		connector.packageName = "com.mirazo.CloudBackupDriveConnector";
		connector.versionCode = 100;
		connector.applicationInfo = new ApplicationInfo();
		connector.applicationInfo.packageName = connector.packageName;
		shadowOf(app.getPackageManager()).installPackage(connector);

		ContentResolver resolver = app.getContentResolver();
		long now = System.currentTimeMillis();
		addCall(resolver, "5551234", now - 3600000, 65, CallLog.Calls.INCOMING_TYPE);
		addCall(resolver, "5559876", now - 7200000, 120, CallLog.Calls.OUTGOING_TYPE);
		addCall(resolver, "5551234", now - 86400000, 0, CallLog.Calls.MISSED_TYPE);
		ContentValues contact = new ContentValues();
		contact.put("number", "5551234");
		contact.put("display_name", "Alice Example");
		resolver.insert(Uri.parse("content://com.android.contacts/phone_lookup"), contact);

		// The launcher activity is the one the manifest declares for MAIN / LAUNCHER
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		StringBuilder screen = new StringBuilder();
		screen.append("Launcher activity: ").append(launcher.getName()).append('\n');
		screen.append("Title: ").append(activity.getTitle()).append('\n');
		describe(activity.findViewById(android.R.id.content), screen);
		System.out.println("\n" + screen);
	}

	private static void addCall(ContentResolver resolver, String number, long date, long duration, int type) {
		ContentValues values = new ContentValues();
		values.put(CallLog.Calls.NUMBER, number);
		values.put(CallLog.Calls.DATE, date);
		values.put(CallLog.Calls.DURATION, duration);
		values.put(CallLog.Calls.TYPE, type);
		resolver.insert(CallLog.Calls.CONTENT_URI, values);
	}

	/**
	 * Each shown button's label, then each other shown text (the status line).
	 */
	private static void describe(View view, StringBuilder screen) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof Button) {
			screen.append("Button: ").append(((Button) view).getText()).append('\n');
		} else if (view instanceof TextView) {
			screen.append("Text: ").append(((TextView) view).getText()).append('\n');
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				describe(group.getChildAt(i), screen);
			}
		}
	}
}
