/*
 * Groups the numbers of one contact name with a call count and the latest call. The type orders
 * newest first and is Serializable, with BundleName as its fixed key string.
 */
package com.mirazo.CallLogBackupRestoreBase;

import com.mirazo.BackupRestoreCommon.ContactNumbers;

import java.io.Serializable;

public class CallContactNumbers extends ContactNumbers implements
		Comparable<CallContactNumbers>, Serializable {

	public static final String BundleName = "CallContactNumbers";
	
	private static final long serialVersionUID = 341408491955877383L;

	private CallDetail mLastCallDetail;

	
	public CallContactNumbers() {

	}

	public CallContactNumbers(String name, String number, int count,
			CallDetail lastCallDetail) {
		super(name, number, count);
		mLastCallDetail = lastCallDetail;
	}
	
	public void addNumber(String number) {
		addNumber(number, 0);
	}

	/**
	 * Adds the number with its count and keeps whichever last call is newer; on equal dates the
	 * current one stays. mLastCallDetail must already be set.
	 */
	public void addNumber(String number, int count, CallDetail lastCallDetail) {
		addNumber(number, count);

		if (mLastCallDetail.getDate() < lastCallDetail.getDate()) {
			mLastCallDetail = lastCallDetail;
		}
	}

	/**
	 * Compares the other entry's date against this one, so later calls sort first, and on a tie
	 * falls back to the comparison names, also reversed. For example, entries with dates 200 and
	 * 100 sort as 200 then 100.
	 */
	@Override
    public int compareTo(CallContactNumbers another) {
		int result = another.getLastCallDetail().getDate()
				.compareTo(getLastCallDetail().getDate());
		if (result == 0) {
			result = another.getComparisionName().compareTo(
					getComparisionName());
		}
		return result;
	}

	public CallDetail getLastCallDetail() {
		return mLastCallDetail;
	}

	public void setLastCallDetail(CallDetail lastCallDetail) {
		mLastCallDetail = lastCallDetail;
	}
}
