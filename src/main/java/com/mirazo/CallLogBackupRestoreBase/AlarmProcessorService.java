/*
 * Scheduled backup service that runs the shared CallLogsBackupProcessor instance and takes the
 * backups-to-keep count from the same preference key the schedule settings screen writes.
 */
package com.mirazo.CallLogBackupRestoreBase;

import com.mirazo.BackupRestoreCommon.AlarmProcessorServiceBase;
import com.mirazo.BackupRestoreCommon.BackupProcessor;

public class AlarmProcessorService extends AlarmProcessorServiceBase {

	@Override
	protected BackupProcessor getBackupProcessor() {
		return CallLogsBackupProcessor.Instance();
	}	

	@Override
	protected String getScheduledBackupsToKeepPreferenceKey() {
		return "Days to Keep Old Backups";
	}

}
