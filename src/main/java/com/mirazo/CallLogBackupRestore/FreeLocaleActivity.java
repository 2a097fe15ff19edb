/*
 * Concrete locale screen with all of its behavior inherited from LocaleActivity.
 */
package com.mirazo.CallLogBackupRestore;

import com.mirazo.BackupRestoreCommon.LocaleActivity;

public class FreeLocaleActivity extends LocaleActivity {

}
