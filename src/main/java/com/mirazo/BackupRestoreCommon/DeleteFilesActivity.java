/*
 * Lets the user tick several backup files and delete them after a confirmation. onCreate wraps an
 * empty BackupFileListResult in a multiple-choice adapter and then calls refreshView.
 * loadDataFromProvider replaces mBackupFiles with the files in the default backup folder.
 * setupDataInAdapter sorts those files by the stored order and copies them into the adapter, so
 * list positions match indexes in mBackupFiles.Files. The OK button maps the ticked positions back
 * to files, places them on the shared BackupFileHelper, and runs a DeleteBackups operation through
 * the subclass's task runner.
 */
package com.mirazo.BackupRestoreCommon;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.mirazo.Common.AlertDialogHelper;
import com.mirazo.Common.CustomException;
import com.mirazo.Common.LogHelper;
import com.mirazo.Common.PreferenceHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class DeleteFilesActivity extends FileListActivityBase
{
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.select_list, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Stays true for the two select items; any other item, such as the sort entries, goes to
		// FileListActivityBase.
		boolean result = true;

		if (item.getItemId() == R.id.menu_select_all)
		{
			ListView listview = this.getListView();
			int itemCount = listview.getAdapter().getCount();

			for (int index = 0; index < itemCount; index++) {
				listview.setItemChecked(index, true);
			}

			// Redraws the rows so every checkbox shows the new checked state.
			mAdapter.notifyDataSetChanged();
		}
		else if (item.getItemId() == R.id.menu_unselect_all)
		{
			ListView listview = this.getListView();
			int itemCount = listview.getAdapter().getCount();

			for (int index = 0; index < itemCount; index++) {
				listview.setItemChecked(index, false);
			}

			mAdapter.notifyDataSetChanged();
		}
		else
		{
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		final ListView listview;

		super.onCreate(savedInstanceState);

		setContentView(R.layout.delete_files_activity);
		setTitle(R.string.delete_backups);

		// An empty result is created first so the adapter has a list to wrap before any data
		// loads; later loads replace mBackupFiles, and setupDataInAdapter refills the adapter item
		// by item.
		mBackupFiles = new BackupFileListResult();
		mAdapter = new BackupFileListAdapter(DeleteFilesActivity.this,
				R.layout.file_list_item_multiple, mBackupFiles.Files, true);
		setListAdapter(mAdapter);
		refreshView();

		listview = getListView();
		// Multiple choice mode is what makes getCheckedItemPositions report every ticked row.
		listview.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		// Setup OK button
		Button okButton = (Button) findViewById(R.id.delete_files_ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				SparseBooleanArray checkedItems = listview
						.getCheckedItemPositions();
				final List<BackupFile> selectedFiles = new ArrayList<>();

				// The array can also hold false entries for rows that were unticked, hence the
				// valueAt check. keyAt is the list position, which indexes mBackupFiles.Files
				// because the adapter was filled in the same order. For example, entries {0:true,
				// 1:false, 2:true} select two files.
				if (checkedItems.size() > 0) {
					for (int index = 0; index < checkedItems.size(); index++) {
						if (checkedItems.valueAt(index)) {
							selectedFiles.add(mBackupFiles.Files
									.get(checkedItems.keyAt(index)));
						}
					}
				}

				if (selectedFiles.size() > 0) {
					AlertDialogHelper.DisplayMessage(DeleteFilesActivity.this,
                            getString(R.string.delete_backup_confirm_text),
							R.string.button_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// The selection is placed on the shared helper before the
									// delete operation starts.
									BackupFileHelper.Instance()
											.setSelectedFiles(selectedFiles);

									createTaskRunner().performAction(
											FileOperation.DeleteBackups, true);
								}
							}, R.string.button_no, null);
				} else {
					// With nothing ticked, only a message is shown and nothing is deleted.
					AlertDialogHelper
							.DisplayMessage(DeleteFilesActivity.this,
									getString(R.string.select_file_to_be_deleted));
				}
			}
		});

		// Setup Cancel button
		Button activityExitButton = (Button) findViewById(R.id.delete_files_cancel);
		activityExitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				DeleteFilesActivity.this.finish();
			}
		});
	}

	@Override
	protected String getWaitMessage() {
		return getString(R.string.analysing_file);
	}

	@Override
	protected void loadDataFromProvider() throws CustomException {
		mBackupFiles = BackupFileHelper.Instance()
				.getBackupFilesInDefaultFolder(DeleteFilesActivity.this,
						false);

		LogHelper.logDebug("Backup Files loaded: " + mBackupFiles.Files.size());
	}

	@Override
	protected void notifyDataSetChanged() {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void setupDataInAdapter() {
        // The adapter and the ticked positions are cleared, so a shorter or empty reload leaves
        // nothing stale. The files are sorted in place with the stored sort order, then the
        // adapter is refilled in that order.
        getListView().clearChoices();
        mAdapter.clear();
        if (mBackupFiles != null && mBackupFiles.Files.size() > 0) {
            Collections.sort(mBackupFiles.Files, new BackupFileComparer(
                    PreferenceHelper.getIntPreference(this,
                            "backup_file_sort_order")));

            int fileCount = mBackupFiles.Files.size();

            for (int i = 0; i < fileCount; i++) {
                mAdapter.add(mBackupFiles.Files.get(i));
            }
        }

		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}	
	}
}
