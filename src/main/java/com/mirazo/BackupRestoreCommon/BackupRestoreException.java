/*
 * A backup or restore failure whose message is shown as it is. It says whether the result dialog
 * offers to send the logs, and may name a settings screen the dialog opens instead.
 */
package com.mirazo.BackupRestoreCommon;

import android.content.Intent;

import com.mirazo.Common.CustomException;

public class BackupRestoreException extends CustomException {
	/**
	 * When set, the failure dialog shows a button with SettingsName that starts this intent.
	 */
	public Intent SettingsIntent;

	public String SettingsName;

	private final boolean mAllowSendLogs;

	public BackupRestoreException(String message, boolean allowSendLogs)
	{
		super(message);
		mAllowSendLogs = allowSendLogs;
	}

	public boolean allowSendLogs()
	{
		return mAllowSendLogs;
	}

	private static final long serialVersionUID = 3529604402946411872L;
}
