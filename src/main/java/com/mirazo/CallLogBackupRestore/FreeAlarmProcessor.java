/*
 * Supplies the shared alarm logic in AlarmProcessorBase with two intents: one aimed at
 * FreeAlarmProcessorService and one aimed back at this class itself.
 */
package com.mirazo.CallLogBackupRestore;

import android.content.Context;
import android.content.Intent;

import com.mirazo.BackupRestoreCommon.AlarmProcessorBase;

public class FreeAlarmProcessor extends AlarmProcessorBase {

	@Override
	protected Intent createAlarmProcessorServiceIntent(Context context) {
		return new Intent(context, FreeAlarmProcessorService.class);
	}

	@Override
	protected Intent createAlarmProcessorIntent(Context context) {
		return new Intent(context, FreeAlarmProcessor.class);
	}
	
}
