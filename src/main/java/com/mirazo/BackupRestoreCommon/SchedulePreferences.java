/*
 * Schedule settings screen: onCreate fills the toggle, spinners and checkbox from stored
 * preferences, and the save button writes them back, clears the last schedule date, calls
 * UpdateAlarm and closes. Subclasses decide whether notifications may be disabled, which key holds
 * the number of backups to keep, and how the alarm is updated. Most spinner values are stored as
 * the selected entry's text and read back by finding that text in the matching string array;
 * Repeat Type is stored as its position.
 */
package com.mirazo.BackupRestoreCommon;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.mirazo.ActionBarCommon.ActionBarActivity;
import com.mirazo.Common.PreferenceHelper;

public abstract class SchedulePreferences extends ActionBarActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.scheduler_preference);

		setTitle(R.string.schedule_settings);

		((CompoundButton) findViewById(R.id.schedule_toggle)).setChecked(PreferenceHelper
				.getBooleanPreference(this, "Use Scheduled Backups"));

		((Spinner) findViewById(R.id.schedule_start_time_spinner))
				.setSelection(getArrayIndex(getResources().getStringArray(R.array.schedule_hour),
						PreferenceHelper.getStringPreference(this, "Time of Backup")));

		((Spinner) findViewById(R.id.schedule_repeat_spinner))
				.setSelection(getArrayIndex(getResources().getStringArray(R.array.schedule_interval),
						PreferenceHelper.getStringPreference(this, "Repeat Every")));

		((Spinner) findViewById(R.id.schedule_repeat_type_spinner))
				.setSelection(PreferenceHelper.getIntPreference(this, "Repeat Type"));

		((Spinner) findViewById(R.id.schedule_backups_to_keep_spinner))
				.setSelection(getArrayIndex(getResources().getStringArray(R.array.backups_to_keep),
						PreferenceHelper.getStringPreference(this, getScheduleBackupsToKeepKey())));

		CheckBox notificationCheckBox = (CheckBox) findViewById(R.id.schedule_disable_notification_checkbox);

		// When the subclass forbids it, the box is forced off and disabled, so savePreferences
		// always stores false for Disable Notifications.
		if (!allowDisableNotifications()) {
			notificationCheckBox.setChecked(false);
			notificationCheckBox.setEnabled(false);
		} else {
			notificationCheckBox.setEnabled(true);

			notificationCheckBox.setChecked(PreferenceHelper
					.getBooleanPreference(this, "Disable Notifications"));
		}

		((Button) findViewById(R.id.schedule_save_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				savePreferences();
				finish();
			}
		});

		((Button) findViewById(R.id.schedule_cancel_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaves without saving, so changes made on screen are discarded.
				finish();
			}
		});
	}

	protected abstract boolean allowDisableNotifications();

	protected abstract String getScheduleBackupsToKeepKey();

	/**
	 * Case-insensitive linear search that falls back to 0, the first entry, when the text is
	 * absent or the stored value is null; for {"1", "5", "10"} and "5" it returns 1.
	 */
	private int getArrayIndex(String[] array, String item) {
		int index = 0;

		for (int i = 0; i < array.length; i++) {

			if (array[i].equalsIgnoreCase(item)) {
				index = i;
				break;
			}

		}

		return index;
	}

	private void savePreferences() {
		PreferenceHelper.setBooleanPreference(this, "Use Scheduled Backups",
				((CompoundButton) findViewById(R.id.schedule_toggle)).isChecked());

		PreferenceHelper.setStringPreference(this, "Time of Backup",
				getResources().getStringArray(R.array.schedule_hour)[((Spinner) findViewById(R.id.schedule_start_time_spinner))
						.getSelectedItemPosition()]);

		// Stores the spinner's selected item text instead of indexing the resource array, so the
		// spinner's entries must match schedule_interval for onCreate to find the value again.
		PreferenceHelper.setStringPreference(this, "Repeat Every",
				(String) ((Spinner) findViewById(R.id.schedule_repeat_spinner)).getSelectedItem());

		PreferenceHelper.setIntPreference(this, "Repeat Type",
				((Spinner) findViewById(R.id.schedule_repeat_type_spinner)).getSelectedItemPosition());

		PreferenceHelper.setStringPreference(this, getScheduleBackupsToKeepKey(),
				getResources().getStringArray(R.array.backups_to_keep)[((Spinner) findViewById(R.id.schedule_backups_to_keep_spinner))
						.getSelectedItemPosition()]);

		PreferenceHelper.setBooleanPreference(this, "Disable Notifications",
				((CheckBox) findViewById(R.id.schedule_disable_notification_checkbox)).isChecked());

		// Written before UpdateAlarm runs, so anything that reads it during that call sees 0.
		PreferenceHelper.setLongPreference(this, "Last Schedule Date", 0l);

		UpdateAlarm();
	}

	protected abstract void UpdateAlarm();
}
