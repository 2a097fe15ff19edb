/*
 * Holds one call read from a backup: its source file, type, date, duration, name and number. It
 * orders newest first and is Serializable.
 */
package com.mirazo.CallLogBackupRestoreBase;

import com.mirazo.BackupRestoreCommon.BackupFile;

import java.io.Serializable;

public class CallDetail implements Comparable<CallDetail>, Serializable {

	private static final long serialVersionUID = 7967862719462267992L;

	private BackupFile mBackupFile;
	private int mCallType;
	private long mDate;
	private long mDuration;
	private String mName;
	private String mNumber;

	/**
	 * Compares the other call's date to this one, so a sorted list runs from latest to earliest;
	 * for example, dates 5 and 9 sort as 9 then 5.
	 */
	@Override
	public int compareTo(CallDetail another) {
		return another.getDate().compareTo(getDate());
	}

	public BackupFile getBackupFile() {
		return mBackupFile;
	}

	public int getCallType() {
		return mCallType;
	}

	/**
	 * Boxes the primitive date into a Long so that callers such as compareTo can use
	 * Long.compareTo.
	 */
	public Long getDate() {
		return mDate;
	}

	public long getDuration() {
		return mDuration;
	}

	public String getName() {
		return mName;
	}

	public String getNumber() {
		return mNumber;
	}

	public void setBackupFile(BackupFile backupFile) {
		mBackupFile = backupFile;
	}

	public void setCallType(int callType) {
		mCallType = callType;
	}

	public void setDate(long date) {
		mDate = date;
	}

	public void setDuration(long duration) {
		mDuration = duration;
	}

	public void setName(String name) {
		mName = name;
	}

	public void setNumber(String number) {
		mNumber = number;
	}

}
