/*
 * Makes an activity require logon: every resume opens PasswordActivity when PasswordHelper reports
 * no logon, and a cancelled logon closes this activity.
 */
package com.mirazo.BackupRestoreCommon;

import android.content.Intent;

public class ProtectedActivity extends CustomActionBarActivity {
	/**
	 * Links the logon request to its result; other request codes are ignored.
	 */
	private static final int LOGON_REQUEST_CODE = 99;

	@Override
	public void onResume() {
		super.onResume();

		startLogOnActivity();
	}

	protected void startLogOnActivity() {
		// Check if user is logged on. If not, show logon activity
		if (!PasswordHelper.isUserLoggedOn(this)) {
			startActivityForResult(new Intent(this, PasswordActivity.class), LOGON_REQUEST_CODE);
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		if ((requestCode == LOGON_REQUEST_CODE) && (resultCode == RESULT_CANCELED)) {
			finish();
		}
	}
}
