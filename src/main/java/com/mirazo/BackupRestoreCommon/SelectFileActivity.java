/*
 * Lets the user browse folders of backup XML files, either on the file system or in an Android
 * document tree, and then send, restore or view a chosen file, or return a chosen folder to the
 * caller. onCreate picks an operation mode from the intent, and every folder change goes through
 * setCurrentFolder, which starts a FileLoadTask whose result fills the list through
 * setupDataInAdapter. Files that arrive from outside, through an intent URI or the system document
 * picker, are first copied into the backup folder by retrieveContent, then checked by FileVerifier
 * off the UI thread, and finally routed by processSelectedFile according to the mode. The mode,
 * the current folder and the list of temporary copies are static, so every instance shares them
 * and they outlive a single activity; the copies are deleted in onDestroy.
 */
package com.mirazo.BackupRestoreCommon;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.mirazo.Common.AlertDialogHelper;
import com.mirazo.Common.CustomException;
import com.mirazo.Common.LogHelper;
import com.mirazo.Common.NonDismissingAlertDialog;
import com.mirazo.Common.PreferenceHelper;
import com.mirazo.Common.SdkHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Subclasses supply the XSL file name attached when sending and the intent that opens the viewer.
 * They may also override allowRestore and the two view-holder hooks to adjust or block the restore
 * dialog.
 */
