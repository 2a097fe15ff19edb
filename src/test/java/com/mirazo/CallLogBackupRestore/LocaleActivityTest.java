package com.mirazo.CallLogBackupRestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.RadioButton;

import com.mirazo.BackupRestoreCommon.LocaleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The automation app's plug-in screen, opened by its EDIT_SETTING action. */
@RunWith(RobolectricTestRunner.class)
public class LocaleActivityTest {

	@Test
	public void showsTheCurrentTypeAndReturnsTheChosenOneWithItsBlurb() {
		Intent intent = new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING")
				.setClass(org.robolectric.RuntimeEnvironment.getApplication(), FreeLocaleActivity.class)
				.putExtra(LocaleActivity.BackupTypeExtraName, LocaleActivity.BackupTypeArchive);
		FreeLocaleActivity activity = Robolectric.buildActivity(FreeLocaleActivity.class, intent).setup().get();
		assertTrue(((RadioButton) activity.findViewById(R.id.locale_activity_backup_type_archive_mode_radio)).isChecked());

		activity.findViewById(R.id.locale_activity_backup_type_new_backup_radio).performClick();
		activity.findViewById(R.id.locale_activity_ok_button).performClick();

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals(LocaleActivity.BackupTypeNew, result.getIntExtra(LocaleActivity.BackupTypeExtraName, -1));
		assertEquals(activity.getString(R.string.create_new_backup),
				result.getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB"));
	}
}
