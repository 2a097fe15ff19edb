/*
 * Restores one XML backup file into an Android content provider, and leaves the format details to
 * subclasses through the abstract getters and hooks. loadXml opens the file and walks it with a
 * pull parser. For each record or secondary element it applies the skip count, the number filter
 * and the date filter, builds ContentValues through setContentValues, lets the subclass adjust and
 * insert them, and tallies the outcome in an OperationResult. During a full restore it writes
 * resume state to preferences as it goes. Subclasses may call getPersonId only after a loadXml
 * call has created mPersons, and cancelRestore only affects a loadXml that is already running,
 * because each call resets the flag.
 */
package com.mirazo.BackupRestoreCommon;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.mirazo.Common.CustomException;
import com.mirazo.Common.LogHelper;
import com.mirazo.Common.PreferenceHelper;
import com.mirazo.Common.WakeLocker;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class RestoreProcessor
{
    
    /**
     * Maps an address to a contact person id for getPersonId, storing -1 for addresses with no
     * contact. It is recreated empty on every loadXml call and stays null until the first one.
     */
    private HashMap<String, Long> mPersons;
    /**
     * Cancellation flag that loadXml polls once per parser event. cancelRestore sets it, and every
     * loadXml call resets it to false at its start.
     */
    protected volatile Boolean mCancelRestore;
    
    protected abstract Uri getContentUri();
    
    protected abstract XmlPullParser createXmlPullParser();
    
    protected abstract void performActionsBeforeRestore(Context context,
            HashMap<String, Integer> columns);
    
    protected abstract String getRootElementName();
    
    protected abstract String getRecordElementName();
    
    protected abstract String getNumberAttributeName();
    
    protected abstract String[] getColumnNames();
    
    protected abstract String[] getMandatoryColumnNames();
    
    protected abstract Boolean getAdjustTimeZoneSetting(Context context);
    
    protected abstract void adjustRecordBeforeInsert(Context context, ContentValues values);
    
    /**
     * A negative result means no matching record exists yet, so loadXml inserts the record. Any
     * other value marks the record as a duplicate that is skipped.
     */
    protected abstract long getRecordId(Context context, ContentValues values);
    
    /**
     * loadXml counts a false return as a failed record. The flag is true only when duplicate
     * checking is on and getRecordId has already reported no match.
     */
    protected abstract boolean insertRecord(Context context, ContentResolver resolver,
            ContentValues values, boolean isCheckingForDuplicates)
            throws
                CustomException;
    
    /**
     * Becomes the progress maximum when the backup root element gives no usable count attribute.
     */
    protected abstract int getUnknownRecordsCount();
    
    /**
     * Called only when the restore was not cancelled, and just before the content URI change
     * notification.
     */
    protected abstract void performActionsAfterRestore(ContentResolver resolver, Context context,
            ProgressDialog progressDialog,
            Handler handler,
            OperationResult results);
    
    public void cancelRestore()
    {
        mCancelRestore = true;
    }
    
    /**
     * Treats the literal text null, in any letter case, like an empty value, so "NULL" and "" both
     * return true. Such attributes are dropped by setContentValues and fail the date filter.
     */
    public static Boolean isNullOrEmpty(final String string)
    {
        return TextUtils.isEmpty(string) || string.equalsIgnoreCase("null");
    }
    
    public boolean isValidBackupFile(Context context, final BackupFile file)
    {
        return BackupFileHelper.Instance().isValidBackupFile(context, file);
    }
    
    /**
     * The returned total counts every record that passed the skip, number and date filters, and
     * successful plus failed always equals total, because a skipped duplicate keeps
     * writeSuccessful true and counts as successful. A null numbersToRestore means restore
     * everything and turns on progress saving. skipCount skips the first record and secondary
     * elements together, and a fromDate of zero or less turns the date filter off. Parse, IO and
     * database errors are rethrown as CustomException with a message for the user.
     */
    public OperationResult loadXml(Context context,
            final BackupFile file,
            boolean isCheckingForDuplicates,
            ProgressDialog progressDialog,
            Handler handler,
            ContactNumbers numbersToRestore,
            int messageCount,
            long fromDate,
            int skipCount)
            throws
                CustomException
    {
        XmlPullParser xmlParser;
        InputStream inputStream = null;
        int successfulCounter = 0;
        int failedCounter = 0;
        int recordCount = 0;
        int totalRecordCount = 0;
        int recordsInFile = 0;
        OperationResult results = new OperationResult();
        
        String backupFileName = "";
        
        // Progress is persisted only for full restores, so a single-conversation restore leaves
        // the resume preferences untouched.
        boolean saveProgress = (numbersToRestore == null);
        
        mCancelRestore = false;
        
        xmlParser = this.createXmlPullParser();
        
        // Cache contact settings
        ContactsHelper.setupContactNameSettings();
        
        ContentResolver contentResolver = context.getContentResolver();
        
        Boolean processSecondaryElement = this.getProcessSecondaryElement(context);
        
        String secondaryElementName = this.getSecondaryElementName();
        try
        {
            // The lock is taken inside the try block so that the finally block releases it on
            // every exit path, including a failure to open the file.
            WakeLocker.acquireLock(context);
            
            // Prepare XML for processing
            backupFileName = file.getFullPath();
            LogHelper.logDebug("Starting Restore from: " + backupFileName);
            inputStream = BackupFileHelper.Instance().createInputStream(context, backupFileName);
            
            xmlParser.setInput(inputStream, null);
            
            int xmlEventType = xmlParser.getEventType();
            
            // Load column list from content provider to compare
            // with columns
            // listed in backup file
            HashMap<String, Integer> columnsToSearch = Common.loadColumnList(context,
                    this.getContentUri(),
                    this.getMandatoryColumnNames());
            
            // A new person cache for each restore, so ids looked up during an earlier run are
            // never reused.
            mPersons = new HashMap<String, Long>();
            
            // Perform any actions before restore sequence
            // begins
            this.performActionsBeforeRestore(context, columnsToSearch);
            
            // Constants used in loop
            String recordElementName = this.getRecordElementName();
            String rootElementName = this.getRootElementName();
            String numberCol = this.getNumberAttributeName();
            String[] allColumns = this.getColumnNames();
            String[] mandatoryColumns = this.getMandatoryColumnNames();
            
            // These preferences describe the run in progress. If the method exits by exception,
            // the cleanup after the loop is skipped, so restore_started stays true and the saved
            // record count stays set.
            if (saveProgress)
            {
                // Initialize values for last restore tracking
                PreferenceHelper.setStringPreference(context, "last_restore_filename",
                        backupFileName);
                PreferenceHelper.setLongPreference(context,
                        "last_restore_minimum_date",
                        fromDate);
                PreferenceHelper.setBooleanPreference(context,
                        "last_restore_check_duplicates",
                        isCheckingForDuplicates);
                PreferenceHelper.setBooleanPreference(context, "restore_started", true);
            }
            
            // A true result means the hook has read through the parser, so the stream is reopened
            // and the parser starts again at the beginning of the document before the main loop.
            // The default hook returns false and leaves the parser where it is.
            if (saveProgress && this.processParserBeforeRestore(context, xmlParser,
                    progressDialog, handler, fromDate))
            {
                // Reload xml after pre-restore
                // processing
                inputStream.close();
                
                inputStream = BackupFileHelper.Instance().createInputStream(context, backupFileName);
                
                xmlParser.setInput(inputStream, null);
                
                xmlEventType = xmlParser.getEventType();
                
                // Reset initial progress to zero after
                // pre-restore processing
                Common.resetProgressHandler(progressDialog, handler, R.string.restoring, 0);
                progressDialog.setProgress(0);
            }
            // Loop over entire file and process each element
            while (xmlEventType != XmlPullParser.END_DOCUMENT)
            {
                // Checked before each event is handled, so a cancellation takes effect at the next
                // event and the records already inserted stay in place.
                if (mCancelRestore)
                {
                    results.setCancelled(true);
                    break;
                }
                switch (xmlEventType)
                {
                case XmlPullParser.START_TAG:
                    String name = xmlParser.getName();
                    if (name.equalsIgnoreCase(recordElementName))
                    {
                        // recordCount counts every record element, including ones the filters
                        // later reject, so it tracks position in the file, and skipCount is
                        // compared against it. Example: with skipCount 3, the first three record
                        // or secondary elements only advance the progress bar, and the fourth is
                        // processed.
                        recordCount++;
                        if (recordCount <= skipCount)
                        {
                            // Skip records when continuing
                            // or resuming restore
                            progressDialog.incrementProgressBy(1);
                            // Advancing here and then using continue avoids the next() call at the
                            // end of the loop, which would otherwise skip one more event.
                            xmlEventType = xmlParser.next();
                            continue;
                        }
                        // Restore record if restoring all
                        // records or if the record has
                        // number specified for restoring a
                        // specific conversation
                        
                        if ((numbersToRestore != null)
                                && (numbersToRestore == null || !numbersToRestore
                                        .containsNumber(xmlParser.getAttributeValue("",
                                                numberCol))))
                        {
                            // This break, like the date-filter break below, only leaves the
                            // switch, so the loop still moves on to the next event. Filtered
                            // records do not add to totalRecordCount, do not advance the progress
                            // bar and do not update the saved record count.
                            break;
                        }
                        // Ignore record if not newer than
                        // the restore from date
                        if (fromDate > 0 && !this.recordIsNewerThanDate(fromDate, xmlParser))
                        {
                            break;
                        }
                        // Only records that passed every filter get here, so totalRecordCount
                        // numbers the attempted records from one, and the log messages below use
                        // that number.
                        totalRecordCount++;
                        // Read all values into content values
                        
                        ContentValues values = new ContentValues();
                        
                        Boolean success = this.setContentValues(values, xmlParser, columnsToSearch,
                                allColumns,
                                mandatoryColumns);
                        
                        // A record that lacks a mandatory column counts as failed, and no write is
                        // attempted.
                        if (!success)
                        {
                            LogHelper.logError("Missing essential data in record no: "
                                    + totalRecordCount);
                            failedCounter++;
                        } else
                        {
                            // Adjust values as required
                            this.adjustRecordBeforeInsert(context, values);
                            
                            // Write to content provider
                            boolean writeSuccessful = true;
                            
                            // With duplicate checking on, a record that getRecordId finds is not
                            // written, but writeSuccessful stays true, so the record is counted as
                            // successful.
                            if (isCheckingForDuplicates)
                            {
                                long recordId = getRecordId(context, values);
                                
                                if (recordId < 0)
                                {
                                    // This is a new
                                    // record
                                    writeSuccessful = this.insertRecord(context, contentResolver,
                                            values, true);
                                } else
                                    LogHelper.logDebug("Ignoring duplicate record no: "
                                            + totalRecordCount);
                            } else
                                writeSuccessful = this.insertRecord(context, contentResolver,
                                        values, false);
                            
                            if (writeSuccessful)
                            {
                                successfulCounter++;
                            } else
                            {
                                failedCounter++;
                            }
                        }
                        if (saveProgress)
                        {
                            // Saved after each attempted record. The value is a position in the
                            // same units as skipCount, so it records how far into the file the
                            // restore has gone.
                            PreferenceHelper.setIntPreference(context,
                                    "last_restore_record_count",
                                    recordCount);
                        }
                        progressDialog.incrementProgressBy(1);
                    }
                    // Process secondary element
                    else if (processSecondaryElement && name.equalsIgnoreCase(secondaryElementName))
                    {
                        // Secondary elements share recordCount, the skip count and the filters
                        // with records, but the whole element goes to processSecondaryElement
                        // instead of setContentValues.
                        recordCount++;
                        if (recordCount <= skipCount)
                        {
                            // Skip records when continuing
                            // or resuming restore
                            progressDialog.incrementProgressBy(1);
                            xmlEventType = xmlParser.next();
                            continue;
                        }
                        // Restore record if restoring all
                        // records or if the record has
                        // number specified for restoring a
                        // specific conversation
                        
                        if ((numbersToRestore != null)
                                && (numbersToRestore == null || !numbersToRestore
                                        .containsNumber(xmlParser.getAttributeValue("",
                                                numberCol))))
                        {
                            break;
                        }
                        // Ignore record if not newer than
                        // the restore from date
                        if (fromDate > 0 && !this.recordIsNewerThanDate(fromDate, xmlParser))
                        {
                            break;
                        }
                        
                        totalRecordCount++;
                        
                        // The default processSecondaryElement returns false, so unless a subclass
                        // overrides it, every secondary element processed here counts as failed.
                        boolean writeSuccessful = this.processSecondaryElement(context,
                                contentResolver,
                                xmlParser,
                                isCheckingForDuplicates,
                                progressDialog,
                                handler,
                                numbersToRestore,
                                fromDate);
                        
                        if (writeSuccessful)
                        {
                            successfulCounter++;
                        } else
                        {
                            failedCounter++;
                        }
                        if (saveProgress)
                        {
                            PreferenceHelper.setIntPreference(context,
                                    "last_restore_record_count",
                                    recordCount);
                        }
                        progressDialog.incrementProgressBy(1);
                    } else if (name.equalsIgnoreCase(rootElementName))
                    {
                        // Get Count of records from
                        // backup file
                        String countString;
                        // Sets the progress maximum. For a single conversation it is the caller's
                        // messageCount. Otherwise it comes from the root's count attribute, and
                        // when that is missing or not an integer, the dialog switches to the
                        // unknown-count message with getUnknownRecordsCount as the maximum.
                        // Example: count="250" sets the maximum to 250, while count="abc" takes
                        // the unknown-count path.
                        if (numbersToRestore != null)
                        {
                            LogHelper
                                    .logDebug("Restoring specified conversation, not loading count from file.");
                            progressDialog.setMax(messageCount);
                        } else
                        {
                            LogHelper.logDebug("Trying to load record count in file...");
                            countString = xmlParser.getAttributeValue("", "count");
                            if (!TextUtils.isEmpty(countString))
                            {
                                LogHelper.logDebug("Found count string: " + countString);
                                try
                                {
                                    recordsInFile = Integer.parseInt(countString);
                                    progressDialog.setMax(recordsInFile);
                                } catch (NumberFormatException none)
                                {
                                    Common
                                            .resetProgressHandler(
                                                    progressDialog,
                                                    handler,
                                                    R.string.restoring_unknown_number_of_records,
                                                    getUnknownRecordsCount());
                                }
                            } else
                            {
                                LogHelper.logDebug("Count not found.");
                                Common.resetProgressHandler(progressDialog, handler,
                                        R.string.restoring_unknown_number_of_records,
                                        getUnknownRecordsCount());
                            }
                        }
                    }
                    break;
                }
                // Read next Element
                xmlEventType = xmlParser.next();
            }
            // Reached after a normal end and also after a cancellation. It clears the resume
            // markers and stores -1 as the record count.
            if (saveProgress)
            {
                PreferenceHelper.setBooleanPreference(context, "restore_started", false);
                PreferenceHelper.setIntPreference(context, "last_restore_record_count", -1);
            }
            // Perform any after restore cleanup
            if (!results.getCancelled())
            {
                // Runs only for a completed restore, and is followed by a change notification to
                // observers of the content URI.
                this.performActionsAfterRestore(contentResolver, context, progressDialog, handler,
                        results);
                contentResolver.notifyChange(this.getContentUri(), null);
            }
        } catch (FileNotFoundException ex)
        {
            // FileNotFoundException is a subclass of IOException, so its handler must come first
            // for the file-not-found message to be used.
            LogHelper.logError("Restore failed", ex);
            LogHelper.logInfo("Could not find file - " + backupFileName);
            throw new CustomException(String
                    .format(context.getString(R.string.file_not_found), backupFileName));
        } catch (StringIndexOutOfBoundsException ex)
        {
            // Handled like an XML parse error and reported to the user as a corrupt or encrypted
            // file.
            LogHelper.logError("Restore failed", ex);
            LogHelper.logInfo("Count: " + totalRecordCount + "/" + recordsInFile);
            throw new CustomException(context.getString(R.string.file_corrupt_or_encrypted));
        } catch (XmlPullParserException ex)
        {
            LogHelper.logError("Restore failed", ex);
            LogHelper.logInfo("Count: " + totalRecordCount + "/" + recordsInFile);
            throw new CustomException(context.getString(R.string.file_corrupt_or_encrypted));
        } catch (IOException ex)
        {
            LogHelper.logError("Restore failed", ex);
            LogHelper.logInfo("Count: " + totalRecordCount + "/" + recordsInFile);
            throw new CustomException(String.format(context.getString(R.string.error_during_restore),
                    ex.getMessage()));
        } catch (BackupRestoreException ex)
        {
            // Rethrow these exceptions
            LogHelper.logError("Restore failed", ex);
            LogHelper.logInfo("Count: " + totalRecordCount + "/" + recordsInFile);
            // Rethrown unchanged so that its own message reaches the caller instead of being
            // wrapped in the generic restore error.
            throw ex;
        } catch (SQLiteException ex)
        {
            LogHelper.logError("Restore failed", ex);
            LogHelper.logInfo("Count: " + totalRecordCount + "/" + recordsInFile);
            // For database errors, the wipe-needed text is placed in front of the exception
            // message.
            throw new CustomException(String.format(context.getString(R.string.error_during_restore),
                    context.getString(R.string.wipe_needed) + " " + ex.getMessage()));
        } catch (Exception ex)
        {
            LogHelper.logError("Restore failed", ex);
            LogHelper.logInfo("Count: " + totalRecordCount + "/" + recordsInFile);
            throw new CustomException(String.format(context.getString(R.string.error_during_restore),
                    ex.getMessage()));
        } finally
        {
            // Close input stream
            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                } catch (IOException e)
                {
                    LogHelper.logDebug("IOException ", e);
                    throw new CustomException(String.format(context
                            .getString(R.string.error_during_restore), e.getMessage()));
                } finally
                {
                    // The nested finally releases the wake lock even when closing the stream
                    // throws.
                    WakeLocker.releaseLock();
                }
            } else
            {
                WakeLocker.releaseLock();
            }
        }
        // The counts are filled in only on a normal return, because any exception above leaves the
        // method before this point.
        results.setFailed(failedCounter);
        results.setSuccessful(successfulCounter);
        results.setTotal(totalRecordCount);
        
        LogHelper.logDebug("Restore Finished for: " + totalRecordCount + " records");
        
        return results;
    }
    
    /**
     * Hook for a pass over the parser before the main loop, called only when progress is saved.
     * Returning true tells loadXml that the parser was consumed and the file must be reopened.
     */
    protected boolean processParserBeforeRestore(Context context,
            XmlPullParser parser,
            ProgressDialog progressDialog,
            Handler handler,
            long fromDate)
            throws
                CustomException
    {
        // Do nothing and return false by default
        return false;
    }
    
    /**
     * Parses the date attribute as a long and keeps the record when the date is at or after
     * fromDate. Example: with fromDate 1000, date="1000" is kept and "999" is skipped. A missing,
     * null-text or non-numeric date also returns false, so such records are skipped whenever a
     * date filter is set.
     */
    protected boolean recordIsNewerThanDate(long fromDate, XmlPullParser xmlParser)
    {
        boolean result = false;
        String dateString = xmlParser.getAttributeValue("", "date");
        
        if (!isNullOrEmpty(dateString))
        {
            try
            {
                long date = Long.parseLong(dateString);
                if (fromDate <= date)
                {
                    result = true;
                }
            } catch (NumberFormatException ignore)
            {
                LogHelper.logDebug("Invalid date: " + dateString);
            }
        }
        return result;
    }
    
    /**
     * Copies each column in allColumns that also appears in columnsToSearch from the attribute of
     * the same name, stored as a string and skipping empty or null-text values. It then returns
     * false if any mandatory column was not copied, so a mandatory column counts only when it is
     * in both lists and has a real value in the element.
     */
    protected Boolean setContentValues(ContentValues values,
            XmlPullParser xmlParser,
            HashMap<String, Integer> columnsToSearch,
            String[] allColumns,
            String[] mandatoryColumns)
    {
        
        for (String colName : allColumns)
        {
            if (columnsToSearch
                    .containsKey(colName))
            {
                String value = xmlParser.getAttributeValue("", colName);
                if (!isNullOrEmpty(value))
                    values.put(colName, value);
            }
        }
        // If any essential column, such as the date,
        // is missing, then it is not a genuine record
        // So ignore it
        Boolean success = true;
        for (String colName : mandatoryColumns)
        {
            if (!values.containsKey(colName))
            {
                success = false;
                break;
            }
        }
        return success;
    }
    
    /**
     * Null by default. loadXml compares element names with it only when getProcessSecondaryElement
     * returns true.
     */
    protected String getSecondaryElementName()
    {
        // Return null by default
        return null;
    }
    
    protected Boolean getProcessSecondaryElement(Context context)
    {
        // Return false by default
        return false;
    }
    
    /**
     * Returns 0 by default. loadXml itself does not call it.
     */
    protected Long getThreadIdForAddress(Context context, String address)
            throws
                CustomException
    {
        // Return 0 by default
        return 0L;
    }
    
    protected boolean processSecondaryElement(Context context,
            ContentResolver resolver,
            XmlPullParser xmlParser,
            boolean isCheckingForDuplicates,
            ProgressDialog progressDialog,
            Handler handler,
            ContactNumbers numbersToRestore,
            long fromDate)
            throws
                CustomException,
                XmlPullParserException,
                IOException
    {
        // Default do nothing and return false
        return false;
    }
    
    /**
     * Caches the contact's name or number per address in the caller's map, so each address is
     * looked up at most once for a given map. The map must not be null.
     */
    protected String getContactName(Context context,
            HashMap<String, String> contactDictionary,
            String address)
    {
        if (!contactDictionary.containsKey(address))
        {
            BackupContact contact = ContactsHelper.getContactForNumber(context, address, false);
            contactDictionary.put(address, contact.getNameOrNumber());
        }
        return contactDictionary.get(address);
    }
    
    /**
     * Caches the contact id per address in mPersons and stores -1 when no contact is found, so
     * misses are not looked up again. mPersons must already have been created by loadXml. The id
     * text goes through Long.parseLong, which throws NumberFormatException if the text is not
     * numeric.
     */
    protected Long getPersonId(Context context, String address)
    {
        if (!mPersons.containsKey(address))
        {
            BackupContact contact = ContactsHelper.getContactForNumber(context, address, true);
            if (contact == null)
            {
                mPersons.put(address, -1L);
            } else
            {
                mPersons.put(address, Long.parseLong(contact.getId()));
            }
        }
        return mPersons.get(address);
    }
}
