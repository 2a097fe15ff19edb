package com.mirazo.CallLogBackupRestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The delete-backups screen, as the main screen opens it. */
@RunWith(RobolectricTestRunner.class)
public class DeleteFilesActivityTest extends ScreenTestSupport {

	@Test
	public void deletesOnlyTheTickedFileAfterYes() throws Exception {
		File first = writeBackup("calls-1.xml", "5550001|1700000000000|60|1");
		File second = writeBackup("calls-2.xml", "5550002|1700000100000|30|2", "5550003|1700000200000|0|3");
		FreeDeleteFilesActivity activity = Robolectric.buildActivity(FreeDeleteFilesActivity.class).setup().get();
		settle();

		ListView list = shownList(activity);
		assertEquals(2, list.getCount());
		list.performItemClick(list.getChildAt(0), 0, 0);
		CheckedTextView name = (CheckedTextView) list.getChildAt(0).findViewById(android.R.id.text1);
		assertEquals("calls-1.xml", name.getText().toString());
		assertTrue(name.isChecked());
		String details = ((TextView) list.getChildAt(1).findViewById(R.id.file_list_item_details)).getText().toString();
		assertTrue(details, details.contains("2"));

		activity.findViewById(R.id.delete_files_ok).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();

		assertFalse(first.exists());
		assertTrue(second.exists());
	}
}
