package com.mirazo.CallLogBackupRestoreBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CallLog;

import com.mirazo.BackupRestoreCommon.BackupFile;
import com.mirazo.BackupRestoreCommon.BackupFileHelper;
import com.mirazo.BackupRestoreCommon.OperationResult;
import com.mirazo.CallLogBackupRestore.ScreenTestSupport;
import com.mirazo.Common.PreferenceHelper;
import com.mirazo.stubs.CallLogProvider;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.kxml2.io.KXmlParser;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

/**
 * The backup and restore engine on the stand-in call log, called as the task runner and the
 * scheduled service call it. The call log holds an incoming call from a contact, an outgoing and
 * an incoming call of a second number and a missed call of a third.
 */
@RunWith(RobolectricTestRunner.class)
public class CallLogsEngineTest extends ScreenTestSupport {

    @Before
    public void setUp() {
        // The engine's own tests back up into the default folder
        PreferenceHelper.setStringPreference(mContext, "Backup Folder", "");
        // Only 5550001 is a contact, so only its call can carry a contact name or a contact id.
        addContact("5550001", "Alice");

        // The types are the CallLog constants, which appear in the file as 1 for incoming, 2 for
        // outgoing and 3 for missed.
        addCall("5550001", 1700000000000L, 60, CallLog.Calls.INCOMING_TYPE);
        addCall("5550002", 1700000100000L, 120, CallLog.Calls.OUTGOING_TYPE);
        addCall("5550003", 1700000200000L, 0, CallLog.Calls.MISSED_TYPE);
        addCall("5550002", 1700000300000L, 30, CallLog.Calls.INCOMING_TYPE);
    }

    @Test
    public void backupThenDeleteAllThenRestoreGivesBackEveryCall() throws Exception {
        PreferenceHelper.setBooleanPreference(mContext, "Add Contact Names", true);
        List<String> calls = fullCallLog();
        BackupFile file = backUp(BackupFileHelper.Instance().getBackupFolder(mContext));

        List<String> records = records(file);
        // With contact names on, the contact's call carries its name and every other call gets
        // "(Unknown)"; the root count is 4, one per call.
        assertEquals(List.of("4", "5550001|1700000000000|60|1|Alice", "5550002|1700000100000|120|2|(Unknown)",
                "5550003|1700000200000|0|3|(Unknown)", "5550002|1700000300000|30|1|(Unknown)"), records);

        CallLogsBackupProcessor.Instance().deleteAllRecords(mContext);
        assertEquals(0, fullCallLog().size());

        OperationResult result = restore(file, false);
        assertEquals(4, (int) result.getSuccessful());
        // The restore brings back each call with the same number, date, duration and type, in the
        // same date order.
        assertEquals(calls, fullCallLog());
    }

    @Test
    public void restoreWithDuplicateCheckAddsOnlyMissingCalls() throws Exception {
        List<String> calls = fullCallLog();
        BackupFile file = backUp(BackupFileHelper.Instance().getBackupFolder(mContext));
        // Removes the missed call of 5550003, which leaves three of the four backed-up calls in
        // the log.
        mContext.getContentResolver().delete(CallLog.Calls.CONTENT_URI, "number = ?", new String[]{"5550003"});

        restore(file, true);
        // With the duplicate check on, the three calls still in the log are not added again, so
        // the log matches the original four exactly.
        assertEquals(calls, fullCallLog());
    }

    @Test
    public void removingAConversationFromABackupInAnotherFolderKeepsTheOthers() throws Exception {
        File folder = new File(mContext.getFilesDir(), "other");
        // The test does not create this folder before the backup.
        BackupFile file = backUp(folder.getAbsolutePath());

        CallContactNumbers bob = null;
        for (CallContactNumbers contact : CallLogsRestoreProcessor.Instance().getContactList(mContext, file)) {
            // The contact found for 5550002 holds both of that number's calls, the outgoing one
            // and the incoming one.
            if (contact.containsNumber("5550002")) {
                bob = contact;
            }
        }
        CallLogsBackupProcessor.Instance().removeConversation(mContext, file, bob, bob.getCount(), null, null);

        // Both calls of 5550002 are gone and the count drops from 4 to 2; there are no contact
        // names, since contact names are not switched on in this test.
        assertEquals(List.of("2", "5550001|1700000000000|60|1|", "5550003|1700000200000|0|3|"), records(file));
        // Editing the file must leave it in its own folder and put no copy in the default one.
        assertFalse(new File(BackupFileHelper.Instance().getBackupFolder(mContext), "calls-test.xml").exists());
    }

