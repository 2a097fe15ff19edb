package com.mirazo.BackupRestoreCommon;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;

import com.mirazo.Common.ApplicationHelper;
import com.mirazo.Common.CustomException;
import com.mirazo.Common.Definitions;
import com.mirazo.Common.ICSWrapper;
import com.mirazo.Common.LogHelper;
import com.mirazo.Common.PreferenceHelper;
import com.mirazo.Common.SdkHelper;
import com.mirazo.Common.WakeLocker;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public abstract class BackupProcessor {

    /**
     * This initializer runs before any subclass constructor body, so getXslFileName() must return
     * a value that does not depend on subclass fields. Otherwise the tag is built with whatever
     * those fields hold at that point.
     */
    private final String mXslTag = "xml-stylesheet type=\"text/xsl\" href=\""
            + getXslFileName() + "\"";
    private HashMap<String, String> mContacts;
    private static final String SerializerFeature = "http://xmlpull.org/v1/doc/features.html#indent-output";
    private static final String TemporaryFileName = "_temp_backup_to_be_deleted.xml";
    protected static final String ContactNameAttributeName = "contact_name";
    protected static final String ReadableDateAttributeName = "readable_date";

    /**
     * Backs up all records into a new file or an existing one
     *
     * @param context           context for loading resources
     * @param backupFile        the backup file to use
     * @param useWakeLock       whether to acquire a wake lock or not
     * @param useArchiveMode    whether to add the new records to the existing backup file
     * @param progressDialog    if this is non-null, it will update backup progress
     * @param progressHandler   if this is non-null, it will update the status
     * @throws CustomException
     * @return a OperationResult containing the record counts of the backup
     *
     */
    public OperationResult createBackup(Context context, BackupFile backupFile,
                                        Boolean useWakeLock, Boolean useArchiveMode,
                                        ProgressDialog progressDialog,
                                        Handler progressHandler) throws CustomException {
        OperationResult result;
        if (useArchiveMode) {
            result = saveXmlIncremental(context, backupFile, useWakeLock, progressDialog, progressHandler);
        } else {
            result = saveXml(context, backupFile, useWakeLock, progressDialog, progressHandler);
        }
        // The last backup date is stored only when the backup returned without throwing.
        PreferenceHelper.setLongPreference(context, "last_backup_date", new Date().getTime());
        return result;
    }

    public OperationResult createBackup(Context context, BackupFile backupFile,
                                        Boolean useWakeLock, ProgressDialog progressDialog,
                                        Handler progressHandler) throws CustomException {
        // Archive mode comes from the "Use Archive Mode" preference.
        return createBackup(context, backupFile, useWakeLock,
                PreferenceHelper.getBooleanPreference(context, "Use Archive Mode"),
                progressDialog, progressHandler);
    }

    /**
     * Deletes all records
     *
     * @param context context for loading resources
     * @throws CustomException
     */
    public void deleteAllRecords(Context context) throws CustomException {
        try {
            ContentResolver resolver = context.getContentResolver();

            // Delete All Records
            resolver.delete(getContentUri(), null, null);

            // Notify observers of the change
            resolver.notifyChange(getContentUri(), null);

        } catch (SQLiteException ex) {
            // SQLite failures carry an extra hint text in the message.
            LogHelper.logError("Could Not Delete all records", ex);
            throw new CustomException(String.format(
                    context.getString(R.string.error_during_delete_all),
                    context.getString(R.string.wipe_needed) + " " + ex.getMessage()));
        } catch (Exception ex) {
            LogHelper.logError("Could Not Delete all records", ex);
            throw new CustomException(String.format(
                    context.getString(R.string.error_during_delete_all), ex.getMessage()));
        }
    }

    /**
     * Returns the last recorded date of the last backup
     *
     * @param context context for loading resources
     */
    public long getLastBackedupRecordDate(Context context) {
        return PreferenceHelper.getLongPreference(context, getLastBackedupRecordDatePreferenceKey());
    }

    /**
     * Returns the id of the last backed up record
     *
     * @param context context for loading resources
     */
    public long getLastBackedupRecordId(Context context) {
        return PreferenceHelper.getLongPreference(context, getLastBackedupRecordIdPreferenceKey());
    }

    /**
     * Removes all records of the specified phone numbers
     *
     * @param context         context for loading resources
     * @param backupFile      the backup file to use
     * @param contactNumbers  the list of all telephone numbers
     * @param existingCount   the number of records being removed
     * @param progressDialog  if this is non-null, it will update backup progress
     * @param progressHandler if this is non-null, it will update the status
     */
    public OperationResult removeConversation(Context context, BackupFile backupFile,
                                              ContactNumbers contactNumbers, int existingCount,
                                              ProgressDialog progressDialog, Handler progressHandler)
            throws CustomException {

        int deletedCount = 0;
        int skippedCount = 0;

        OperationResult result = new OperationResult();
        String rootElement = getRootElementName();
        Writer writer = null;
        InputStream inputStream = null;
        try {

            String temporaryFileName;
            String originalFileName;
            String folderPath = backupFile.getFolder();

            // We are using DocumentProvider API
            if (folderPath.startsWith("content://")) {
                // With a document tree the temporary file is created inside the file's folder, and
                // the original is addressed by its single-document URI.
                DocumentFile zeroDepthFolder =
                        BackupFileHelper.Instance().getDocumentFileFromTreeUri(context, folderPath);
                DocumentFile temporaryFile =
                        zeroDepthFolder.createFile("text/xml", TemporaryFileName);
                temporaryFileName = temporaryFile.getUri().toString();
                originalFileName = DocumentFile.fromSingleUri(context, Uri.parse(backupFile.getFullPath())).getUri().toString();
            } else {
                File backupFolder = new File(folderPath);
                if (!backupFolder.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    backupFolder.mkdirs();
                }
                // For plain folders the temporary name is appended directly to the folder path, so
                // that path must end with a separator.
                temporaryFileName = folderPath + TemporaryFileName;
                originalFileName = backupFile.getFullPath();
            }

            LogHelper.logDebug("Trying to remove a conversation from: " + originalFileName);
            // The wake lock is taken unconditionally here and released in the finally block,
            // whatever the outcome.
            WakeLocker.acquireLock(context);

            // Prepare the writer
            writer = createBackupWriter(context, temporaryFileName);

            // Prepare Xml serializer for possible use
            KXmlSerializer xmlSerializer = getXmlSerializer(context, writer);

            // Prepare the reader
            inputStream =
                    BackupFileHelper.Instance().createInputStream(context, originalFileName);
            XmlPullParser xmlPullParser = createXmlPullParser();
            xmlPullParser.setInput(inputStream, null);

            int startEvent = xmlPullParser.getEventType();
            int count = -1;
            String recordElement = getRecordElementName();
            String numberAttribute = getNumberAttributeName();
            String secondaryRecordElement = getSecondaryRecordElementName();
            while (startEvent != XmlPullParser.END_DOCUMENT) {
                switch (startEvent) {
                    case XmlPullParser.START_TAG: {
                        String name = xmlPullParser.getName();
                        if (name.equalsIgnoreCase(recordElement)) {

                            // check if we want to remove this or not
                            String number =
                                    getAttributeValue(xmlPullParser, numberAttribute);
                            // Records whose number is not in the list are kept and copied with all
                            // their attributes. Records in the list are simply not written, which
                            // removes them.
                            if (!contactNumbers.containsNumber(number)) {
                                skippedCount++;

                                xmlSerializer.startTag("", recordElement);
                                int attributeCount = xmlPullParser.getAttributeCount();
                                for (int i = 0; i < attributeCount; i++) {
                                    xmlSerializer.attribute("",
                                            xmlPullParser.getAttributeName(i),
                                            getAttributeValue(xmlPullParser, i));
                                }
                                xmlSerializer.endTag("", recordElement);
                            } else {
                                deletedCount++;
                            }

                            // Update the progress, if a dialog was passed
                            if (progressDialog != null) {
                                progressDialog.incrementProgressBy(1);
                            }
                        } else if (secondaryRecordElement != null
                                && name.equalsIgnoreCase(secondaryRecordElement)) {

                            // check if we want to remove this or not
                            String number =
                                    getAttributeValue(xmlPullParser, numberAttribute);
                            if (!contactNumbers.containsNumber(number)) {
                                skippedCount++;
                                xmlSerializer.startTag("", secondaryRecordElement);
                                // The subclass copies the contents of a kept secondary record
                                // between the tags written here.
                                processSecondaryElementDuringRemoveConversation(xmlPullParser, xmlSerializer);
                                xmlSerializer.endTag("", secondaryRecordElement);
                            } else {
                                deletedCount++;
                            }

                            // Update the progress, if a dialog was passed
                            if (progressDialog != null) {
                                progressDialog.incrementProgressBy(1);
                            }
                        } else if (name.equalsIgnoreCase(rootElement)) {
                            LogHelper.logDebug("Trying to load record count in file...");
                            String countString = xmlPullParser.getAttributeValue("", "count");

                            if (!TextUtils.isEmpty(countString)) {
                                LogHelper.logDebug("Found count string: " + countString);
                                try {
                                    count = Integer.parseInt(countString);
                                } catch (NumberFormatException e) {
                                    LogHelper.logDebug("Could not parse count to an integer: " + countString);
                                }
                            } else {
                                LogHelper.logDebug("Count not found.");
                                if (progressDialog != null) {
                                    // Without a count the progress maximum is a placeholder of
                                    // 10000.
                                    progressDialog.setMax(10000);
                                }
                            }

                            // If the count is set in the file, write it reduced by the removed records
                            if (count >= 0) {
                                xmlSerializer.attribute("", "count", Integer.toString(
                                        count - existingCount));
                                if (progressDialog != null) {
                                    progressDialog.setMax(count);
                                }
                            }
                        }
                    }
                    break;
                }
                startEvent = xmlPullParser.next();
            }

            // write the file end tag
            xmlSerializer.endTag("", rootElement);
            xmlSerializer.endDocument();
            xmlSerializer.flush();
            writer.close();
            inputStream.close();

            if (!PreferenceHelper.getBooleanPreference(context, "Disable Verification")) {
                // Verify the backup
                if (!verifyXml(context, temporaryFileName, skippedCount,
                        progressDialog, progressHandler)) {
                    throw new CustomException(context.getString(R.string.verification_failed));
                }
            }

            LogHelper.logDebug("Preparing to copy the new backup on old...");
            // The original file is replaced by the temporary one only after the new file is
            // complete and, unless disabled, verified.
            BackupFileHelper.Instance().swapFiles(context, folderPath, TemporaryFileName, backupFile.getFileName());
            LogHelper.logDebug("File copied.");

            // Scan file for emulated storage
            ScanFileForEmulatedStorage(context, originalFileName);

        } catch (FileNotFoundException ex) {
            LogHelper.logError("Could not remove conversation", ex);
            processFileNotFoundException(context, ex);
        } catch (IOException ex) {
            LogHelper.logError("Could Not Remove Conversation", ex);
            LogHelper.logInfo("Count: " + deletedCount);
            throw new CustomException(String.format(
                    context.getString(R.string.error_during_backup), ex.getMessage()));
        } catch (SecurityException ex) {
            LogHelper.logError("Could Not Remove Conversation", ex);
            throw new CustomException(context.getString(R.string.external_sdcard_not_supported_new));
        } catch (Exception ex) {
            LogHelper.logError("Could Not Remove Conversation", ex);
            LogHelper.logInfo("Count: " + deletedCount);
            throw new CustomException(String.format(
                    context.getString(R.string.error_during_backup), ex.getMessage()));
        } finally {
            // Clean up
            closeQuietly(writer);
            closeQuietly(inputStream);
            WakeLocker.releaseLock();
        }

        // Removal reports the deleted records as both successful and total, with no failures.
        result.setFailed(0);
        result.setSuccessful(deletedCount);
        result.setTotal(deletedCount);

        return result;
    }

    /**
     * Update the last backup details
     *
     * @param context   context for loading resources
     * @param id        id of the last record
     * @param date      recorded date of the last record
     */
    public void setLastBackupDetails(Context context, long id, long date) {
        PreferenceHelper.setLongPreference(context, getLastBackedupRecordIdPreferenceKey(), id);
        PreferenceHelper.setLongPreference(context, getLastBackedupRecordDatePreferenceKey(), date);
    }

    /**
     * Verifies that an Xml File can be read completely
     *
     * @param context         context for loading resources
     * @param fileFullPath    the backup file full path to use
     * @param existingCount   the number of records expected, used for the progress
     * @param progressDialog  if this is non-null, it will update backup progress
     * @param progressHandler if this is non-null, it will update the status
     */
    public boolean verifyXml(
            Context context, String fileFullPath, int existingCount, ProgressDialog progressDialog,
            Handler progressHandler) {

        // Progress is reset to the expected record count before reading.
        Common.resetProgressHandler(progressDialog, progressHandler, R.string.verifying_backup,
                existingCount);

        if (progressDialog != null) {
            progressDialog.setProgress(0);
        }

        int backupCount = 0;

        // Prepare the reader
        XmlPullParser xmlPullParser = createXmlPullParser();
        InputStream inputStream = null;

        try {
            inputStream = BackupFileHelper.Instance().createInputStream(context, fileFullPath);
            xmlPullParser.setInput(inputStream, null);

            int startEvent = xmlPullParser.getEventType();
            String recordElement = getRecordElementName();
            String secondaryRecordElement = getSecondaryRecordElementName();

            // pretty basic validation: read through every record entry
            while (startEvent != XmlPullParser.END_DOCUMENT) {
                switch (startEvent) {
                    case XmlPullParser.START_TAG: {
                        String name = xmlPullParser.getName();
                        if (name.equalsIgnoreCase(recordElement) ||
                                (secondaryRecordElement != null && name.equalsIgnoreCase(secondaryRecordElement))) {
                            backupCount++;

                            // Reading every attribute value forces the parser to decode it, so bad
                            // content fails here.
                            for (int i = 0; i < xmlPullParser.getAttributeCount(); i++) {
                                // read the values, to make sure they can be parsed
                                xmlPullParser.getAttributeValue(i);
                            }

                            // Update the progress, if a dialog was passed
                            if (progressDialog != null) {
                                progressDialog.incrementProgressBy(1);
                            }
                        }
                    }
                    break;
                }
                startEvent = xmlPullParser.next();
            }
            // True only when the parser reaches the end of the document; any exception returns
            // false.
            return true;
        } catch (FileNotFoundException ex) {
            LogHelper.logError("File Verification Failed", ex);
            LogHelper.logInfo("Could not find file - " + fileFullPath);
            return false;
        } catch (XmlPullParserException ex) {
            LogHelper.logError("File Verification Failed, Error Parsing Xml", ex);
            LogHelper.logInfo("Count: " + backupCount);
            return false;
        } catch (IOException ex) {
            LogHelper.logError("File Verification Failed", ex);
            LogHelper.logInfo("Count: " + backupCount);
            return false;
        } catch (Exception ex) {
            LogHelper.logError("File Verification Failed", ex);
            LogHelper.logInfo("Count: " + backupCount);
            return false;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    LogHelper.logDebug("IOException " + ex.getMessage());
                }
            }
        }
    }

    protected void callAddOn(
            Context context, Uri contentUri, BackupFile backupFile, ProgressDialog progressDialog,
            Handler progressHandler, String preferenceName, String addonName,
            String clientAppName, String friendlyName, Boolean includeXsl, String xslFileName)
            throws CustomException {

        // Get the file to be uploaded
        String fileName =
                BackupFileHelper.Instance().getDirectFilePath(context, backupFile.getFullPath());
        // The add-on needs a direct file path; document URIs without one are rejected before the
        // preference is checked.
        if (fileName == null) {
            LogHelper.logError("Could not find direct path");
            throw new CustomException("Filepath is not supported: " + backupFile.getFullPath());
        }

        if (PreferenceHelper.getBooleanPreference(context, preferenceName)) {
            // Upload to AddOn
            LogHelper.logDebug("Preparing to upload to " + friendlyName + "...");

            try {
                if (progressHandler != null && progressHandler != null) {
                    // Update the progress handler with the latest message
                    progressHandler.sendMessage(Common.createMessageWithString(
                            context, R.string.connector_sending_backup, friendlyName));
                }

                if (progressDialog != null) {
                    progressDialog.setIndeterminate(true);
                }

                // Make a call to the content provider
                ContentResolver resolver = context.getContentResolver();
                ContentValues values = new ContentValues();

                values.put("FileName", fileName);
                values.put("SendType", addonName);
                values.put("DebugEnabled", LogHelper.getLoggingEnabled());
                values.put("ClientAppName", clientAppName);

                // The stylesheet's direct path is sent along as an extra file.
                if (includeXsl) {
                    BackupFile xslFile =
                            new BackupFile(BackupFileHelper.Instance().getBackupFolder(context),
                                    xslFileName);
                    String extraFileName = BackupFileHelper.Instance().getDirectFilePath(context,
                            xslFile.getFullPath());
                    values.put("ExtraFileName", extraFileName);
                }

                // A result of 0 means success. Any other value triggers log collection; then 1 is
                // reported as a network error, -1 as incomplete settings, and other values are
                // ignored.
                int result = resolver.update(contentUri, values, null, null);

                // Get the diagnostic logs from the connector
                if (result != Definitions.ResultSuccess) {

                    LogHelper.logDebug(friendlyName + " call did not succeed, trying to get logs...");

                    // Query the add-on for its error log
                    Cursor dataCursor = resolver.query(contentUri, null, clientAppName, null, null);
                    if (dataCursor != null) {
                        try {
                            dataCursor.moveToFirst();

                            // Log the error text from the first column
                            int errorColumn = 0;
                            // Only the first column of the first row is logged.
                            LogHelper.logError(dataCursor.getString(errorColumn));
                        } catch (Exception e) {
                            LogHelper.logError("Could not get error from " + friendlyName, e);
                        } finally {
                            dataCursor.close();
                        }
                    }
                }

                switch (result) {
                    case Definitions.ResultNetworkError:
                        LogHelper.logError("Network error occured trying to upload to " + friendlyName);
                        throw new CustomException(context.getString(R.string.network_error));
                    case Definitions.ResultFailure:
                        LogHelper.logError("Settings incomplete for " + friendlyName);
                        throw new CustomException(
                                String.format(context.getString(R.string.connector_settings_incomplete),
                                        friendlyName));
                    default:
                        break;
                }
            } catch (IllegalArgumentException ex) {
                LogHelper.logError("AddOn call failed for " + friendlyName, ex);
                throw new CustomException(
                        String.format(context.getString(R.string.connector_not_found), friendlyName));
            } catch (CustomException ex) {
                throw ex;
            } catch (Exception ex) {
                LogHelper.logError("AddOn call failed for " + addonName, ex);
                throw new CustomException(String.format(
                        context.getString(R.string.connector_sending_backup_failed),
                        friendlyName, ex.getMessage()));
            }

            LogHelper.logDebug("File upload finished.");
        }
    }

    /**
     * Copies the XSL file from the assets into the backup folder, if it is not there yet
     *
     * @param context context for loading the resource
     */
    protected void copyXslFile(Context context) {
        // copy the xsl file if not found
        if (PreferenceHelper.getBooleanPreference(context, getAddXslPreferenceKey())) {

            String fileName = getXslFileName();
            String folderPath = BackupFileHelper.Instance().getBackupFolder(context);

            String fullPath;
            boolean exists = false;
            // An existing stylesheet is never overwritten. In a document tree a missing one is
            // created empty and then filled from the assets.
            if (SdkHelper.hasLollipop() && folderPath.startsWith("content://")) {
                DocumentFile zeroDepthFolder =
                        BackupFileHelper.Instance().getDocumentFileFromTreeUri(context, folderPath);

                // Check if the file exists
                DocumentFile existingFile = zeroDepthFolder.findFile(fileName);
                if (existingFile != null && existingFile.exists()) {
                    fullPath = existingFile.getUri().toString();
                    exists = true;
                } else {
                    // Create the file
                    DocumentFile xslFile =
                            zeroDepthFolder.createFile("text/xsl", fileName);
                    fullPath = xslFile.getUri().toString();
                }
            } else {
                fullPath = folderPath + fileName;
                exists = BackupFileHelper.Instance().backupExists(context, fullPath);
            }

            if (exists) {
                LogHelper.logDebug("Xsl file already exists at: " + fullPath + ", not copying.");
                return;
            }

            LogHelper.logDebug("Trying to copy " + fileName + " from assets to: " + fullPath);

            AssetManager assetManager = context.getAssets();
            InputStream inputStream = null;
            OutputStream outputStream = null;
            try {
                inputStream = assetManager.open(fileName);

                if (SdkHelper.hasLollipop()) {
                    outputStream = BackupFileHelper.Instance().createOutputStream(context, fullPath);
                } else {
                    File outputFile = new File(fullPath);
                    if (BackupFileHelper.Instance().isFileNotDirectlyWritable(context, outputFile)) {
                        outputStream = MediaFileHelper.Instance().createOutputStream(context, outputFile);
                    } else {
                        outputStream = BackupFileHelper.Instance().createOutputStream(context, fullPath);
                    }
                }

                byte[] buffer = new byte[1024];
                int read;
                // Copies the asset in 1024-byte chunks. Failures are only logged, so a backup does
                // not fail over the stylesheet.
                while ((read = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, read);
                }

                inputStream.close();

                outputStream.flush();
                outputStream.close();

                LogHelper.logDebug("Finished Copying " + fileName + " from assets to: " + fullPath);

                // Scan file for emulated storage
                ScanFileForEmulatedStorage(context, fullPath);

            } catch (Exception e) {
                LogHelper.logError("Could not copy " + fileName + " from assets to: " + fullPath, e);
            } finally {
                closeQuietly(inputStream);
                closeQuietly(outputStream);
            }
        }
    }

    /**
     * Creates a Secondary Cursor that is used from saveXml or saveXmlIncremental
     *
     * @param context context for loading resources
     * @param date    last backed up date for incremental backups or -1 for all backups
     */
    protected Cursor createSecondaryCursor(Context context, long date) throws CustomException {
        // by default this is not implemented
        return null;
    }

    /**
     * Gets the String value of the specified attribute index, returning an empty string
     * instead of null
     *
     * @param xmlPullParser the xml pull parser
     * @param index         the index of the attribute
     */
    protected String getAttributeValue(XmlPullParser xmlPullParser, int index) {
        // Null attribute values become an empty string so the serializer always receives text.
        String value = xmlPullParser.getAttributeValue(index);
        if (value == null) {
            value = "";
        }
        return value;
    }

    protected String getChildRecordElementName() {
        // By default it is not supported
        return null;
    }

    protected String getChildRootElementName() {
        // By default it is not supported
        return null;
    }

    /**
     * Gets the string value of a specific column in a cursor, returning "null" if the
     * column is missing or its value is null
     */
    protected String getColumnValue(Cursor cursor, String columnName) {
        // Returns the literal text "null", not a null reference, when the column is missing or its
        // value is null.
        String result;
        int columnIndex = cursor.getColumnIndex(columnName);
        if (columnIndex < 0) {
            result = "null";
        } else {
            result = cursor.getString(columnIndex);
            if (result == null) {
                result = "null";
            }
        }
        return result;
    }

    /**
     * Caches each number's lookup so that repeated numbers query contacts only once per save.
     */
    protected String getContactName(Context context, String number) {
        if (!mContacts.containsKey(number)) {
            mContacts.put(number, ContactsHelper.getContactForNumber(context, number, false).getName());
        }
        return mContacts.get(number);
    }

    protected String[] getSecondaryChildColumns() {
        // By default it is not supported
        return null;
    }

    /**
     * return a String Array of columns Needed for the Secondary Database Fetch
     *
     * @return A collection of column names.
     */
    protected String[] getSecondaryColumns() {
        // By default it is not supported
        return null;
    }

    protected String getSecondaryRecordElementName() {
        // By default it is not supported
        return null;
    }

    /**
     * Writes the records of the secondary cursor
     */
    protected BackupOperationResult processSecondaryCursor(
            Context context, Cursor cursor, KXmlSerializer xmlSerializer,
            ProgressDialog progressDialog, Boolean addDate, DateFormat dateFormat, Boolean addName,
            boolean adjustTimeZone, TimeZone currentZone, int existingMessageCount)
            throws CustomException, IllegalArgumentException, IllegalStateException, IOException {
        // By default nothing is written
        return new BackupOperationResult();
    }

    /**
     * Processes secondary XML elements while removing a conversation
     *
     * @param xmlPullParser  the XmlPullParser to read values from
     * @param xmlSerializer the xmlSerializer to write values to
     */
    protected void processSecondaryElementDuringRemoveConversation(
            XmlPullParser xmlPullParser, KXmlSerializer xmlSerializer)
            throws IllegalArgumentException, IllegalStateException, IOException, XmlPullParserException {
        // By default nothing is done
    }

    /**
     * Scanning is done only on SDK 11 and above.
     */
    protected void ScanFileForEmulatedStorage(Context context, String fileName) {
        // Scan file for emulated storage
        if (SdkHelper.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB) {
            ICSWrapper.ScanFileForEmulatedStorage(context, fileName);
        }
    }

    /**
     * Updates the last backup details of the secondary records
     *
     * @param context context for loading resources
     * @param id      new LastId
     * @param date    new LastDate
     */
    protected void setLastBackupSecondaryDetails(Context context, long id, long date) {
        // By default will do nothing
    }

    private Writer createBackupWriter(Context context, String fullPath) throws IOException {
        Writer writer;

        // On Lollipop and later all writes go through the helper stream. Earlier versions use the
        // media helper when the file is not directly writable, and a plain FileWriter otherwise.
        if (SdkHelper.hasLollipop()) {
            writer = new OutputStreamWriter(BackupFileHelper.Instance().createOutputStream(context, fullPath));
        } else {
            File outputFile = new File(fullPath);
            if (BackupFileHelper.Instance().isFileNotDirectlyWritable(context, outputFile)) {
                writer = new OutputStreamWriter(MediaFileHelper.Instance().createOutputStream(context, outputFile));
            } else {
                writer = new FileWriter(fullPath);
            }
        }

        return writer;
    }

    /**
     * Closes a stream that an error left open; null or an already closed stream does nothing.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ex) {
                LogHelper.logDebug("IOException " + ex.getMessage());
            }
        }
    }

    /**
     * Looks the attribute up with no namespace; a missing attribute yields an empty string.
     */
    private String getAttributeValue(XmlPullParser xmlPullParser, String attributeName) {
        String value = xmlPullParser.getAttributeValue("", attributeName);
        if (value == null) {
            value = "";
        }
        return value;
    }

    private KXmlSerializer getXmlSerializer(Context context, Writer writer)
            throws IllegalArgumentException, IllegalStateException, IOException {

        // Prepare the serializer based on passed writer
        KXmlSerializer xmlSerializer = createXmlSerializer(context);
        // Turns on indented output.
        xmlSerializer.setFeature(SerializerFeature, true);
        xmlSerializer.setOutput(writer);

        // write the file beginning tags
        xmlSerializer.startDocument("UTF-8", true);
        xmlSerializer.comment("File Created By " + context.getString(R.string.app_name)
                + " v" + ApplicationHelper.getVersion(context) + " on " +
                new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US).format(new Date()));

        // If the preference was set, add the xsl reference
        if (PreferenceHelper.getBooleanPreference(context, getAddXslPreferenceKey())) {
            xmlSerializer.processingInstruction(mXslTag);
        }

        xmlSerializer.startTag("", getRootElementName());
        return xmlSerializer;
    }

    private void performLocalPostBackupTasks(Context context, BackupFile backupFile,
                                             ProgressDialog progressDialog,
                                             Handler progressHandler) throws CustomException {
        // Copy the xsl file
        copyXslFile(context);

        // Scan file for emulated storage
        ScanFileForEmulatedStorage(context, backupFile.getFullPath());

        performPostBackupTasks(context, backupFile, progressDialog, progressHandler);
    }

    private int processExistingBackupFile(
            Context context, String backupFileName, Handler progressHandler,
            KXmlSerializer xmlSerializer, ProgressDialog progressDialog,
            boolean addDate, boolean addName, String rootElement,
            String recordElementName, String secondaryRecordElement, String childRootElement,
            String childRecordElementName, String numberAttributeName, DateFormat dateFormat,
            Date dtNow, int newRecordsCount)
            throws XmlPullParserException, IllegalArgumentException, IllegalStateException,
            IOException {

        int oldRecordCount = 0;
        String name;
        LogHelper.logDebug("Starting to process existing backup file...");

        if (progressHandler != null) {
            // Show the status to the user
            progressHandler.sendEmptyMessage(R.string.processing_existing_backup);
        }

        InputStream inputStream =
                BackupFileHelper.Instance().createInputStream(context, backupFileName);
        XmlPullParser xmlPullParser = createXmlPullParser();
        xmlPullParser.setInput(inputStream, null);

        int startEvent = xmlPullParser.getEventType();
        Boolean countAdded = false;

        while (startEvent != XmlPullParser.END_DOCUMENT) {
            name = xmlPullParser.getName();
            switch (startEvent) {
                case XmlPullParser.START_TAG: {
                    if (name.equalsIgnoreCase(recordElementName) ||
                            (secondaryRecordElement != null && name.equalsIgnoreCase(secondaryRecordElement))) {
                        xmlSerializer.startTag("", name);
                        for (int i = 0; i < xmlPullParser.getAttributeCount(); i++) {
                            xmlSerializer.attribute("",
                                    xmlPullParser.getAttributeName(i),
                                    getAttributeValue(xmlPullParser, i));
                        }
                        oldRecordCount++;

                        // Update the progress, if a dialog was passed
                        if (progressDialog != null) {
                            progressDialog.incrementProgressBy(1);
                        }
                    } else if (childRecordElementName != null &&
                            name.equalsIgnoreCase(childRecordElementName)) {
                        xmlSerializer.startTag("", childRecordElementName);
                        for (int i = 0; i < xmlPullParser.getAttributeCount(); i++) {
                            String attribName = xmlPullParser.getAttributeName(i);
                            // Values of the "data" attribute on child records are written through
                            // attributeBase64 rather than as plain attributes.
                            if (attribName.equals("data")) {
                                xmlSerializer.attributeBase64("data",
                                        getAttributeValue(xmlPullParser, i));
                            } else {
                                xmlSerializer.attribute("",
                                        attribName, getAttributeValue(xmlPullParser, i));
                            }
                        }
                    } else if (name.equalsIgnoreCase(rootElement)) {
                        LogHelper.logDebug("Trying to load record count in file...");
                        String countString = xmlPullParser.getAttributeValue("", "count");

                        int oldcount = 0;
                        if (countString != null && countString != "") {
                            LogHelper.logDebug("Found count string: " + countString);
                            try {
                                oldcount = Integer.parseInt(countString);
                            } catch (NumberFormatException e) {
                                LogHelper.logDebug("Could not parse count to an integer: " + countString);
                            }
                        } else {
                            LogHelper.logDebug("Count not found.");
                            if (progressDialog != null) {
                                progressDialog.setMax(10000);
                            }
                        }
                        // The root count becomes old plus new; for example, an old count of 50 and
                        // 7 new records give 57. It is written on the root start tag, before any
                        // child element, because serializer attributes must precede content.
                        xmlSerializer.attribute("", "count",
                                Integer.toString(newRecordsCount + oldcount));
                        if (progressDialog != null) {
                            progressDialog.setMax(oldcount);
                        }
                        countAdded = true;
                    } else {
                        // start the new tag
                        xmlSerializer.startTag("", name);

                        int attribCount = xmlPullParser.getAttributeCount();

                        // copy the attributes
                        for (int i = 0; i < attribCount; i++) {
                            xmlSerializer.attribute("", xmlPullParser.getAttributeName(i),
                                    getAttributeValue(xmlPullParser, i));
                        }
                    }
                }
                break;

                case XmlPullParser.END_TAG: {
                    // The root end tag is not copied, which leaves the root open for the caller to
                    // append new records and close it.
                    if (name.equalsIgnoreCase(rootElement)) {
                        // finished processing the old file
                        LogHelper.logDebug("Found End Tag for " + rootElement + " finishing processing of existing file.");
                    } else {
                        xmlSerializer.endTag("", name);
                    }
                }
                break;
            }

            startEvent = xmlPullParser.next();
        }
        inputStream.close();

        // If no root element was found, the count is written here so the file still carries one.
        if (oldRecordCount == 0) {
            LogHelper.logDebug("Could not find any messages in existing file!");
            if (!countAdded) {
                xmlSerializer.attribute("", "count", Integer.toString(newRecordsCount));
            }
        }

        return oldRecordCount;
    }

    /**
     * This method always throws. The external card message applies only on KitKat or later, and
     * only when the path, or its canonical form, lies under the first external card path.
     */
    private void processFileAccessError(Context context, String fullPath) throws Exception {
        if (SdkHelper.hasKitKat()) {
            File[] paths = ExternalStorageHelperKitKat.getExternalStorageCardPaths(context);

            // If there is no external card, do not use kitkat msg
            if (paths != null && paths.length > 0) {
                File fileObj = new File(fullPath);
                ExternalStorageHelperKitKat.logExternalStorageProperties(fileObj);

                String externalSdCardPath = paths[0].getAbsolutePath();

                // Check if either the path matches, or the canonical path matches
                if (fileObj.getAbsolutePath().startsWith(externalSdCardPath) ||
                        BackupFileHelper.getCanonicalPath(fileObj).startsWith(externalSdCardPath)) {
                    // KitKat external storage error
                    throw new ExternalSDCardException(context.getString(
                            R.string.external_sdcard_not_supported_kitkat));
                }
            }
        }

        // If it is not, simply throw an exception
        throw new BackupRestoreException(String.format(context.getString(R.string.could_not_write_backup_file),
                fullPath), false);
    }

    private void processFileNotFoundException(Context context, FileNotFoundException ex)
            throws CustomException {
        String exceptionText = ex.getMessage();
        // Access-denied and read-only errors become the version-specific external card message.
        // Everything else becomes a file-not-found message.
        if (!TextUtils.isEmpty(exceptionText) &&
                (exceptionText.contains("EACCES") ||
                        exceptionText.contains("EROFS") ||
                        exceptionText.toLowerCase(Locale.US).contains("permission denied"))) {
            if (SdkHelper.hasKitKat()) {
                throw new ExternalSDCardException(context.getString(
                        R.string.external_sdcard_not_supported_kitkat));
            }
            throw new ExternalSDCardException(context.getString(
                    R.string.external_sdcard_not_supported_new));
        }
        throw new CustomException(String.format(context.getString(R.string.file_not_found),
                ex.getMessage()));
    }

    private OperationResult saveXml(Context context, BackupFile backupFile,
                                    Boolean useWakelock,
                                    ProgressDialog progressDialog,
                                    Handler progressHandler) throws CustomException {

        int successfulCount = 0;
        int failedCount = 0;
        int totalCount = 0;

        String rootElement = getRootElementName();

        // Prepare the contact name settings
        ContactsHelper.setupContactNameSettings();

        Cursor dataCursor = null;
        Cursor secondaryCursor = null;
        OperationResult result = new OperationResult();
        String fullPath;
        boolean directlyWritable;
        boolean needsDocumentProviderHelp = false;

        String folderPath = BackupFileHelper.Instance().getBackupFolder(context);

        // We are using DocumentProvider API
        if (SdkHelper.hasLollipop() && folderPath.startsWith("content://")) {
            needsDocumentProviderHelp = true;
            DocumentFile zeroDepthFolder = BackupFileHelper.Instance().getDocumentFileFromTreeUri(
                    context, folderPath);
            directlyWritable = zeroDepthFolder.canWrite();

            DocumentFile backupDocumentFile = zeroDepthFolder.createFile(
                    "text/xml", backupFile.getFileName());

            // If the document could not be created, the path is built from the folder URI and the
            // file name.
            if (backupDocumentFile == null) {
                // The file could not be created, build the path by hand
                fullPath = zeroDepthFolder.getUri() + "/" + backupFile.getFileName();
            } else {
                fullPath = backupDocumentFile.getUri().toString();
            }
        } else {
            File backupFolder = new File(folderPath);
            if (!backupFolder.exists()) {
                //noinspection ResultOfMethodCallIgnored
                backupFolder.mkdirs();
            }
            directlyWritable = backupFolder.canWrite();
            fullPath = backupFile.getFullPath();
        }

        LogHelper.logDebug("Creating new Backup File:" + fullPath);

        // determine if we should add a readable date or not
        Boolean addDate = PreferenceHelper.getBooleanPreference(context, getAddReadableDatePreferenceKey());

        // determine if we should add a contact name or not
        Boolean addName = PreferenceHelper.getBooleanPreference(context, getAddContactNamePreferenceKey());

        boolean adjustTimeZone = getAdjustTimeZoneSetting(context);
        TimeZone currentZone = TimeZone.getDefault();

        DateFormat dateFormat = null;
        int phoneNumberColumnIndex = -1;

        // The contact cache lives for one save only and is cleared in finally. getContactName
        // depends on it having been created by a save.
        mContacts = new HashMap<String, String>();
        HashMap<String, Integer> columnList = null;
        Writer writer = null;

        try {
            if (useWakelock) {
                // get a lock to the wake state
                WakeLocker.acquireLock(context);
            }

            // if external storage is not connected yet, keep waiting
            waitForStorageToBeReady(progressDialog, progressHandler);

            // reset the progress dialog handler, as waiting will take some time
            Common.resetProgressHandler(progressDialog, progressHandler, R.string.backing, 1);

            // Without write access, the document tree case throws the Lollipop message. Otherwise
            // processFileAccessError always throws, so no backup is written.
            if (!directlyWritable) {
                LogHelper.logError("No Write Access to file: " + fullPath);
                if (needsDocumentProviderHelp) {
                    throw new ExternalSDCardException(
                            context.getString(R.string.could_not_write_backup_file_lollipop));
                }
                processFileAccessError(context, fullPath);
            } else {
                // Load the columns to be used
                columnList = Common.loadColumnList(context, getContentUri(),
                        getMandatoryColumnNames());

                // Open the main cursor
                dataCursor = context.getContentResolver().query(
                        getContentUri(), Common.createProjection(columnList),
                        getConversationFilter(context, columnList), null, "date ASC");

                // -1 asks the subclass for all secondary records.
                secondaryCursor = createSecondaryCursor(context, -1);
                if (dataCursor == null && secondaryCursor == null) {
                    LogHelper.logDebug("Could not find any records.");
                    throw new CustomException(context.getString(R.string.could_not_find_records));
                }
                // With secondary records only, the main records are an empty cursor
                if (dataCursor == null) {
                    dataCursor = new MatrixCursor(Common.createProjection(columnList));
                }

                // Create the writer for the backup file
                writer = createBackupWriter(context, fullPath);

                // Prepare the document root and the file tag
                KXmlSerializer xmlSerializer = getXmlSerializer(context, writer);

                int recordCount = dataCursor.getCount();

                // If there are secondary records, add their count to the count
                if (secondaryCursor != null) {
                    recordCount += secondaryCursor.getCount();
                }

                // The count is written as an attribute of the still-open root, before any record.
                xmlSerializer.attribute("", "count",
                        Integer.toString(recordCount));

                // if a progress bar is passed, update its MAX value
                if (progressDialog != null) {
                    progressDialog.setMax(recordCount);
                }

                // A readable date needs a "date" column; without one the option is turned off for
                // this run.
                if (addDate) {
                    // If the date column isn't found, don't add to the backup
                    if (dataCursor.getColumnIndex("date") < 0) {
                        addDate = false;
                    } else {
                        dateFormat = Common.getDateFormatToUse(context);
                    }
                }

                // List columns that should not be added to the backup as they have been added elsewhere
                Set<String> columnsToBeIgnored = new HashSet<String>(
                        Arrays.asList(getMandatoryColumnNames()));

                // Contact names need the number column; without one the option is turned off.
                if (addName) {
                    phoneNumberColumnIndex = dataCursor.getColumnIndex(getNumberAttributeName());
                    if (phoneNumberColumnIndex < 0) {
                        addName = false;
                    }
                }

                // process the new records
                while (dataCursor.moveToNext()) {

                    // Keep the row count for logging
                    totalCount++;

                    // A true return from exportRecord counts as a failed record.
                    if (exportRecord(context, xmlSerializer, dataCursor, columnsToBeIgnored,
                            addDate, dateFormat, addName, phoneNumberColumnIndex, adjustTimeZone, currentZone)) {
                        failedCount++;
                    } else {
                        successfulCount++;
                    }

                    // Update the progress, if a dialog was passed
                    if (progressDialog != null) {
                        progressDialog.incrementProgressBy(1);
                    }
                }

                // Close the main cursor
                dataCursor.close();
                dataCursor = null;

                // Write the secondary cursor if present
                if (secondaryCursor != null) {
                    BackupOperationResult secondaryResult = processSecondaryCursor(
                            context, secondaryCursor, xmlSerializer, progressDialog,
                            addDate, dateFormat, addName, adjustTimeZone, currentZone, 0);
                    failedCount += secondaryResult.getFailed();
                    successfulCount += secondaryResult.getSuccessful();
                    totalCount += secondaryResult.getTotal();

                    // Close the secondary cursor
                    secondaryCursor.close();
                    secondaryCursor = null;
                }

                // write the file end tag
                xmlSerializer.endTag("", rootElement);
                xmlSerializer.endDocument();
                xmlSerializer.flush();

                writer.close();

                if (!PreferenceHelper.getBooleanPreference(
                        context, "Disable Verification")) {
                    // Verify the backup
                    if (!verifyXml(context, fullPath, totalCount,
                            progressDialog, progressHandler)) {
                        throw new CustomException(context.getString(R.string.verification_failed));
                    }
                }

                performLocalPostBackupTasks(context, backupFile, progressDialog, progressHandler);
            }
        } catch (FileNotFoundException ex) {
            LogHelper.logError("Error Creating Backup File", ex);
            processFileNotFoundException(context, ex);
        } catch (IOException ex) {
            LogHelper.logError("Error Creating Backup File", ex);
            String exceptionText = ex.getMessage();
            // Out-of-space and quota errors are reported with the card-full text instead of the
            // raw message.
            if (!TextUtils.isEmpty(exceptionText) &&
                    (exceptionText.contains("ENOSPC") ||
                            exceptionText.contains("EDQUOT") ||
                            exceptionText.toLowerCase(Locale.US).contains("no space"))) {
                throw new CustomException(String.format(
                        context.getString(R.string.error_during_backup),
                        context.getString(R.string.storage_card_full)));
            }
            throw new CustomException(String.format(
                    context.getString(R.string.error_during_backup), ex.getMessage()));
        } catch (IllegalArgumentException ex) {
            LogHelper.logError("Error Creating Backup File", ex);
            String exceptionText = ex.getMessage();
            // For an invalid column, the loaded column names are logged to help diagnose the
            // query.
            if (!TextUtils.isEmpty(exceptionText) && exceptionText.contains("Invalid column")) {
                LogHelper.logInfo("ColumnList follows:");
                if (columnList != null) {
                    try {
                        for (String key : columnList.keySet()) {
                            LogHelper.logInfo(key);
                        }
                    } catch (Exception e) {
                        LogHelper.logError("Could not log columnList", e);
                    }
                }
            }
            throw new CustomException(String.format(
                    context.getString(R.string.error_during_backup), ex.getMessage()));
        } catch (CustomException ex) {
            LogHelper.logError("Error Creating Backup File", ex);
            LogHelper.logInfo("Count: " + totalCount);
            throw ex;
        } catch (SecurityException ex) {
            LogHelper.logError("Error Creating Backup File", ex);
            if (SdkHelper.hasKitKat()) {
                throw new ExternalSDCardException(
                        context.getString(R.string.external_sdcard_not_supported_kitkat));
            }
            throw new ExternalSDCardException(
                    context.getString(R.string.external_sdcard_not_supported_new));
        } catch (SQLiteException ex) {
            LogHelper.logError("Error Creating Backup File", ex);
            throw new CustomException(String.format(
                    context.getString(R.string.error_during_backup),
                    context.getString(R.string.wipe_needed) + " " + ex.getMessage()));
        } catch (Exception ex) {
            LogHelper.logError("Error Creating Backup File", ex);
            LogHelper.logInfo("Count: " + totalCount);
            throw new CustomException(String.format(
                    context.getString(R.string.error_during_backup), ex.getMessage()));
        } finally {
            closeQuietly(writer);
            if (dataCursor != null) {
                dataCursor.close();
            }

            if (secondaryCursor != null) {
                secondaryCursor.close();
            }
            if (useWakelock) {
                // release the wake lock
                WakeLocker.releaseLock();
            }

            mContacts.clear();
        }

        result.setFailed(failedCount);
        result.setSuccessful(successfulCount);
        result.setTotal(totalCount);
        LogHelper.logDebug("Backup Completed for: " + totalCount + " records");
        return result;
    }

    /**
     * Incrementally backs up the new records, adding them to the existing file if it exists
     *
     * @param context         context for loading resources
     * @param backupFile      the backup file to use
     * @param useWakelock     whether to acquire a wake lock or not
     * @param progressDialog  if this is non-null, it will update backup progress
     * @param progressHandler if this is non-null, it will update the status
     */
    private OperationResult saveXmlIncremental(Context context, BackupFile backupFile,
                                               Boolean useWakelock,
                                               ProgressDialog progressDialog,
                                               Handler progressHandler) throws CustomException {

        int successfulCount = 0;
        int failedCount = 0;
        int totalCount = 0;

        Cursor dataCursor = null;
        Cursor secondaryCursor = null;
        OperationResult result = new OperationResult();

        BackupOperationResult secondaryResult = null;

        String rootElement = getRootElementName();

        DateFormat dateFormat = null;
        int phoneNumberColumnIndex = -1;

        Date dtNow = null;
        final String tempBackupSuffix = "_temp_backup_to_be_deleted.xml";

        mContacts = new HashMap<String, String>();
        boolean needsDocumentProviderHelp = false;
        Writer writer = null;

        try {
            if (useWakelock) {
                // get a lock to the wake state
                WakeLocker.acquireLock(context);
            }

            // if external storage is not connected yet, keep waiting
            waitForStorageToBeReady(progressDialog, progressHandler);

            // reset the progress dialog handler, as waiting will take some time
            Common.resetProgressHandler(progressDialog, progressHandler, R.string.backing, 1);

            // Prepare the contact name settings
            ContactsHelper.setupContactNameSettings();

            String tempFullPath;
            String oldFullPath;

            boolean directlyWritable;
            String folderPath = BackupFileHelper.Instance().getBackupFolder(context);

            // We are using DocumentProvider API
            if (SdkHelper.hasLollipop() && folderPath.startsWith("content://")) {
                needsDocumentProviderHelp = true;
                DocumentFile zeroDepthFolder =
                        BackupFileHelper.Instance().getDocumentFileFromTreeUri(context, folderPath);
                directlyWritable = zeroDepthFolder.canWrite();

                DocumentFile archivedDocumentFile =
                        zeroDepthFolder.findFile(tempBackupSuffix);
                // A leftover temporary document from an earlier run is reused instead of creating
                // a second one.
                if (archivedDocumentFile == null || !archivedDocumentFile.exists()) {
                    // Create the new document for streaming
                    archivedDocumentFile =
                            zeroDepthFolder.createFile("text/xml", tempBackupSuffix);
                }
                // If creation failed, the path is built by hand from the folder URI.
                if (archivedDocumentFile == null) {
                    tempFullPath = zeroDepthFolder.getUri() + "/" + tempBackupSuffix;
                } else {
                    // Reset the filename
                    tempFullPath = archivedDocumentFile.getUri().toString();
                }
                oldFullPath = DocumentFile.fromSingleUri(
                        context, Uri.parse(backupFile.getFullPath())).getUri().toString();
            } else {
                File backupFolder = new File(folderPath);
                if (!backupFolder.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    backupFolder.mkdirs();
                }
                directlyWritable = backupFolder.canWrite();
                tempFullPath = BackupFileHelper.Instance().getBackupFolder(context) + tempBackupSuffix;
                oldFullPath = backupFile.getFullPath();
            }

            LogHelper.logDebug("Creating Archive Mode Backup:" + oldFullPath);

            // determine if we should add a readable date or not
            Boolean addDate = PreferenceHelper.getBooleanPreference(context, getAddReadableDatePreferenceKey());

            // determine if we should add a contact name or not
            Boolean addName = PreferenceHelper.getBooleanPreference(context, getAddContactNamePreferenceKey());

            // Get last backed up record id
            Long lastBackedupRecordId = getLastBackedupRecordId(context);
            long lastBackedupRecordDate = getLastBackedupRecordDate(context);

            boolean oldFileExists = BackupFileHelper.Instance().backupExists(context, backupFile.getFullPath());
            LogHelper.logDebug("Old Backup File exists: " + oldFileExists);
            if (!oldFileExists) {
                // This is only a problem if this file was supposed to exist
                if (lastBackedupRecordId > 0 && lastBackedupRecordDate > 0) {
                    throw new CustomException(String.format(
                            context.getString(R.string.archive_mode_file_not_found_scheduler),
                            backupFile.getFileName()));
                }

                // No old file, so back up all records
                lastBackedupRecordId = -1L;
                lastBackedupRecordDate = -1L;
            }

            if (!directlyWritable) {
                LogHelper.logError("No Write Access to file: " + tempFullPath);
                if (needsDocumentProviderHelp) {
                    throw new ExternalSDCardException(
                            context.getString(R.string.could_not_write_backup_file_lollipop));
                }
                processFileAccessError(context, tempFullPath);
            } else {
                // Selects rows newer than the last backup by id or by date. For example, with last
                // id 120 and last date 1700 the clause is "( _id > 120 OR date > 1700 )". When no
                // old file exists, both are -1, so every row with a non-negative id or date
                // matches.
                String where = "( _id > " + lastBackedupRecordId;
                // A stored date of 0 leaves out the date test, so only the id decides which rows
                // are new.
                if (lastBackedupRecordDate != 0) {
                    where += " OR date > " + lastBackedupRecordDate;
                }
                where += " )";

                // Load the columns to be used
                HashMap<String, Integer> columnList = Common.loadColumnList(
                        context, getContentUri(), getMandatoryColumnNames());

                LogHelper.logDebug("Loaded " + columnList.size() + " columns.");

                // Append the conversation filter, if any
                String filter = getConversationFilter(context, columnList);
                if (filter != null && filter.length() > 0) {
                    where += " AND " + filter;
                }

                // Create the new backup file and perform backup of main records
                dataCursor = context.getContentResolver().query(getContentUri(),
                        Common.createProjection(columnList), where, null, "date ASC");

                // The secondary cursor receives the last backed-up date, which is -1 when there is
                // no old file.
                secondaryCursor = createSecondaryCursor(context, lastBackedupRecordDate);
                if (dataCursor == null && secondaryCursor == null) {
                    LogHelper.logDebug("Could not find any records.");
                    throw new CustomException(context.getString(R.string.could_not_find_records));
                }
                // With secondary records only, the main records are an empty cursor
                if (dataCursor == null) {
                    dataCursor = new MatrixCursor(Common.createProjection(columnList));
                }

                int recordCount = dataCursor.getCount();
                // Nothing new to back up. The temporary file is deleted and only the date marker
                // is stored; the id marker stays as it was.
                if (recordCount <= 0 && (secondaryCursor == null || secondaryCursor.getCount() <= 0)) {
                    // A date of 0 is replaced by the current time, so the next run's filter
                    // includes a date condition.
                    if (lastBackedupRecordDate == 0) {
                        lastBackedupRecordDate = System.currentTimeMillis();
                    }
                    // Delete the temp file
                    BackupFileHelper.Instance().deleteFile(context, tempFullPath);
                    PreferenceHelper.setLongPreference(
                            context, getLastBackedupRecordDatePreferenceKey(), lastBackedupRecordDate);
                    result.setMessage(context.getString(R.string.no_new_records_to_backup));
                } else {
                    if (addDate) {
                        dateFormat = Common.getDateFormatToUse(context);
                        dtNow = new Date();
                    }
                    String numberAttribute = getNumberAttributeName();

                    // List columns that should not be added to the backup as they have been added elsewhere
                    Set<String> columnsToBeIgnored = new HashSet<String>(
                            Arrays.asList(getMandatoryColumnNames()));

                    // Create the writer for the temporary file
                    writer = createBackupWriter(context, tempFullPath);

                    // Prepare the document root and the file tag
                    KXmlSerializer xmlSerializer = getXmlSerializer(context, writer);

                    String secondaryRecordElement = null;
                    String recordElementName = getRecordElementName();

                    // Prepare for secondary records
                    secondaryRecordElement = getSecondaryRecordElementName();

                    int totalRecordCount = dataCursor.getCount();
                    // If there are secondary records, add their count to the count
                    if (secondaryCursor != null) {
                        totalRecordCount += secondaryCursor.getCount();
                    }

                    int oldRecordCount = 0;
                    // If the old file exists, start processing it
                    if (oldFileExists) {
                        // Copies the old records into the temporary file first, so the new records
                        // are appended after them inside the same root element.
                        oldRecordCount = processExistingBackupFile(
                                context, oldFullPath, progressHandler, xmlSerializer, progressDialog,
                                addDate, addName, rootElement, recordElementName, secondaryRecordElement,
                                getChildRootElementName(), getChildRecordElementName(), numberAttribute, dateFormat, dtNow,
                                totalRecordCount);
                    } else {
                        // Without an old file the root gets the count of the new records only.
                        xmlSerializer.attribute("", "count", Integer.toString(totalRecordCount));
                    }

                    // repeat the overall process for the new records
                    // reset the progress dialog handler
                    Common.resetProgressHandler(
                            progressDialog, progressHandler, R.string.backing, totalRecordCount);

                    // Store the date column index so that we know the maximum date used
                    int dateColumnIndex = dataCursor.getColumnIndex("date");
                    if (addDate) {
                        // If the date column isn't found, don't add to the backup
                        if (dateColumnIndex < 0) {
                            addDate = false;
                        }
                    }

                    if (addName) {
                        phoneNumberColumnIndex = dataCursor.getColumnIndex(numberAttribute);
                        if (phoneNumberColumnIndex < 0) {
                            addName = false;
                        }
                    }

                    // Store the ID column index so that we know the maximum ID value
                    int idColumnIndex = dataCursor.getColumnIndex("_id");
                    boolean adjustTimeZone = getAdjustTimeZoneSetting(context);
                    TimeZone currentZone = TimeZone.getDefault();

                    // process the new records
                    while (dataCursor.moveToNext()) {

                        // Keep track of last backed up record
                        long currentRecordId = dataCursor.getLong(idColumnIndex);
                        // Rows are ordered by date, not id, so the maximum id has to be tracked on
                        // every row.
                        if (lastBackedupRecordId < currentRecordId) {
                            lastBackedupRecordId = currentRecordId;
                        }

                        long currentRecordDate = dataCursor.getLong(dateColumnIndex);
                        if (lastBackedupRecordDate < currentRecordDate) {
                            lastBackedupRecordDate = currentRecordDate;
                        }

                        // Keep the row count for logging
                        totalCount++;

                        if (exportRecord(context, xmlSerializer, dataCursor, columnsToBeIgnored,
                                addDate, dateFormat, addName, phoneNumberColumnIndex, adjustTimeZone, currentZone)) {
                            failedCount++;
                        } else {
                            successfulCount++;
                        }

                        // Update the progress, if a dialog was passed
                        if (progressDialog != null) {
                            progressDialog.incrementProgressBy(1);
                        }
                    }

                    // Write the secondary cursor if present
                    if (secondaryCursor != null) {
                        secondaryResult = processSecondaryCursor(
                                context, secondaryCursor, xmlSerializer, progressDialog, addDate,
                                dateFormat, addName, adjustTimeZone, currentZone, oldRecordCount);
                        failedCount += secondaryResult.getFailed();
                        successfulCount += secondaryResult.getSuccessful();
                        totalCount += secondaryResult.getTotal();

                        // In case the last item on cursor is greater than main cursor,
                        // use that instead
                        if (lastBackedupRecordDate < secondaryResult.LastDate) {
                            lastBackedupRecordDate = secondaryResult.LastDate;
                        }
                    }

                    // write the file end tag
                    xmlSerializer.endTag("", rootElement);
                    xmlSerializer.endDocument();
                    xmlSerializer.flush();

                    // Close the various streams
                    writer.close();

                    // Close the main cursor
                    dataCursor.close();
                    dataCursor = null;

                    // Close the secondary cursor
                    if (secondaryCursor != null) {
                        secondaryCursor.close();
                        secondaryCursor = null;
                    }

                    if (!PreferenceHelper.getBooleanPreference(
                            context, "Disable Verification")) {
                        // Verify the backup
                        if (!verifyXml(context, tempFullPath, totalCount + oldRecordCount,
                                progressDialog, progressHandler)) {
                            throw new CustomException(context.getString(R.string.verification_failed));
                        }
                    }

                    LogHelper.logDebug("Preparing to copy the new backup on old...");
                    // The temporary file replaces the backup file it was merged from. This happens
                    // only once verification has passed or been disabled.
                    BackupFileHelper.Instance().swapFiles(context, folderPath,
                            tempBackupSuffix, backupFile.getFileName());
                    LogHelper.logDebug("File copied.");

                    // The markers are stored only after the verified file has been swapped in. If
                    // the run fails earlier, the old markers stay and the next run selects the
                    // same records again.
                    setLastBackupDetails(context, lastBackedupRecordId, lastBackedupRecordDate);

                    // If records were written from a secondary cursor, update their details too
                    if (secondaryResult != null && secondaryResult.getTotal() > 0) {
                        // Secondary markers use the overall maximum date, which may come from
                        // either cursor, together with the secondary cursor's own last id.
                        setLastBackupSecondaryDetails(context, secondaryResult.LastId, lastBackedupRecordDate);
                    }

                    performLocalPostBackupTasks(context, backupFile, progressDialog, progressHandler);
                }
            }
        } catch (FileNotFoundException ex) {
            LogHelper.logError("Error Creating Backup File", ex);
            processFileNotFoundException(context, ex);
        } catch (IOException ex) {
            LogHelper.logError("Error Creating Backup File", ex);
            String exceptionText = ex.getMessage();
            if (!TextUtils.isEmpty(exceptionText) &&
                    (exceptionText.contains("ENOSPC") ||
                            exceptionText.contains("EDQUOT") ||
                            exceptionText.toLowerCase(Locale.US).contains("no space"))) {
                throw new CustomException(String.format(
                        context.getString(R.string.error_during_backup),
                        context.getString(R.string.storage_card_full)));
            }
            throw new CustomException(String.format(
                    context.getString(R.string.error_during_backup), ex.getMessage()));
        } catch (IllegalArgumentException ex) {
            LogHelper.logError("Error Creating Backup File", ex);
            String exceptionText = ex.getMessage();
            // This parser message is reported as a corrupt or encrypted existing file.
            if (!TextUtils.isEmpty(exceptionText) && exceptionText.contains("does not match start")) {
                throw new CustomException(context.getString(R.string.file_corrupt_or_encrypted));
            }
            throw new CustomException(String.format(
                    context.getString(R.string.error_during_backup), ex.getMessage()));
        } catch (CustomException ex) {
            LogHelper.logError("Error Creating Backup File", ex);
            LogHelper.logInfo("Count: " + totalCount);
            throw ex;
        } catch (SecurityException ex) {
            LogHelper.logError("Error Creating Backup File", ex);
            if (SdkHelper.hasKitKat()) {
                throw new ExternalSDCardException(
                        context.getString(R.string.external_sdcard_not_supported_kitkat));
            }
            throw new ExternalSDCardException(
                    context.getString(R.string.external_sdcard_not_supported_new));
        } catch (SQLiteException ex) {
            LogHelper.logError("Error Creating Backup File", ex);
            throw new CustomException(String.format(
                    context.getString(R.string.error_during_backup),
                    context.getString(R.string.wipe_needed) + " " + ex.getMessage()));
        } catch (Exception ex) {
            LogHelper.logError("Error Creating Backup File", ex);
            LogHelper.logInfo("Count: " + totalCount);
            throw new CustomException(String.format(
                    context.getString(R.string.error_during_backup), ex.getMessage()));
        } finally {
            closeQuietly(writer);

            if (dataCursor != null) {
                dataCursor.close();
            }

            if (secondaryCursor != null) {
                secondaryCursor.close();
            }

            if (useWakelock) {
                // release the wake lock
                WakeLocker.releaseLock();
            }

            mContacts.clear();
        }

        result.setFailed(failedCount);
        result.setSuccessful(successfulCount);
        result.setTotal(totalCount);
        LogHelper.logDebug("Backup Completed for: " + totalCount + " records");

        return result;
    }

    private void waitForStorageToBeReady(ProgressDialog progressDialog, Handler progressHandler)
            throws InterruptedException {
        boolean dialogReset = false;

        // if external storage is not connected yet, wait
        int timesToWait = 100;
        int i = 0;
        int timeToSleep = 2 * 1000;

        // normally it would return in a single check
        java.lang.String state;
        // Checks the storage state up to 101 times, 2 seconds apart (about 200 seconds), then
        // continues even if storage is still not mounted.
        do {
            LogHelper.logDebug("Trying to getExternalStorageState");
            state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                LogHelper.logDebug("External storage is ready");
                return;
            }

            if (i >= timesToWait) {
                break;
            }

            LogHelper.logDebug("External storage state: " + state + ". Waiting...");

            // The dialog is switched to the waiting message only once, with a maximum of 100
            // steps.
            if (!dialogReset) {
                dialogReset = true;
                Common.resetProgressHandler(progressDialog, progressHandler,
                        R.string.waiting_for_external_storage, timesToWait);
            }

            i++;
            // Update the progress, if a dialog was passed
            if (progressDialog != null) {
                progressDialog.incrementProgressBy(1);
            }
            Thread.sleep(timeToSleep);
        } while (true);

        LogHelper.logDebug("Waited " + i + " times. Now continuing..");
    }

    protected abstract XmlPullParser createXmlPullParser();

    protected abstract KXmlSerializer createXmlSerializer(Context context);

    /**
     * Export Current Record To Xml
     */
    protected abstract boolean exportRecord(
            Context context, XmlSerializer xmlSerializer, Cursor dataCursor,
            Set<String> columnNames, boolean addDate, DateFormat dateFormat, boolean addName,
            int phoneNumberColumnIndex, boolean adjustTimeZone, TimeZone currentZone)
            throws IllegalArgumentException, IllegalStateException, IOException;

    protected abstract String getAddContactNamePreferenceKey();

    protected abstract String getAddReadableDatePreferenceKey();

    protected abstract String getAddXslPreferenceKey();

    protected abstract Boolean getAdjustTimeZoneSetting(Context context);

    protected abstract String[] getColumnNames();

    protected abstract Uri getContentUri();

    /**
     * Abstract method to get the filter for the backup
     */
    protected abstract String getConversationFilter(Context context,
                                                    HashMap<String, Integer> columnList)
            throws CustomException;

    protected abstract String getLastBackedupRecordDatePreferenceKey();

    protected abstract String getLastBackedupRecordIdPreferenceKey();

    protected abstract String[] getMandatoryColumnNames();

    protected abstract String getNumberAttributeName();

    protected abstract String getRecordElementName();

    protected abstract String getRootElementName();

    protected abstract String getXslFileName();

    protected abstract void performPostBackupTasks(Context context, BackupFile backupFile,
                                                   ProgressDialog progressDialog,
                                                   Handler progressHandler)
            throws CustomException;

    /**
     * Result of a secondary cursor pass, also carrying the maximum secondary id and date so the
     * secondary markers can be stored.
     */
    protected class BackupOperationResult extends OperationResult {
        /**
         * The Maximum Secondary Record ID that was processed
         */
        public long LastId;

        /**
         * The Maximum date of the processed secondary records
         */
        public long LastDate;

        public BackupOperationResult() {
        }
    }
}
