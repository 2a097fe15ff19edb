/*
 * Writes the device call log to an XML backup file. The file has a root "calls" element with a
 * count attribute and one "call" element per row. Each call element carries the Common.ColumnNames
 * columns, plus an optional readable date and contact name. createBackup chooses between a full
 * rewrite (saveXml) and, in archive mode, an incremental pass (saveXmlIncremental). The
 * incremental pass copies the existing backup's calls into a temp file, appends calls newer than
 * the id and date stored in preferences, and then swaps the temp file into place. Both passes
 * replace the static mContacts cache at the start, clear it in finally, and run verifyXml unless
 * verification is turned off.
 */
package com.mirazo.CallLogBackupRestore;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.CallLog.Calls;
import android.util.Xml;

import com.mirazo.BackupRestoreCommon.OperationResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Holds no instance state: every member is static and is reached through createBackup or
 * verifyXml.
 */
public class BackupProcessor {
    /**
     * Standard XmlPullParser feature URI; setting it on the serializer makes it write indented,
     * line-broken output.
     */
    private static final String SerializerFeature = "http://xmlpull.org/v1/doc/features.html#indent-output";
    private static final String ContactNameAttributeName = "contact_name";
    private static final String TemporaryFileName = "tempbackup.xml";
    /**
     * Emitted as a processing instruction before the root element, so a browser opening the backup
     * can style it with calls.xsl placed beside it.
     */
    private static final String XslTag = "xml-stylesheet type=\"text/xsl\" href=\"calls.xsl\"";
    private static final String ReadableDateAttributeName = "readable_date";

    /**
     * Phone number to display name cache filled lazily by getContactName. Each pass assigns a new
     * map before its loop and clears it in finally, so cached names never carry over between
     * backups.
     */
    static HashMap<String, String> mContacts;

    /**
     * When the archive-mode preference is on, older entries are kept and only new calls are
     * appended; otherwise the file is rebuilt from the current log. progressDialog and handler may
     * be null, as for an unattended backup.
     */
    public static OperationResult createBackup(Context context, String fileName, Boolean useWakeLock,
            ProgressDialog progressDialog, Handler handler) throws CustomException {
        Boolean removeOldBackups = true;
        if (Common.getBooleanPreference(context, R.string.pref_archive_mode)) {
            removeOldBackups = false;
        }

        if(!removeOldBackups) {
            // Incremental backup
            return saveXmlIncremental(context, fileName, useWakeLock, progressDialog, handler);
        } else {
            // Full backup
            return saveXml(context, fileName, useWakeLock, progressDialog, handler);            
        }				
    }


    /**
     * The pull parser returns null for a missing attribute; mapping that to "" lets callers test
     * length() and hand the value straight to serializer.attribute.
     */
    private static String getAttributeValue(XmlPullParser parser, String attributeName) {
        String result = parser.getAttributeValue("", attributeName);
        if (result == null) {
            result = ""; // Default value to empty string
        }
        return result;
    }

    /**
     * Yields the text "null" both when the column is absent from the cursor and when the cell is
     * SQL NULL, so every listed column is still written as an attribute. setSerializerAttribute
     * checks for this text to flag mandatory columns; for example, a row with no number is written
     * with number="null".
     */
    private static String getColumnValue(Cursor cursor, String columnName) {
        String result = "null"; // Default value for null column
        int columnIndex = cursor.getColumnIndex(columnName);
        if (columnIndex >= 0) {
            result = cursor.getString(columnIndex);

            if (result == null) {
                result = "null";
            }
        }

        return result;
    }

    /**
     * Both hits and misses are stored, so each distinct number is sent to the contacts provider at
     * most once per pass. mContacts must already be assigned by the running pass, or this
     * dereference fails.
     */
    private static String getContactName(Context context, String phoneNumber, Boolean preFetch) {
        if (!mContacts.containsKey(phoneNumber)) {
            mContacts.put(phoneNumber, getContactNameForNumber(context, phoneNumber, preFetch));
        }
        return mContacts.get(phoneNumber);
    }

    /**
     * Looks the number up through Common.ContactUri with the encoded number appended as a path
     * segment, and returns the first column of the first row. On a miss or an empty number,
     * preFetch true gives "(Unknown)" and false gives the number back unchanged. Every caller in
     * this file passes true.
     */
    private static String getContactNameForNumber(Context context, String phoneNumber, Boolean preFetch) {
        if (phoneNumber == null || phoneNumber.length() <= 0) {
            return (preFetch) ? "(Unknown)" : phoneNumber;
        }

        Cursor c = null;

        try {
            ContentResolver resolver = context.getContentResolver();

            // Uri.encode escapes characters such as '+', '#' and spaces, so the number stays a
            // single path segment.
            Uri phoneUri = Uri.withAppendedPath(Common.ContactUri, Uri.encode(phoneNumber));
            c = resolver.query(phoneUri, new String[] { Common.ContactNameColumnName }, null, null, null);

            if (c != null && c.moveToFirst()) {
                return c.getString(0);
            }
        } finally {
            // A null cursor (no provider or no permission) counts as a miss.
            if (c != null) {
                c.close();
            }
        }

        return (preFetch) ? "(Unknown)" : phoneNumber;
    }

