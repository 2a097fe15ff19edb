package com.mirazo.CallLogBackupRestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The delete-backups screen: its rows, the select menu, and OK with nothing ticked. */
@RunWith(RobolectricTestRunner.class)
public class DeleteFilesActivityTest extends ScreenTestSupport {

	private static boolean ticked(ListView list, int position) {
		return ((CheckedTextView) list.getChildAt(position).findViewById(android.R.id.text1)).isChecked();
	}

	@Test
	public void selectAllAndUnselectAllTickTheRowsAndOkWithNoneDeletesNothing() throws Exception {
		File first = writeBackup("calls-1.xml", "5550001|1700000000000|60|1");
		File second = writeBackup("calls-2.xml", "5550002|1700000100000|30|2", "5550003|1700000200000|0|3");
		first.setLastModified(1000000000L);
		FreeDeleteFilesActivity activity = Robolectric.buildActivity(FreeDeleteFilesActivity.class).setup().get();
		settle();

		ListView list = shownList(activity);
		assertEquals(2, list.getCount());
		String details = ((TextView) list.getChildAt(0).findViewById(R.id.file_list_item_details)).getText().toString();
		assertTrue(details, details.contains("2 records"));

		shadowOf(activity).clickMenuItem(R.id.menu_select_all);
		list = shownList(activity);
		assertTrue(ticked(list, 0) && ticked(list, 1));
		shadowOf(activity).clickMenuItem(R.id.menu_unselect_all);
		list = shownList(activity);
		assertTrue(!ticked(list, 0) && !ticked(list, 1));

		activity.findViewById(R.id.delete_files_ok).performClick();
		assertEquals(activity.getString(R.string.select_file_to_be_deleted),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(first.exists() && second.exists());
	}

	@Test
	public void aReloadOfAnEmptiedFolderDropsTheRowsAndTheirTicks() throws Exception {
		File first = writeBackup("calls-1.xml", "5550001|1700000000000|60|1");
		File second = writeBackup("calls-2.xml", "5550002|1700000100000|30|2");
		FreeDeleteFilesActivity activity = Robolectric.buildActivity(FreeDeleteFilesActivity.class).setup().get();
		settle();
		shadowOf(activity).clickMenuItem(R.id.menu_select_all);

		assertTrue(first.delete() && second.delete());
		activity.refreshView();
		settle();
		assertEquals(0, shownList(activity).getCount());
		activity.findViewById(R.id.delete_files_ok).performClick();
		assertEquals(activity.getString(R.string.select_file_to_be_deleted),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
