/*
 * Concrete calls list screen that inherits all of its behavior from CallsListActivity.
 */
package com.mirazo.CallLogBackupRestore;

import com.mirazo.CallLogBackupRestoreBase.CallsListActivity;

public class FreeCallsListActivity extends CallsListActivity {

}
