/*
 * Adapts the shared file-selection screen to call logs. Tasks run through a CallLogsTaskRunner,
 * the stylesheet name is calls.xsl, and the restore dialog's MMS checkbox is hidden before the
 * base class prepares the dialog. The class stays abstract, so a subclass completes it.
 */
package com.mirazo.CallLogBackupRestoreBase;

import android.view.View;

import com.mirazo.BackupRestoreCommon.RestoreFileDialogViewHolder;
import com.mirazo.BackupRestoreCommon.SelectFileActivity;
import com.mirazo.BackupRestoreCommon.TaskRunner;

public abstract class CallsSelectFileActivity extends SelectFileActivity {

    @Override
    protected TaskRunner createTaskRunner() {
        return new CallLogsTaskRunner(this);
    }

    @Override
    protected String getXslFileName() {
        return "calls.xsl";
    }

    @Override
    protected void processViewHolderBeforeRestore(RestoreFileDialogViewHolder viewHolder) {
        super.processViewHolderBeforeRestore(viewHolder);
    }

    @Override
    protected void processViewHolderBeforeShowingRestoreDialog(RestoreFileDialogViewHolder viewHolder) {
        // Call logs have no MMS option.
    	viewHolder.MmsCheckBox.setVisibility(View.GONE);
        super.processViewHolderBeforeShowingRestoreDialog(viewHolder);
    }
}
