/*
 * Integer codes that name file operations; DeleteFilesActivity passes DeleteBackups to its task
 * runner. ExtraName holds a key string for carrying one of these codes.
 */
package com.mirazo.BackupRestoreCommon;

public class FileOperation
{
	public static final String ExtraName = "FileOperation";
	
	public static final int None = 0;
	public static final int Email = 1;
	public static final int Restore = 2;
	public static final int View = 3;
	public static final int Backup = 4;
	public static final int DeleteMessages = 5;
	public static final int DeleteBackups = 6;
	public static final int RestoreConversation = 7;
	public static final int RemoveConversation = 8;
	public static final int SelectFolder = 9;
    public static final int AskViewRestore = 10;
}
