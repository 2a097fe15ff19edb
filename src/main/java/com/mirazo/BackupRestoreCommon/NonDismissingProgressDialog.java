package com.mirazo.BackupRestoreCommon;

import android.app.ProgressDialog;
import android.content.Context;

public class NonDismissingProgressDialog extends ProgressDialog {

    public NonDismissingProgressDialog(Context context) {
        super(context);
    }

    /**
     * Deliberately empty, so button clicks and other dismiss calls leave the dialog open; only
     * dismissManually closes it.
     */
    @Override
    public void dismiss() {
    }

    public void dismissManually() {
        super.dismiss();
    }
}
