/*
 * Storage helper for versions before KitKat, which name the external card only in the
 * environment.
 */
package com.mirazo.BackupRestoreCommon;

import android.text.TextUtils;

import com.mirazo.Common.LogHelper;

public class ExternalStorageHelper {
    /**
     * Returns the first path of SECONDARY_STORAGE, which may list several separated by ":", or ""
     * when there is no external card.
     */
    public static String getExternalStorageCardPath() {
        String paths = System.getenv("SECONDARY_STORAGE");
        if (TextUtils.isEmpty(paths)) {
            LogHelper.logDebug("No external storage card found.");
            return "";
        }
        return paths.split(":")[0];
    }
}
