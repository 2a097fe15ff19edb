/*
 * Drives the search screens end to end: the setup writes two backups, opens the file list, checks
 * every file, types a number, presses search and opens the results screen from the intent the file
 * list started. Each test then works on those results, or on a fresh file list, and reads back
 * rows, started intents, the clipboard or the latest dialog. settle() follows each screen start
 * and reload because the lists fill in the background.
 */
package com.mirazo.CallLogBackupRestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.mirazo.BackupRestoreCommon.BackupFile;
import com.mirazo.CallLogBackupRestoreBase.CallDetail;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Search: the files to search, then the calls found in them. Both backups hold a call of
 * 5550001; the first also holds a call of 5550002.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest extends ScreenTestSupport {
	private FreeSearchResultActivity mResults;

	@Before
	public void searchBothFiles() throws Exception {
		writeBackup("calls-1.xml", "5550001|1700000000000|60|1", "5550002|1700000100000|30|2");
		writeBackup("calls-2.xml", "5550001|1700000200000|0|3");
		FreeSearchActivity search = Robolectric.buildActivity(FreeSearchActivity.class).setup().get();
		// Without this wait the file list has no rows yet, so select-all would check nothing and
		// the search would find no file.
		settle();

		shadowOf(search).clickMenuItem(R.id.menu_search_select_all);
		((EditText) search.findViewById(R.id.search_view_search_edittext)).setText("5550001");
		search.findViewById(R.id.search_view_search_button).performClick();

		// The results screen is built from the exact intent the search started, so it gets
		// whatever extras the search passes.
		Intent intent = shadowOf(search).getNextStartedActivity();
		mResults = Robolectric.buildActivity(FreeSearchResultActivity.class, intent).setup().get();
		settle();
	}

	private CallDetail result(int position) {
		return (CallDetail) mResults.getListView().getItemAtPosition(position);
	}

	@Test
	public void findsTheNumberInBothFilesNewestFirstAndSortsTheOtherWay() {
		// 5550001 appears once in each file, so there are two rows; the call in calls-2.xml at
		// 1700000200000 is newer than the one in calls-1.xml at 1700000000000, so it comes first.
		assertEquals(2, mResults.getListView().getCount());
		assertEquals("calls-2.xml", result(0).getBackupFile().getFileName());
		assertEquals("calls-1.xml", result(1).getBackupFile().getFileName());

		// Sorting by date turns the order round and puts the older calls-1.xml row on top.
		shadowOf(mResults).clickMenuItem(R.id.menu_sort_date);
		assertEquals("calls-1.xml", result(0).getBackupFile().getFileName());
	}

	@Test
	public void aReloadOfAnEmptiedFolderDropsTheRowsAndTheirChecks() throws Exception {
		FreeSearchActivity search = Robolectric.buildActivity(FreeSearchActivity.class).setup().get();
		settle();
		shadowOf(search).clickMenuItem(R.id.menu_search_select_all);

		// Both files go after select-all checked them, so the reload must drop the checks as well
		// as the rows; otherwise the search below would not ask for a file.
		assertTrue(new File(mFolder, "calls-1.xml").delete() && new File(mFolder, "calls-2.xml").delete());
		search.refreshView();
		settle();
		assertEquals(0, search.getListView().getCount());
		((EditText) search.findViewById(R.id.search_view_search_edittext)).setText("5550001");
		search.findViewById(R.id.search_view_search_button).performClick();
		assertEquals(search.getString(R.string.select_file_to_be_searched),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void viewConversationOpensTheContactsCallsAtThatCall() {
		// Row 1 is the calls-1.xml call at 1700000000000, which is the date the calls list is
		// asked to scroll to.
		pickContextItem(mResults, R.string.menu_view_conversation, 1);

		Intent intent = shadowOf(mResults).getNextStartedActivity();
		assertEquals(FreeCallsListActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(1700000000000L, intent.getLongExtra("CallsListScrollToDate", 0));
		assertEquals("calls-1.xml", ((BackupFile) intent.getSerializableExtra("CurrentBackupFile")).getFileName());
	}

	@Test
	public void copyDialAndMessageTheNumber() {
		// Row 0, the newest result, is the call of 5550001 in calls-2.xml; each menu item below
		// acts on its number.
		pickContextItem(mResults, R.string.menu_clipboard, 0);
		ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("5550001", clipboard.getText().toString());
		pickContextItem(mResults, R.string.menu_dial_number, 0);
		assertEquals("tel:5550001", shadowOf(mResults).getNextStartedActivity().getData().toString());
		pickContextItem(mResults, R.string.menu_send_message, 0);
		assertEquals("sms:5550001", shadowOf(mResults).getNextStartedActivity().getData().toString());
	}
}
