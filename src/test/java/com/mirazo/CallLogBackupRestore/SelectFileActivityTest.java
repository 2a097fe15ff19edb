/*
 * Opens the file list through its Free subclass with an operation code and a start folder, and
 * checks sorting, moving up a folder, choosing a folder, restoring since a date, and files coming
 * from other apps or from the system picker. start() waits after setup because the list loads in
 * the background; rows() reads the BackupFile names in list order, and shownList() lays the list
 * out so there are child views to click. Outside files arrive either as a file URI in an
 * ACTION_VIEW intent or as a content URI that AttachmentProvider names and whose bytes come from a
 * registered input stream.
 */
package com.mirazo.CallLogBackupRestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.mirazo.BackupRestoreCommon.BackupFile;
import com.mirazo.BackupRestoreCommon.SelectFileActivity;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The file list behind restore, view and the folder choice, and files handed over by other apps. */
@RunWith(RobolectricTestRunner.class)
public class SelectFileActivityTest extends ScreenTestSupport {

	/** Another app's provider naming the file it hands over, as a mail app names an attachment. */
	public static class AttachmentProvider extends ContentProvider {
		/**
		 * The display name the provider reports for any query; it is static, so each test that
		 * uses the provider sets it first.
		 */
		static String sName;

		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// One row with only the _display_name column, the column a content URI's file name is
			// read from.
			MatrixCursor cursor = new MatrixCursor(new String[]{"_display_name"});
			cursor.addRow(new Object[]{sName});
			return cursor;
		}
		public String getType(Uri uri) { return "text/xml"; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	private SelectFileActivity start(int fileOperation, String folder) throws Exception {
		Intent intent = new Intent(mContext, FreeSelectFileActivity.class).putExtra("FileOperation", fileOperation)
				.putExtra(SelectFileActivity.InitialFolderExtraName, folder);
		SelectFileActivity activity = Robolectric.buildActivity(FreeSelectFileActivity.class, intent).setup().get();
		settle();
		return activity;
	}

	private static List<String> rows(Activity activity) {
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			names.add(((BackupFile) list.getItemAtPosition(i)).getFileName());
		}
		return names;
	}

	@Test
	public void sortsByDateAndByNameEachWayInTurn() throws Exception {
		// a.xml is the newer file (2000000000 ms against 1000000000 ms), so the first listing, a
		// then b, fits both name order and newest first.
		writeBackup("a.xml", "5550001|1700000000000|60|1").setLastModified(2000000000L);
		writeBackup("b.xml", "5550002|1700000000000|60|1").setLastModified(1000000000L);
		SelectFileActivity activity = start(3, null);
		assertEquals(List.of("a.xml", "b.xml"), rows(activity));

		// The date sort gives b, a, the older file first; the name sort then gives a, b, and
		// pressing it again reverses that to b, a.
		shadowOf(activity).clickMenuItem(R.id.select_file_menu_sort_date);
		assertEquals(List.of("b.xml", "a.xml"), rows(activity));
		shadowOf(activity).clickMenuItem(R.id.select_file_menu_sort_alphabetically);
		assertEquals(List.of("a.xml", "b.xml"), rows(activity));
		shadowOf(activity).clickMenuItem(R.id.select_file_menu_sort_alphabetically);
		assertEquals(List.of("b.xml", "a.xml"), rows(activity));
	}

	@Test
	public void upButtonListsTheParentFolder() throws Exception {
		writeBackup("calls-1.xml", "5550001|1700000000000|60|1");
		File sub = new File(mFolder, "sub");
		sub.mkdirs();
		SelectFileActivity activity = start(3, sub.getAbsolutePath());
		assertEquals(List.of(), rows(activity));

		activity.findViewById(R.id.select_file_activity_up_button).performClick();
		settle();
		// The parent is mFolder, which lists the folder sub before the backup file.
		assertEquals(List.of("sub", "calls-1.xml"), rows(activity));
	}

