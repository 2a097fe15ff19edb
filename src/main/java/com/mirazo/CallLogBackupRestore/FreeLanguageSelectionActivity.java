/*
 * Concrete language selection screen; everything comes from LanguageSelectionActivity.
 */
package com.mirazo.CallLogBackupRestore;

import com.mirazo.BackupRestoreCommon.LanguageSelectionActivity;

public class FreeLanguageSelectionActivity extends LanguageSelectionActivity {

}
