/*
 * Runs one file operation on a worker thread while a progress dialog is shown on the calling
 * activity, then reports the outcome in a dialog. The operation can be a backup, a restore,
 * restoring or removing a conversation, deleting records, or deleting backup files. performAction
 * records the operation and its options, builds the progress dialog and starts a thread that
 * executes run(). run() calls the backup or restore processor, fills mResultForDialog and the
 * success and button flags, then posts message 0 to a handler bound to the calling thread. The
 * worker writes those fields before posting, and the handler reads them only after that message
 * arrives. The same handler also receives progress-text messages from the processors while the
 * operation runs.
 */
package com.mirazo.BackupRestoreCommon;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mirazo.Common.AlertDialogHelper;
import com.mirazo.Common.CustomException;
import com.mirazo.Common.IStringCallBack;
import com.mirazo.Common.LogHelper;
import com.mirazo.Common.PreferenceHelper;

import java.io.File;

/**
 * Subclasses supply the processors, the help intent and the post-restore actions. An instance can
 * run more than once, because run() resets its flags on every call and createHandler() keeps the
 * first handler it built.
 */
public abstract class TaskRunner implements Runnable, CustomActionBarActivity.ActivityDestroyedListener {
	private Handler mHandler;
	private IRefreshView mViewRefresher;
	private NonDismissingProgressDialog mProgressDialog;
	/**
	 * Holds a FileOperation constant. It is reset to FileOperation.None after a success dialog's
	 * Close button is pressed, or as soon as a failure dialog is shown.
	 */
	private int mFileOperation;
	private boolean mCloseActivityWhenDone;
	/**
	 * Chooses between the success dialog and the failure dialog. It is written by run() and read
	 * only by the handler after message 0.
	 */
	private boolean mSuccess;
	private boolean mShowSendLogButton;
	private boolean mShowBackupFolderSettingsButton;
	private CustomActionBarActivity mContextActivity;
	private boolean mCheckDuplicatesDuringRestore;
	private ContactNumbers mContactNumbers;
	/**
	 * Both values are passed to loadXml as -1 unless their setters are called first. For
	 * RestoreConversation the skip count is always passed as 0, whatever this field holds.
	 */
	private long mMinimumDateForRestore = -1;
	private int mRecordsToSkipForRestore = -1;
	/**
	 * Copied from a BackupRestoreException. They are used for the negative button only when the
	 * backup folder button is not requested.
	 */
	private Intent mSettingsButtonIntent;
	private String mSettingsButtonText;

	// Values for result dialog display
	private ResultForDialog mResultForDialog;

	/**
	 * The activity supplies the context for strings and dialogs, owns the destroyed-listener list,
	 * and is finished on success when requested.
	 */
	public TaskRunner(CustomActionBarActivity activity) {
		// Save the calling activity (its context)
		mContextActivity = activity;
	}

	protected abstract RestoreProcessor getRestoreProcessor();

	protected abstract BackupProcessor getBackupProcessor();

	protected abstract Intent createHelpActivityIntent(Context context);

	/**
	 * Called only after a successful Restore, once askForChangingBackupFolder has settled the
	 * folder question, whichever way it was answered.
	 */
	protected abstract void performActionsAfterRestore(Context context);

	// Perform any actions that need to be done before restore
	protected void performActionsBeforeRestore(Context context)
			throws CustomException {
	}

