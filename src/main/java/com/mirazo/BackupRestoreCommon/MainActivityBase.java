/*
 * Base of the main screen: the actions its buttons and menu start (new backup, the file screens,
 * delete all records, help), the last-backup status line and the messages shown at start. The
 * subclass builds the layout and supplies the screens, the processor and the task runner. The
 * screen implements IRefreshView so the task runner can refresh the status line after a backup.
 */
package com.mirazo.BackupRestoreCommon;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.method.TransformationMethod;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import com.mirazo.Common.AlertDialogHelper;
import com.mirazo.Common.ApplicationHelper;
import com.mirazo.Common.LogHelper;
import com.mirazo.Common.PreferenceHelper;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class MainActivityBase extends ProtectedActivity implements IRefreshView {
	protected TextView mBackupStatusTextView;

	protected abstract void addAdditionalControls();

	protected abstract Intent createDeleteFileActivityIntent();

	protected abstract Intent createHelpActivityIntent();

	protected abstract Intent createSelectFileActivityIntent();

	protected abstract View createViewForNewBackupDialog(Context context, String backupFileName);

	protected abstract BackupProcessor getBackupProcessor();

	protected abstract String getFileNameFromBackupDialogView(Context context, View dialogView);

	protected abstract TaskRunner getTaskRunner();

	protected abstract boolean isLocalOnlyBackup();

	protected abstract void openPreferences();

	protected abstract void UpdateAlarm();

	@Override
	public void refreshView() {
		updateBackupStatus();
	}

	/**
	 * File operations: 1 send, 2 restore, 3 view. The select-file screen reads the extra and does
	 * the rest.
	 */
	protected void askForFileNameToLoad(int fileOperation) {
		try {
			startActivity(createSelectFileActivityIntent().putExtra("FileOperation", fileOperation));
		} catch (Exception ex) {
			LogHelper.logError("Could not open Select File Activity", ex);
		}
	}

	/**
	 * A message handed on by a notification is shown. On the first start after install or upgrade
	 * the schedule is armed again and the version is stored. Otherwise a scheduled backup that started and did not finish is reported once. A
	 * restore that did not finish is offered for resuming in either case.
	 */
	protected void checkForMessagesToDisplay() {
		// A scheduled backup's notification hands its message on to this screen.
		String notificationMessage = getIntent().getStringExtra(Common.NotificationMessageExtraName);
		if (notificationMessage != null) {
			getIntent().removeExtra(Common.NotificationMessageExtraName);
			AlertDialogHelper.DisplayMessage(this, notificationMessage);
		}

		String version = ApplicationHelper.getVersion(this);

		if (!version.equalsIgnoreCase(PreferenceHelper.getStringPreference(this, "Version"))) {
			UpdateAlarm();
			PreferenceHelper.setStringPreference(this, "Version", version);
		} else if (PreferenceHelper.getBooleanPreference(this, "Scheduled Backup Started")) {
			AlertDialogHelper.DisplayMessage(this, getString(R.string.scheduled_backup_did_not_complete),
					R.string.button_ok, null, R.string.button_help, (dialog, whichButton) -> openHelp());
			PreferenceHelper.setBooleanPreference(this, "Scheduled Backup Started", false);
		}

		if (PreferenceHelper.getBooleanPreference(this, "restore_started")) {
			final String fileName = PreferenceHelper.getStringPreference(this, "last_restore_filename");
			AlertDialogHelper.DisplayMessage(this, String.format(getString(R.string.resume_restore_confirm_text), fileName),
					R.string.button_yes, (dialog, whichButton) -> resumeRestore(fileName),
					R.string.button_no, (dialog, whichButton) -> PreferenceHelper.setBooleanPreference(MainActivityBase.this, "restore_started", false));
		}
	}

	protected void deleteBackupFiles() {
		try {
			startActivity(createDeleteFileActivityIntent());
		} catch (Exception ex) {
			LogHelper.logError("Could not open Delete Files Activity", ex);
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// The folder pickers opened from a failed backup's "change backup folder" button answer here.
		BackupFileHelper.Instance().processActivityResult(this, requestCode, resultCode, intent,
				createSelectFileActivityIntent());
	}

	protected void openHelp() {
		try {
			startActivity(createHelpActivityIntent());
		} catch (Exception ex) {
			LogHelper.logError("Could not open help", ex);
		}
	}

	/**
	 * Runs the task runner's operation on this screen, which stays open when it is done.
	 */
	protected void performAction(int fileOperation) {
		getTaskRunner().performAction(fileOperation, false);
	}

	/**
	 * Asks for the file name, then backs up into that file of the backup folder. In archive mode
	 * the name offered is the archive file's, which the backup adds to, so it is not confirmed.
	 */
	protected void performBackup() {
		final String backupFileName = BackupFileHelper.Instance().getBackupFileName(this);
		final View dialogView = createViewForNewBackupDialog(this, backupFileName);

		new AlertDialog.Builder(this)
				.setIcon(R.drawable.ic_home)
				.setTitle(R.string.backup)
				.setView(dialogView)
				.setPositiveButton(R.string.button_ok, (dialog, whichButton) -> {
					String fileName = BackupFileHelper.Instance().fixFileName(
							getFileNameFromBackupDialogView(MainActivityBase.this, dialogView), backupFileName);
					final BackupFile backupFile = new BackupFile(
							BackupFileHelper.Instance().getBackupFolder(MainActivityBase.this), fileName);

					if (!PreferenceHelper.getBooleanPreference(MainActivityBase.this, "Use Archive Mode")
							&& BackupFileHelper.Instance().backupExists(MainActivityBase.this, backupFile.getFullPath())) {
						AlertDialogHelper.DisplayMessage(MainActivityBase.this,
								String.format(getString(R.string.backup_confirm_text), fileName),
								R.string.button_yes, (confirmDialog, confirmWhichButton) -> startBackup(backupFile),
								R.string.button_no, null);
					} else {
						startBackup(backupFile);
					}
				})
				.setNegativeButton(R.string.button_cancel, null)
				.create().show();
	}

	/**
	 * After the first layout, every visible button under root gets the same text size: the
	 * largest at which the longest label still fits its button on one line.
	 */
	protected void registerToUpdateButtonFontSize(final ViewGroup root) {
		root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				root.getViewTreeObserver().removeGlobalOnLayoutListener(this);

				List<Button> buttons = new ArrayList<>();
				findButtons(root, buttons);

				float textSize = Float.MAX_VALUE;
				for (Button button : buttons) {
					float size = button.getTextSize();
					CharSequence text = button.getText();
					TransformationMethod transformation = button.getTransformationMethod();
					if (transformation != null) {
						text = transformation.getTransformation(text, button);
					}
					float textWidth = button.getPaint().measureText(text.toString());
					int width = button.getWidth() - button.getCompoundPaddingLeft() - button.getCompoundPaddingRight();
					if ((width > 0) && (textWidth > width)) {
						size = size * width / textWidth;
					}
					textSize = Math.min(textSize, size);
				}

				for (Button button : buttons) {
					button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				}
			}
		});
	}

	/**
	 * The status line tells when the last backup was made ("last_backup_date", set by
	 * BackupProcessor), or that none was made yet.
	 */
	protected void updateBackupStatus() {
		long lastBackupDate = PreferenceHelper.getLongPreference(this, "last_backup_date");

		if (lastBackupDate == 0) {
			mBackupStatusTextView.setText(R.string.no_backup_yet);
		} else {
			mBackupStatusTextView.setText(String.format(getString(R.string.last_backup_status),
					DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(lastBackupDate))));
		}
	}

	private void findButtons(ViewGroup viewGroup, List<Button> buttons) {
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			View child = viewGroup.getChildAt(i);
			if (child.getVisibility() == View.GONE) {
				continue;
			}
			if (child instanceof Button) {
				buttons.add((Button) child);
			} else if (child instanceof ViewGroup) {
				findButtons((ViewGroup) child, buttons);
			}
		}
	}

	/**
	 * RestoreProcessor saved where the unfinished restore was: its file, how many records it had
	 * passed, its date limit and its duplicate check. The restore goes on from there.
	 */
	private void resumeRestore(String fileName) {
		File file = new File(fileName);
		BackupFileHelper.Instance().setCurrentBackupFile(new BackupFile(file.getParent(), file.getName()));

		TaskRunner runner = getTaskRunner();
		runner.setRecordsToSkipForRestore(PreferenceHelper.getIntPreference(this, "last_restore_record_count"));
		runner.setMinimumDateForRestore(PreferenceHelper.getLongPreference(this, "last_restore_minimum_date"));
		runner.setCheckDuplicatesDuringRestore(PreferenceHelper.getBooleanPreference(this, "last_restore_check_duplicates"));
		runner.performAction(FileOperation.Restore, false);
	}

	private void startBackup(BackupFile backupFile) {
		BackupFileHelper.Instance().setCurrentBackupFile(backupFile);
		getTaskRunner().performAction(FileOperation.Backup, false, this);
	}
}
