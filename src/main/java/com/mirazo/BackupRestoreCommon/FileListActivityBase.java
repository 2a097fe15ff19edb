/*
 * A base for backup file lists. It holds the file result and adapter that subclasses fill, and
 * adds the sort menu. Picking a sort item toggles the stored "backup_file_sort_order", shows its
 * name in a toast and calls setupDataInAdapter to re-sort. Subclasses supply the task runner that
 * carries out file operations.
 */
package com.mirazo.BackupRestoreCommon;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.mirazo.Common.PreferenceHelper;

public abstract class FileListActivityBase extends ProtectedListActivity
{
	protected BackupFileListResult mBackupFiles = null;
	protected BackupFileListAdapter mAdapter;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.file_list, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int sortOrder = PreferenceHelper.getIntPreference(this, "backup_file_sort_order");
		int itemId = item.getItemId();

		// Picking the same sort again toggles the direction: date switches between 3 and 4, and
		// name between 1 and 2. Any other stored value starts at 3 or 1. For example, if 3 is
		// stored, picking date stores 4.
		if (itemId == R.id.select_file_menu_sort_date) {
			if (sortOrder == 3) {
				changeSortOrder(4);
			} else {
				changeSortOrder(3);
			}
		} else if (itemId == R.id.select_file_menu_sort_alphabetically) {
			if (sortOrder == 1) {
				changeSortOrder(2);
			} else {
				changeSortOrder(1);
			}
		}

		// True is returned for every item, including ones not handled here.
		return true;
	}

	private void changeSortOrder(int newSortOrder) {
		// Choices are cleared because re-sorting moves the files, so ticked positions would point
		// at different files.
		getListView().clearChoices();
		PreferenceHelper.setIntPreference(this, "backup_file_sort_order", newSortOrder);

		// Stays 0 only if the value is outside 1 to 4; the callers here pass only 1 to 4.
		int sortOptionNameId = 0;

		switch (newSortOrder) {
			case 1:
				sortOptionNameId = R.string.sorting_name_ascending;
				break;
			case 2:
				sortOptionNameId = R.string.sorting_name_descending;
				break;
			case 3:
				sortOptionNameId = R.string.sorting_date_ascending;
				break;
			case 4:
				sortOptionNameId = R.string.sorting_date_descending;
				break;
		}

		Toast.makeText(this, sortOptionNameId, Toast.LENGTH_SHORT).show();
		setupDataInAdapter();
	}

    protected abstract TaskRunner createTaskRunner();
}
