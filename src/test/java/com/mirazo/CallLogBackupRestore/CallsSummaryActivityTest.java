package com.mirazo.CallLogBackupRestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The viewer of a backup, opened from the select-file screen: the summary per contact, its context menu, and the contact's calls.
 * The backup holds two calls with Alice (5550001) and a missed call from 5550002.
 */
@RunWith(RobolectricTestRunner.class)
public class CallsSummaryActivityTest extends ScreenTestSupport {
	private File mFile;
	private FreeCallsSummaryActivity mSummary;

	@Before
	public void openSummary() throws Exception {
		addContact("5550001", "Alice");
		mFile = writeBackup("calls-1.xml", "5550001|1700000000000|60|1", "5550001|1700000100000|125|2",
				"5550002|1700000200000|0|3");
		// Opened as the app opens it: the file tapped in the select-file screen in view mode
		Intent select = new Intent(mContext, FreeSelectFileActivity.class).putExtra("FileOperation", 3);
		FreeSelectFileActivity files = Robolectric.buildActivity(FreeSelectFileActivity.class, select).setup().get();
		settle();
		ListView list = shownList(files);
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent intent = shadowOf(files).getNextStartedActivity();
		mSummary = Robolectric.buildActivity(FreeCallsSummaryActivity.class, intent).setup().get();
		settle();
	}

	private static String rowText(ListView list, int position, int id) {
		return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
	}

	@Test
	public void listsEachContactWithItsCount() {
		ListView list = shownList(mSummary);
		assertEquals(2, list.getCount());
		assertEquals("5550002", rowText(list, 0, R.id.calls_summary_contact_name_textview));
		assertEquals("1 records", rowText(list, 0, R.id.calls_summary_contact_call_count_textview));
		assertEquals("Alice (5550001)", rowText(list, 1, R.id.calls_summary_contact_name_textview));
		assertEquals("2 records", rowText(list, 1, R.id.calls_summary_contact_call_count_textview));
	}

	@Test
	public void restoreConversationPutsBackOnlyThatContactsCalls() throws Exception {
		pickContextItem(mSummary, R.string.menu_restore_conversation, 1);
		settle();
		assertEquals(List.of("5550001|1700000000000", "5550001|1700000100000"), callLog());
	}

	@Test
	public void removeConversationRewritesTheFileAfterYes() throws Exception {
		pickContextItem(mSummary, R.string.menu_remove_conversation, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();

		String xml = new String(Files.readAllBytes(mFile.toPath()));
		assertTrue(xml, xml.contains("5550002") && !xml.contains("5550001"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(1, mSummary.getListView().getCount());
	}

	@Test
	public void numberActionsDialMessageShareAndCopy() {
		pickContextItem(mSummary, R.string.menu_dial_number, 0);
		Intent dial = shadowOf(mSummary).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL + " tel:5550002", dial.getAction() + " " + dial.getData());
		pickContextItem(mSummary, R.string.menu_send_message, 0);
		assertEquals("sms:5550002", shadowOf(mSummary).getNextStartedActivity().getData().toString());
		pickContextItem(mSummary, R.string.menu_share, 0);
		Intent share = shadowOf(mSummary).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("5550002", share.getStringExtra(Intent.EXTRA_TEXT));
		pickContextItem(mSummary, R.string.menu_clipboard, 0);
		ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("5550002", clipboard.getText().toString());
	}

	@Test
	public void tappingAContactListsItsCallsSortedByDateEitherWay() throws Exception {
		ListView list = shownList(mSummary);
		list.performItemClick(list.getChildAt(1), 1, 0);
		Intent intent = shadowOf(mSummary).getNextStartedActivity();
		assertEquals(FreeCallsListActivity.class.getName(), intent.getComponent().getClassName());

		FreeCallsListActivity calls = Robolectric.buildActivity(FreeCallsListActivity.class, intent).setup().get();
		settle();
		assertEquals("Alice", calls.getTitle().toString());
		ListView callList = shownList(calls);
		assertEquals("2:05", rowText(callList, 0, R.id.details_duration));
		assertEquals("1:00", rowText(callList, 1, R.id.details_duration));

		shadowOf(calls).clickMenuItem(R.id.menu_sort_date);
		callList = shownList(calls);
		assertEquals("1:00", rowText(callList, 0, R.id.details_duration));
	}

	@Test
	public void callsListShareCopyAndMessage() throws Exception {
		ListView list = shownList(mSummary);
		list.performItemClick(list.getChildAt(1), 1, 0);
		Intent intent = shadowOf(mSummary).getNextStartedActivity();
		FreeCallsListActivity calls = Robolectric.buildActivity(FreeCallsListActivity.class, intent).setup().get();
		settle();

		pickContextItem(calls, R.string.menu_share, 0);
		Intent share = shadowOf(calls).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("5550001", share.getStringExtra(Intent.EXTRA_TEXT));
		pickContextItem(calls, R.string.menu_clipboard, 0);
		ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("5550001", clipboard.getText().toString());
		pickContextItem(calls, R.string.menu_send_message, 0);
		assertEquals("sms:5550001", shadowOf(calls).getNextStartedActivity().getData().toString());
	}
}
