/*
 * Groups one or more numbers under a single contact name, with a summed call count and the most
 * recent call detail. compareTo puts the latest calls first, then orders names descending,
 * swapping the unknown-contact name for a fixed key.
 */
package com.mirazo.CallLogBackupRestore;

import java.util.ArrayList;
import java.util.List;

public class ContactNumbers implements Comparable<ContactNumbers> {

	private List<String> mNumbers;
	private String mName;
	private int mCount;
	private CallDetail mLastCallDetail;
	/**
	 * Sort key that compareTo uses in place of Common's unknown-contact name.
	 */
	private static final String UnknownContactName = "ZZZZZZZZZ";

	public ContactNumbers() {

	}
	public ContactNumbers(String name, String number, int count, CallDetail callDetail) {
		mName = name;
		mNumbers = new ArrayList<String>();
		mNumbers.add(number);
		mCount = count;
		mLastCallDetail = callDetail;
	}

	/**
	 * Counts add up (3 then 2 give 5) and the later of the two call details is kept;
	 * mLastCallDetail must already be set.
	 */
	public void addNumber(String number, int count, CallDetail callDetail) {
		if(mNumbers == null) {
			mNumbers = new ArrayList<String>();
		}
		mNumbers.add(number);
		mCount += count;
		if(mLastCallDetail.getDate() < callDetail.getDate())
			mLastCallDetail = callDetail;
	}

	private String getComparisionName() {
		if(mName.equalsIgnoreCase(Common.UnknownContactName))
			return UnknownContactName;
		else 
			return mName;
	}
	/**
	 * The other object's date comes first, so later calls sort earlier; ties compare names in
	 * descending order, with the unknown name mapped to the fixed key.
	 */
	@Override
	public int compareTo(ContactNumbers another) {
		int result =
			another.getLastCallDetail().getDate().compareTo(getLastCallDetail().getDate());

		if(result != 0)
			return result;
		else
			return another.getComparisionName().compareTo(getComparisionName());
	}

	public int getCount() {
		return mCount;
	}

	public String getName() {
		return mName;
	}

	/**
	 * Returns the name unless it is null or the unknown-contact name, in which case the first
	 * number.
	 */
	public String getNameOrNumber() {
		if(mName != null && !mName.equalsIgnoreCase(Common.UnknownContactName))
			return mName;
		else
			return getNumber();
	}

	/**
	 * The first number added, or the empty string when there is none.
	 */
	public String getNumber() {
		if(mNumbers != null && mNumbers.size() > 0)
			return mNumbers.get(0);
		else
			return "";
	}

	public List<String> getNumbers() {
		return mNumbers;
	}

	public void setCount(int mCount) {
		this.mCount = mCount;
	}

	public void setName(String mName) {
		this.mName = mName;
	}

	public void setNumbers(List<String> mNumbers) {
		this.mNumbers = mNumbers;
	}

	public void setLastCallDetail(CallDetail lastCallDetail) {
		mLastCallDetail = lastCallDetail;
	}

	public CallDetail getLastCallDetail() {
		return mLastCallDetail;
	}
}