    /**
     * An empty preference or "Default" gives the locale's default date-time format. "Short",
     * "Medium", "Long" and "Full", matched case-insensitively, apply that style to both date and
     * time. Any other text is taken as a SimpleDateFormat pattern, such as "dd/MM/yyyy HH:mm". An
     * invalid pattern throws IllegalArgumentException, which the callers' general catch turns into
     * a CustomException.
     */
    private static DateFormat getDateFormatToUse(Context context){
        DateFormat dateFormatToUse;
        String dateFormatString = Common.getStringPreference(context, R.string.pref_readable_date_format);
        if (dateFormatString.length() == 0 || dateFormatString.equalsIgnoreCase("Default")) {
            dateFormatToUse = SimpleDateFormat.getDateTimeInstance();
        } else if (dateFormatString.equalsIgnoreCase("Short")) {
            dateFormatToUse = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT);
        } else if (dateFormatString.equalsIgnoreCase("Medium")) {
            dateFormatToUse = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM, SimpleDateFormat.MEDIUM);
        } else if (dateFormatString.equalsIgnoreCase("Long")) {
            dateFormatToUse = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.LONG, SimpleDateFormat.LONG);
        } else if (dateFormatString.equalsIgnoreCase("Full")) {
            dateFormatToUse = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.FULL, SimpleDateFormat.FULL);
        } else {
            dateFormatToUse = new SimpleDateFormat(dateFormatString);
        }
        return dateFormatToUse;
    }
    

	/**
	 * Full backup. Reads every call newest first and streams each row straight into the target
	 * file, overwriting it, then verifies the result. Each row counts toward the total and as
	 * either failed (a mandatory column was "null") or successful, so total always equals failed
	 * plus successful.
	 */
	private static OperationResult saveXml(Context context, String fileName, Boolean useWakeLock, ProgressDialog progressDialog, Handler handler) throws CustomException {	    
		
		// fill in the contacts hashtable if contact names need to be added
		Boolean shouldFetchContactName;
		
		int totalCalls = 0, callsFailed = 0, callsSuccessful = 0;		
		Cursor callsCursor = null;	
		FileWriter backupFileWriter = null;

		DateFormat dateFormatter = null;
		Date dateFromCall = null;
		Boolean fetchReadableDate = false;
		int dateColumnIndex = -1;
		int phoneNumberColumnIndex = -1;
		
		Common.setupContactNameSettings();
		
		// A fresh cache for this pass; getContactName reads it inside the row loop, so it has to
		// exist before the loop starts.
		mContacts = new HashMap<String, String>();
		
		OperationResult opResult = new OperationResult();
		
		// The name is appended directly to the backup directory path, so fileName is expected to
		// be a bare file name.
		String fileNameToUse = Common.getBackupFilePath(context) + fileName;
		
		try {
			// The lock is acquired inside the try so that the finally block releases it on every
			// exit path.
			if (useWakeLock) {
				WakeLocker.acquireLock(context);
			}
		    
			// Make sure we can read / write files in external storage
			File path = new File(Common.getBackupFilePath(context));				
			// mkdir creates only the last missing directory and its result is not checked. The
			// canWrite test below is what stops the backup if the folder could not be made.
			if (!path.exists()) {
				path.mkdir();
			}		        
			if (!path.canWrite()) {   
				String writeNotAllowed = "No Write Access to file: " + fileNameToUse;
				Common.logDebug(writeNotAllowed);				
				throw new CustomException(writeNotAllowed);
			}
	
			// Query the calls table and iteratively store data in the XML file
			callsCursor = context.getContentResolver().query(                
					Common.ContentUri, null, null, null, "date DESC");
	
			// A null cursor means the provider gave nothing back and is treated as a failure. A
			// non-null but empty cursor still produces a valid file with count="0".
			if (callsCursor == null) {
				String noCallsFound = "Could not find any records.";
				Common.logDebug(noCallsFound);
				throw new CustomException(noCallsFound);
			}

			//-- Start writing data to XML file
			
			backupFileWriter = new FileWriter(fileNameToUse);
			XmlSerializer serializer = Xml.newSerializer();     
			
			// Must be set before setOutput and startDocument for the indentation to apply to the
			// whole document.
			serializer.setFeature(SerializerFeature, true);   			
			serializer.setOutput(backupFileWriter);	 				
			serializer.startDocument("UTF-8", true);
	
			if (Common.getBooleanPreference(context, R.string.pref_add_xsl)) {
				serializer.processingInstruction(XslTag);
			}

			serializer.startTag("", "calls");
			
			// Attributes can only be added right after startTag and before any child element, so
			// the count is written before the first call.
			serializer.attribute("", "count", Integer.toString(callsCursor.getCount()));

			// Set the max value for progress dialog in case of manual backup
			if (progressDialog != null) {	        		
				// One increment per row below brings the bar to this maximum.
				progressDialog.setMax(callsCursor.getCount());
			}
	
			fetchReadableDate = Common.getBooleanPreference(context, R.string.pref_add_readable_date);
			// If the provider exposes no date column, the readable date is silently skipped rather
			// than failing each row. One Date object is reused for every row.
			if (fetchReadableDate) {
				dateColumnIndex = callsCursor.getColumnIndex(Calls.DATE);
				
				if (dateColumnIndex < 0) {
					fetchReadableDate = false;
				} else {
					dateFormatter = getDateFormatToUse(context);					
					dateFromCall = new Date();
				}
			}
	
			shouldFetchContactName = Common.getBooleanPreference(context, R.string.pref_add_contact_name);
			// Same fallback for contact names: without a number column, no contact_name attribute
			// is written.
			if (shouldFetchContactName) {
				phoneNumberColumnIndex = callsCursor.getColumnIndex(Calls.NUMBER);
				if (phoneNumberColumnIndex < 0) {
					shouldFetchContactName = false;
				}
			}
	
			Boolean invalidColumnValueInRow;
			
			while (callsCursor.moveToNext()) {
				totalCalls++;
				invalidColumnValueInRow = false;
				serializer.startTag("", "call");
	
				for (String columnName : Common.ColumnNames) {
					// setSerializerAttribute is evaluated first, so every column is written even
					// after one has already failed. The second operand only keeps the flag from
					// being set again.
					if (!setSerializerAttribute(serializer, columnName, callsCursor) && !invalidColumnValueInRow) {
						invalidColumnValueInRow = true;
					}
				}
	
				// A failed row is still written to the file; it is only counted differently.
				if (invalidColumnValueInRow) {					
					callsFailed++;
				} else {
					callsSuccessful++;
				}
				
				if (fetchReadableDate) {
					// CallLog.Calls.DATE holds milliseconds since the epoch; for example, 0
					// formats as the start of 1970 in the device's time zone.
					dateFromCall.setTime(callsCursor.getLong(dateColumnIndex));
					serializer.attribute("", ReadableDateAttributeName,	dateFormatter.format(dateFromCall));
				}
	
				// With preFetch true, a number with no matching contact is written as "(Unknown)".
				if (shouldFetchContactName) {
					serializer.attribute("", ContactNameAttributeName,
							getContactName(context, callsCursor.getString(phoneNumberColumnIndex), true));
				}
				
				serializer.endTag("", "call");
				
				// Update the progress bar for manual backup
                if (progressDialog != null) {                    
                    progressDialog.incrementProgressBy(1);
                }                
			}
			
			// The document is closed and the writer flushed and closed before verification, so the
			// parser reads complete content. The cursor is set to null so that finally does not
			// close it a second time.
			serializer.endTag("", "calls");
			serializer.endDocument();
			serializer.flush();
			backupFileWriter.close();
			callsCursor.close();
			callsCursor = null;
			
			// Lets verify the full XML file
            if (!Common.getBooleanPreference(context, R.string.pref_disable_verification)) {            
                // The row count becomes the progress maximum while the written file is read back.
                if (!verifyXml(context, fileNameToUse,totalCalls, progressDialog, handler)) {
                    // Throw a custom exception. No need to log since verifyXml takes care of logging.                 
                    throw new CustomException("Verification of the backup failed!");                    
                }
            }
		} catch (FileNotFoundException e) {
			// This catch is placed before IOException, its superclass, so that a file that cannot
			// be opened gets its own message.
			e.printStackTrace();
			Common.logInfo("App version: " + context.getString(R.string.app_version_name));
			Common.logInfo("File Not found: " + e.getMessage());
			throw new CustomException("File Not found: " + e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			Common.logInfo("App version: " + context.getString(R.string.app_version_name));
			Common.logInfo("Count: " + totalCalls);
			Common.logInfo("IOException: " + e.getMessage());
			throw new CustomException("IOException: " + e.getMessage());
						
		} catch (CustomException e) {
			// Rethrown unchanged so the messages built above reach the caller. This catch has to
			// come before the general one below, or those messages would be wrapped.
			e.printStackTrace();			
			Common.logInfo("App version: " + context.getString(R.string.app_version_name));
			Common.logInfo("Count: " + totalCalls);						
			throw e;
			
		} catch (Exception e) {
			// Catches everything else, such as serializer IllegalArgumentException or
			// IllegalStateException, or an invalid date pattern, and reports it as a
			// CustomException.
			e.printStackTrace();				
			Common.logInfo("App version: " + context.getString(R.string.app_version_name));
			Common.logInfo("Count: " + totalCalls);			
			Common.logInfo("Error occurred during backup: " + e.getMessage());
			throw new CustomException("Error occurred during backup: " + e.getMessage());						
		} finally {                    
			if (callsCursor != null) {
				callsCursor.close();
			}
			// Closing an already closed writer does nothing, so this only matters on the error paths.
			if (backupFileWriter != null) {
				try {
					backupFileWriter.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (useWakeLock) {
				WakeLocker.releaseLock();
			}
			
			// Runs on success and on failure alike, so the cache is emptied however the pass ends.
			mContacts.clear();			
		}
		
		// Reached only when nothing was thrown; every error path leaves through a CustomException
		// instead.
		opResult.setFailed(callsFailed);
		opResult.setSuccessful(callsSuccessful);
		opResult.setTotal(totalCalls);
		
		return opResult;
	}
	
	/**
	 * Incremental backup. It selects calls whose id is above the stored last id, or whose date is
	 * after the stored last date, oldest first. It writes a temp file with the old backup's calls
	 * followed by the new rows, verifies the temp file, swaps it in, and then stores new
	 * high-water marks. When no rows match, no file is touched and only the date preference is
	 * updated.
	 */
	private static OperationResult saveXmlIncremental(Context context, String fileName, Boolean useWakeLock, ProgressDialog progressDialog, Handler handler) throws CustomException {
		
		// fill in the contacts hashtable if contact names need to be added
		Boolean shouldFetchContactName;
		
		// Records whether the root count was already written while copying the old file's "calls"
		// element, so the fallback below writes it only when the old file supplied none.
		Boolean addedCountToXml = false;
		
		// existingTotalCalls counts the copied elements. It feeds only the verification
		// expectation; the returned totals cover new rows alone.
		int totalCalls = 0, callsSuccessful = 0, callsFailed = 0, existingTotalCalls = 0;
		
		Cursor callsCursor = null;

		DateFormat dateFormatter = null;
		Date dateFromCall = null;
		Boolean fetchReadableDate = false;		
		int phoneNumberColumnIndex = -1;
		
		FileWriter backupFileWriter = null;
		XmlSerializer serializer;
		mContacts = new HashMap<String, String>();
		OperationResult opResult = new OperationResult();
    	
    	try {
		    if (useWakeLock) {
		        WakeLocker.acquireLock(context);
		    }
	        
		    Common.setupContactNameSettings();		    
                		    		    
            String tempBackupFileName = Common.getBackupFilePath(context) + TemporaryFileName;
            String actualBackupFileName = Common.getBackupFilePath(context) + fileName;

            fetchReadableDate = Common.getBooleanPreference(context, R.string.pref_add_readable_date);            		    
            shouldFetchContactName = Common.getBooleanPreference(context, R.string.pref_add_contact_name);
            
            // Incremental backup flag is turned on.
            // Get the last call id and call date backed up in earlier backup
            Long lastCallId = Common.getLongPreference(context,R.string.pref_last_backup_call_id);
            Long lastCallDate = Common.getLongPreference(context,R.string.pref_last_backup_call_date);
            
            // check if actual backup file exists
            // Reset lastCallId and lastCallDate in case the backup file doesn't exist
            Boolean oldBackupFileExists = Common.backupExists(fileName, context);
            // Without an existing backup, both marks become -1, so the query becomes "( _id > -1
            // OR date > -1 )". That selects the whole log, and the pass behaves like a first full
            // backup into a new file.
            if (!oldBackupFileExists) {
            	lastCallId = (long) -1;
            	lastCallDate = (long) -1;            		    	
            }
	            
            // Make sure we can read / write files in external storage
    	    File path = new File(Common.getBackupFilePath(context));    			
    		if (!path.exists()) {
    			path.mkdir();
    		}			        
    		if (!path.canWrite()) {
    			String writeNotAllowed = "No Write Access to file: " + tempBackupFileName;
    			Common.logDebug(writeNotAllowed);   				
    			throw new CustomException(writeNotAllowed);
    		}

    	    // Example: with last id 120 and last date 500, the clause is "( _id > 120 OR date >
    	    // 500 )". With a stored date of 0, only "( _id > 120 )" is used.
    	    StringBuilder strBuilderWhere= new StringBuilder("( _id > " + lastCallId);
    	    
    	    if (lastCallDate != 0) {
    	    	strBuilderWhere.append(" OR " + Calls.DATE + " > " + lastCallDate);
    	    }
    		
    	    strBuilderWhere.append(" )");
    	    
    	    // Ascending order puts the appended rows after the copied older ones, keeping the file
    	    // in chronological order.
    	    callsCursor = context.getContentResolver().query(
    				Common.ContentUri, null, strBuilderWhere.toString(), null,
    				"date ASC");

    	    if (callsCursor == null) {
    		    String noCallsFound = "Could not find any records.";
    		    Common.logDebug(noCallsFound);    		    
    		    throw new CustomException(noCallsFound);    		    
    	    }

    	    //-- Start writing data to XML file
    	    
    	    if (callsCursor.getCount() > 0) {    	    	
        	    // The formatter is needed both for filling in missing dates on copied calls and
        	    // for the new rows.
        	    if (fetchReadableDate) {
        	    	dateFormatter = getDateFormatToUse(context);
        			dateFromCall = new Date();
    		    }
    	        
    	        // The temp file sits in the backup directory, so the later renames stay within one
    	        // folder.
    	        backupFileWriter = new FileWriter(tempBackupFileName);
    	        serializer = Xml.newSerializer();	            
    	        serializer.setFeature(SerializerFeature, true);  
    	        serializer.setOutput(backupFileWriter);    	            
    	        serializer.startDocument("UTF-8", true);
    	
    	        if (Common.getBooleanPreference(context, R.string.pref_add_xsl)) {    				
    				serializer.processingInstruction(XslTag);
    			}
                
		        serializer.startTag("", "calls");
		        
		        // Copy phase: each call element of the existing backup is re-emitted into the temp
		        // file before any new rows.
		        if (oldBackupFileExists){
		        	
		            if (handler != null) {
	        			// The message's what field is a string resource id, which the handler's
	        			// receiver can turn into status text.
	        			handler.sendEmptyMessage(R.string.processing_existing_backup);
		            }
		        	
		        	// Load the existing call details
	    		    FileInputStream fInStream = new FileInputStream(actualBackupFileName);
	    		    XmlPullParser parser = Xml.newPullParser();
	    		    // A null encoding lets the parser take the encoding from the XML declaration.
	    		    parser.setInput(fInStream, null);    		    
	    		    String nameTag;
	    		    int eventType = parser.getEventType();
	    		    String recordedPhoneNum = "";
	    		    Long callTime = (long) 0;
		            	        		    
		            while (eventType != XmlPullParser.END_DOCUMENT) {	        	            	        
		        		switch (eventType) {
		        			case XmlPullParser.START_DOCUMENT:		        				
		        				break;
		        				
		        			case XmlPullParser.START_TAG:
		        				// Reset on every start tag so that a number or date from the
		        				// previous call cannot carry into this one.
		        				recordedPhoneNum = "";
		        				callTime = (long) 0;
		        				nameTag = parser.getName();
		        				
		    					// Each copied call is rebuilt from Common.ColumnNames. Missing
		    					// columns come out as "", not "null", and any other attributes
		    					// except readable date and contact name are dropped.
		    					if (nameTag.equalsIgnoreCase("call")) {		    						
		    						serializer.startTag("", "call");
		    						for (String columnName : Common.ColumnNames) {		
		    		        				String columnValue = getAttributeValue(parser, columnName);
		    		        				serializer.attribute("", columnName, columnValue);
		    		        				
		    		        				if (columnName == Calls.DATE) {
		    		        					if (columnValue.length() > 0) {
		    		        						try {
		    		        							// callTime stays 0 when the date attribute is empty
		    		        							// or not numeric, which later leaves the readable
		    		        							// date unfilled.
		    		        							callTime = Long.parseLong(columnValue);
		    		        						} catch (NumberFormatException e) {
		    		        							Common.logDebug("String " + columnValue + " could not be parsed to Long");		    		        							
		    		        						}
		    		        					}
		    		        				} else if (columnName == Calls.NUMBER) {
		    		        					recordedPhoneNum = columnValue;
		    		        				}
		        						}
		    						
		    						// Keep existing readable date / contact name, fill them in when missing
		    						if (fetchReadableDate) {
		    							// An existing readable date is kept as written, even if
		    							// the format preference has since changed; only missing
		    							// ones are formatted from callTime.
		    							String readableDate = getAttributeValue(parser, ReadableDateAttributeName);
		    							if (readableDate.length() == 0 && callTime != 0) {
		    								dateFromCall.setTime(callTime);
		    								readableDate = dateFormatter.format(dateFromCall);
		    							}
		    							serializer.attribute("", ReadableDateAttributeName, readableDate);
		    						}
		    						
		    						if (shouldFetchContactName) {
		    							String contactName = getAttributeValue(parser, ContactNameAttributeName);
		    							// A lookup happens only when the old element has no name
		    							// but does have a number.
		    							if (contactName.length() == 0 && recordedPhoneNum.length() > 0) {
		    								contactName = getContactName(context, recordedPhoneNum, true);
		    							}
		    							serializer.attribute("", ContactNameAttributeName, contactName);
		    						}
		    						
		    						existingTotalCalls++;
		    						serializer.endTag("", "call");
		    						
		    						// Update the progress bar for manual backup
		    						if (progressDialog != null) {
		    							progressDialog.incrementProgressBy(1);
		    						}
		    					} else if (nameTag.equalsIgnoreCase("calls"))	{		    						
		    						Common.logDebug("Trying to load call count in file...");
		
		    					    String countString = parser.getAttributeValue("", "count");
		    					    int callCount = 0;
		    						if (countString != null && countString != "") {
		                    	    	Common.logDebug("Found count string: " + countString);
		
		                    	    	try {
		                    	    		callCount = Integer.parseInt(countString);
		                    			} catch (NumberFormatException e) {
		                    				Common.logDebug("Could not parse count to an integer: " + countString);		                    	    			    
		                    	    	}	                    	        
		                    	    } else {
		                    	    	Common.logDebug("Count not found.");
		                    	    	
		                    	    	// Set the max value for progress dialog in case of manual backup
	                    				if (progressDialog != null) {		                    					
	                    					progressDialog.setMax(10000);
	                    				}
		                    	    }
		    						
		    						// This works only because the old file's "calls" start tag
		    						// comes before its call elements, so the new root has no
		    						// children yet when the attribute is added.
		    						serializer.attribute("", "count", Integer.toString(callsCursor.getCount() + callCount));
		    						
		    						// Set the max value for progress dialog in case of manual backup
		    						if (progressDialog != null) {
		    							progressDialog.setMax(callCount);
		    						}
		    						
		    						addedCountToXml = true;
		    					}
		        				break;
			                  case XmlPullParser.END_TAG:		                  
			                    	break;
			                  case XmlPullParser.TEXT:			                    	
			                    	break;
		            	}			                      
	
		            	eventType = parser.next();	
		        	}
		        	// Reached only when parsing finishes normally.
		        	fInStream.close();
		    		
		        }
		        
		        // Covers the case with no old backup, or an old file whose root was not named
		        // "calls": the count is then the new rows only.
		        if (!addedCountToXml) {
		        	serializer.attribute("", "count", Integer.toString(callsCursor.getCount()));
		        }
		        
		        if (handler != null) {
		        	handler.sendEmptyMessage(R.string.backing);
	            }
		        
		        // Set the max value for progress dialog in case of manual backup    		
				if (progressDialog != null) {	        		
					// From here the bar tracks only the new rows.
					progressDialog.setMax(callsCursor.getCount());
				}
	    	    
	  		    // Looked up whether or not readable dates are wanted, because the date mark
	  		    // tracking below also reads this column.
	  		    int dateColumnIndex = callsCursor.getColumnIndex(Calls.DATE);
	    		if (fetchReadableDate) {	    						    		    			    		
	    		    if (dateColumnIndex < 0) {
	    		    	fetchReadableDate = false;	    		    	
	    		    }
	    		}
	    		
	    		if (shouldFetchContactName) {
	    		    phoneNumberColumnIndex = callsCursor.getColumnIndex(Calls.NUMBER);
	    		    if (phoneNumberColumnIndex < 0) {
	    		    	shouldFetchContactName = false;
	    		    }
	    		}
	    		
	    		Boolean invalidColumnValueInRow;
	    		int callIdIndex = callsCursor.getColumnIndex("_id");
	    		
		        while (callsCursor.moveToNext()) {
		        	// Keeps the largest id and the largest date among the new rows as the next
		        	// high-water marks; for example, a stored id of 120 and new ids 121, 125 and
		        	// 123 leave lastCallId at 125.
		        	if (lastCallId < callsCursor.getLong(callIdIndex)) {
		        		lastCallId = callsCursor.getLong(callIdIndex);
		        	}
		        	
		        	if (lastCallDate < callsCursor.getLong(dateColumnIndex)) {
		        		lastCallDate = callsCursor.getLong(dateColumnIndex);
		        	}
		
		        	totalCalls++;
		        	invalidColumnValueInRow = false;
		            serializer.startTag("", "call");
		            
		    		for (String columnName : Common.ColumnNames) {
	    					// As in saveXml, every column is written before the flag is checked,
	    					// so a failed row still appears complete in the file.
	    					if (!setSerializerAttribute(serializer, columnName, callsCursor) && !invalidColumnValueInRow) {
	    						invalidColumnValueInRow = true;
	    					}
	    			}
		    		
		    		if (invalidColumnValueInRow) {
		    			callsFailed++;
		    		}
		    		else {
		    			callsSuccessful++;
		    		}
		    		
			    	if (fetchReadableDate) {    		    	
		    			dateFromCall.setTime(callsCursor.getLong(dateColumnIndex));
		                serializer.attribute("", ReadableDateAttributeName, dateFormatter.format(dateFromCall));
		    		}
		    		
			    	if (shouldFetchContactName) {
			    		serializer.attribute("", ContactNameAttributeName, getContactName(context, callsCursor.getString(phoneNumberColumnIndex), true));
			    	}
				    		
		            // The date and contact name attributes are added before endTag because
		            // attributes cannot follow the element's close.
		            serializer.endTag("", "call");
		            
		            // Update the progress bar for manual backup
	                if (progressDialog != null) {                    
	                    progressDialog.incrementProgressBy(1);
	                }                
		        }
		        
		        // The writer is closed before verification reads the temp file; the cursor is set
		        // to null so that finally skips it.
		        serializer.endTag("", "calls");
		        serializer.endDocument();
		        serializer.flush();
		        backupFileWriter.close();
		        callsCursor.close();
		        callsCursor = null;
		        
		        // Lets verify the full XML file
		        if (!Common.getBooleanPreference(context, R.string.pref_disable_verification)) {    	    	
		    	    // The expected total includes both copied and new calls. A failed check throws
		    	    // before the swap, so the existing backup stays under its name.
		    	    if (!verifyXml(context, tempBackupFileName, totalCalls + existingTotalCalls,
		    	    		progressDialog, handler)) {
		    	    	 // Throw a custom exception. No need to log since verifyXml takes care of logging.                 
		                throw new CustomException("Verification of the backup failed!");
		    	    }
		        }
		        
		        // The current backup is renamed to .old before the temp file takes its name, so an
		        // interrupted swap still leaves a file behind. The .old copy is deleted only once
		        // the temp file has taken the backup name; if that rename fails, the .old copy gets the
		        // name back and the backup fails.
		        Common.logDebug("Preparing to copy the new backup on old...");
		        // Rename the ActualBackupFileName to ActualBackupFileName.old and then rename the new backup file to ActualBackupFileName
		    	File oldFile = new File(actualBackupFileName);
		    	File oldFileCopy = new File(actualBackupFileName + ".old");
		    	
		    	if (oldFile.exists()) {
		    		if (oldFileCopy.exists()) {
		    			oldFileCopy.delete();
		    		}
		    		oldFile.renameTo(oldFileCopy);
		    	}
		    	
		    	File newFile = new File(tempBackupFileName);
		    	if (newFile.exists()) {                    				
		    		if (!newFile.renameTo(oldFile)) {
		    			oldFileCopy.renameTo(oldFile);
		    			throw new CustomException("Could not rename the new backup to: " + actualBackupFileName);
		    		}
		    		oldFileCopy.delete();
		    	}
		    	
		    	// Store the last call id and last call date in the preferences
		    	Common.setLongPreference(context, R.string.pref_last_backup_call_id, lastCallId);
		    	// Saved only after the swap, and the id just before it, so a failure thrown
		    	// earlier leaves both marks unchanged and the next run selects the same rows
		    	// again.
		    	Common.setLongPreference(context, R.string.pref_last_backup_call_date, lastCallDate);
    	    }
    		else {
    			// A stored date of 0 is replaced with the current time, so later queries also
    			// carry a date bound; the id mark is left as it was.
    			if (lastCallDate == 0) {
    				lastCallDate = System.currentTimeMillis();
    			}
            	Common.setLongPreference(context, R.string.pref_last_backup_call_date, lastCallDate);

    			// The caller receives this message with all counts at zero.
    			opResult.setMessage(context.getString(R.string.no_new_calls_to_backup));
    		}
    	} catch (FileNotFoundException e) {
    		// Placed before the IOException catch for the same reason as in saveXml: a file that
    		// cannot be opened gets its own message.
    		e.printStackTrace();    	    
    		Common.logInfo("App version: " + context.getString(R.string.app_version_name));
    		Common.logInfo("File Not found: " + e.getMessage());
    		throw new CustomException("File Not found: " + e.getMessage());    		    		
    	} catch (IOException e) {
    		e.printStackTrace();
    		Common.logInfo("App version: " + context.getString(R.string.app_version_name));
    		Common.logInfo("Count: " + totalCalls);
    	    Common.logInfo("IOException: " + e.getMessage());
    		throw new CustomException("IOException: " + e.getMessage());    		    		
    	} catch (CustomException e) {
    		// Passed through unchanged so that verification and rename messages reach the caller
    		// intact.
    		e.printStackTrace();	
    		Common.logInfo("App version: " + context.getString(R.string.app_version_name));
    		Common.logInfo("Count: " + totalCalls);    		
    		throw e;
    	} catch (Exception e) {
    		e.printStackTrace();	
    		Common.logInfo("App version: " + context.getString(R.string.app_version_name));
			Common.logInfo("Count: " + totalCalls);    		
		    Common.logInfo("Error occurred during backup: " + e.getMessage());
    		throw new CustomException("Error occurred during backup: " + e.getMessage());    		    		
    	} finally {    	 
    		
    		if (callsCursor != null) {
    			callsCursor.close();
    		}
    		if (backupFileWriter != null) {
    			try {
    				backupFileWriter.close();
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    		}
    		if (useWakeLock) {
    		    WakeLocker.releaseLock();
    		}
    		    		
    		// Empties the cache on every exit path, matching saveXml.
    		mContacts.clear();
    	}
		
    	opResult.setFailed(callsFailed);
		opResult.setSuccessful(callsSuccessful);
		opResult.setTotal(totalCalls);		
		
    	return opResult;
    }

	/**
	 * Writes one cursor column as an attribute and returns false only when its value is the text
	 * "null" in any case and the column appears in Common.MandatoryColumnNames. The attribute is
	 * written even when false is returned. A value the serializer rejects is logged with its
	 * column and rethrown, which ends the whole pass.
	 */
	static boolean setSerializerAttribute(XmlSerializer serializer, String columnName, Cursor cursor)
			throws IllegalArgumentException, IllegalStateException, IOException {

		String columnValue = getColumnValue(cursor, columnName);

		try {
			serializer.attribute("", columnName, columnValue);
		} catch (IllegalArgumentException e) {
			Common.logDebug("Error in column: " + columnName + ", value: "	+ columnValue);
			throw e;
		}

		// A real value that reads "null" is treated the same as a missing one.
		if (columnValue.equalsIgnoreCase("null")) {
			for (String mandatoryColumnName : Common.MandatoryColumnNames) {
				if (mandatoryColumnName.equalsIgnoreCase(columnName)) {
					return false;
				}
			}
		}
		return true;
	}
	
	 /**
	  * Re-reads a written file with a pull parser, counting call elements and advancing the
	  * progress bar. It returns false when the directory is unreadable, the file cannot be opened,
	  * or the XML is malformed.
	  */
	 @SuppressWarnings("resource")
	public static boolean verifyXml(Context context, String fileName,int totalCalls, ProgressDialog progressBar, Handler handler) {
	    	
	    	String fileNameToVerify = fileName;
	    	
	    	FileInputStream fInStream;
	    					
	    	XmlPullParser parser;		    		    
	    
	    	if (handler != null) {
	    		handler.sendEmptyMessage(R.string.verifying_backup);
	    	}		    	
	    	// Set the max value for progress dialog in case of manual backup	    	
	    	if (progressBar != null) {
	    		// Reset to zero because the writing phase has already filled the bar.
	    		progressBar.setMax(totalCalls);
	    		progressBar.setProgress(0);
	    	}		    	
			
			int callCount = 0;
	    	
		    String nameTag;
		    int eventType ;
		    fInStream = null;
			parser = Xml.newPullParser();
			
			File path = new File(Common.getBackupFilePath(context));
			
			// Checks read access on the backup directory, not on the file itself; a missing file
			// is caught below as FileNotFoundException.
			if (!path.canRead()) {
				Common.logInfo("App version: " + context.getString(R.string.app_version_name));
				Common.logDebug("Could not read file: " + fileNameToVerify);
				return false;				
			}

			try {
				fInStream = new FileInputStream(fileNameToVerify);
				parser.setInput(fInStream, null);
							
				eventType = parser.getEventType();
				
				while (eventType != XmlPullParser.END_DOCUMENT) {				
					switch (eventType) {
					
					case XmlPullParser.START_TAG:
						nameTag = parser.getName();
						if(nameTag.equalsIgnoreCase("call")) {
							callCount++;
							for (String columnName : Common.ColumnNames) {				
								// The values read here are discarded and have no effect on the
								// result.
								parser.getAttributeValue("", columnName);
							}
							
							// Update the progress bar for manual backup
	                        if (progressBar != null) {                    
	                            progressBar.incrementProgressBy(1);
	                        }							
						}
									
						break;
						
					case XmlPullParser.END_TAG:
						break;
					
					default:
						break;
					}
					
					// next() throws XmlPullParserException on malformed input, such as a truncated
					// file, and that path returns false.
					eventType = parser.next();
				}				
			} catch (FileNotFoundException e) {				
				Common.logInfo("App version: " + context.getString(R.string.app_version_name));
				Common.logInfo("Could not find file - " + fileNameToVerify);
				return false;
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				Common.logInfo("App version: " + context.getString(R.string.app_version_name));
				Common.logInfo("Count: " + callCount);
				Common.logInfo("Error Parsing xml - " + e.getMessage());
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				Common.logInfo("App version: " + context.getString(R.string.app_version_name));
				Common.logInfo("Count: "+ callCount);
				Common.logInfo("IOException - " + e.getMessage());
				return false;
			} catch (Exception e) {
				e.printStackTrace();
				Common.logInfo("App version: " + context.getString(R.string.app_version_name));
				Common.logInfo("Count: "+ callCount);
				Common.logInfo("Exception - " + e.getMessage());
				return false;
			} finally {
				// Closed in finally, so the stream is released whether parsing ends normally or
				// through one of the catches above.
				if (fInStream != null) {
					try {
						fInStream.close();
					} catch (IOException e) {
						Common.logDebug("IOException " + e.getMessage());						
					}
				}
			}													
		    
		    // The count is compared by the caller's expectation only through progress; this
		    // returns true regardless of callCount matching totalCalls.
		    return true;
		}
}
