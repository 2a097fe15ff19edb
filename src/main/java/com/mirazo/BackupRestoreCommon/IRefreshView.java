/*
 * A single callback for a view whose content can be reloaded on request.
 */
package com.mirazo.BackupRestoreCommon;

public interface IRefreshView
{
	void refreshView();
}
