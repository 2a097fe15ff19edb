/*
 * Sets a password, logs out and opens the search screen, which then requests PasswordActivity for
 * a result. The tests drive that log-on screen and hand its result back to the search screen by
 * hand. The protected screen stays open on RESULT_OK and finishes on RESULT_CANCELED.
 */
package com.mirazo.CallLogBackupRestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.mirazo.BackupRestoreCommon.PasswordActivity;
import com.mirazo.BackupRestoreCommon.PasswordHelper;
import com.mirazo.Common.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A protected screen (search) while a password is set. The wrong password differs from the right
 * one only in its last letter, both past the tenth byte of their UTF-8 form.
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordActivityTest extends ScreenTestSupport {
	/**
	 * Ten Ä letters take 20 bytes in UTF-8, so the differing last letter of Wrong lies in bytes 19
	 * and 20.
	 */
	private static final String Right = "ÄÄÄÄÄÄÄÄÄÄ";
	private static final String Wrong = "ÄÄÄÄÄÄÄÄÄÖ";
	private FreeSearchActivity mProtected;
	private Intent mLogOn;
	private PasswordActivity mPassword;

	@Before
	public void openProtectedScreen() throws Exception {
		// Only the hash from PasswordHelper.getSHA1Hash is stored, so whatever is typed must be
		// hashed the same way to match.
		PreferenceHelper.setStringPreference(mContext, "password", PasswordHelper.getSHA1Hash(mContext, Right));
		PreferenceHelper.setBooleanPreference(mContext, "password_enabled", true);
		// Logging out makes the protected screen ask for the password when it is created.
		PasswordHelper.logOut(mContext);
		mProtected = Robolectric.buildActivity(FreeSearchActivity.class).setup().get();

		// Robolectric records the log-on request instead of starting it. Its intent builds the
		// log-on screen and later addresses the result.
		mLogOn = shadowOf(mProtected).getNextStartedActivityForResult().intent;
		assertEquals(PasswordActivity.class.getName(), mLogOn.getComponent().getClassName());
		mPassword = Robolectric.buildActivity(PasswordActivity.class, mLogOn).setup().get();
	}

	private void enter(String password) {
		((EditText) mPassword.findViewById(R.id.password_activity_password_edittext)).setText(password);
		mPassword.findViewById(R.id.password_activity_ok_button).performClick();
	}

	@Test
	public void wrongPasswordKeepsTheScreenClosedAndTheRightOneOpensIt() {
		enter(Wrong);
		// A wrong entry keeps the log-on screen open and shows the wrong-password message.
		assertFalse(mPassword.isFinishing());
		assertEquals(mContext.getString(R.string.wrong_password),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		enter(Right);
		assertTrue(mPassword.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(mPassword).getResultCode());
		// Results are not delivered automatically, so RESULT_OK is handed to the search screen,
		// which then stays open.
		shadowOf(mProtected).receiveResult(mLogOn, Activity.RESULT_OK, null);
		assertFalse(mProtected.isFinishing());
	}

	@Test
	public void backOnTheLogOnScreenClosesTheProtectedScreen() {
		mPassword.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(mPassword).getResultCode());
		shadowOf(mProtected).receiveResult(mLogOn, Activity.RESULT_CANCELED, null);
		assertTrue(mProtected.isFinishing());
	}
}
