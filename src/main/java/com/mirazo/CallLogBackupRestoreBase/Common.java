/*
 * Holds the call-log constants shared across the package: the provider URI and projection columns,
 * the call type codes, the backup XML element and attribute names, and a helper that wipes the
 * call log.
 */
package com.mirazo.CallLogBackupRestoreBase;

import android.content.ContentResolver;
import android.content.ContextWrapper;
import android.net.Uri;
import android.provider.CallLog;

import com.mirazo.Common.CustomException;

public class Common {
    public static final String ApplicationName = "CallLogBackupRestore";
    static final String[] ColumnNames = {CallLog.Calls.NUMBER,
            CallLog.Calls.DURATION, CallLog.Calls.DATE, CallLog.Calls.TYPE};
    /**
     * These values equal the platform's CallLog.Calls INCOMING_TYPE, OUTGOING_TYPE, MISSED_TYPE
     * and VOICEMAIL_TYPE codes.
     */
    public static final int CALL_TYPE_INCOMING = 1;
    public static final int CALL_TYPE_OUTGOING = 2;
    public static final int CALL_TYPE_MISSED = 3;
    public static final int CALL_TYPE_VOICEMAIL = 4;
    public static final Uri ContentUri = CallLog.Calls.CONTENT_URI;

    // Device-specific call log columns
    public static final String SamsungLogTypeColumnName = "logtype";

    static final String HtcRawContactIdColumnName = "raw_contact_id";
    static final String NumberAttributeName = "number";
    static final String DurationAttributeName = "duration";
    static final String LogElementName = "call";
    static final String RootElementName = "calls";

    /**
     * Deletes every call-log row, because a null selection matches all rows, then notifies
     * observers of the URI so open views reload.
     */
    public static void deleteAll(ContextWrapper context) throws CustomException {
        ContentResolver resolver = context.getContentResolver();
        resolver.delete(ContentUri, null, null);
        resolver.notifyChange(ContentUri, null);
    }
}