public abstract class SelectFileActivity
	extends FileListActivityBase
{
	// Constants
	public static String InitialFolderExtraName = "InitialFolder";

	/**
	 * Passed as the format argument of the email_instructions string, for both small and large
	 * files.
	 */
	private static final String mEmailInstructionsUri = "http://help.example/tips/how-to-view-or-edit-the-sms-and-call-logs-backup-files-on-a-computer";

	// Static Variables
	private static int mFileOperation;
	private static String CurrentFolder = "";
	/**
	 * Full paths of the attachment copies made by retrieveContent. The list is static, so copies
	 * made by any instance are removed when one is destroyed.
	 */
	private static List<String> mTemporaryFilesToDelete = new ArrayList<String>();

	// Member Variables
	private String mInitialFile;
	private ImageButton mUpFolderButton;
	private TextView mCurrentFolderTextView;
	/**
	 * Latest load task started by setCurrentFolder or by the search prompt; the progress dialog's
	 * cancel listener cancels only this one.
	 */
	private FileLoadTask mFileLoadTask;
	/**
	 * Title string for the mode, which is also shown as the message when a selection is not a
	 * usable file. It is 0 in the received-file mode, and processSelectedFile then logs instead of
	 * showing a message.
	 */
	private int mTitleResourceId;

	@Override
	@SuppressLint("InlinedApi")
	public void onCreate(
		Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.select_file_activity);

		Intent intent = this.getIntent();

		Uri fileUri = intent.getData();

		LogHelper.logDebug("Select File Activity Received Intent Uri: " + fileUri);

		String initialFolder = "";

		if (fileUri == null)
		{
			// Without a data URI the caller chooses the mode through the FileOperation extra. A
			// missing extra gives 0, which hits the default case, so onCreate returns having only
			// set the content view.
			mFileOperation = intent.getIntExtra("FileOperation", FileOperation.None);

			initialFolder = intent.getStringExtra(SelectFileActivity.InitialFolderExtraName);
		}
		else
		{
			// processIntentDataUri starts a FileVerifier before the mode is set to AskViewRestore
			// below. Its onPostExecute runs on the UI thread only after onCreate returns, so it sees
			// AskViewRestore and asks whether to restore or view.
			initialFolder = this.processIntentDataUri(fileUri);

			mFileOperation = FileOperation.AskViewRestore;
		}

		// File operations: 1 = send, 2 = restore, 3 = view, 9 = select folder, 10 = file received in intent
		switch (mFileOperation)
		{
			case FileOperation.Email:
			{
				mTitleResourceId = R.string.send_file;
				break;
			}
			case FileOperation.Restore:
			{
				mTitleResourceId = R.string.restore_backup;
				break;
			}
			case FileOperation.View:
			{
				mTitleResourceId = R.string.view_backup;
				break;
			}
			case FileOperation.SelectFolder:
			{
				mTitleResourceId = R.string.select_a_folder;
				break;
			}
			case FileOperation.AskViewRestore:
			{
				mTitleResourceId = 0;
				break;
			}
			default:
			{
				return;
			}
		}

		// AskViewRestore has no title resource of its own, so the app name is shown instead.
		if (mFileOperation == FileOperation.AskViewRestore)
		{
			this.setTitle(R.string.app_name);
		}
		else
		{
			this.setTitle(mTitleResourceId);
		}

		mBackupFiles = new BackupFileListResult();
		// The list starts empty; FileLoadTask replaces mBackupFiles and setupDataInAdapter refills
		// the adapter from it.
		mAdapter = new BackupFileListAdapter(this, R.layout.file_list_item_single, mBackupFiles.Files,
			(mFileOperation != FileOperation.SelectFolder));

		this.setListAdapter(mAdapter);

		mCurrentFolderTextView = (TextView) this.findViewById(R.id.select_file_activity_current_folder_textview);
		mUpFolderButton = (ImageButton) this.findViewById(R.id.select_file_activity_up_button);

		mUpFolderButton.setOnClickListener(new View.OnClickListener()
		{
			@SuppressLint("NewApi")
			public void onClick(
				View v)
			{
				// Document tree folders (Lollipop and above) are navigated through their encoded URI
				if (SdkHelper.hasLollipop())
				{
					// A tree URI keeps its folder path URL-encoded inside the string, so going up
					// means cutting the string rather than asking the file system.
					if (SelectFileActivity.CurrentFolder.startsWith("content://"))
					{
						// Find the last encoded folder separator ('/' or ':')
						int folderSeparatorIndex = SelectFileActivity.CurrentFolder.lastIndexOf("%2F");

						// Example: for a folder ending in primary%3ABackups%2FSMS, the last %2F is
						// found and the parent ends in primary%3ABackups. With no %2F the cut is
						// made after the %3A, so primary%3ABackups becomes primary%3A.
						if (folderSeparatorIndex < 0)
						{
							folderSeparatorIndex = SelectFileActivity.CurrentFolder.lastIndexOf("%3A");

							if (folderSeparatorIndex > 0)
							{
								// Adding 3 moves the cut past the three characters of %3A, so the
								// parent keeps the encoded colon.
								folderSeparatorIndex = folderSeparatorIndex + 3;
							}
						}

						// An index of 0 or less means no separator was found, and the click then
						// does nothing.
						if (folderSeparatorIndex > 0)
						{
							String parentFolderPath = SelectFileActivity.CurrentFolder.substring(0, folderSeparatorIndex);

							try
							{
								DocumentFile parentFolder = BackupFileHelper
									.Instance().getDocumentFileFromTreeUri(SelectFileActivity.this, parentFolderPath);

								// The folder is switched only when the helper can open the cut URI
								// as a document; any exception leaves the current folder
								// unchanged.
								if (parentFolder != null)
								{
									SelectFileActivity.this.setCurrentFolder(parentFolderPath);
								}
							}
							catch (Exception ex)
							{
								LogHelper.logError("Could not switch to folder: " + parentFolderPath, ex);
							}
						}

						// Tree URIs never fall through to the File-based branch below.
						return;
					}
				}

				// File system folder
				File currentFolder = new File(SelectFileActivity.CurrentFolder);
				// getParent returns null at the root, and there the button does nothing.
				String parent = currentFolder.getParent();

				if (parent != null)
				{
					SelectFileActivity.this.setCurrentFolder(parent);
				}
			}
		});

		final ListView listView = this.getListView();

		// Single choice mode lets the OK button read the checked row through
		// getCheckedItemPosition.
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(
				AdapterView<?> parent,
				View view,
				int position,
				long id)
			{
				BackupFile file = SelectFileActivity.this.mAdapter.getItem(position);

				if (file != null)
				{
					// Tapping a folder only navigates, while tapping a file acts on it right away.
					// In select-folder mode a file tap therefore also returns the current folder.
					if (file.isFolder())
					{
						SelectFileActivity.this.setCurrentFolder(file.getFullPath());
					}
					else
					{
						SelectFileActivity.this.processSelectedFile(file);
					}
				}
			}
		});

		// Cancelling the progress dialog cancels the latest load, which in turn calls cancelSearch
		// through FileLoadTask.onCancelled.
		this.createProgressDialog(new DialogInterface.OnCancelListener()
		{
			public void onCancel(
				DialogInterface dialog)
			{
				if (SelectFileActivity.this.mFileLoadTask != null)
				{
					SelectFileActivity.this.mFileLoadTask.cancel(true);
				}
			}
		});

		// When no folder was given, or processIntentDataUri returned an empty one, listing starts
		// in the helper's backup folder.
		if (TextUtils.isEmpty(initialFolder))
		{
			this.setCurrentFolder(BackupFileHelper.Instance().getBackupFolder(this));
		}
		else
		{
			this.setCurrentFolder(initialFolder);
		}

		Button okButton = (Button) this.findViewById(R.id.select_file_activity_ok_button);

		// The OK button is shown only for choosing a folder; the other modes act on a single tap.
		if (mFileOperation == FileOperation.SelectFolder)
		{
			okButton.setText(R.string.use_folder);
		}
		else
		{
			okButton.setVisibility(View.GONE);
		}

		okButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(
				View v)
			{
				BackupFile selectedFile = null;
				int checkedPosition = listView.getCheckedItemPosition();

				// With nothing checked the position is -1 and null is passed on, which
				// processSelectedFile accepts only in select-folder mode.
				if (checkedPosition >= 0)
				{
					selectedFile = SelectFileActivity.this.mBackupFiles.Files.get(checkedPosition);
				}

				SelectFileActivity.this.processSelectedFile(selectedFile);
			}
		});

		// The system document picker is offered for restore and view on KitKat and later. The
		// request code carries the mode, so onActivityResult can restore it.
		if (SdkHelper.hasKitKat())
		{
			if ((mFileOperation == FileOperation.Restore) || (mFileOperation == FileOperation.View))
			{
				Button systemBrowserButton = (Button) this.findViewById(R.id.select_file_activity_system_browser_button);
				systemBrowserButton.setVisibility(View.VISIBLE);

				systemBrowserButton.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(
						View v)
					{
						Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
						intent.setType("text/xml");

						try
						{
							SelectFileActivity.this.startActivityForResult(intent, SelectFileActivity.mFileOperation);
						}
						catch (ActivityNotFoundException ex)
						{
							LogHelper.logError("Could not start system browser", ex);
						}
					}
				});
			}
		}
	}

	/**
	 * The menu appears only when restoring or viewing; its items just explain how to load a file
	 * from another place.
	 */
	@Override
	public boolean onCreateOptionsMenu(
		Menu menu)
	{
		// Create the actions list
		if ((mFileOperation == FileOperation.Restore) || (mFileOperation == FileOperation.View))
		{
			this.getMenuInflater().inflate(R.menu.select_file_list, menu);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(
		MenuItem item)
	{
		boolean handled = true;

		int itemId = item.getItemId();

		// Each entry shows a message formatted with the app name as its argument; any other item
		// goes to the base class.
		if (itemId == R.id.select_file_menu_dropbox)
		{
			AlertDialogHelper.DisplayMessage(this,
				String.format(this.getString(R.string.load_from_dropbox_description), this.getString(R.string.app_name)));
		}
		else if (itemId == R.id.select_file_menu_email)
		{
			AlertDialogHelper.DisplayMessage(this,
				String.format(this.getString(R.string.load_from_email_description), this.getString(R.string.app_name)));
		}
		else if (itemId == R.id.select_file_menu_google_drive)
		{
			AlertDialogHelper.DisplayMessage(this,
				String.format(this.getString(R.string.load_from_google_drive_description), this.getString(R.string.app_name)));
		}
		else
		{
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	protected void onActivityResult(
		int requestCode,
		int resultCode,
		Intent data)
	{
		// Only a successful pick that carries a data URI is acted on; otherwise the result goes
		// straight to the base class.
		if (resultCode == Activity.RESULT_OK)
		{
			if (data != null)
			{
				Uri uri = data.getData();

				if (uri != null)
				{
					LogHelper.logDebug("Received Uri: " + uri + " as result");

					// Display a Progress Dialog
					mProgressDialog.show();

					// The copy is made on the UI thread while the progress dialog is up, so the
					// dialog is dismissed right after. A failed dismissal is ignored, so the
					// picked file is still processed.
					BackupFile selectedFile = this.retrieveContent(uri);

					try
					{
						if (mProgressDialog.isShowing())
						{
							mProgressDialog.dismiss();
						}
					}
					catch (Exception ex)
					{
						// Log the error, but otherwise ignore it
						LogHelper.logError("Could not dismiss ProgressDialog", ex);
					}

					if (selectedFile == null)
					{
						AlertDialogHelper.DisplayMessage(this, this.getString(R.string.could_not_retrieve_attachment));
					}
					else
					{
						// requestCode is the mode that opened the picker (Restore or View), and this
						// constructor writes it back into the static mode, so the verified file
						// goes straight to restore or view.
						new FileVerifier(selectedFile, requestCode).execute(false);
					}
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy()
	{
		// Each copy is deleted on its own, so one failure does not stop the rest, and the list is
		// emptied afterwards either way.
		if (mTemporaryFilesToDelete.size() > 0)
		{
			for (int index = 0; index < mTemporaryFilesToDelete.size(); index++)
			{
				try
				{
					BackupFileHelper.Instance().deleteFile(this, mTemporaryFilesToDelete.get(index));
				}
				catch (IOException e)
				{
					LogHelper.logError("Could not delete file", e);
				}
			}

			mTemporaryFilesToDelete.clear();
		}

		super.onDestroy();
	}

	@Override
	protected void setupDataInAdapter()
	{
		// Set the list contents in the Adapter.
		mAdapter.clear();

		ListView listView = this.getListView();

		// Clearing the old check state keeps a row from staying checked after the list is
		// refilled.
		listView.clearChoices();

		int selectedFileIndex = 0;
		// hasEntries is true only when a non-empty list was loaded. Sorting uses the stored
		// backup_file_sort_order preference.
		boolean hasEntries = (mBackupFiles != null) && (mBackupFiles.Files != null) && (mBackupFiles.Files.size() > 0);

		if (hasEntries)
		{
			// Sort the files
			Collections.sort(mBackupFiles.Files, new BackupFileComparer(
				PreferenceHelper.getIntPreference(this, "backup_file_sort_order")));
		}

		if (hasEntries)
		{
			int size = mBackupFiles.Files.size();

			if (size > 0)
			{
				// Set the current folder path
				if (TextUtils.isEmpty(CurrentFolder))
				{
					// A search of other folders clears CurrentFolder, so the folder of the first
					// sorted file becomes current and is shown in the label.
					String folder = mBackupFiles.Files.get(0).getFolder();
					CurrentFolder = folder;

					mCurrentFolderTextView.setText(BackupFileHelper.Instance().getFolderDisplayName(folder, null));
				}
			}

			for (int index = 0; index < size; index++)
			{
				BackupFile backupFile = mBackupFiles.Files.get(index);

				mAdapter.add(backupFile);

				// Pre-select the initial file if there is one, otherwise the first file
				if ((mInitialFile != null) && (selectedFileIndex <= 0))
				{
					// Example: for files a, b and c with mInitialFile b, the index becomes 1 and
					// later rows are not compared. With no match, or a match at row 0, the index
					// stays 0 and row 0 is checked.
					if (backupFile.getFileName().equals(mInitialFile))
					{
						selectedFileIndex = index;
					}
				}
			}
		}
		else if (TextUtils.isEmpty(CurrentFolder))
		{
			// No files found and no current folder
			((TextView) listView.getEmptyView()).setText(R.string.backup_file_notfound);

			// Falling back to the backup folder starts another load. This branch runs only while
			// CurrentFolder is empty, and setCurrentFolder makes it non-empty.
			this.setCurrentFolder(BackupFileHelper.Instance().getBackupFolder(this));
		}
		else
		{
			// No files found in folder
			((TextView) listView.getEmptyView()).setText(String.format(this.getString(R.string.backup_files_not_found_in_folder),
				SelectFileActivity.CurrentFolder));
		}

		if (mAdapter != null)
		{
			// Notify the adapter so other items like checkbox get updated
			mAdapter.notifyDataSetChanged();

			// Select the selectedFileIndex item
			if (mAdapter.getCount() > 0)
			{
				// setItemChecked feeds the OK button's getCheckedItemPosition, and setSelection
				// scrolls the row into view.
				listView.setItemChecked(selectedFileIndex, true);
				listView.setSelection(selectedFileIndex);
			}
		}
	}

	@Override
	protected String getWaitMessage()
	{
		return this.getString(R.string.searching_for_backup_files);
	}

	/**
	 * Gate for the restore dialog in processSelectedFile. This version always allows it, and
	 * subclasses may override it.
	 */
	protected boolean allowRestore(
		Context context)
	{
		return true;
	}

	private void askForFileOperation(
		final BackupFile selectedFile)
	{
		// No dialog is shown once the activity is finishing.
		if (!this.isFinishing())
		{
			// Ask if file should be Restored or Viewed
			AlertDialogHelper.DisplayMessage(this,
				String.format(this.getString(R.string.ask_file_action), selectedFile.getFileName()), R.string.restore,
				new DialogInterface.OnClickListener()
				{

					public void onClick(
						DialogInterface dialog,
						int which)
					{
						// Choosing Restore or View switches the static mode and the title, then
						// re-enters processSelectedFile, which now takes the matching case.
						mFileOperation = FileOperation.Restore;

						SelectFileActivity.this.setTitle(R.string.restore_backup);
						SelectFileActivity.this.processSelectedFile(selectedFile);
					}
				}, R.string.button_view, new DialogInterface.OnClickListener()
				{
					public void onClick(
						DialogInterface dialog,
						int whichButton)
					{
						mFileOperation = FileOperation.View;

						SelectFileActivity.this.setTitle(R.string.view_backup);
						SelectFileActivity.this.processSelectedFile(selectedFile);
					}
				}, new DialogInterface.OnCancelListener()
				{
					// Dismissing the question without a choice closes the activity.
					public void onCancel(
						DialogInterface dialog)
					{
						SelectFileActivity.this.finish();
					}
				});
		}
	}

	@SuppressLint("InflateParams")
	private void displayRestoreOptionsDialog()
	{
		// Display the dialog
		final NonDismissingAlertDialog alert = NonDismissingAlertDialog.createDialog(this);

		alert.setIcon(R.drawable.ic_home);
		alert.setTitle(R.string.restore_backup);

		// Inflate the Layout and get the Button Ids
		LayoutInflater inflater = this.getLayoutInflater();
		View view = inflater.inflate(R.layout.restore_options_dialog, null);

		// The view holder gathers the dialog controls so subclasses can read or change them in the
		// two hooks.
		final RestoreFileDialogViewHolder viewHolder = new RestoreFileDialogViewHolder();

		viewHolder.RestoreAllRadioButton = (RadioButton) view.findViewById(R.id.restore_options_dialog_restore_all_radio);
		viewHolder.RestoreSinceDateRadioButton = (RadioButton) view.findViewById(R.id.restore_options_dialog_restore_since_radio);

		viewHolder.MinimumDateButton = (Button) view.findViewById(R.id.restore_options_dialog_date_button);
		viewHolder.DuplicatesCheckBox = (CheckBox) view.findViewById(R.id.restore_options_dialog_duplicates_checkbox);
		viewHolder.MmsCheckBox = (CheckBox) view.findViewById(R.id.restore_options_dialog_mms_checkbox);

		// Set the message text and set the click listener.
		BackupFile selectedFile = BackupFileHelper.Instance().getCurrentBackupFile();

		// Relies on processSelectedFile having stored the selected file in the helper before this
		// dialog opens.
		TextView selectedFileTextView = (TextView) view.findViewById(R.id.restore_options_dialog_name_textview);
		selectedFileTextView.setText(selectedFile.getFileName());

		// The since date defaults to one month before now, and the picker callback and the OK
		// handler share it.
		final GregorianCalendar date = new GregorianCalendar();
		date.add(Calendar.MONTH, -1);

		viewHolder.MinimumDateButton.setText(DateFormat.getDateFormat(this).format(date.getTime()));
		viewHolder.MinimumDateButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(
				View v)
			{
				try
				{
					DatePickerDialog datePickerDialog = new DatePickerDialog(SelectFileActivity.this,
						new DatePickerDialog.OnDateSetListener()
						{
							@Override
							public void onDateSet(
								DatePicker view,
								int year,
								int monthOfYear,
								int dayOfMonth)
							{
								// Only year, month and day change; the time of day stays as it was
								// when the dialog was built.
								date.set(year, monthOfYear, dayOfMonth);

								viewHolder.MinimumDateButton.setText(DateFormat.getDateFormat(SelectFileActivity.this).format(date
									.getTime()));
							}
						}, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));

					datePickerDialog.show();
				}
				catch (Exception ex)
				{
					LogHelper.logError("Could not updateDate in picker", ex);
				}
			}
		});

		// The date button stays hidden until the since option is checked, through the listener
		// below.
		viewHolder.MinimumDateButton.setVisibility(View.GONE);

		viewHolder.RestoreSinceDateRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(
				CompoundButton buttonView,
				boolean isChecked)
			{
				viewHolder.MinimumDateButton.setVisibility(isChecked ? View.VISIBLE : View.GONE);
			}
		});

		viewHolder.DuplicatesCheckBox.requestFocus();

		// This subclass hook runs after the default controls are set, so it can override them.
		this.processViewHolderBeforeShowingRestoreDialog(viewHolder);

		alert.setView(view);

		// Set the Ok button
		alert.setButton(AlertDialog.BUTTON_POSITIVE, this.getText(R.string.button_ok), new DialogInterface.OnClickListener()
		{
			public void onClick(
				DialogInterface dialog,
				int whichButton)
			{
				// The second hook runs before the radio buttons are read, so a subclass can still
				// change them.
				SelectFileActivity.this.processViewHolderBeforeRestore(viewHolder);

				// -1 means no minimum date. Otherwise the chosen day is rebuilt as a new calendar
				// at local midnight, dropping the time of day kept in date, and passed as epoch
				// milliseconds.
				if (viewHolder.RestoreAllRadioButton.isChecked())
				{
					// Start the restore task
					SelectFileActivity.this.performRestore(viewHolder.DuplicatesCheckBox.isChecked(), -1);
				}
				else
				{
					// Start the restore task
					SelectFileActivity.this.performRestore(viewHolder.DuplicatesCheckBox.isChecked(),
						(new GregorianCalendar(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH)))
							.getTimeInMillis());
				}

				// The non-dismissing dialog is closed explicitly once the restore has been
				// started.
				if (alert.isShowing())
				{
					alert.dismissManually();
				}
			}
		});

		alert.show();
	}

	private String getContentName(
		ContentResolver resolver,
		Uri uri)
	{
		String fileName = null;
		Cursor cursor = null;

		try
		{
			// Only the provider's _display_name column is read. A failure or an empty cursor
			// leaves the name null, and the cursor is always closed in finally.
			cursor = resolver.query(uri, new String[] { "_display_name" }, null, null, null);

			if ((cursor != null) && cursor.moveToFirst())
			{
				fileName = cursor.getString(0);

				if (fileName != null)
				{
					// Use only the last segment of the display name as the file name
					fileName = new File(fileName).getName();

					// Example: a display name of backups/sms.xml becomes sms.xml. A name that
					// reduces to . or .. does not name a file inside the backup folder, so null is
					// returned and retrieveContent gives up.
					if (fileName.equals(".") || fileName.equals(".."))
					{
						fileName = null;
					}
				}
			}
			else
			{
				LogHelper.logDebug("Could not retrieve file name for attachment: " + uri);
			}
		}
		catch (Exception ex)
		{
			LogHelper.logError("Could not retrieve file name for attachment: " + uri, ex);
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}

		return fileName;
	}

	private void performRestore(
		boolean checkDuplicates,
		long minimumDate)
	{
		// The runner receives the date limit and the duplicate check before performAction starts
		// the restore.
		TaskRunner runner = this.createTaskRunner();

		runner.setMinimumDateForRestore(minimumDate);
		runner.setCheckDuplicatesDuringRestore(checkDuplicates);

		runner.performAction(FileOperation.Restore, false);
	}

	private String processIntentDataUri(
		Uri fileUri)
	{
		// The folder defaults to the parent of the URI path; for content URIs it is replaced by
		// the backup folder the copy is written to.
		String initialFolder = (new File(fileUri.getPath())).getParentFile().getPath();

		// Content URIs are copied into the backup folder first. Other schemes are treated as a
		// path on the file system, with the last path segment as the file name.
		if (fileUri.getScheme().equals("content"))
		{
			// Retrieve the file from content URI
			BackupFile backupFile = this.retrieveContent(fileUri);

			// If the copy failed, the user is told and the activity finishes when the message is
			// confirmed.
			if (backupFile == null)
			{
				AlertDialogHelper.DisplayMessage(this, this.getString(R.string.could_not_retrieve_attachment),
					new DialogInterface.OnClickListener()
					{
						public void onClick(
							DialogInterface dialog,
							int which)
						{
							SelectFileActivity.this.finish();
						}
					});
			}
			else
			{
				// mInitialFile lets setupDataInAdapter check the received file once its folder has
				// been listed.
				this.mInitialFile = backupFile.getFileName();
				initialFolder = backupFile.getFolder();

				// Process the file
				(new FileVerifier(backupFile)).execute(false);
			}
		}
		else
		{
			this.mInitialFile = fileUri.getLastPathSegment();

			BackupFile backupFile = new BackupFile(initialFolder, this.mInitialFile);

			// Process the file
			(new FileVerifier(backupFile)).execute(false);
		}

		return initialFolder;
	}

	private void processSelectedFile(
		BackupFile selectedFile)
	{
		// Outside select-folder mode only a real file is accepted, and the mode's title string
		// doubles as the hint shown to the user.
		if (((mFileOperation != FileOperation.SelectFolder) && ((selectedFile == null) || selectedFile.isFolder())))
		{
			// Not a valid file selected. Display a message
			if (mTitleResourceId == 0)
			{
				LogHelper.logError("Can't process selected File. mFileOperation=" + mFileOperation + ", selectedFile="
					+ selectedFile);
			}
			else
			{
				AlertDialogHelper.DisplayMessage(this, this.getString(mTitleResourceId));
			}

			return;
		}

		// The choice is stored in the shared helper, where the restore dialog and sendEmail read
		// it back.
		BackupFileHelper.Instance().setCurrentBackupFile(selectedFile);

		// AskViewRestore has no case here; FileVerifier sends such files through
		// askForFileOperation, which first switches the mode to Restore or View.
		switch (mFileOperation)
		{
			case FileOperation.Email:
			{
				this.sendEmail();

				break;
			}
			case FileOperation.Restore:
			{
				if (this.allowRestore(this))
				{
					this.displayRestoreOptionsDialog();
				}

				break;
			}
			case FileOperation.View:
			{
				this.startViewer(selectedFile);

				break;
			}
			case FileOperation.SelectFolder:
			{
				Intent intent = new Intent();

				// Select-folder mode returns the current folder as the result data, not the
				// checked row.
				intent.setData(Uri.parse(SelectFileActivity.CurrentFolder));

				this.setResult(Activity.RESULT_OK, intent);

				this.finish();

				break;
			}
		}
	}

	private BackupFile retrieveContent(
		Uri uri)
	{
		BackupFile fileToReturn = null;

		ContentResolver resolver = this.getContentResolver();

		String fileName = this.getContentName(resolver, uri);

		// An empty or rejected display name makes the method return null without copying anything.
		if (!TextUtils.isEmpty(fileName))
		{
			String folder = BackupFileHelper.Instance().getBackupFolder(this);

			fileToReturn = new BackupFile(folder, fileName);

			// Generate a new file name if file already exists
			while (BackupFileHelper.Instance().backupExists(this, fileToReturn.getFullPath()))
			{
				// Example: if sms.xml exists the copy is renamed new_sms.xml, then
				// new_new_sms.xml, until the name is free.
				fileToReturn.setFileName("new_" + fileToReturn.getFileName());
			}

			InputStream attachment = null;
			OutputStream outputStream = null;

			try
			{
				attachment = resolver.openInputStream(uri);

				if (attachment != null)
				{
					if (SdkHelper.hasLollipop())
					{
						// In a document tree the file is created first, and createOutputStream
						// then opens it by its full path.
						if (folder.startsWith("content://"))
						{
							// Create the output file in the document tree
							DocumentFile documentFolder = BackupFileHelper.Instance().getDocumentFileFromTreeUri(this, folder);
							documentFolder.createFile("text/xml", fileToReturn.getFileName());
						}
					}

					outputStream = BackupFileHelper.Instance().createOutputStream(this, fileToReturn.getFullPath());

					// Listed as soon as it exists, so a partial copy is deleted with the others
					mTemporaryFilesToDelete.add(fileToReturn.getFullPath());

					byte buffer[] = new byte[1024];
					int bytesRead;

					// read returns -1 at the end of the stream, which ends the copy in 1024-byte
					// chunks.
					while ((bytesRead = attachment.read(buffer)) > 0)
					{
						outputStream.write(buffer, 0, bytesRead);
					}

					outputStream.close();

					attachment.close();

					return fileToReturn;
				}
				else
				{
					LogHelper.logDebug("Could not retrieve file from null attachment");
				}
			}
			catch (Exception ex)
			{
				// Any error while opening or copying is logged, and null is returned.
				LogHelper.logError("Could not retrieve file from attachment", ex);
			}
			finally
			{
				// After an error the streams are still open; closing a closed one does nothing
				try
				{
					if (outputStream != null)
					{
						outputStream.close();
					}
					if (attachment != null)
					{
						attachment.close();
					}
				}
				catch (IOException ex)
				{
				}
			}
		}

		return null;
	}

	@TargetApi(Build.VERSION_CODES.DONUT)
	private void sendEmail()
	{
		// Multiple streams are used so the XSL file can be sent along with the backup.
		Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, this.getString(R.string.app_name) + " " + this.getString(R.string.backup));

		String backupFileName = BackupFileHelper.Instance().getDirectFilePath(this,
			BackupFileHelper.Instance().getCurrentBackupFile().getFullPath());
		File backupFile = new File(backupFileName);

		if (!backupFile.canRead())
		{
			AlertDialogHelper.DisplayMessage(this, this.getString(R.string.send_file_read_failed));
		}
		else
		{
			ArrayList<Uri> uris = new ArrayList<Uri>();
			uris.add(Uri.parse("file://" + backupFileName));

			String xslFilePath = BackupFileHelper.Instance().getDirectFilePath(
				this,
				(new BackupFile(BackupFileHelper.Instance().getBackupFolder(this), this.getXslFileName())).getFullPath());
			File xslFile = new File(xslFilePath);

			// The XSL file named by the subclass is attached only if it exists in the backup
			// folder.
			if (xslFile.exists())
			{
				uris.add(Uri.parse("file://" + xslFilePath));
			}

			sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

			sendIntent.setType("text/xml");

			// Files larger than 20 MB get a size warning
			if (backupFile.length() > 20971520L)
			{
				String additionalMessage = String.format(this.getString(R.string.large_email_check_info),
					"\"" + BackupFileHelper.Instance().getCurrentBackupFile().getFileName() + "\"");

				// Add instructions on viewing the file
				sendIntent
					.putExtra(
						Intent.EXTRA_TEXT,
						additionalMessage
							+ "\n\n"
							+ String.format(this.getString(R.string.email_instructions),
								SelectFileActivity.mEmailInstructionsUri));

				// With the warning disabled the send starts at once. Otherwise OK sends, and if
				// do_not_remind was ticked it stores the preference so later large files skip the
				// dialog. Cancel has no listener and sends nothing.
				if (PreferenceHelper.getBooleanPreference(this, "disable_large_file_warning"))
				{
					this.SendIntent(sendIntent);
				}
				else
				{
					AlertDialogHelper.DisplayMessageWithCheckBox(this, additionalMessage, R.string.button_ok,
						new AlertDialogHelper.CheckboxDialogOnClickListener()
						{
							public void onClick(
								DialogInterface dialog,
								int whichButton,
								boolean checkBoxChecked)
							{
								if (checkBoxChecked)
								{
									PreferenceHelper.setBooleanPreference(SelectFileActivity.this, "disable_large_file_warning", true);
								}

								SelectFileActivity.this.SendIntent(sendIntent);
							}
						}, R.string.button_cancel, null, R.string.do_not_remind, false);
				}
			}
			else
			{
				// Add instructions on viewing the file
				sendIntent.putExtra(Intent.EXTRA_TEXT,
					String.format(this.getString(R.string.email_instructions), SelectFileActivity.mEmailInstructionsUri));

				this.SendIntent(sendIntent);
			}
		}
	}

	protected abstract String getXslFileName();

	@Override
	protected void loadDataFromProvider()
		throws CustomException
	{
		// Uses FileLoadTask to do the actual loading.
	}

	/**
	 * Empty hook, called after the restore dialog controls are set up and before the dialog is
	 * shown.
	 */
	protected void processViewHolderBeforeShowingRestoreDialog(
		RestoreFileDialogViewHolder viewHolder)
	{
	}

	protected void processViewHolderBeforeRestore(
		RestoreFileDialogViewHolder viewHolder)
	{
	}

	private void SendIntent(
		Intent sendIntent)
	{
		try
		{
			// The chooser lets the user pick the app that sends; an ActivityNotFoundException is
			// only logged.
			startActivity(Intent.createChooser(sendIntent, getText(R.string.menu_send)));
		}
		catch (ActivityNotFoundException ex)
		{
			LogHelper.logError("Could not create chooser", ex);
		}
	}

	private void setCurrentFolder(
		String folder)
	{
		// Every folder change, including the first one in onCreate, starts a fresh
		// specified-folder load. CurrentFolder is set before loading, so the up button and the
		// select-folder result see the new value at once.
		CurrentFolder = folder;

		// -- Initialize the Loading of Data from Provider
		mFileLoadTask = new FileLoadTask(FileLoadTask.ModeShowSpecifiedFolderFiles, CurrentFolder);
		mFileLoadTask.execute(false);
	}

	private void startViewer(
		BackupFile selectedFile)
	{
		try
		{
			Intent intent = this.createViewerIntent();

			// The file travels as the CurrentBackupFile extra of the intent built by the subclass;
			// any failure to start is only logged.
			intent.putExtra("CurrentBackupFile", selectedFile);

			startActivity(intent);
		}
		catch (Exception ex)
		{
			LogHelper.logError("Could not open ContactView", ex);
		}
	}

	@Override
	protected void notifyDataSetChanged()
	{
		mAdapter.notifyDataSetChanged();
	}

	protected abstract Intent createViewerIntent();

	private class FileLoadTask
		extends
		AsyncTask<Boolean, Boolean, Boolean>
	{
		// Constants
		public static final int ModeShowDefaultFolderFiles = 1;
		public static final int ModeShowSpecifiedFolderFiles = 2;
		public static final int ModeSearchForFiles = 3;

		// Member Variables
		private int mMode;
		/**
		 * Null in search mode, which also keeps onPostExecute from updating the folder label.
		 */
		private String mSpecifiedFolder;

		public FileLoadTask(
			int mode,
			String specifiedFolder)
		{
			mMode = mode;
			mSpecifiedFolder = specifiedFolder;
		}

		@Override
		protected Boolean doInBackground(
			Boolean... searchForOtherFiles)
		{
			try
			{
				BackupFileListResult backupFilesList = null;

				switch (mMode)
				{
					case ModeShowDefaultFolderFiles:
					{
						backupFilesList = BackupFileHelper.Instance().getBackupFilesInDefaultFolder(SelectFileActivity.this, true);

						break;
					}
					case ModeShowSpecifiedFolderFiles:
					{
						backupFilesList = BackupFileHelper.Instance().getBackupFilesInFolder(SelectFileActivity.this,
							mSpecifiedFolder, true);

						break;
					}
					case ModeSearchForFiles:
					{
						backupFilesList = BackupFileHelper.Instance().getBackupFilesInOtherFolders(SelectFileActivity.this);
						break;
					}
				}

				// A cancelled load leaves the previous list in place.
				if (!this.isCancelled())
				{
					SelectFileActivity.this.mBackupFiles = backupFilesList;
				}

				return SelectFileActivity.this.mBackupFiles.HasFiles;
			}
			catch (Exception ex)
			{
				// The message is left in the base class's mErrorMessage, and false is returned as
				// if no files were found.
				SelectFileActivity.this.mErrorMessage = ex.getMessage();

				return false;
			}
		}

		/**
		 * Cancelling the task also stops the search in the shared helper singleton.
		 */
		@SuppressLint("NewApi")
		@Override
		protected void onCancelled()
		{
			// Cancel the search
			BackupFileHelper.Instance().cancelSearch();

			super.onCancelled();
		}

		@Override
		protected void onPostExecute(
			Boolean hasFiles)
		{
			super.onPostExecute(hasFiles);

			if (mSpecifiedFolder != null)
			{
				// Update the Current Folder
				SelectFileActivity.this.mCurrentFolderTextView.setText(BackupFileHelper.Instance().getFolderDisplayName(
					mSpecifiedFolder, null));
			}

			// When a default-folder load finds nothing outside select-folder mode, the user is
			// asked whether to search other folders. Yes clears CurrentFolder and starts a search
			// load, and No processes the empty result. Every other outcome goes straight to
			// mDataLoadResultProcessor.
			if (!hasFiles && (mMode == ModeShowDefaultFolderFiles))
			{
				if ((mMode == ModeShowDefaultFolderFiles) && !hasFiles && (mFileOperation != FileOperation.SelectFolder))
				{
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							// no files found in last folder. Search other folders?
							AlertDialogHelper.DisplayMessage(SelectFileActivity.this, String.format(
								SelectFileActivity.this.getString(R.string.backup_file_notfound_search_more),
								BackupFileHelper.Instance().getBackupFolder(SelectFileActivity.this)), R.string.button_yes,
									new DialogInterface.OnClickListener()
									{
										public void onClick(
											DialogInterface dialog,
											int whichButton)
										{
											dialog.dismiss();
											mProgressDialog.show();

											// Search other folders
											SelectFileActivity.CurrentFolder = "";

											mFileLoadTask = new FileLoadTask(FileLoadTask.ModeSearchForFiles, null);
											mFileLoadTask.execute(true);
										}
									}, R.string.button_no, new DialogInterface.OnClickListener()
									{
										public void onClick(
											DialogInterface dialog,
											int which)
										{
											runOnUiThread(mDataLoadResultProcessor);
										}
									});
						}
					});
				}
			}
			else
			{
				runOnUiThread(mDataLoadResultProcessor);
			}
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			// No progress dialog is shown when the activity is finishing.
			if ((mProgressDialog != null) && !SelectFileActivity.this.isFinishing())
			{
				mProgressDialog.show();
			}
		}
	}

	private class FileVerifier
		extends
		AsyncTask<Boolean, Boolean, Boolean>
	{
		private BackupFile mSelectedBackupFile;

		public FileVerifier(
			BackupFile selectedBackupFile)
		{
			mSelectedBackupFile = selectedBackupFile;
		}

		/**
		 * This constructor also overwrites the static mode; onActivityResult uses it to restore
		 * the mode of the picker request.
		 */
		public FileVerifier(
			BackupFile selectedBackupFile,
			int fileOperation)
		{
			mSelectedBackupFile = selectedBackupFile;
			mFileOperation = fileOperation;
		}

		@Override
		protected Boolean doInBackground(
			Boolean... params)
		{
			// Validation runs on a background thread, and only its result reaches the UI thread.
			return BackupFileHelper.Instance().isValidBackupFile(SelectFileActivity.this, mSelectedBackupFile);
		}

		@Override
		protected void onPostExecute(
			Boolean result)
		{
			if (result)
			{
				// Restore and view go straight to processing; any other mode, such as a received
				// file, first asks which of the two to do.
				if ((mFileOperation == FileOperation.View) || (mFileOperation == FileOperation.Restore))
				{
					SelectFileActivity.this.processSelectedFile(this.mSelectedBackupFile);
				}
				else
				{
					SelectFileActivity.this.askForFileOperation(this.mSelectedBackupFile);
				}
			}
			else
			{
				if (!SelectFileActivity.this.isFinishing())
				{
					// File could not be verified and should not be viewed
					AlertDialogHelper.DisplayMessage(SelectFileActivity.this,
						String.format(SelectFileActivity.this.getString(R.string.invalid_backup_file),
							this.mSelectedBackupFile.getFileName(), SelectFileActivity.this.getString(R.string.app_name)),
						new DialogInterface.OnClickListener()
						{
							public void onClick(
								DialogInterface dialog,
								int which)
							{
								// In restore or view mode the user stays in the list after a bad
								// file; otherwise the activity is closed, whether the message is
								// confirmed or cancelled.
								if ((mFileOperation != FileOperation.View) && (mFileOperation != FileOperation.Restore))
								{
									SelectFileActivity.this.finish();
								}
							}
						}, new DialogInterface.OnCancelListener()
						{
							public void onCancel(
								DialogInterface dialog)
							{
								if ((mFileOperation != FileOperation.View)
									&& (mFileOperation != FileOperation.Restore))
								{
									SelectFileActivity.this.finish();
								}
							}
						});
				}
			}
		}
	}
}
