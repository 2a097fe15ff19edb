/*
 * Holds one call read from a backup: its number, start time, call type and duration. Instances
 * order by date with the newest first.
 */
package com.mirazo.CallLogBackupRestore;

public class CallDetail implements Comparable<CallDetail>{

	private String mNumber;
	private long mDate;
	private CallType mCallType;
	private long mDuration;

	public void setDate(long date) {
		mDate = date;
	}
	
	public Long getDate(){
		return mDate;
	}
	
	public void setCallType(CallType callType){
		mCallType = callType;
	}
	
	public CallType getCallType(){
		return mCallType;
	}

	public void setNumber(String number) {
		this.mNumber = number;
	}

	public String getNumber() {
		return mNumber;
	}
	
	/**
	 * Compares the other call's date against this one, reversing the natural order, so
	 * Collections.sort puts the latest call first.
	 */
	public int compareTo(CallDetail anotherCallDetail) {
		return anotherCallDetail.getDate().compareTo(this.getDate());
	}
	
	public void setDuration(long duration){
		mDuration = duration;
	}
	
	public long getDuration(){
		return mDuration;
	}
}
