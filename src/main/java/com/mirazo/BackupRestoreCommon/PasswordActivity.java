/*
 * The log-on screen that ProtectedActivity and ProtectedListActivity open while the user is not
 * logged on. OK hands the typed password to PasswordHelper: a match returns RESULT_OK and closes
 * the screen, anything else shows a message and keeps it open. Back leaves the default result,
 * RESULT_CANCELED, and the protected screen then closes itself.
 */
package com.mirazo.BackupRestoreCommon;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.mirazo.Common.AlertDialogHelper;

public class PasswordActivity extends CustomActionBarActivity {
	private EditText mPasswordEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.password_activity);

		mPasswordEditText = (EditText) findViewById(R.id.password_activity_password_edittext);

		Button okButton = (Button) findViewById(R.id.password_activity_ok_button);
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (PasswordHelper.checkUserLogOn(PasswordActivity.this, mPasswordEditText.getText().toString())) {
					setResult(RESULT_OK);
					finish();
				} else {
					AlertDialogHelper.DisplayMessage(PasswordActivity.this, getString(R.string.wrong_password));
				}
			}
		});
	}
}
