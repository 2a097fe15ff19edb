/*
 * Concrete cloud backup preferences screen; all of its behavior comes from
 * CloudBackupPreferencesActivity.
 */
package com.mirazo.CallLogBackupRestore;

import com.mirazo.BackupRestoreCommon.CloudBackupPreferencesActivity;

public class FreeCallLogsCloudBackupPreferencesActivity extends CloudBackupPreferencesActivity {

}
