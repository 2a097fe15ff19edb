/*
 * Restores call records from backup XML files into the call log provider and also scans those
 * files for display. The restore itself runs in the RestoreProcessor base, which this class
 * configures through overrides: the root and record element names, the content URI, the column
 * lists, the record lookup and the per-row insert. Three public scans read a backup file with a
 * KXmlParser and pass over its START_TAG events for "call" elements: getContactList groups calls
 * by contact, getCallList picks the calls of one contact, and searchCalls matches text across all
 * selected files. Each scan holds a WakeLocker lock until its finally block and turns any failure
 * into a CustomException with a localized message. The static mAddHtcRawContactId flag is set by
 * performActionsBeforeRestore and then read, and possibly cleared, by insertRecord for every row
 * of that restore.
 */
package com.mirazo.CallLogBackupRestoreBase;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.mirazo.BackupRestoreCommon.BackupFile;
import com.mirazo.BackupRestoreCommon.BackupFileHelper;
import com.mirazo.BackupRestoreCommon.ContactsHelper;
import com.mirazo.BackupRestoreCommon.KXmlParser;
import com.mirazo.BackupRestoreCommon.OperationResult;
import com.mirazo.BackupRestoreCommon.RestoreProcessor;
import com.mirazo.Common.CustomException;
import com.mirazo.Common.LogHelper;
import com.mirazo.Common.WakeLocker;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Processes restore operations
 */
public class CallLogsRestoreProcessor extends RestoreProcessor {

    /**
     * Created eagerly when the class loads, and handed out by Instance() to every caller, so all
     * callers share one processor.
     */
    private static CallLogsRestoreProcessor mInstance = new CallLogsRestoreProcessor();

    /**
     * When true, insertRecord looks up a contact id and stores it as raw_contact_id; it is set
     * before each restore from the call log's columns and cleared once the provider rejects that
     * column.
     */
    private static boolean mAddHtcRawContactId = false;

    public static CallLogsRestoreProcessor Instance() {
        return mInstance;
    }

    /**
     * Sorts the caller's list in place with ContactIdComparer and then folds runs of adjacent
     * entries whose ids match case-insensitively into one CallContactNumbers, so it relies on that
     * sort to bring equal ids together. Each group takes its name from its first entry. For
     * example, sorted ids A, A, B give two results, and the first holds two numbers with their
     * counts and last calls. A null or empty list returns null rather than an empty list.
     */
    private static List<CallContactNumbers> mergeContacts(List<CallContact> contacts) {
        if (contacts == null || contacts.size() == 0) {
            return null;
        }
        Collections.sort(contacts, new ContactIdComparer());
        List<CallContactNumbers> mergedContacts = new ArrayList<CallContactNumbers>();
        CallContact contact = contacts.get(0);
        CallContactNumbers cn = new CallContactNumbers(
                contact.getName(),
                contact.getNumber(),
                contact.getCount(),
                contact.getLastCallDetail());
        mergedContacts.add(cn);
        String id = contact.getId();
        // id always holds the id of the group that is currently open, so a change of id starts a
        // new group.
        for (int x = 1; x < contacts.size(); x++) {
            CallContact nextContact = contacts.get(x);
            if (id.equalsIgnoreCase(nextContact.getId())) {
                cn.addNumber(
                        nextContact.getNumber(),
                        nextContact.getCount(),
                        nextContact.getLastCallDetail());
            } else {
                cn = new CallContactNumbers(
                        nextContact.getName(),
                        nextContact.getNumber(),
                        nextContact.getCount(),
                        nextContact.getLastCallDetail());
                id = nextContact.getId();
                mergedContacts.add(cn);
            }
        }
        return mergedContacts;
    }

