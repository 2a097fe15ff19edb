package com.mirazo.CallLogBackupRestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.mirazo.Common.PreferenceHelper;

import java.security.Permission;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The language screen the preferences open, and the app's next start. */
@RunWith(RobolectricTestRunner.class)
public class LanguageSelectionActivityTest extends ScreenTestSupport {

	/** The screen ends the process after saving the choice; here the exit is only stopped. */
	private static class ExitBlocker extends SecurityManager {
		@Override
		public void checkPermission(Permission permission) {
		}

		@Override
		public void checkExit(int status) {
			throw new SecurityException("exit " + status);
		}
	}

	@SuppressWarnings("removal")
	@Test
	public void yesStoresTheChosenLanguageAndEndsTheApp() throws Exception {
		FreeLanguageSelectionActivity activity = Robolectric.buildActivity(FreeLanguageSelectionActivity.class).setup().get();
		ListView list = shownList(activity);
		list.performItemClick(list.getChildAt(2), 2, 2);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Deutsch"));

		String exit = null;
		System.setSecurityManager(new ExitBlocker());
		try {
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		} catch (SecurityException e) {
			exit = e.getMessage();
		} finally {
			System.setSecurityManager(null);
		}

		assertEquals("exit 0", exit);
		assertEquals("de", PreferenceHelper.getStringPreference(mContext, "selected_language"));
		assertEquals("Deutsch", PreferenceHelper.getStringPreference(mContext, "selected_language_name"));
	}

	@Test
	public void theSavedLanguageIsAppliedAtTheNextStart() {
		PreferenceHelper.setStringPreference(mContext, "selected_language", "de");
		mContext.onCreate();

		assertEquals(new Locale("de", ""), mContext.getResources().getConfiguration().locale);
		FreeMainActivity main = Robolectric.buildActivity(FreeMainActivity.class).setup().get();
		assertEquals("Sichern", ((Button) main.findViewById(R.id.mBackupButton)).getText().toString());
		assertEquals("Es wurde noch keine Sicherung erstellt.", ((TextView) main.findViewById(R.id.main_status_textview)).getText().toString());
	}
}
