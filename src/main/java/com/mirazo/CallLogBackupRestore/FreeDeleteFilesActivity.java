/*
 * File deletion screen whose work runs through a CallLogsTaskRunner bound to this activity, with a
 * new runner built on each base-class request.
 */
package com.mirazo.CallLogBackupRestore;

import com.mirazo.BackupRestoreCommon.DeleteFilesActivity;
import com.mirazo.BackupRestoreCommon.TaskRunner;
import com.mirazo.CallLogBackupRestoreBase.CallLogsTaskRunner;

public class FreeDeleteFilesActivity extends DeleteFilesActivity {

	@Override
	protected TaskRunner createTaskRunner() {
		return new CallLogsTaskRunner(this);
	}
}
