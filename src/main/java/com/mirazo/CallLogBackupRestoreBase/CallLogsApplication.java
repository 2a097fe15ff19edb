package com.mirazo.CallLogBackupRestoreBase;

import android.app.Application;

import com.mirazo.BackupRestoreCommon.BackupFileHelper;
import com.mirazo.Common.LanguageHelper;
import com.mirazo.Common.LogHelper;

/**
 * Sets up logging, the backup file names and the chosen language once per process, before any
 * screen, the scheduled service or a file opened from another app runs.
 */
public class CallLogsApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();

		LogHelper.initialize(this, Common.ApplicationName);

		// Backups go to the "CallLogBackupRestore" folder as calls-<date>.xml, or calls.xml in
		// archive mode, with <calls> as their root element.
		BackupFileHelper.Instance().initialize(Common.ApplicationName, "calls", Common.RootElementName);

		// Applies the language saved by the language screen; with none saved the system's stays.
		LanguageHelper.updateAppLanguage(this, getBaseContext().getResources(), false);
	}
}
