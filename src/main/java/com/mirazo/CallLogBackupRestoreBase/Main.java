/*
 * Main call-log backup screen: it wires the main layout's buttons and menu to actions inherited
 * from MainActivityBase, and builds the dialog shown before a new backup. setupView runs on
 * creation and again after every configuration change, because it calls setContentView, so every
 * listener and mBackupStatusTextView must be bound again. The new-backup dialog view carries its
 * BackupFileDialogViewHolder as its tag, and getFileNameFromBackupDialogView reads that tag back,
 * so it only works on a view made by createViewForNewBackupDialog. The "drive_connector_enabled"
 * preference is shared state: it seeds the dialog, is rewritten when the file name is read, and
 * decides isLocalOnlyBackup.
 */
package com.mirazo.CallLogBackupRestoreBase;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.mirazo.BackupRestoreCommon.BackupFileDialogViewHolder;
import com.mirazo.BackupRestoreCommon.BackupProcessor;
import com.mirazo.BackupRestoreCommon.CloudBackupPreferencesFragment;
import com.mirazo.BackupRestoreCommon.FileOperation;
import com.mirazo.BackupRestoreCommon.MainActivityBase;
import com.mirazo.BackupRestoreCommon.TaskRunner;
import com.mirazo.Common.AlertDialogHelper;
import com.mirazo.Common.LanguageHelper;
import com.mirazo.Common.LogHelper;
import com.mirazo.Common.PreferenceHelper;