    @Test
    public void archiveModeAddsOnlyTheNewCallsToTheFileItWasGiven() throws Exception {
        PreferenceHelper.setBooleanPreference(mContext, "Use Archive Mode", true);
        BackupFile file = backUp(BackupFileHelper.Instance().getBackupFolder(mContext));
        addCall("5550004", 1700000400000L, 10, CallLog.Calls.OUTGOING_TYPE);

        // Backing up again into the same file with archive mode on counts only the call made after
        // the first backup.
        OperationResult result = CallLogsBackupProcessor.Instance().createBackup(mContext, file, false, null, null);
        assertEquals(1, (int) result.getTotal());
        List<String> records = records(file);
        // records holds the count and then five calls, so index 5 is the last call: the new one,
        // appended after the four already in the file, with the count raised to 5.
        assertEquals(List.of("5", "5550004|1700000400000|10|2|"), List.of(records.get(0), records.get(5)));
    }

    @Test
    public void restoreOnACallLogWithRawContactIdsLinksEachCallToItsContact() throws Exception {
        BackupFile file = backUp(BackupFileHelper.Instance().getBackupFolder(mContext));
        // The list is static and lives across tests, so it is cleared to keep out inserts from
        // earlier tests.
        RawContactIdCallLog.RawContactIds.clear();
        Robolectric.setupContentProvider(RawContactIdCallLog.class, "call_log");

        restore(file, false);
        // There is one entry per inserted call, in file order; only the contact's call gets an id,
        // here 1, and the others get none.
        assertEquals(Arrays.asList(1L, null, null, null), RawContactIdCallLog.RawContactIds);
    }

    /** A call log that also has the raw_contact_id column, as some phones' have; it notes what it gets there. */
    public static class RawContactIdCallLog extends CallLogProvider {
        static final List<Object> RawContactIds = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return "1 = 2".equals(selection)
                    ? new MatrixCursor(new String[]{"_id", "number", "date", "duration", "type", "raw_contact_id"})
                    : super.query(uri, projection, selection, args, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            RawContactIds.add(values.get("raw_contact_id"));
            values.remove("raw_contact_id");
            return super.insert(uri, values);
        }
    }

    private BackupFile backUp(String folder) throws Exception {
        BackupFile file = new BackupFile(folder, "calls-test.xml");
        PreferenceHelper.setStringPreference(mContext, "Backup Folder", folder);
        OperationResult result = CallLogsBackupProcessor.Instance().createBackup(mContext, file, false, null, null);
        // Put back straight away, so the rest of the test uses the folder that setUp chose.
        PreferenceHelper.setStringPreference(mContext, "Backup Folder", "");
        // Every backup made here must hold the four calls added in setUp.
        assertEquals(4, (int) result.getTotal());
        return file;
    }

    private OperationResult restore(BackupFile file, boolean checkDuplicates) throws Exception {
        // checkDuplicates decides whether calls already in the log are skipped; all the other
        // arguments are the same for every restore.
        return CallLogsRestoreProcessor.Instance().loadXml(mContext, file, checkDuplicates,
                new ProgressDialog(mContext), null, null, 0, -1, -1);
    }

    /** The count of the root, then number|date|duration|type|contact_name of each call */
    private List<String> records(BackupFile file) throws Exception {
        List<String> records = new ArrayList<>();
        XmlPullParser parser = new KXmlParser();
        try (FileInputStream stream = new FileInputStream(file.getFullPath())) {
            parser.setInput(stream, null);
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                // The root element gives the count; every other start tag is read as a call.
                if (parser.getName().equals("calls")) {
                    records.add(parser.getAttributeValue("", "count"));
                } else {
                    // A missing contact_name reads as an empty last field, the same as an empty
                    // one.
                    String name = parser.getAttributeValue("", "contact_name");
                    records.add(parser.getAttributeValue("", "number") + "|" + parser.getAttributeValue("", "date") + "|"
                            + parser.getAttributeValue("", "duration") + "|" + parser.getAttributeValue("", "type") + "|"
                            + (name == null ? "" : name));
                }
            }
        }
        return records;
    }
}
