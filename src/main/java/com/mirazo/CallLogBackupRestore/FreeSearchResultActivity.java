/*
 * Search results screen that opens FreeCallsListActivity, the same list screen the calls summary
 * opens.
 */
package com.mirazo.CallLogBackupRestore;

import android.content.Intent;

import com.mirazo.CallLogBackupRestoreBase.SearchResultActivity;

public class FreeSearchResultActivity extends SearchResultActivity {

	@Override
	protected Intent getCallsListActivityIntent() {
		return new Intent(this, FreeCallsListActivity.class);
	}

}
