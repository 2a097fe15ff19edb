/*
 * Holds one phone number with its resolved contact name and id, a call count, and the latest call
 * seen. Common.getContactForNumber creates these with a count of 1, and addCall folds in more
 * calls.
 */
package com.mirazo.CallLogBackupRestore;

public class Contact implements Comparable<Contact> {
	private String mId;
	private String mName;
	private String mNumber;
	private int mCount;
	private CallDetail mLastCallDetail;

	public Contact() { }
	public Contact(String number) {
		setNumber(number);
	}
	public Contact(String name, String number) {
		mName = name;
		setNumber(number);
	}
	/**
	 * Every call is counted, but the stored detail changes only for a later date; mLastCallDetail
	 * must already be set. With a last date of 500, addCall(400) keeps 500 and raises the count.
	 */
	public void addCall(long date, CallType callType) {
		if(mLastCallDetail.getDate() < date) {
			mLastCallDetail.setDate(date);
			mLastCallDetail.setCallType(callType);
		}
		mCount++;
	}
	/**
	 * Orders by number, ignoring case; a null number throws.
	 */
	public int compareTo(Contact another) {
		return mNumber.compareToIgnoreCase(another.mNumber);
	}
	public int getCount() {
		return mCount;
	}
	public void setLastCallDetail(CallDetail lastCallDetail) {
		mLastCallDetail = lastCallDetail;
	}
	public CallDetail getLastCallDetail() {
		return mLastCallDetail;
	}
	public String getId() {
		return mId;
	}
	public void setId(String id) {
		mId = id;
	}
	public void setCount(int count) {
		this.mCount = count;
	}
	public void incrementCount() {
		this.mCount++;
	}
	public String getName() {
		return this.mName;
	}
	public void setName(String name) {
		mName = name;
	}
	/**
	 * Falls back to the number when the name is null or empty.
	 */
	public String getNameOrNumber() {
		if(mName != null && mName.length() != 0)
			return mName;
		else
			return mNumber;
	}
	public String getNumber() {
		return mNumber;
	}
	public void setNumber(String number) {
		mNumber = number;
	}
}
