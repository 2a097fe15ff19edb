/*
 * Stand-in for the cloud connector app's provider
 * (content://com.mirazo.cloudbackupdriveconnector.networkcontentprovider/), a separate app that
 * uploads each finished backup to an online service. Nothing is uploaded here: update() copies the
 * file named by "FileName" (and "ExtraFileName", the stylesheet, when given) into a folder on this
 * machine and answers 0; 1 when the copy fails; -1 when no folder is set. The folder is the system
 * property "connector.folder" (an empty value means no folder is set), by default
 * target/connector-uploads. query() returns its last error in the first column. The app's manifest
 * does not declare it: whoever plays the phone (the start, a test) installs the connector package
 * (com.mirazo.CloudBackupDriveConnector, versionCode 100) and registers this provider with
 * Robolectric.setupContentProvider(ConnectorProvider.class,
 * "com.mirazo.cloudbackupdriveconnector.networkcontentprovider").
 */
package com.mirazo.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class ConnectorProvider extends ContentProvider {
    public static final String FolderProperty = "connector.folder";

    private String mLastError = "";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String folder = System.getProperty(FolderProperty, "target/connector-uploads");
        if (folder.length() == 0) {
            mLastError = "No upload folder set";
            return -1;
        }
        try {
            File target = new File(folder);
            target.mkdirs();
            copy(values.getAsString("FileName"), target);
            if (values.getAsString("ExtraFileName") != null) {
                copy(values.getAsString("ExtraFileName"), target);
            }
            mLastError = "";
            return 0;
        } catch (Exception ex) {
            mLastError = "Upload failed: " + ex;
            return 1;
        }
    }

    private static void copy(String fileName, File folder) throws Exception {
        File source = new File(fileName);
        Files.copy(source.toPath(), new File(folder, source.getName()).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] { "Error" });
        cursor.addRow(new Object[] { mLastError });
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
