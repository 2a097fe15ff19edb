/*
 * A settings screen, returned to the calling app, that picks which kind of backup to create. It
 * reads the current backup type from the incoming intent, ticks the matching radio button, and on
 * OK returns RESULT_OK with the chosen type and a readable description.
 */
package com.mirazo.BackupRestoreCommon;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

public class LocaleActivity extends CustomActionBarActivity {

    public static final String BackupTypeExtraName = "com.mirazo.SMSBackupRestoreBase.backup_type";
    /**
     * The values stored under BackupTypeExtraName; the same key is read from the incoming intent
     * and written to the returned one.
     */
    public static final int BackupTypeAppSetting = 0;
    public static final int BackupTypeNew = 1;
    public static final int BackupTypeArchive = 2;

	/**
	 * The key under which a short readable summary of the chosen setting is returned.
	 */
	private static final String mLocaleBlurbExtraName = "com.twofortyfouram.locale.intent.extra.BLURB";

    private RadioGroup mRadioGroup;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        setContentView(R.layout.locale_activity);

        mRadioGroup = (RadioGroup) findViewById(R.id.locale_activity_backup_type_radiogroup);

		int backupType = getIntent().getIntExtra(BackupTypeExtraName, BackupTypeAppSetting);

        switch (backupType) {
            // Any unknown value, and a missing extra (which defaults to BackupTypeAppSetting),
            // selects the app-settings option.
            default:
                mRadioGroup.check(R.id.locale_activity_backup_type_app_settings_radio);
                break;
            case BackupTypeNew:
                mRadioGroup.check(R.id.locale_activity_backup_type_new_backup_radio);
                break;
            case BackupTypeArchive:
                mRadioGroup.check(R.id.locale_activity_backup_type_archive_mode_radio);
                break;
        }

		Button okButton = (Button) findViewById(R.id.locale_activity_ok_button);
		okButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
                int backupType;
                String description;
				Intent localeIntent = new Intent();
                int checkedRadioId = mRadioGroup.getCheckedRadioButtonId();

                if (checkedRadioId == R.id.locale_activity_backup_type_new_backup_radio) {
                    backupType = BackupTypeNew;
                    description = getString(R.string.create_new_backup);
                } else if (checkedRadioId == R.id.locale_activity_backup_type_archive_mode_radio) {
                    backupType = BackupTypeArchive;
                    description = getString(R.string.create_archive_mode_backup);
                } else {
                    backupType = BackupTypeAppSetting;
                    description = getString(R.string.create_backup_as_per_app_settings);
                }

                localeIntent.putExtra(BackupTypeExtraName, backupType);
				localeIntent.putExtra(mLocaleBlurbExtraName, description);

				// The result intent goes back to the calling activity, and this screen closes.
				setResult(RESULT_OK, localeIntent);
				finish();
			}
		});
	}
}
