package com.mirazo.BackupRestoreCommon;

import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.Serializable;

/**
 * A backup file or a folder, named by its folder and its name. The folder is a plain path or a
 * content:// document tree Uri. Natural ordering is by name, ignoring case.
 */
public class BackupFile implements Serializable, Comparable<BackupFile> {

	private static final long serialVersionUID = -4915340751361296873L;

	private String mFolder;
	private String mFileName;
	private long mLastModified;
	private boolean mIsFolder;
	private String mFileSize;
	private String mRecordsCount;

	public BackupFile(String folder, String fileName) {
		mFolder = folder;
		mFileName = fileName;
	}

	public BackupFile(String folder, String fileName, long lastModified, boolean isFolder) {
		this(folder, fileName);
		mLastModified = lastModified;
		mIsFolder = isFolder;
	}

	public BackupFile(String folder, String fileName, long lastModified, boolean isFolder,
			String fileSize, String recordsCount) {
		this(folder, fileName, lastModified, isFolder);
		mFileSize = fileSize;
		mRecordsCount = recordsCount;
	}

	public int compareTo(BackupFile another) {
		return mFileName.compareToIgnoreCase(another.mFileName);
	}

	public String getFileName() {
		return mFileName;
	}

	/**
	 * Text of the file's size, such as "1.5 KB"; null for folders.
	 */
	public String getFileSize() {
		return mFileSize;
	}

	/**
	 * A plain folder always ends with "/"; a content Uri is returned as it is.
	 */
	public String getFolder() {
		if (mFolder.startsWith(BackupFileHelper.ContentProviderUriPrefix) || mFolder.endsWith("/")) {
			return mFolder;
		}
		return mFolder + "/";
	}

	/**
	 * The folder and the name joined by one "/". In a content:// document tree it is the document
	 * Uri of the file, whose document id is the folder's id, a "/" and the name; for example
	 * ".../tree/primary%3ABackups" and "a.xml" give
	 * ".../tree/primary%3ABackups/document/primary%3ABackups%2Fa.xml".
	 */
	public String getFullPath() {
		if (mFolder.startsWith(BackupFileHelper.ContentProviderUriPrefix)) {
			Uri folderUri = Uri.parse(mFolder);
			String folderId = mFolder.contains("/document/")
					? DocumentsContract.getDocumentId(folderUri)
					: DocumentsContract.getTreeDocumentId(folderUri);
			// A volume root such as "primary:" takes the name directly after the colon.
			String documentId = folderId.endsWith(":") ? folderId + mFileName : folderId + "/" + mFileName;
			return DocumentsContract.buildDocumentUriUsingTree(folderUri, documentId).toString();
		}
		return getFolder() + mFileName;
	}

	public long getLastModified() {
		return mLastModified;
	}

	/**
	 * Text of the record count read from the file, or the invalid file text; null for folders.
	 */
	public String getRecordsCount() {
		return mRecordsCount;
	}

	public boolean isFolder() {
		return mIsFolder;
	}

	public void setFileName(String fileName) {
		mFileName = fileName;
	}
}
