/*
 * Contact entry for calls that adds the most recent call on top of BackupContact's name, number
 * and count.
 */
package com.mirazo.CallLogBackupRestoreBase;

import com.mirazo.BackupRestoreCommon.BackupContact;

public class CallContact extends BackupContact {

	private CallDetail mLastCallDetail;

	public CallContact() {
		super();
	}

	public CallContact(BackupContact contact) {
		super(contact);
	}

	public CallContact(String number) {
		super("", number);
	}

	public CallContact(String name, String number) {
		super(name, number);
	}

	/**
	 * Only a strictly newer date replaces the stored date and call type, while the count rises on
	 * every call. No constructor assigns mLastCallDetail, so setLastCallDetail must be called
	 * before this.
	 */
	public void addCall(long date, int callType) {
		if (mLastCallDetail.getDate() < date) {
			mLastCallDetail.setDate(date);
			mLastCallDetail.setCallType(callType);
		}
		incrementCount();
	}

	public CallDetail getLastCallDetail() {
		return mLastCallDetail;
	}

	public void setLastCallDetail(CallDetail lastCallDetail) {
		mLastCallDetail = lastCallDetail;
	}
}
