package com.mirazo.ActionBarCommon;

import com.mirazo.BackupRestoreCommon.CustomActionBarActivity;

/*
The action-bar activity of the older screens: the current version's CustomActionBarActivity
 */

public class ActionBarActivity extends CustomActionBarActivity {
}
