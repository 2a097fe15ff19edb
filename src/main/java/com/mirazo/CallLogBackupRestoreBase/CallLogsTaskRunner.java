/*
 * Plugs the call-log pieces into the shared TaskRunner: backup and restore use the singleton
 * CallLogsBackupProcessor and CallLogsRestoreProcessor instances, help opens the Help activity,
 * and nothing extra runs once a restore finishes.
 */
package com.mirazo.CallLogBackupRestoreBase;

import android.content.Context;
import android.content.Intent;

import com.mirazo.BackupRestoreCommon.BackupProcessor;
import com.mirazo.BackupRestoreCommon.CustomActionBarActivity;
import com.mirazo.BackupRestoreCommon.RestoreProcessor;
import com.mirazo.BackupRestoreCommon.TaskRunner;

public class CallLogsTaskRunner extends TaskRunner {

    public CallLogsTaskRunner(CustomActionBarActivity activity) {
        super(activity);
    }

    @Override
    protected BackupProcessor getBackupProcessor() {
        return CallLogsBackupProcessor.Instance();
    }

    @Override
    protected RestoreProcessor getRestoreProcessor() {
        return CallLogsRestoreProcessor.Instance();
    }

    @Override
    protected Intent createHelpActivityIntent(Context context) {
        return new Intent(context, Help.class);
    }

    @Override
    protected void performActionsAfterRestore(Context context) {

    }
}
