package com.mirazo.CallLogBackupRestore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.CallLog;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mirazo.Common.PreferenceHelper;
import com.mirazo.stubs.CallLogProvider;
import com.mirazo.stubs.ContactsProvider;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * What the screen tests share: the phone's call log and contacts stand-ins and calls and contacts
 * put in them, a backup folder of the test's own, backup files written as the app writes them, and
 * waiting for the screens' background loads.
 */
public abstract class ScreenTestSupport {
	protected Application mContext;
	protected File mFolder;

	@Before
	public void setUpPhone() {
		mContext = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(CallLogProvider.class, "call_log");
		Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
		mFolder = new File(mContext.getFilesDir(), "backups");
		mFolder.mkdirs();
		PreferenceHelper.setStringPreference(mContext, "Backup Folder", mFolder.getAbsolutePath());
	}

	/** Writes a backup holding calls given as "number|date|duration|type". */
	protected File writeBackup(String name, String... calls) throws Exception {
		File file = new File(mFolder, name);
		StringBuilder xml = new StringBuilder("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\n<calls count=\"" + calls.length + "\">\n");
		for (String call : calls) {
			String[] parts = call.split("\\|");
			xml.append("<call number=\"").append(parts[0]).append("\" duration=\"").append(parts[2]).append("\" date=\"")
					.append(parts[1]).append("\" type=\"").append(parts[3]).append("\" />\n");
		}
		try (FileWriter writer = new FileWriter(file)) {
			writer.write(xml.append("</calls>\n").toString());
		}
		return file;
	}

	protected void addCall(String number, long date, long duration, int type) {
		ContentValues call = new ContentValues();
		call.put(CallLog.Calls.NUMBER, number);
		call.put(CallLog.Calls.DATE, date);
		call.put(CallLog.Calls.DURATION, duration);
		call.put(CallLog.Calls.TYPE, type);
		mContext.getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
	}

	protected void addContact(String number, String name) {
		ContentValues contact = new ContentValues();
		contact.put("number", number);
		contact.put("display_name", name);
		mContext.getContentResolver().insert(Uri.parse("content://com.android.contacts/phone_lookup"), contact);
	}

	/** number|date of every call in the phone's call log, oldest first */
	protected List<String> callLog() {
		List<String> calls = new ArrayList<>();
		try (Cursor cursor = mContext.getContentResolver().query(CallLog.Calls.CONTENT_URI,
				new String[]{"number", "date"}, null, null, "date ASC")) {
			while (cursor.moveToNext()) {
				calls.add(cursor.getString(0) + "|" + cursor.getLong(1));
			}
		}
		return calls;
	}

	/** number|date|duration|type of every call in the phone's call log, oldest first */
	protected List<String> fullCallLog() {
		List<String> calls = new ArrayList<>();
		try (Cursor cursor = mContext.getContentResolver().query(CallLog.Calls.CONTENT_URI,
				new String[] { "number", "date", "duration", "type" }, null, null, "date")) {
			while (cursor.moveToNext()) {
				calls.add(cursor.getString(0) + "|" + cursor.getLong(1) + "|" + cursor.getLong(2) + "|" + cursor.getInt(3));
			}
		}
		return calls;
	}

	/** Lets the screen's background threads and tasks finish and their results reach the screen. */
	protected static void settle() throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Picks an item of the context menu of the list row at the position, as a long press does. */
	protected static boolean pickContextItem(Activity activity, int itemId, final int position) {
		return activity.onContextItemSelected(new RoboMenuItem(itemId) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, 0);
			}
		});
	}

	/** Lays the list out so it holds its rows, as the screen would show them. */
	protected static ListView shownList(Activity activity) {
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);
		return list;
	}
}
