/*
 * Maps the numeric call type codes 0 to 3 to enum values and returns None for anything out of
 * range.
 */
package com.mirazo.CallLogBackupRestore;

public enum CallType {
	None(0),
    /** Call type Incoming. */
    Incoming(1),

    /** Call type Outgoing. */
    Outgoing(2),

    /** Call type Missed. */
    Missed(3);
	
	private final int mCallType;
	
	private CallType(int callType){
		mCallType = callType;
	}
	
	public static CallType getCallType(int type) {
		if (type < 0 || type > 3) {
			return CallType.None;
		} else {
			// The constants are declared in code order, so the array index equals the code.
			return values()[type];
		}
	}
	
	public int callType(){
		return mCallType;
	}
}