public abstract class Main extends MainActivityBase {

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The language is updated before setupView rebuilds the layout, so the new views are
		// inflated after the change.
		LanguageHelper.updateAppLanguage(this, getResources(), newConfig, false);
		setupView();
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// With readAgain set to true, the defaults in R.layout.preferences are read on every
		// creation, but values the user has already saved are not overwritten.
		PreferenceManager.setDefaultValues(this, R.layout.preferences, true);
		setTitle("");
		setupView();
		checkForMessagesToDisplay();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_activity, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items not matched below return false, so the framework can keep dispatching them.
		boolean returnVal = true;
		if (item.getItemId() == R.id.main_menu_email) {
			askForFileNameToLoad(FileOperation.Email);
		} else if (item.getItemId() == R.id.main_menu_help) {
			openHelp();
		} else if (item.getItemId() == R.id.main_menu_preferences) {
			openPreferences();
		} else if (item.getItemId() == R.id.main_menu_contact) {
			LogHelper.contactMe(this);
		} else if (item.getItemId() == R.id.main_menu_send_log) {
			LogHelper.sendLogs(this);
		} else {
			returnVal = false;
		}
		return returnVal;
	}

	@Override
	protected Intent createHelpActivityIntent() {
		return new Intent(this, Help.class);
	}

	@Override
	protected View createViewForNewBackupDialog(final Context context, String backupFileName) {
		LayoutInflater inflator = LayoutInflater.from(context);
		final View view = inflator.inflate(R.layout.new_calls_backup_dialog, null);

		final BackupFileDialogViewHolder viewHolder = new BackupFileDialogViewHolder();

		viewHolder.FileNameEditText = (EditText) view.findViewById(R.id.new_calls_backup_dialog_edittext);
		viewHolder.FileNameEditText.setText(backupFileName);

		viewHolder.DriveImageButton = (ImageButton) view.findViewById(R.id.new_calls_backup_dialog_drive_imagebutton);
		viewHolder.DriveImageButton.setOnClickListener(v -> CloudBackupPreferencesFragment.allowCheckChange(context, true, CloudBackupPreferencesFragment.DriveConnector));

		viewHolder.DriveCheckBox = (CheckBox) view.findViewById(R.id.new_calls_backup_dialog_drive_checkbox);
		viewHolder.DriveCheckBox.setChecked(PreferenceHelper.getBooleanPreference(context, "drive_connector_enabled"));
		// If allowCheckChange refuses the change, the box is forced back to unchecked, so it only
		// stays checked when the change is allowed.
		viewHolder.DriveCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if (!CloudBackupPreferencesFragment.allowCheckChange(context, isChecked, CloudBackupPreferencesFragment.DriveConnector)) {
				buttonView.setChecked(false);
			}
		});

		viewHolder.LocalOnlyRadioButton = (RadioButton) view.findViewById(R.id.new_calls_backup_dialog_destinations_local_radio);
		viewHolder.LocalPlusUploadRadioButton = (RadioButton) view.findViewById(R.id.new_calls_backup_dialog_destinations_local_plus_radio);

		// The starting radio choice follows the checkbox: if it is checked, local-plus-upload is
		// selected and the upload controls are shown; otherwise local-only is selected and they
		// are hidden.
		if (viewHolder.DriveCheckBox.isChecked()) {
			viewHolder.LocalPlusUploadRadioButton.setChecked(true);
			ToggleUploadCheckBoxes(viewHolder, true);
		} else {
			viewHolder.LocalOnlyRadioButton.setChecked(true);
			ToggleUploadCheckBoxes(viewHolder, false);
		}

		// Each listener passes the visibility its option implies: unchecking local-only and
		// checking local-plus both show the upload controls, so either event gives the same
		// result.
		viewHolder.LocalOnlyRadioButton.setOnCheckedChangeListener((buttonView, isChecked) -> ToggleUploadCheckBoxes(viewHolder, !isChecked));

		viewHolder.LocalPlusUploadRadioButton.setOnCheckedChangeListener((buttonView, isChecked) -> ToggleUploadCheckBoxes(viewHolder, isChecked));

		// getFileNameFromBackupDialogView gets the holder back from this tag.
		view.setTag(viewHolder);

		return view;
	}

	@Override
	protected BackupProcessor getBackupProcessor() {
		return CallLogsBackupProcessor.Instance();
	}

	@Override
	protected String getFileNameFromBackupDialogView(Context context, View dialogView) {
		BackupFileDialogViewHolder viewHolder = (BackupFileDialogViewHolder) dialogView.getTag();

		// Local-only stores false even when the hidden checkbox is still checked. For example,
		// checkbox checked and local-only chosen gives false, so isLocalOnlyBackup returns true.
		if (viewHolder.LocalOnlyRadioButton.isChecked()) {
			PreferenceHelper.setBooleanPreference(context, "drive_connector_enabled", false);
		} else {
			PreferenceHelper.setBooleanPreference(context, "drive_connector_enabled", viewHolder.DriveCheckBox.isChecked());
		}

		// The text is returned as typed; nothing here trims it or rejects an empty name.
		return viewHolder.FileNameEditText.getText().toString();
	}

	@Override
	protected TaskRunner getTaskRunner() {
		return new CallLogsTaskRunner(this);
	}

	@Override
	protected boolean isLocalOnlyBackup() {
		return !PreferenceHelper.getBooleanPreference(this, "drive_connector_enabled");
	}

	private void setupView() {
		// setContentView replaces the whole view tree, so every lookup below must come after it.
		setContentView(R.layout.main);

		Button button = (Button) findViewById(R.id.mBackupButton);
		button.setOnClickListener(view -> performBackup());

		button = (Button) findViewById(R.id.mRestoreButton);
		button.setOnClickListener(view -> askForFileNameToLoad(FileOperation.Restore));

		button = (Button) findViewById(R.id.mDeleteButton);
		button.setOnClickListener(view -> {
			String message = getString(R.string.delete_confirm_text);
			// Only Yes runs the delete; No is given a null listener, so it starts no action
			// of this screen.
			AlertDialogHelper.DisplayMessage(Main.this, message, R.string.button_yes, (dialog, whichButton) -> performAction(FileOperation.DeleteMessages), R.string.button_no, null);
		});

		button = (Button) findViewById(R.id.mDeleteBackupsButton);
		button.setOnClickListener(view -> deleteBackupFiles());

		button = (Button) findViewById(R.id.mSearchButton);
		button.setOnClickListener(view -> openSearch());

		button = (Button) findViewById(R.id.mViewButton);
		button.setOnClickListener(view -> askForFileNameToLoad(FileOperation.View));

		// Reassigned on every setupView because the previous layout and its text view are
		// discarded.
		mBackupStatusTextView = (TextView) findViewById(R.id.main_status_textview);

		updateBackupStatus();

		addAdditionalControls();

		// Called last, with the root layout, after all controls have been set up.
		registerToUpdateButtonFontSize((ViewGroup) findViewById(R.id.mMainLayout));
	}

	/**
	 * GONE rather than INVISIBLE, so the hidden controls take no space in the dialog.
	 */
	private void ToggleUploadCheckBoxes(BackupFileDialogViewHolder viewHolder, boolean check) {
		if (check) {
			viewHolder.DriveCheckBox.setVisibility(View.VISIBLE);
			viewHolder.DriveImageButton.setVisibility(View.VISIBLE);
		} else {
			viewHolder.DriveCheckBox.setVisibility(View.GONE);
			viewHolder.DriveImageButton.setVisibility(View.GONE);
		}
	}

	protected abstract void openSearch();
}
