/*
 * AlertDialog whose dismiss() does nothing, so it stays open until dismissManually is called or it
 * is cancelled.
 */
package com.mirazo.BackupRestoreCommon;

import android.app.AlertDialog;
import android.content.Context;

public class NonDismissingAlertDialog extends AlertDialog {

    protected NonDismissingAlertDialog(Context context) {
        super(context);
    }

    public NonDismissingAlertDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public void dismiss() {
    }

    @Override
    public void cancel() {
        // Needed first because the inherited cancel path relies on the emptied dismiss().
        dismissManually();
        super.cancel();
    }

    public void dismissManually() {
        super.dismiss();
    }
}
