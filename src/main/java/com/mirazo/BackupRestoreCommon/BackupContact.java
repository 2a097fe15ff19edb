package com.mirazo.BackupRestoreCommon;

/**
 * A contact found for a number, with the number of records seen for it. Natural ordering is by
 * number, ignoring case.
 */
public class BackupContact implements Comparable<BackupContact> {
	private String mId;
	private String mName;
	private String mNumber;
	private int mCount;

	public BackupContact() { }

	public BackupContact(BackupContact contact) {
		mId = contact.mId;
		mName = contact.mName;
		mNumber = contact.mNumber;
		mCount = contact.mCount;
	}

	public BackupContact(String name, String number) {
		mName = name;
		mNumber = number;
	}

	/**
	 * Adds a name to the names already held, separated by ", ", for records with several numbers.
	 */
	public void appendName(String name) {
		if (mName == null || mName.length() == 0) {
			mName = name;
		} else {
			mName = mName + ", " + name;
		}
	}

	public int compareTo(BackupContact another) {
		return mNumber.compareToIgnoreCase(another.mNumber);
	}

	public int getCount() {
		return mCount;
	}

	public String getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public String getNameOrNumber() {
		if (mName != null && mName.length() != 0)
			return mName;
		else
			return mNumber;
	}

	public String getNumber() {
		return mNumber;
	}

	public void incrementCount() {
		mCount++;
	}

	public void setCount(int count) {
		mCount = count;
	}

	public void setId(String id) {
		mId = id;
	}

	public void setName(String name) {
		mName = name;
	}

	public void setNumber(String number) {
		mNumber = number;
	}
}