	/**
	 * Must be called on a thread with a Looper, because createHandler() builds a no-argument
	 * Handler bound to the current thread. Backup, Restore and the two conversation operations use
	 * a horizontal bar; the delete operations keep the default style. An unknown operation value
	 * leaves the message empty, and run() then performs no work.
	 */
	public void performAction(int fileOperation, boolean closeActivityWhenDone) {
		// The handler must exist before the thread starts, because run() posts to it.
		createHandler();

		// Add ourselves to listen for whether the parent activity was destroyed; run() removes us
		mContextActivity.addActivityDestroyedListener(this);

		// Set parameters that indicate which file operation will be performed
		mFileOperation = fileOperation;
		mCloseActivityWhenDone = closeActivityWhenDone;

			// Put up the progress dialog
		String progressMessage = "";

		mProgressDialog = new NonDismissingProgressDialog(mContextActivity);

		switch (fileOperation) {
		case FileOperation.Backup:
			progressMessage = mContextActivity.getString(R.string.backing);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			break;
		case FileOperation.DeleteMessages:
			progressMessage = mContextActivity
					.getString(R.string.deleting_records);
			break;
		case FileOperation.DeleteBackups:
			progressMessage = mContextActivity
					.getString(R.string.deleting_files);
			break;
		case FileOperation.Restore:
			progressMessage = mContextActivity.getString(R.string.restoring);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// Set the Cancel button
			mProgressDialog.setButton(mContextActivity.getString(R.string.button_cancel),
					new DialogInterface.OnClickListener() {
					// Asks the restore processor to stop, then disables and relabels the button so
					// that cancel cannot be requested twice.
					public void onClick(final DialogInterface dialog,
							final int whichButton) {
						getRestoreProcessor().cancelRestore();
						Button button = mProgressDialog.getButton(whichButton); 
						button.setText(R.string.cancelling);
						button.setEnabled(false);
					}
				});
			break;
		case FileOperation.RestoreConversation:
			progressMessage = mContextActivity
					.getString(R.string.restoring_conversation);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			break;
		case FileOperation.RemoveConversation:
			progressMessage = mContextActivity
					.getString(R.string.removing_conversation);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			break;
		}

		mProgressDialog.setMessage(progressMessage);
		mProgressDialog.setIcon(R.drawable.ic_home);
		// With setCancelable(false), Back cannot close the dialog; only run() or a destroyed
		// activity dismisses it.
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();

		// Start separate thread to perform backup / restore
		final Thread thread = new Thread(this);
		thread.start();
	}

	public void performAction(int fileOperation, boolean closeActivityWhenDone,
			IRefreshView viewRefresher) {
		// The refresher is used after a successful Backup or RemoveConversation.
		mViewRefresher = viewRefresher;

		performAction(fileOperation, closeActivityWhenDone);
	}

	/**
	 * This overload is required for RestoreConversation and RemoveConversation, because run()
	 * calls getCount() on mContactNumbers for both.
	 */
	public void performAction(int fileOperation, ContactNumbers contactNumbers,
			boolean checkDuplicatesDuringRestore, boolean closeActivityWhenDone,
			IRefreshView viewRefresher) {
		mContactNumbers = contactNumbers;
		mCheckDuplicatesDuringRestore = checkDuplicatesDuringRestore;
		mViewRefresher = viewRefresher;
		performAction(fileOperation, closeActivityWhenDone);
	}

