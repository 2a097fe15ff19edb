package com.mirazo.BackupRestoreCommon;

import java.util.Comparator;

/**
 * Orders backup files by the stored "backup_file_sort_order": 1 name ascending, 2 name
 * descending, 3 date ascending, 4 date descending; any other value, such as 0 when nothing was
 * chosen yet, puts the newest first. Folders come before files in every order.
 */
public class BackupFileComparer implements Comparator<BackupFile> {

	private final int mSortOrder;

	public BackupFileComparer(int sortOrder) {
		mSortOrder = sortOrder;
	}

	public int compare(BackupFile file, BackupFile otherFile) {
		if (file.isFolder() != otherFile.isFolder()) {
			return file.isFolder() ? -1 : 1;
		}

		switch (mSortOrder) {
			case 1:
				return file.compareTo(otherFile);
			case 2:
				return otherFile.compareTo(file);
			case 3:
				return Long.compare(file.getLastModified(), otherFile.getLastModified());
			default:
				return Long.compare(otherFile.getLastModified(), file.getLastModified());
		}
	}
}