	@Test
	public void pickingAFolderReturnsIt() throws Exception {
		File sub = new File(mFolder, "sub");
		sub.mkdirs();
		SelectFileActivity activity = start(9, mFolder.getAbsolutePath());
		ListView list = shownList(activity);
		// Child 0 is sub, the only entry in the folder; clicking a folder opens it, as the current
		// folder text then shows.
		list.performItemClick(list.getChildAt(0), 0, 0);
		settle();
		assertEquals(sub.getAbsolutePath(), ((TextView) activity.findViewById(R.id.select_file_activity_current_folder_textview)).getText().toString());

		activity.findViewById(R.id.select_file_activity_ok_button).performClick();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// The result carries the chosen folder as a plain path in the intent's data, not as a file
		// URI.
		assertEquals(sub.getAbsolutePath(), shadowOf(activity).getResultIntent().getData().toString());
	}

	@Test
	public void restoreSinceADateRestoresOnlyTheLaterCalls() throws Exception {
		long now = System.currentTimeMillis();
		// 86400000 ms is one day, so old is 60 days back and recent 7 days back; the assertion
		// expects the dialog's since date to fall between them, leaving only the call of 5550002.
		long old = now - 60L * 86400000L;
		long recent = now - 7L * 86400000L;
		writeBackup("calls-1.xml", "5550001|" + old + "|60|1", "5550002|" + recent + "|30|2");
		SelectFileActivity activity = start(2, null);
		ListView list = shownList(activity);
		list.performItemClick(list.getChildAt(0), 0, 0);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.findViewById(R.id.restore_options_dialog_restore_since_radio).performClick();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();

		assertEquals(List.of("5550002|" + recent), callLog());
	}

	@Test
	public void fileOpenedFromAnotherAppCanBeViewed() throws Exception {
		File incoming = new File(mContext.getFilesDir(), "incoming");
		incoming.mkdirs();
		File file = new File(incoming, "mailed.xml");
		// writeBackup always writes into mFolder, so the file is moved out to a folder the list
		// does not show.
		writeBackup("mailed.xml", "5550001|1700000000000|60|1").renameTo(file);
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
		SelectFileActivity activity = Robolectric.buildActivity(FreeSelectFileActivity.class, intent).setup().get();
		settle();

		// On the dialog that comes up for the opened file, the negative button is the one that
		// leads to the calls viewer.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		settle();

		Intent viewer = shadowOf(activity).getNextStartedActivity();
		assertEquals(FreeCallsSummaryActivity.class.getName(), viewer.getComponent().getClassName());
		// The viewer is given the file at its own path, not a copy in the backup folder.
		assertEquals(file.getAbsolutePath(), ((BackupFile) viewer.getSerializableExtra("CurrentBackupFile")).getFullPath());
	}

	@Test
	public void fileFromTheSystemPickerIsCopiedAndOfferedForRestore() throws Exception {
		File picked = new File(mContext.getCacheDir(), "picked.xml");
		writeBackup("picked.xml", "5550001|1700000000000|60|1").renameTo(picked);
		AttachmentProvider.sName = "picked.xml";
		Robolectric.setupContentProvider(AttachmentProvider.class, "attachments");
		Uri uri = Uri.parse("content://attachments/picked");
		// The resolver serves this stream for the content URI, so the copy reads the picked file's
		// bytes.
		shadowOf(mContext.getContentResolver()).registerInputStream(uri, new FileInputStream(picked));
		SelectFileActivity activity = start(2, null);

		activity.findViewById(R.id.select_file_activity_system_browser_button).performClick();
		// The system browser button starts ACTION_OPEN_DOCUMENT for a result, which is answered
		// here with the content URI.
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("android.intent.action.OPEN_DOCUMENT", picker.getAction());
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
				new Intent().setData(uri));
		settle();

		// The content is copied into the backup folder under the name the provider reports, and
		// the restore options dialog is then shown for that name.
		assertTrue(new File(mFolder, "picked.xml").exists());
		TextView name = (TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.restore_options_dialog_name_textview);
		assertEquals("picked.xml", name.getText().toString());
	}
}