	/**
	 * Closes the progress dialog when the owning activity is destroyed while the worker is still
	 * running.
	 */
	public void performActionsOnParentActivityDestroyed() {
		LogHelper
				.logDebug("Parent Activity was destroyed. We should remove the progress dialog: "
						+ mProgressDialog);
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismissManually();
		}
	}

	// Called in background when the operation is being performed
	public void run() {
		// Set default value for mSuccess and result message for backup form
		// header
		mSuccess = true;
		// Flags are reset at the start of each run so that a reused instance does not carry
		// buttons over from an earlier failure.
		mShowSendLogButton = true;
		mShowBackupFolderSettingsButton = false;
		mSettingsButtonIntent = null;
		mSettingsButtonText = null;
		String operationName = "";
		OperationResult operationResult = null;

		mResultForDialog = new ResultForDialog();

		try {
			// DeleteMessages produces no OperationResult, so it falls through to the plain
			// operation_succeeded message below.
			switch (mFileOperation) {
			case FileOperation.Backup:
				operationName = mContextActivity.getString(R.string.backup);
				operationResult = getBackupProcessor().createBackup(mContextActivity,
						BackupFileHelper.Instance().getCurrentBackupFile(), true,
						mProgressDialog, mHandler);
				break;
			case FileOperation.Restore:
				// This call may throw CustomException, which aborts the restore before any file is
				// read.
				performActionsBeforeRestore(mContextActivity);
				operationName = mContextActivity.getString(R.string.restore);
				// A full restore passes no contact filter and a count of 0, together with the date
				// and skip limits from the setters.
				operationResult = getRestoreProcessor().loadXml(mContextActivity,
						BackupFileHelper.Instance().getCurrentBackupFile(),
						mCheckDuplicatesDuringRestore, mProgressDialog, mHandler,
						null, 0, mMinimumDateForRestore, mRecordsToSkipForRestore);
				break;
			case FileOperation.DeleteMessages:
				operationName = mContextActivity.getString(R.string.delete);
				getBackupProcessor().deleteAllRecords(mContextActivity);
				break;
			case FileOperation.RestoreConversation:
				performActionsBeforeRestore(mContextActivity);
				operationName = mContextActivity
						.getString(R.string.restore_conversation);
				// Restores only the records for the numbers in mContactNumbers, passing their
				// count and a skip count of 0.
				operationResult = getRestoreProcessor().loadXml(mContextActivity,
						BackupFileHelper.Instance().getCurrentBackupFile(),
						mCheckDuplicatesDuringRestore, mProgressDialog, mHandler,
						mContactNumbers, mContactNumbers.getCount(),
						mMinimumDateForRestore, 0);
				break;
			case FileOperation.RemoveConversation:
				operationName = mContextActivity
						.getString(R.string.remove_conversation);
				operationResult = getBackupProcessor().removeConversation(
						mContextActivity, BackupFileHelper.Instance()
								.getCurrentBackupFile(), mContactNumbers,
						mContactNumbers.getCount(), mProgressDialog, mHandler);
				break;
			case FileOperation.DeleteBackups:
				operationName = mContextActivity.getString(R.string.delete_backups);
				operationResult = BackupFileHelper.Instance().deleteFiles(
						mContextActivity, BackupFileHelper.Instance()
								.getSelectedFiles());
				break;
			}

			// Set the message that will appear after the backup / restore
			// operation is complete
			if (operationResult != null) {
				// A non-empty processor message is shown as plain text under the app name, and
				// Result stays null, so no counts are displayed. An empty message instead gives a
				// cancelled or completed title, and the counts view is shown. For example, a
				// cancelled restore with no message gets operation_cancelled formatted with the
				// restore label.
				mResultForDialog.Message = operationResult.getMessage();
				if (TextUtils.isEmpty(mResultForDialog.Message)) {
					if (operationResult.getCancelled()) {
						mResultForDialog.Title = String.format(mContextActivity
								.getString(R.string.operation_cancelled),
								operationName);
					} else {
						mResultForDialog.Title = String.format(mContextActivity
								.getString(R.string.operation_completed),
								operationName);
					}
					mResultForDialog.Result = operationResult;
				} else {
					mResultForDialog.Title = mContextActivity
							.getString(R.string.app_name);
				}
			} else {
				// If operation result is not available, we display an
				// operation succeeded message
				mResultForDialog.Message = String.format(mContextActivity
						.getString(R.string.operation_succeeded), operationName);
			}
		} catch (ExternalSDCardException e) {
			// An SD card failure hides Send Log and offers the change-backup-folder button
			// instead.
			LogHelper.logDebug(e.getMessage());
			mResultForDialog.Title = String.format(mContextActivity
					.getString(R.string.operation_failed), operationName);
			mResultForDialog.Message = e.getMessage();
			mSuccess = false;
			mShowSendLogButton = false;
			mShowBackupFolderSettingsButton = true;
		} catch (BackupRestoreException e) {
			// The exception decides whether Send Log is allowed, and it may carry a settings
			// screen to offer as a button.
			LogHelper.logDebug(e.getMessage());
			mResultForDialog.Title = String.format(mContextActivity
					.getString(R.string.operation_failed), operationName);
			mResultForDialog.Message = e.getMessage();
			mSuccess = false;
			mShowSendLogButton = e.allowSendLogs();
			mSettingsButtonIntent = e.SettingsIntent;
			mSettingsButtonText = e.SettingsName;
		} catch (CustomException e) {
			LogHelper.logDebug(e.getMessage());
			mResultForDialog.Title = String.format(mContextActivity
					.getString(R.string.operation_failed), operationName);
			mResultForDialog.Message = e.getMessage();
			mSuccess = false;
		} finally {
			// Close the progress dialog when backup / restore is done
			try {
				// Dismiss the progress dialog if it is still showing
				if (mProgressDialog != null && mProgressDialog.isShowing() &&
						mContextActivity.stillExists()) {
					mProgressDialog.dismissManually();
				}
			} catch (Exception e) {
				LogHelper.logError("Could not dismiss ProgressDialog", e);
			}

			// Remove ourselves as listeners because we no longer need to know
			// if parent activity was destroyed
			mContextActivity.removeActivityDestroyedListener(this);
		}

		// Inform Handler that processing is complete
		mHandler.sendEmptyMessage(0);
	}

	/**
	 * These setters must be called before performAction, because run() reads the fields on the
	 * worker thread.
	 */
	public void setCheckDuplicatesDuringRestore(
			boolean checkDuplicatesDuringRestore) {
		mCheckDuplicatesDuringRestore = checkDuplicatesDuringRestore;
	}

	public void setContactNumbers(ContactNumbers contactNumbers) {
		mContactNumbers = contactNumbers;
	}

	public void setMinimumDateForRestore(long minimumDateForRestore) {
		mMinimumDateForRestore = minimumDateForRestore;
	}

	public void setRecordsToSkipForRestore(int recordsToSkip) {
		mRecordsToSkipForRestore = recordsToSkip;
	}

	/**
	 * A failure to start help is logged and not rethrown, so a dialog button click cannot crash
	 * the activity.
	 */
	protected void openHelp(Context context) {
		try {
			context.startActivity(createHelpActivityIntent(context));
		} catch (Exception e) {
			LogHelper.logError("Could not open help", e);
		}
	}

	/**
	 * Runs after a successful restore. If the restored file's folder differs, ignoring case, from
	 * the configured backup folder, is writable, and the prompt is not disabled, the user is asked
	 * whether to adopt that folder. Otherwise, or after either answer, performActionsAfterRestore
	 * runs.
	 */
	private void askForChangingBackupFolder() {
		final String restoreFolder = BackupFileHelper.Instance()
				.getCurrentBackupFile().getFolder();

		if (!PreferenceHelper.getBooleanPreference(mContextActivity,
				"disable_restore_folder_dialog")
				&& !restoreFolder.equalsIgnoreCase(BackupFileHelper
						.Instance().getBackupFolder(mContextActivity))
				&& new File(restoreFolder).canWrite()) {
			AlertDialogHelper
					.DisplayMessageWithCheckBox(
							mContextActivity,
							mContextActivity
									.getString(R.string.restored_from_non_default_folder),
							R.string.button_yes,
							new AlertDialogHelper.CheckboxDialogOnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int whichButton,
										boolean checkBoxChecked) {
									// Update the backup folder
									PreferenceHelper
											.setStringPreference(
													mContextActivity,
													"Backup Folder",
													restoreFolder);

									// If Do not remind me was checked then
									// update that preference
									if (checkBoxChecked) {
										PreferenceHelper
												.setBooleanPreference(
														mContextActivity,
														"disable_restore_folder_dialog",
														true);
									}

									performActionsAfterRestore(mContextActivity);
								}
							}, R.string.button_no,
							new AlertDialogHelper.CheckboxDialogOnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int whichButton,
										boolean checkBoxChecked) {
									// If Do not remind me was checked then
									// update that preference
									if (checkBoxChecked) {
										PreferenceHelper
												.setBooleanPreference(
														mContextActivity,
														"disable_restore_folder_dialog",
														true);
									}

									performActionsAfterRestore(mContextActivity);
								}
							}, R.string.do_not_remind, false);
		} else {
			performActionsAfterRestore(mContextActivity);
		}
	}

	// Create handler that will receive the results of the backup or restore
	// operation
	private void createHandler() {
		// The handler is built once and then reused for later performAction calls on the same
		// instance.
		if (mHandler == null) {
			mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// If the activity is finishing, all messages are dropped, so no dialog is
					// shown on a closing window.
					if (mContextActivity.isFinishing()) {
						return;
					}

					// Message 0 signals completion. Common.MessageHasBundle carries progress text
					// in its bundle, and any other what value is treated as a string resource id
					// for the progress message.
					if (msg.what == 0) {
						// If operation was successful, populate header with
						// success message. Else, display the exact error.
						AlertDialog.Builder successMessageBuilder;
						if (mSuccess) {
							successMessageBuilder = new AlertDialog.Builder(
									mContextActivity)
									.setIcon(R.drawable.ic_home)
									.setTitle(mResultForDialog.Title)
									.setPositiveButton(
											R.string.button_close,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													// A backup shows the storage warning and then
													// refreshes. A restore goes through the folder
													// question. Every other operation refreshes only for
													// RemoveConversation and finishes the activity when
													// asked; mCloseActivityWhenDone is never applied to
													// Backup or Restore.
													if (mFileOperation == FileOperation.Backup) {
														warnAboutInternalStorageCard();
														if (mViewRefresher != null) {
															mViewRefresher.refreshView();
														}
													} else if (mFileOperation == FileOperation.Restore) {
														askForChangingBackupFolder();
													} else {
														if (mFileOperation == FileOperation.RemoveConversation) {
															if (mViewRefresher != null) {
																mViewRefresher.refreshView();
															}
														}
														if (mCloseActivityWhenDone) {
															mContextActivity
																	.finish();
														}
													}
													// Reset this value once the
													// dialog has been confirmed
													mFileOperation = FileOperation.None;
												}
											});

							// If operation result is set, display it as details
							if (mResultForDialog.Result != null) {
								// The view shows the successful, failed and total counts from the
								// OperationResult. A light background is set unless the dark theme
								// preference is on.
								final View operationResultView = (LayoutInflater
										.from(mContextActivity)).inflate(
										R.layout.operation_result_dialog, null);

								TextView tv = (TextView) operationResultView
										.findViewById(R.id.operation_result_dialog_successful_textview);
								tv.setText(mResultForDialog.Result
										.getSuccessful().toString());
								tv = (TextView) operationResultView
										.findViewById(R.id.operation_result_dialog_failed_textview);
								tv.setText(mResultForDialog.Result.getFailed()
										.toString());
								tv = (TextView) operationResultView
										.findViewById(R.id.operation_result_dialog_total_textview);
								tv.setText(mResultForDialog.Result.getTotal()
										.toString());

								successMessageBuilder.setView(operationResultView);
								
								if (!PreferenceHelper.getBooleanPreference(
										mContextActivity,
										"use_dark_theme")) {
									int color = mContextActivity.getResources().getColor(
		            						android.R.color.background_light);
									operationResultView.setBackgroundColor(color);
								}
							} else {
								// Else set the text message
								successMessageBuilder
										.setMessage(mResultForDialog.Message);
							}
							
							successMessageBuilder.create().show();

						} else {
							AlertDialog.Builder messageBoxBuilder = new AlertDialog.Builder(
									mContextActivity)
									.setIcon(R.drawable.ic_home)
									.setTitle(mResultForDialog.Title)
									.setMessage(mResultForDialog.Message)
									.setPositiveButton(R.string.button_ok,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
												}
											});
							// Add negative button
							if (mShowBackupFolderSettingsButton) {
								messageBoxBuilder
										.setNegativeButton(
												R.string.change_backup_folder,
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int whichButton) {
														// The folder dialog's callback is empty, so the
														// chosen folder is not used here.
														BackupFileHelper.Instance()
																.showBackupFolderDialog(
																		mContextActivity,
																		null,
																		new IStringCallBack() {
																			@Override
																			public void invoke(
																					String result) {
																			}
																		});
													}
												});
							} else if (mSettingsButtonIntent != null) {
								messageBoxBuilder
										.setNegativeButton(
												mSettingsButtonText,
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int whichButton) {
														try {
															mContextActivity
																	.startActivity(mSettingsButtonIntent);
														} catch (Exception ex) {
															LogHelper
																	.logError(
																			"Could not start "
																					+ mSettingsButtonText
																					+ " activity",
																			ex);
														}
													}
												});
							} else {
								messageBoxBuilder
										.setNegativeButton(
												R.string.button_help,
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int whichButton) {
														openHelp(mContextActivity);
													}
												});
								if (mShowSendLogButton) {
									messageBoxBuilder
											.setNeutralButton(
													R.string.send_log,
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int whichButton) {
															LogHelper
																	.sendLogs(mContextActivity);
														}
													});
								}
							}

							// Display the error message and reset
							// mFileOperation
							messageBoxBuilder.create().show();
							// On failure the reset happens at once, because the OK button does
							// nothing.
							mFileOperation = FileOperation.None;
						}
						
						// Vibrate (alert) user if backup / restore is completed
						// and "Disable vibration" has not been checked, only if
						// sound profile is not set to silent
						if (!PreferenceHelper.getBooleanPreference(mContextActivity,
							"Disable Vibration") &&
							((AudioManager) mContextActivity.getSystemService(Context.AUDIO_SERVICE))
								.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
							Vibrator vibrateService = (Vibrator) mContextActivity.getSystemService(Context.VIBRATOR_SERVICE);
					        vibrateService.vibrate(100); // Vibrate for 100 milliseconds
						}
					} else if (msg.what == Common.MessageHasBundle) {
						// Progress updates only replace the text of the dialog that is already
						// showing.
						mProgressDialog.setMessage(Common
								.getStringFromMessage(msg));
					} else {
						mProgressDialog.setMessage(mContextActivity.getString(msg.what));
					}
				}
			};
		}
	}

	/**
	 * Shown after a successful backup unless "disable_internal_storage_warning" is set. OK with
	 * the checkbox ticked sets that preference. Help opens a help web page in a viewer activity.
	 */
	private void warnAboutInternalStorageCard() {
		if (!PreferenceHelper.getBooleanPreference(mContextActivity,
				"disable_internal_storage_warning")) {
			AlertDialogHelper.DisplayMessageWithCheckBox(mContextActivity,
					mContextActivity.getString(R.string.internal_storage_warning),
					R.string.button_ok, new AlertDialogHelper.CheckboxDialogOnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton, boolean checkBoxChecked) {
							// If Do not remind me was checked then update that
							// preference
							if (checkBoxChecked) {
								PreferenceHelper
										.setBooleanPreference(
												mContextActivity,
												"disable_internal_storage_warning",
												true);
							}
						}
					}, R.string.button_help,
					new AlertDialogHelper.CheckboxDialogOnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton, boolean checkBoxChecked) {
							Uri uri = Uri.parse("http://help.example/misc/faqs-about-sms-backup-restore#q3");
							mContextActivity.startActivity(new Intent(Intent.ACTION_VIEW,
									uri));
						}
					}, R.string.do_not_remind, false);
		}
	}

	/**
	 * Holds the worker's result text and counts. A new one is made at each run() and read by the
	 * handler after completion.
	 */
	private class ResultForDialog {
		public String Message;
		public OperationResult Result;
		public String Title;
	}
}
