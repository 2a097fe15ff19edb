/*
 * Calls summary screen that opens FreeCallsListActivity when the base class asks for the list
 * screen's intent.
 */
package com.mirazo.CallLogBackupRestore;

import android.content.Intent;

import com.mirazo.CallLogBackupRestoreBase.CallsSummaryActivity;

public class FreeCallsSummaryActivity extends CallsSummaryActivity {

	@Override
	protected Intent getCallsListActivityIntent() {
		return new Intent(this, FreeCallsListActivity.class);
	}
	
}
