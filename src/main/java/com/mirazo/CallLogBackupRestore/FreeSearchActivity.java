/*
 * Search screen that sends the user to FreeSearchResultActivity through the intent built here.
 */
package com.mirazo.CallLogBackupRestore;

import android.content.Intent;

import com.mirazo.BackupRestoreCommon.SearchActivity;

public class FreeSearchActivity extends SearchActivity {

	@Override
	protected Intent createSearchResultIntent() {
		return new Intent(this, FreeSearchResultActivity.class);
	}	

}
