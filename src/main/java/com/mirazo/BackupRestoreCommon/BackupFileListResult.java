package com.mirazo.BackupRestoreCommon;

import java.util.ArrayList;
import java.util.List;

/**
 * Files and folders found in a folder. HasFiles is set only when at least one file, not a
 * folder, was found.
 */
public class BackupFileListResult {
	public List<BackupFile> Files = new ArrayList<BackupFile>();
	public boolean HasFiles;
}
