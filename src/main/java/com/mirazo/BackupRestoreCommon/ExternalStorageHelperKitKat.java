/*
 * Storage helpers for KitKat and later. They find the external card's root folder and this app's
 * folder on it from getExternalFilesDirs, return the public pictures folder, and log the removable
 * flag and the storage state.
 */
package com.mirazo.BackupRestoreCommon;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.mirazo.Common.LogHelper;

import java.io.File;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class ExternalStorageHelperKitKat {
    /**
     * Returns null when there is only one app folder or when anything fails. Otherwise it returns
     * two entries: index 0 is the card root and index 1 is the app folder on the card.
     */
    public static File[] getExternalStorageCardPaths(Context context) {
        File[] result = null;
        LogHelper.logDebug("Trying to find external storage card...");

        try {
            File[] applicationFolders = context.getExternalFilesDirs(null);

            if (applicationFolders.length > 1) {
                result = new File[2];

                LogHelper.logDebug("Found " + applicationFolders.length + " folders");

                // The second folder is taken as the one on the external storage card.
                File applicationFolder = applicationFolders[1];

                LogHelper.logDebug("Got " + applicationFolder + " as external app folder.");

                // The root folder of the card is 4 levels above the app folder.
                File externalSDCardRootFolder = applicationFolder.getParentFile()
                        .getParentFile().getParentFile().getParentFile();
                result[0] = externalSDCardRootFolder;
                LogHelper.logDebug("Found " + externalSDCardRootFolder + " as External Storage root");

                result[1] = applicationFolder;
                LogHelper.logDebug("Found " + result[1] + " as External Storage app folder.");
            } else {
                LogHelper.logDebug("No external storage card found.");
            }
        } catch (Exception exception) {
            LogHelper.logDebug("Couldn't parse external app folder to get external SD Card.");
            result = null;
        }

        return result;
    }

    public static File getFolderForAttachments() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    }

    public static void logExternalStorageProperties(File externalSDCardRootFolder) {
        // The removable flag is for the primary external storage, while the state line is for the
        // folder that was passed in.
        LogHelper.logDebug("Storage Removable: " + Environment.isExternalStorageRemovable());
        LogHelper.logDebug("Storage State: " + Environment.getStorageState(externalSDCardRootFolder));
    }
}
