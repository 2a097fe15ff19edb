/*
 * Ties the shared call-log alarm service to FreeMainActivity as its pending-intent target and adds
 * no extra work after a backup.
 */
package com.mirazo.CallLogBackupRestore;

import android.content.Intent;

import com.mirazo.CallLogBackupRestoreBase.AlarmProcessorService;

public class FreeAlarmProcessorService extends AlarmProcessorService {

	@Override
	protected Intent createPendingIntent() {
		return new Intent(this, FreeMainActivity.class);
	}
	
	@Override
	protected String performExtraProcessingAfterBackup() {
		// no op
		return "";
	}

}
