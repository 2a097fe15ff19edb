/*
 * Exercises the older screens Main, CallsSummaryView, CallsDetailsView and Help, plus
 * BackupProcessor directly, building each activity from the intent the previous one recorded.
 * Background work is awaited by watching for the progress dialog to close rather than by polling a
 * condition. Results are read from the message of the dialog shown afterwards.
 */
package com.mirazo.CallLogBackupRestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.CallLog;
import android.widget.EditText;
import android.widget.ListView;

import com.mirazo.Common.PreferenceHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The older version's screens, started by explicit intent as their own code starts each other,
 * on the stand-in call log: two calls of a contact and one of an unknown number.
 */
@RunWith(RobolectricTestRunner.class)
public class OldVersionTest extends ScreenTestSupport {
	@Before
	public void setUp() {
		// The older version appends file names straight to the folder as stored
		PreferenceHelper.setStringPreference(mContext, "Backup Folder", mFolder + "/");
		// Two calls share Alice's number and one number has no contact, so the summary has two
		// rows and Alice's count is 2.
		addContact("5550001", "Alice");
		addCall("5550001", 1700000000000L, 60, CallLog.Calls.INCOMING_TYPE);
		addCall("5550002", 1700000100000L, 0, CallLog.Calls.MISSED_TYPE);
		addCall("5550001", 1700000200000L, 30, CallLog.Calls.OUTGOING_TYPE);
	}

	@Test
	public void oldMainBackupWritesTheCallsAndItsRestorePutsThemBack() throws Exception {
		// A snapshot of the whole call log taken before the backup, compared with the log after
		// the restore.
		List<String> calls = fullCallLog();
		Main main = Robolectric.buildActivity(Main.class, new Intent(mContext, Main.class)).setup().get();

		main.findViewById(R.id.mBackupButton).performClick();
		AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(nameDialog).getView()).setText("old");
		click(nameDialog, DialogInterface.BUTTON_POSITIVE);
		// The result message reports 3 successful records, one for each call.
		assertTrue(waitForResult().contains("Successful\t: 3"));
		String xml = new String(Files.readAllBytes(new File(Common.getBackupFilePath(main), "old.xml").toPath()));
		// Splitting on the call tag yields one more piece than there are tags, hence the minus
		// one.
		assertEquals(3, xml.split("<call ").length - 1);
		// The missed call is stored with its number, zero duration, date in milliseconds and type
		// 3, which is the value of CallLog.Calls.MISSED_TYPE.
		assertTrue(xml.contains("number=\"5550002\" duration=\"0\" date=\"1700000100000\" type=\"3\""));

		mContext.getContentResolver().delete(CallLog.Calls.CONTENT_URI, null, null);
		main.findViewById(R.id.mRestoreButton).performClick();
		// The first dialog the restore button opens is accepted with its positive button.
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		// Restore with the duplicate check
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		waitForResult();
		assertEquals(calls, fullCallLog());
	}

	@Test
	public void summaryListsTheChosenFilesContactsAndDetailsAContactsCalls() throws Exception {
		// view.xml is written directly so the view button's dialog has a file to offer.
		BackupProcessor.createBackup(mContext, "view.xml", false, null, null);
		Main main = Robolectric.buildActivity(Main.class, new Intent(mContext, Main.class)).setup().get();
		main.findViewById(R.id.mViewButton).performClick();
		// Accepting the dialog the view button opens starts the summary screen.
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);

		CallsSummaryView summary = start(main, CallsSummaryView.class);
		ListView contacts = summary.getListView();
		assertEquals(2, contacts.getCount());
		ContactNumbers alice = (ContactNumbers) contacts.getItemAtPosition(0);
		// Alice's row combines the contact name, the number and a call count of 2; the unknown
		// number comes second.
		assertEquals("Alice 5550001 2", alice.getName() + " " + alice.getNumber() + " " + alice.getCount());
		assertEquals("5550002", ((ContactNumbers) contacts.getItemAtPosition(1)).getNumber());

		shadowOf(contacts).performItemClick(0);
		CallsDetailsView details = start(summary, CallsDetailsView.class);
		ListView calls = details.getListView();
		assertEquals(2, calls.getCount());
		// Calls are listed newest first: the outgoing call at 1700000200000 comes before the
		// earlier incoming one.
		CallDetail latest = (CallDetail) calls.getItemAtPosition(0);
		assertEquals(1700000200000L, (long) latest.getDate());
		assertEquals(CallType.Outgoing, latest.getCallType());
		assertEquals(CallType.Incoming, ((CallDetail) calls.getItemAtPosition(1)).getCallType());
	}

	@Test(expected = CustomException.class)
	public void archiveBackupFailsWhenTheNewFileCannotTakeTheArchiveName() throws Exception {
		// The archive name lies in a folder that is not there, so the finished file cannot be moved onto it
		PreferenceHelper.setBooleanPreference(mContext, "Use Archive Mode", true);
		BackupProcessor.createBackup(mContext, "missing/archive.xml", false, null, null);
	}

	@Test
	public void oldHelpOpens() {
		Help help = Robolectric.buildActivity(Help.class, new Intent(mContext, Help.class)).setup().get();

		// The title is the help_title format with an empty first argument and the version name as
		// the second.
		assertEquals(String.format(help.getString(R.string.help_title), "", help.getString(R.string.app_version_name)),
				help.getTitle().toString());
		assertTrue(help.findViewById(R.id.help_webview) != null);
	}

	/**
	 * Starts the screen the given one asked for, and waits for its list to be loaded off the main
	 * thread.
	 */
	private <T extends Activity> T start(Activity from, Class<T> screen) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// The recorded intent must name the expected screen before that screen is built from it.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		// The list loads behind a progress dialog, so once that dialog has closed the list is
		// filled.
		waitWhileProgressShows();
		return activity;
	}

	private String waitForResult() throws Exception {
		waitWhileProgressShows();
		// The message of the dialog shown after the progress dialog closes is the result text.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static void waitWhileProgressShows() throws Exception {
		long end = System.currentTimeMillis() + 20000;
		Dialog dialog;
		// The loop sleeps and idles at least once before looking, so a progress dialog opened by
		// the last click is seen. It stops when the latest dialog is not a showing ProgressDialog
		// or after 20 seconds, and it does not fail on timeout.
		do {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			dialog = ShadowDialog.getLatestDialog();
		} while (dialog instanceof ProgressDialog && dialog.isShowing() && System.currentTimeMillis() < end);
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling delivers the work the click posted, such as the next dialog.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
