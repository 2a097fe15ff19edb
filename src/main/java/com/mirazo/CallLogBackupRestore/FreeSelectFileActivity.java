/*
 * Backup file picker for calls that opens FreeCallsSummaryActivity to view the chosen file.
 */
package com.mirazo.CallLogBackupRestore;

import android.content.Intent;

import com.mirazo.CallLogBackupRestoreBase.CallsSelectFileActivity;

public class FreeSelectFileActivity extends CallsSelectFileActivity {

	@Override
	protected Intent createViewerIntent() {
		return new Intent(this, FreeCallsSummaryActivity.class);
	}

}
