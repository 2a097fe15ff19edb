/*
 * Edits the scheduled-backup preferences. onCreate loads the stored values into spinners, a
 * checkbox and a toggle, and the toggle enables or disables the other controls. Save writes
 * everything back and calls the subclass's UpdateAlarm before closing, while Cancel closes without
 * writing anything. Subclasses decide whether notifications may be disabled and which key holds
 * the number of backups to keep.
 */
package com.mirazo.BackupRestoreCommon;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.mirazo.Common.PreferenceHelper;

public abstract class ScheduleSettingsActivity extends CustomActionBarActivity
{
    private Spinner mStartTimeSpinner;
    private Spinner mRepeatSpinner;
    private Spinner mRepeatTypeSpinner;
    private Spinner mBackupsToKeepSpinner;
    private CheckBox mNotificationCheckBox;
    private CompoundButton mScheduleToggle;
    /**
     * When this returns false, the notification checkbox is forced unchecked and disabled.
     */
    protected abstract boolean allowDisableNotifications();
    protected abstract void UpdateAlarm();
    /**
     * Preference key under which the selected backups-to-keep string is read and saved.
     */
    protected abstract String getScheduleBackupsToKeepKey();

@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.scheduler_preference);
        this.setTitle(R.string.schedule_settings);

        this.mStartTimeSpinner = (Spinner) this.findViewById(R.id.schedule_start_time_spinner);
        // Stored strings are mapped back to spinner positions through the resource arrays, and an
        // unknown or missing value selects the first entry.
        this.mStartTimeSpinner
                .setSelection(this.getArrayIndex(this.getResources().getStringArray(
                        R.array.schedule_hour), PreferenceHelper.getStringPreference(this,
                        "Time of Backup")));
        this.mRepeatSpinner = (Spinner) this.findViewById(R.id.schedule_repeat_spinner);
        this.mRepeatSpinner
                .setSelection(this.getArrayIndex(this.getResources().getStringArray(
                        R.array.schedule_interval), PreferenceHelper.getStringPreference(this,
                        "Repeat Every")));
        
        this.mRepeatTypeSpinner = (Spinner) this.findViewById(R.id.schedule_repeat_type_spinner);
        // Repeat Type is stored as the spinner position itself, not as text.
        this.mRepeatTypeSpinner.setSelection(PreferenceHelper.getIntPreference(this,
                        "Repeat Type"));
        
        this.mBackupsToKeepSpinner = (Spinner) this
                .findViewById(R.id.schedule_backups_to_keep_spinner);
        this.mBackupsToKeepSpinner.setSelection(this.getArrayIndex(this.getResources()
                .getStringArray(R.array.backups_to_keep), PreferenceHelper.getStringPreference(
                this, this.getScheduleBackupsToKeepKey())));
        
        this.mNotificationCheckBox = (CheckBox) this
                .findViewById(R.id.schedule_disable_notification_checkbox);
        
        // Display toggle button for setting scheduled
        // backup
        this.mScheduleToggle = (CompoundButton) this.findViewById(R.id.schedule_toggle);
        boolean checked = PreferenceHelper.getBooleanPreference(this, "Use Scheduled Backups");
        // setChecked runs before the listener is attached, so it does not trigger
        // ProcessScheduleCheckBoxCheckChanged. The explicit call at the end of onCreate sets the
        // initial enabled state instead.
        this.mScheduleToggle.setChecked(checked);
        this.mScheduleToggle
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        ScheduleSettingsActivity.this.ProcessScheduleCheckBoxCheckChanged(isChecked);
                    }
                });
        
        // Display Save and Cancel buttons
        ((Button) this.findViewById(R.id.schedule_save_button))
                .setOnClickListener(new View.OnClickListener()
                {
                    
                    public void onClick(View v)
                    {
                        ScheduleSettingsActivity.this.savePreferences();
                        ScheduleSettingsActivity.this.finish();
                    }
                });
        
        ((Button) this.findViewById(R.id.schedule_cancel_button))
                .setOnClickListener(new View.OnClickListener()
                {
                    
                    public void onClick(View v)
                    {
                        // Closes without saving, so any changes to the spinners, checkbox or
                        // toggle are discarded.
                        ScheduleSettingsActivity.this.finish();
                    }
                });
        
        // Update settings view
        this.ProcessScheduleCheckBoxCheckChanged(checked);
    }
    
    /**
     * Case-insensitive linear search that returns the first matching index, or 0 when nothing
     * matches, including a null item. Example: for {"a", "B", "c"}, item "b" gives 1 and item "z"
     * gives 0.
     */
    private int getArrayIndex(String[] array, String item)
    {
        int index = 0;
        for (int counter = 0; counter < array.length; counter++)
        {
            if (array[counter].equalsIgnoreCase(item))
            {
                index = counter;
                break;
            }
        }
        return index;
    }
    
    /**
     * Runs on every toggle change and once from onCreate. Each time, the notification checkbox is
     * reloaded from the stored preference, so an unsaved change to it is replaced when the toggle
     * flips.
     */
    private void ProcessScheduleCheckBoxCheckChanged(boolean checked)
    {
        // Display other options in a disabled state if
        // unchecked
        this.mBackupsToKeepSpinner.setEnabled(checked);
        this.mStartTimeSpinner.setEnabled(checked);
        this.mRepeatSpinner.setEnabled(checked);
        this.mRepeatTypeSpinner.setEnabled(checked);
        this.mNotificationCheckBox.setEnabled(checked);
        if (!this.allowDisableNotifications())
        {
            // Notifications cannot be disabled
            this.mNotificationCheckBox.setChecked(false);
            this.mNotificationCheckBox.setEnabled(false);
        } else
        {
            // Update notifications checkbox
            this.mNotificationCheckBox.setEnabled(checked);
            this.mNotificationCheckBox.setChecked(PreferenceHelper.getBooleanPreference(this,
                    "Disable Notifications"));
        }
    }
    
    /**
     * Spinner positions are turned back into strings through the same resource arrays used in
     * onCreate, except Repeat Every, which stores the selected item directly. Last Schedule Date
     * is reset to 0, and UpdateAlarm runs only after all values are written.
     */
    private void savePreferences()
    {
        // Update schedule status
        PreferenceHelper.setBooleanPreference(this, "Use Scheduled Backups", this.mScheduleToggle
                .isChecked());
        
        // Update scheduled settings
        PreferenceHelper.setStringPreference(
                this, "Time of Backup", this.getResources().getStringArray(R.array.schedule_hour)[this.mStartTimeSpinner
                        .getSelectedItemPosition()]);
        PreferenceHelper.setStringPreference(this, "Repeat Every",
                (String) this.mRepeatSpinner.getSelectedItem());
        PreferenceHelper.setIntPreference(this, "Repeat Type",
                                                   this.mRepeatTypeSpinner.getSelectedItemPosition());
        PreferenceHelper.setStringPreference(
                this,
                this.getScheduleBackupsToKeepKey(),
                this.getResources().getStringArray(R.array.backups_to_keep)[this.mBackupsToKeepSpinner
                        .getSelectedItemPosition()]);
        PreferenceHelper.setBooleanPreference(this, "Disable Notifications",
                this.mNotificationCheckBox.isChecked());
        PreferenceHelper.setLongPreference(this, "Last Schedule Date", 0L);
        
        this.UpdateAlarm();
    }
    
   
}
