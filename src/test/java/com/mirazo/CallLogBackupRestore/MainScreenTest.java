/*
 * Drives FreeMainActivity's buttons and menu the way a user would, then checks the call log, the
 * backup folder, the dialogs and the intents that result. Each test builds the screen through
 * start(), which also drains the main looper. Background jobs are awaited by polling with await(),
 * which alternates short sleeps with looper idles until a condition holds or 20 seconds pass.
 * Robolectric only records the screens the main one launches, so openFileAndPick and the tests
 * take each recorded intent and build that activity themselves. Backups made outside the screen go
 * through backUpWithEngine, which calls CallLogsBackupProcessor directly.
 */
package com.mirazo.CallLogBackupRestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mirazo.BackupRestoreCommon.BackupFile;
import com.mirazo.CallLogBackupRestoreBase.CallLogsBackupProcessor;
import com.mirazo.CallLogBackupRestoreBase.Help;
import com.mirazo.Common.ApplicationHelper;
import com.mirazo.Common.PreferenceHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The main screen's jobs, from FreeMainActivity as a user drives them, on the stand-in call log
 * holding three calls.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends ScreenTestSupport {
	@Before
	public void setUp() {
		// Three calls with different numbers and types, 100 seconds apart (1700000000000 to
		// 1700000200000 ms), so a full backup holds count 3 and each number can be searched for on
		// its own.
		addCall("5550001", 1700000000000L, 60, CallLog.Calls.INCOMING_TYPE);
		addCall("5550002", 1700000100000L, 0, CallLog.Calls.MISSED_TYPE);
		addCall("5550003", 1700000200000L, 30, CallLog.Calls.OUTGOING_TYPE);
		// Not a first start: no first-start work unless a test asks for it
		PreferenceHelper.setStringPreference(mContext, "Version", ApplicationHelper.getVersion(mContext));
	}

	@Test
	public void backupWritesTheCallsAndUpdatesTheStatusLine() throws Exception {
		FreeMainActivity main = start();
		TextView status = main.findViewById(R.id.main_status_textview);
		// Before any backup the status line shows the no-backup text, which lets the final
		// assertion prove that the line changed.
		assertEquals(mContext.getString(R.string.no_backup_yet), status.getText().toString());

		// The typed name has no extension, yet the file checked below is mine.xml, so the screen
		// appends .xml.
		AlertDialog dialog = backUpAs(main, "mine");
		// The backup runs off the main thread. The first non-progress dialog after the name dialog
		// is its result, and closing that dialog with the positive button lets the screen refresh
		// the status line.
		AlertDialog result = awaitDialogAfter(dialog);
		result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		String xml = read(new File(mFolder, "mine.xml"));
		assertTrue(xml.contains("count=\"3\""));
		assertTrue(xml.contains("5550001") && xml.contains("5550002") && xml.contains("5550003"));
		// The check is by prefix because the status fills the last-backup format's %1$s
		// placeholder with a value the test cannot predict.
		assertTrue(status.getText().toString().startsWith(mContext.getString(R.string.last_backup_status).replace("%1$s", "")));
	}

	@Test
	public void emptyFileNameBacksUpUnderTheOfferedName() throws Exception {
		FreeMainActivity main = start();
		main.findViewById(R.id.mBackupButton).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText name = dialog.findViewById(R.id.new_calls_backup_dialog_edittext);
		// The dialog opens with a suggested name, which is saved before the field is cleared so
		// the written file can be found under it.
		String offered = name.getText().toString();
		name.setText("");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitDialogAfter(dialog);

		assertTrue(offered.endsWith(".xml"));
		assertTrue(read(new File(mFolder, offered)).contains("count=\"3\""));
		// No file named only by the extension appears, so the empty field fell back to the offered
		// name instead of being used as typed.
		assertFalse(new File(mFolder, ".xml").exists());
	}

	@Test
	public void existingFileIsKeptWhenOverwriteIsRefused() throws Exception {
		File existing = new File(mFolder, "mine.xml");
		// A file holding the text old already has the name the backup will ask for.
		Files.write(existing.toPath(), "old".getBytes(StandardCharsets.UTF_8));
		FreeMainActivity main = start();

		AlertDialog dialog = backUpAs(main, "mine");
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// Because the name is taken, a second dialog (the overwrite confirmation naming mine.xml)
		// replaces the name dialog as the latest one.
		assertNotEquals(dialog, confirm);
		assertEquals(mContext.getString(R.string.backup_confirm_text, "mine.xml"), shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();

		// Refusing leaves the old content untouched and opens no result dialog, since the
		// confirmation is still the latest dialog.
		assertEquals("old", read(existing));
		assertEquals(confirm, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void restoreThroughTheSelectFileScreenPutsDeletedCallsBack() throws Exception {
		// The backup is written directly, so r.xml is the only file in the folder and therefore
		// the first entry picked.
		backUpWithEngine("r.xml");
		// With the call log emptied, the final count of 3 can only come from the restore.
		mContext.getContentResolver().delete(CallLog.Calls.CONTENT_URI, null, null);
		FreeMainActivity main = start();

		main.findViewById(R.id.mRestoreButton).performClick();
		// Restore opens the select-file screen in mode 2. Picking its first file shows the restore
		// options dialog, and that dialog's positive button starts the restore.
		openFileAndPick(main, 2);
		AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
		options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitDialogAfter(options);

		assertEquals(3, callLog().size());
	}

	@Test
	public void deleteEmptiesTheCallLogOnlyAfterYes() throws Exception {
		FreeMainActivity main = start();

		main.findViewById(R.id.mDeleteButton).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(3, callLog().size());

		main.findViewById(R.id.mDeleteButton).performClick();
		confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitDialogAfter(confirm);
		assertEquals(0, callLog().size());
	}

	@Test
	public void viewOpensTheSummaryOfTheChosenFile() throws Exception {
		backUpWithEngine("v.xml");
		FreeMainActivity main = start();

		main.findViewById(R.id.mViewButton).performClick();
		// View opens the select-file screen in mode 3. The picked file then starts the summary
		// screen, and that start is recorded on the select screen rather than on the main one.
		Activity select = openFileAndPick(main, 3);

		Intent summary = shadowOf(select).getNextStartedActivity();
		assertEquals(FreeCallsSummaryActivity.class.getName(), summary.getComponent().getClassName());
		// The summary receives the chosen BackupFile as a serializable extra under
		// CurrentBackupFile.
		assertEquals("v.xml", ((BackupFile) summary.getSerializableExtra("CurrentBackupFile")).getFileName());
		Activity screen = Robolectric.buildActivity(FreeCallsSummaryActivity.class, summary).setup().get();
		ListView list = screen.findViewById(android.R.id.list);
		// The summary fills its list in the background; three rows match the three distinct
		// numbers in the file.
		await(() -> list.getAdapter().getCount() == 3);
	}

	@Test
	public void deleteBackupsRemovesTheTickedFile() throws Exception {
		backUpWithEngine("a.xml");
		backUpWithEngine("b.xml");
		FreeMainActivity main = start();

		main.findViewById(R.id.mDeleteBackupsButton).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(FreeDeleteFilesActivity.class.getName(), intent.getComponent().getClassName());
		Activity screen = Robolectric.buildActivity(FreeDeleteFilesActivity.class, intent).setup().get();
		ListView list = screen.findViewById(android.R.id.list);
		await(() -> list.getAdapter().getCount() == 2);
		// The row is found by file name because no list order is assumed, and only a.xml is
		// ticked.
		list.setItemChecked(positionOf(list, "a.xml"), true);
		screen.findViewById(R.id.delete_files_ok).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitDialogAfter(confirm);

		assertFalse(new File(mFolder, "a.xml").exists());
		assertTrue(new File(mFolder, "b.xml").exists());
	}

	@Test
	public void searchOpensWithTheBackupFiles() throws Exception {
		backUpWithEngine("a.xml");
		backUpWithEngine("b.xml");
		FreeMainActivity main = start();

		main.findViewById(R.id.mSearchButton).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(FreeSearchActivity.class.getName(), intent.getComponent().getClassName());
		Activity screen = Robolectric.buildActivity(FreeSearchActivity.class, intent).setup().get();
		ListView list = screen.findViewById(android.R.id.list);
		// The search screen lists each backup file in the folder, which here means both a.xml and
		// b.xml.
		await(() -> list.getAdapter().getCount() == 2);
	}

	@Test
	public void sendOffersTheChosenFileToAnEmailApp() throws Exception {
		backUpWithEngine("s.xml");
		FreeMainActivity main = start();

		shadowOf(main).clickMenuItem(R.id.main_menu_email);
		// The email menu item opens the select-file screen in mode 1.
		Activity select = openFileAndPick(main, 1);

		Intent chooser = shadowOf(select).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(Uri.parse("file://" + mFolder + "/s.xml"), streams.get(0));
	}

	@Test
	public void helpOpensTheHelpScreen() {
		FreeMainActivity main = start();
		shadowOf(main).clickMenuItem(R.id.main_menu_help);
		assertEquals(Help.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void preferencesOpensThePreferencesScreen() {
		FreeMainActivity main = start();
		shadowOf(main).clickMenuItem(R.id.main_menu_preferences);
		assertEquals(FreePreferencesActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void contactOffersAFeedbackEmailAfterYes() {
		FreeMainActivity main = start();
		shadowOf(main).clickMenuItem(R.id.main_menu_contact);
		// The subject is the app name, a space and a fixed phrase, so stripping that prefix must
		// leave Feedback.
		assertEquals("Feedback", emailSubjectAfterYes(main).replace(mContext.getString(R.string.app_name) + " ", ""));
	}

	@Test
	public void sendLogOffersTheLogByEmailAfterYes() {
		FreeMainActivity main = start();
		shadowOf(main).clickMenuItem(R.id.main_menu_send_log);
		assertEquals("Error Log", emailSubjectAfterYes(main).replace(mContext.getString(R.string.app_name) + " ", ""));
	}

	@Test
	public void firstStartAfterUpgradeStoresTheVersionAndReArmsTheSchedule() {
		// A stored version that differs from the current one makes start() take the first-start
		// path. With scheduled backups on and a backup time of 3, that path must arm an alarm.
		PreferenceHelper.setStringPreference(mContext, "Version", "0.1");
		PreferenceHelper.setBooleanPreference(mContext, "Use Scheduled Backups", true);
		PreferenceHelper.setStringPreference(mContext, "Time of Backup", "3");

		start();

		assertEquals(ApplicationHelper.getVersion(mContext), PreferenceHelper.getStringPreference(mContext, "Version"));
		AlarmManager alarms = (AlarmManager) mContext.getSystemService(Application.ALARM_SERVICE);
		// Only the presence of a scheduled alarm is checked here, not its time.
		assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
	}

	@Test
	public void unfinishedScheduledBackupIsReportedOnce() {
		// This flag marks a scheduled backup that began but never cleared it, and the next start
		// reports it.
		PreferenceHelper.setBooleanPreference(mContext, "Scheduled Backup Started", true);

		start();
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mContext.getString(R.string.scheduled_backup_did_not_complete), shadowOf(warning).getMessage().toString());
		// The flag is cleared when the warning is shown, so the report appears only once.
		assertFalse(PreferenceHelper.getBooleanPreference(mContext, "Scheduled Backup Started"));

		// Resetting the record of shown dialogs means null here proves the second start showed
		// none.
		ShadowAlertDialog.reset();
		start();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void interruptedRestoreResumesAfterTheRecordsItHadPassed() throws Exception {
		backUpWithEngine("i.xml");
		// Only 5550001 remains in the log, while i.xml holds all three calls.
		mContext.getContentResolver().delete(CallLog.Calls.CONTENT_URI, "number = ?", new String[] {"5550002"});
		mContext.getContentResolver().delete(CallLog.Calls.CONTENT_URI, "number = ?", new String[] {"5550003"});
		// These preferences describe a restore of i.xml that stopped after one record with no
		// minimum date, which the next start offers to resume.
		PreferenceHelper.setBooleanPreference(mContext, "restore_started", true);
		PreferenceHelper.setStringPreference(mContext, "last_restore_filename", mFolder + "/i.xml");
		PreferenceHelper.setIntPreference(mContext, "last_restore_record_count", 1);
		PreferenceHelper.setLongPreference(mContext, "last_restore_minimum_date", -1);

		start();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitDialogAfter(offer);

		// A count of three means the two deleted calls are back and the call still present was not
		// added twice. The started flag is cleared once the resumed restore finishes.
		assertEquals(3, callLog().size());
		assertFalse(PreferenceHelper.getBooleanPreference(mContext, "restore_started"));
	}

	private FreeMainActivity start() {
		// The screen is launched with the package's own launch intent, as the launcher would do.
		Intent launch = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
		FreeMainActivity main = Robolectric.buildActivity(FreeMainActivity.class, launch).setup().get();
		// setup() runs create, start and resume. Idling afterwards runs the work the screen
		// posted, such as startup dialogs.
		idle();
		return main;
	}

	/**
	 * Types the name into the backup dialog, confirms it, and returns that dialog so the caller
	 * can wait for whatever follows it.
	 */
	private AlertDialog backUpAs(FreeMainActivity main, String name) {
		main.findViewById(R.id.mBackupButton).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.new_calls_backup_dialog_edittext)).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		return dialog;
	}

	/**
	 * The select-file screen the main screen started, in the given mode, with the first file
	 * tapped once the list has loaded.
	 */
	private Activity openFileAndPick(Activity main, int fileOperation) {
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(FreeSelectFileActivity.class.getName(), intent.getComponent().getClassName());
		// The mode the main screen requests travels as the FileOperation extra; a value of 0 would
		// mean the extra was missing.
		assertEquals(fileOperation, intent.getIntExtra("FileOperation", 0));
		Activity select = Robolectric.buildActivity(FreeSelectFileActivity.class, intent).setup().get();
		ListView list = select.findViewById(android.R.id.list);
		await(() -> list.getAdapter().getCount() > 0);
		// performItemClick needs a view, so one is made from the adapter for position 0, the first
		// file.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		idle();
		return select;
	}

	/**
	 * Answers yes to the latest confirm dialog, checks that the chooser wraps a message/rfc822
	 * send intent, and returns that intent's subject.
	 */
	private String emailSubjectAfterYes(Activity main) {
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent chooser = shadowOf(main).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", send.getType());
		return send.getStringExtra(Intent.EXTRA_SUBJECT);
	}

	private void backUpWithEngine(String name) throws Exception {
		// Writes the whole call log to the named file in mFolder without any screen; the folder is
		// passed with a trailing slash.
		CallLogsBackupProcessor.Instance().createBackup(mContext, new BackupFile(mFolder + "/", name), false, false, null, null);
	}

	private static int positionOf(ListView list, String fileName) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((BackupFile) list.getAdapter().getItem(i)).getFileName().equals(fileName)) {
				return i;
			}
		}
		// Fails the test when the file is not listed, rather than returning a position that would
		// tick the wrong row.
		throw new AssertionError(fileName + " not listed");
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Waits for the task runner's worker: the first dialog shown after the given one that is not
	 * its progress dialog is the result.
	 */
	private static AlertDialog awaitDialogAfter(AlertDialog before) {
		await(() -> {
			AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
			// ProgressDialog is an AlertDialog subclass, so without this check the worker's
			// progress dialog would count as the result; the dialog must also still be showing.
			return latest != before && !(latest instanceof ProgressDialog) && latest.isShowing();
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void await(BooleanSupplier condition) {
		// Each call allows 20 seconds. The looper is idled before the first check so that work
		// already posted counts.
		long end = System.currentTimeMillis() + 20000;
		idle();
		while (!condition.getAsBoolean()) {
			// The deadline is checked only while the condition is false, so a condition met on the
			// last pass is still accepted.
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				// Sleeping lets worker threads progress, and the idle that follows delivers what
				// they posted back to the main thread.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			idle();
		}
	}

	private static void idle() {
		// Runs everything queued on the paused main looper, including callbacks from finished
		// background work.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