    /**
     * Collections.binarySearch is only valid on a list sorted by CallContact's natural order, so
     * the list is re-sorted after each add to keep that true for the next call. A number not yet
     * present becomes a new contact, resolved through ContactsHelper, with this call as its last
     * call. A number already present only gets the call added through addCall.
     */
    private static void updateContactList(Context context, List<CallContact> contacts, String number, long date, int callType) {
        int index = Collections.binarySearch(contacts, new CallContact(number));
        if (index < 0) {
            CallContact contact = new CallContact(ContactsHelper.getContactForNumber(context, number, false/*noFallback*/));
            CallDetail lastCall = new CallDetail();
            lastCall.setCallType(callType);
            lastCall.setDate(date);
            contact.setLastCallDetail(lastCall);
            contacts.add(contact);
            Collections.sort(contacts);
        } else {
            contacts.get(index).addCall(date, callType);
        }
    }

    /**
     * Reads the whole file and returns, in file order, every dated "call" element whose number
     * contactNumbers contains. The date, duration and type attributes are parsed as numbers, so a
     * missing or non-numeric duration or type reaches the generic catch and is reported as a
     * restore error. totalCount counts only the matches and appears only in the error logs.
     */
    public ArrayList<CallDetail> getCallList(ContextWrapper context, BackupFile backupFile, CallContactNumbers contactNumbers) throws CustomException {

        // Create the arraylist
        ArrayList<CallDetail> calls = new ArrayList<CallDetail>();
        ContactsHelper.setupContactNameSettings();

        KXmlParser parser = new KXmlParser();
        InputStream inputStream = null;
        String fullFileName = backupFile.getFullPath();
        int totalCount = 0;
        try {
            try {
                WakeLocker.acquireLock(context);
                inputStream = BackupFileHelper.Instance().createInputStream(context, fullFileName);
                parser.setInput(inputStream, null);
                int xmlEvent = parser.getEventType();
                // Only START_TAG events for "call" are inspected. All other events, including the
                // root element, are stepped over by parser.next().
                while (xmlEvent != XmlPullParser.END_DOCUMENT) {
                    switch (xmlEvent) {
                        case XmlPullParser.START_TAG:
                            if (parser.getName().equalsIgnoreCase("call")) {
                                String date = parser.getAttributeValue("", "date");
                                // Elements without a date are skipped before Long.parseLong, so
                                // they never reach the list or the count.
                                if (!isNullOrEmpty(date)) {
                                    String number = parser.getAttributeValue("", "number");
                                    if (contactNumbers.containsNumber(number)) {
                                        totalCount++;
                                        CallDetail callDetail = new CallDetail();
                                        callDetail.setDate(Long.parseLong(date));
                                        callDetail.setDuration(Long.parseLong(parser.getAttributeValue("", "duration")));
                                        callDetail.setCallType(Integer.parseInt(parser.getAttributeValue("", "type")));
                                        callDetail.setNumber(number);
                                        calls.add(callDetail);
                                    }
                                }
                            }
                            break;
                    }
                    xmlEvent = parser.next();
                }
            } catch (FileNotFoundException ex) {
                LogHelper.logError("getCallList failed", ex);
                // A missing file is reported with its path rather than with the exception message.
                throw new CustomException(String.format(context.getString(R.string.file_not_found), fullFileName));
            } catch (XmlPullParserException ex) {
                LogHelper.logError("getCallList failed", ex);
                LogHelper.logInfo("Count: " + totalCount);
                throw new CustomException(String.format(context.getString(R.string.error_parsing_xml), ex.getMessage()));
            } catch (IOException ex) {
                LogHelper.logError("getCallList failed", ex);
                LogHelper.logInfo("Count: " + totalCount);
                throw new CustomException(String.format(context.getString(R.string.error_during_restore), ex.getMessage()));
            } catch (Exception ex) {
                LogHelper.logError("getCallList failed", ex);
                LogHelper.logInfo("Count: " + totalCount);
                throw new CustomException(String.format(context.getString(R.string.error_during_restore), ex.getMessage()));
            }
        } finally {
            // The inner finally releases the wake lock even when close() throws. The else branch
            // covers the case where createInputStream failed before a stream existed.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    LogHelper.logDebug("IOException ", e);
                    throw new CustomException(String.format(context.getString(R.string.error_during_restore), e.getMessage()));
                } finally {
                    WakeLocker.releaseLock();
                }
            } else {
                WakeLocker.releaseLock();
            }
        }
        return calls;
    }

    /**
     * Builds a sorted CallContact list from every dated "call" element through updateContactList
     * and then merges it per contact id. totalCount here counts every "call" element, dated or
     * not, and is used only in error logs. If no dated calls exist, the result is null, which is
     * what mergeContacts returns for an empty list.
     */
    public List<CallContactNumbers> getContactList(Context context, BackupFile backupFile) throws CustomException {

        ContactsHelper.setupContactNameSettings();

        KXmlParser parser = new KXmlParser();
        InputStream inputStream = null;
        String fullFileName = backupFile.getFullPath();
        int totalCount = 0;
        List<CallContact> contacts = new ArrayList<CallContact>();
        try {
            WakeLocker.acquireLock(context);
            inputStream = BackupFileHelper.Instance().createInputStream(context, fullFileName);
            parser.setInput(inputStream, null);
            int xmlEvent = parser.getEventType();
            while (xmlEvent != XmlPullParser.END_DOCUMENT) {
                switch (xmlEvent) {
                    case XmlPullParser.START_TAG:
                        if (parser.getName().equalsIgnoreCase("call")) {
                            totalCount++;
                            String date = parser.getAttributeValue("", "date");
                            if (!isNullOrEmpty(date)) {
                                String number = parser.getAttributeValue("", "number");
                                updateContactList(context, contacts, number, Long.parseLong(date), Integer.parseInt(parser.getAttributeValue("", "type")));
                            }
                        }
                        break;
                }
                xmlEvent = parser.next();
            }
            // The return value is computed before the finally block runs. Clearing the working
            // list afterwards leaves the merged result intact, because mergeContacts returned a
            // separate list.
            return mergeContacts(contacts);
        } catch (FileNotFoundException ex) {
            LogHelper.logError("getContactList failed", ex);
            throw new CustomException(String.format(context.getString(R.string.file_not_found), fullFileName));
        } catch (XmlPullParserException ex) {
            LogHelper.logError("getContactList failed", ex);
            LogHelper.logInfo("Count: " + totalCount);
            throw new CustomException(String.format(context.getString(R.string.error_parsing_xml), ex.getMessage()));
        } catch (IOException ex) {
            LogHelper.logError("getContactList failed", ex);
            LogHelper.logInfo("Count: " + totalCount);
            throw new CustomException(String.format(context.getString(R.string.error_during_restore), ex.getMessage()));
        } catch (Exception ex) {
            LogHelper.logError("getContactList failed", ex);
            LogHelper.logInfo("Count: " + totalCount);
            throw new CustomException(String.format(context.getString(R.string.error_during_restore), ex.getMessage()));
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    LogHelper.logDebug("IOException ", e);
                    throw new CustomException(String.format(context.getString(R.string.error_during_restore), e.getMessage()));
                } finally {
                    WakeLocker.releaseLock();
                }
            } else {
                WakeLocker.releaseLock();
            }
            contacts.clear();
        }
    }

    @Override
    protected void adjustRecordBeforeInsert(Context context, ContentValues contentValueToSave) {
    }

    @Override
    protected XmlPullParser createXmlPullParser() {
        return new KXmlParser();
    }

    /**
     * Restored dates are not shifted for time zone.
     */
    @Override
    protected Boolean getAdjustTimeZoneSetting(Context context) {
        return false;
    }

    @Override
    protected String[] getColumnNames() {
        return Common.ColumnNames;
    }

    @Override
    protected Uri getContentUri() {
        return Common.ContentUri;
    }

    /**
     * Returns the same array as getColumnNames, so the mandatory columns and the restored columns
     * are identical.
     */
    @Override
    protected String[] getMandatoryColumnNames() {
        return Common.ColumnNames;
    }

    @Override
    protected String getNumberAttributeName() {
        return "number";
    }

    @Override
    protected String getRecordElementName() {
        return "call";
    }

    /**
     * Finds an existing call log row with the same number, date and type, and returns the _id of
     * the first match, or -1 when none is found. The values are passed as selection arguments in
     * string form. The cursor is closed in finally on both paths.
     */
    @Override
    protected long getRecordId(Context context, ContentValues contentValueToSave) {
        String number = contentValueToSave.getAsString("number");
        String date = contentValueToSave.getAsString("date");
        String type = contentValueToSave.getAsString("type");

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(Common.ContentUri, new String[]{"_id"}, "number = ? AND date = ? AND type = ?",
                    new String[]{number, date, type}, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToNext();
                return cursor.getLong(0);
            } else {
                return -1;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    protected String getRootElementName() {
        return "calls";
    }

    @Override
    protected int getUnknownRecordsCount() {
        return 5000;
    }

    /**
     * When mAddHtcRawContactId is set, adds a raw_contact_id column looked up from the number
     * before inserting. Returns true on a successful insert and false when the provider rejects
     * the row as a voicemail. Any other IllegalArgumentException, or one with an empty message, is
     * rethrown to the base restore.
     */
    @Override
    protected boolean insertRecord(Context context, ContentResolver contentResolver, ContentValues contentValueToSave, boolean insertImmediately) {
        // Insert the current row
        if (mAddHtcRawContactId) {
            Long contactId = getPersonId(context, contentValueToSave.getAsString("number"));
            // Only non-negative ids are stored, so the column is left out when the number has no
            // contact.
            if (contactId >= 0) {
                contentValueToSave.put("raw_contact_id", contactId);
            }
        }

        try {
            contentResolver.insert(Common.ContentUri, contentValueToSave);
        } catch (IllegalArgumentException ex) {
            LogHelper.logError("Error inserting row", ex);
            String message = ex.getMessage();

            if (TextUtils.isEmpty(message)) {
                throw ex;
            } else if (message.contains("raw_contact_id")) {
                LogHelper.logDebug("Removing raw_contact_id to avoid errors");
                mAddHtcRawContactId = false;
                contentValueToSave.remove("raw_contact_id");
                return insertRecord(context, contentResolver, contentValueToSave, insertImmediately);
            } else if (message.contains("voicemail")) {
                LogHelper.logDebug("Ignoring record as voicemails are not allowed.");
                return false;
            } else {
                throw ex;
            }
        }

        return true;
    }

    @Override
    protected void performActionsAfterRestore(ContentResolver contentResolver, Context context, ProgressDialog progressDialog, Handler progressDialogHandler, OperationResult operationResult) {
    }

    @Override
    protected void performActionsBeforeRestore(Context context, HashMap<String, Integer> columnNameToIdMap) {
        // The raw_contact_id handling is on for a restore only when the call log has that column.
        mAddHtcRawContactId = columnNameToIdMap.containsKey(Common.HtcRawContactIdColumnName);
    }


    /**
     * Walks every selected backup file in order and collects dated calls whose number or contact
     * name contains searchText, matched case-insensitively with Locale.US. Contact names are
     * looked up through getContactName with contactDictionary, which is shared across all files.
     * Each result records which file it came from. An empty or null selection returns an empty
     * list before any lock is taken.
     */
    public ArrayList<CallDetail> searchCalls(Context context, String searchText, int maxSearchResults) throws CustomException {
        // Create the arraylist
        ArrayList<CallDetail> calls = new ArrayList<CallDetail>();

        List<BackupFile> backupFiles = BackupFileHelper.Instance().getSelectedFiles();
        if (backupFiles == null || backupFiles.size() == 0) {
            return calls;
        }

        HashMap<String, String> contactDictionary = new HashMap<String, String>();
        ContactsHelper.setupContactNameSettings();
        KXmlParser xmlParser;
        String searchTextLower = searchText.toLowerCase(Locale.US);
        String currentFileName = null;
        InputStream inputStream = null;
        int totalCount = 0;
        try {
            WakeLocker.acquireLock(context);
            // Stops searching all remaining files once enough results are found
            fileLoop:
            for (int counter = 0; counter < backupFiles.size(); counter++) {
                BackupFile currentFile = backupFiles.get(counter);
                currentFileName = currentFile.getFullPath();
                // A single stream variable is reused, so the previous file's stream is closed
                // before the next one opens. This leaves the finally block to close only the last
                // stream.
                if (inputStream != null) {
                    inputStream.close();
                    inputStream = null;
                }
                inputStream = BackupFileHelper.Instance().createInputStream(context, currentFileName);
                // A new parser is used for each file, so no parser state carries over between
                // files.
                xmlParser = new KXmlParser();
                xmlParser.setInput(inputStream, null);
                int xmlEvent = xmlParser.getEventType();
                while (xmlEvent != XmlPullParser.END_DOCUMENT) {
                    //noinspection SwitchStatementWithoutDefaultBranch
                    switch (xmlEvent) {
                        case XmlPullParser.START_TAG:
                            if (xmlParser.getName().equalsIgnoreCase("call")) {
                                String date = xmlParser.getAttributeValue("", "date");
                                if (!isNullOrEmpty(date)) { // This is to prevent "java.lang.NumberFormatException: null"
                                    String number = xmlParser.getAttributeValue("", "number");
                                    String contactName = getContactName(context, contactDictionary, number);
                                    if (number.toLowerCase(Locale.US).contains(searchTextLower) || contactName.toLowerCase(Locale.US).contains(searchTextLower)) {
                                        totalCount++;
                                        CallDetail callDetail = new CallDetail();
                                        callDetail.setDate(Long.parseLong(date));
                                        callDetail.setDuration(Long.parseLong(xmlParser.getAttributeValue("", "duration")));
                                        callDetail.setCallType(Integer.parseInt(xmlParser.getAttributeValue("", "type")));
                                        callDetail.setNumber(number);
                                        callDetail.setName(contactName);
                                        callDetail.setBackupFile(currentFile);
                                        calls.add(callDetail);
                                        // The search stops only after the count exceeds
                                        // maxSearchResults, so up to maxSearchResults + 1 calls
                                        // are returned. For example, a limit of 100 stops after
                                        // the 101st match is added. The labelled break leaves both
                                        // the event loop and the file loop.
                                        if (totalCount > maxSearchResults) {
                                            break fileLoop;
                                        }
                                    }
                                }
                            }
                            break;
                    }
                    xmlEvent = xmlParser.next();
                }
            }
        } catch (FileNotFoundException ex) {
            LogHelper.logError("Could not read messages", ex);
            LogHelper.logInfo("Count: " + totalCount);
            throw new CustomException(String.format(context.getString(R.string.file_not_found), currentFileName));
        } catch (StringIndexOutOfBoundsException ex) {
            LogHelper.logError("Could not read messages", ex);
            LogHelper.logInfo("Count: " + totalCount);
            throw new CustomException(context.getString(R.string.file_corrupt_or_encrypted));
        } catch (XmlPullParserException ex) {
            LogHelper.logError("Could not read messages", ex);
            LogHelper.logInfo("Count: " + totalCount);
            throw new CustomException(context.getString(R.string.file_corrupt_or_encrypted));
        } catch (IOException ex) {
            LogHelper.logError("Could not read messages", ex);
            LogHelper.logInfo("Count: " + totalCount);
            throw new CustomException(String.format(context.getString(R.string.could_not_read_file), currentFileName));
        } catch (Exception ex) {
            LogHelper.logError("Could not read messages", ex);
            LogHelper.logInfo("Count: " + totalCount);
            throw new CustomException(String.format(context.getString(R.string.could_not_read_file), currentFileName));
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    LogHelper.logDebug("IOException " + e.getMessage());
                    throw new CustomException(String.format(context.getString(R.string.error_during_restore), e.getMessage()));
                } finally {
                    WakeLocker.releaseLock();
                }
            } else {
                WakeLocker.releaseLock();
            }
        }
        return calls;
    }
}
