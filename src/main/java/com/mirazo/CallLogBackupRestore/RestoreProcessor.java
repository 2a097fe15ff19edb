/*
 * Reads a call-log backup XML file from the backup directory with a pull parser and uses it three
 * ways: restoring every call element into the call-log content provider, summarising the calls per
 * contact, and listing the calls that belong to one contact's numbers. Each public method acquires
 * a wake lock before opening the file and releases it in its finally block, whether or not close
 * succeeds. Every failure is rethrown as CustomException, and the number of call elements handled
 * so far is logged. Restoring first loads the provider's column names into a static list, which
 * setContentValue checks for each attribute; the list is dropped when the restore ends.
 */
package com.mirazo.CallLogBackupRestore;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.Xml;

import com.mirazo.BackupRestoreCommon.OperationResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RestoreProcessor {
	/**
	 * Column names reported by the call-log provider. This is null until loadColumnList fills it
	 * and is set back to null by clearColumnList, so each loadXml run queries the provider afresh.
	 */
	private static List<String> mColumnList;
	private static HashMap<String, String> mContacts;

	/**
	 * Setting the field to null, and not just emptying it, is what makes the next loadColumnList
	 * query the provider again, because it returns early whenever the list is non-null.
	 */
	private static void clearColumnList() {
		if (mColumnList != null) {
			mColumnList.clear();
			mColumnList = null;
		}
	}
	
	/**
	 * Compares the strings exactly apart from letter case, with no normalisation, so "+15551234"
	 * does not match "5551234".
	 */
	private static boolean contactHasNumber(ContactNumbers contact, String number) {
		List<String> numbers = contact.getNumbers();
		
		for (int x=0;x < numbers.size(); x++) {
			if (number.equalsIgnoreCase(numbers.get(x)))			
				return true;
		}
		
		return false;
	}

	/**
	 * Returns, in file order, only the calls whose number attribute is one of the contact's
	 * numbers, each with date, duration, type and number filled in; count tallies only these
	 * matches.
	 */
	public static ArrayList<CallDetail> getCallList(ContextWrapper context, String fileName, ContactNumbers contactNumbers) throws CustomException {
		XmlPullParser parser = Xml.newPullParser();
		FileInputStream inputStream = null;
		String filePath = Common.getBackupFilePath(context) + fileName;
		int count = 0;
		ArrayList<CallDetail> callList = new ArrayList<CallDetail>();
		
		Common.setupContactNameSettings();
		mContacts = new HashMap<String, String>();

		// Only the directory's readability is checked here; a missing file shows up later as
		// FileNotFoundException from the stream constructor.
		File inputDirectory = new File(Common.getBackupFilePath(context));
		
		if (!inputDirectory.canRead()) {
			Common.logInfo("Could not read file: " + filePath);
			throw new CustomException("Could not read file: " + filePath);
		}
		
		try
		{
			WakeLocker.acquireLock(context);
			inputStream = new FileInputStream(filePath);
			parser.setInput(inputStream, null);
			int event = parser.getEventType();
			
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_TAG:
					if (parser.getName().equalsIgnoreCase("call")) {
						String number = parser.getAttributeValue("", "number");

						// This break leaves only the switch, so the loop still advances the parser
						// to the next event.
						if (!contactHasNumber(contactNumbers, number))
							break;

						count++;

						CallDetail callDetail = new CallDetail();
						// A missing or non-numeric date, duration or type makes parseLong or
						// parseInt throw, which the generic catch turns into a CustomException,
						// ending the whole read.
						callDetail.setDate(Long.parseLong(parser.getAttributeValue("", "date")));
						callDetail.setDuration(Long.parseLong(parser.getAttributeValue("", "duration")));
						callDetail.setCallType(CallType.getCallType(Integer.parseInt(parser.getAttributeValue("", "type"))));
						callDetail.setNumber(number);
						callList.add(callDetail);					
					}
					break;
				}
				event = parser.next();
			}
			return callList;
		} catch (FileNotFoundException e) {
			Common.logInfo("Could not find file - " + filePath);
			throw new CustomException("Could not find file " + filePath);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			Common.logInfo("Count: " + count);
			Common.logInfo("Error Parsing xml - " + e.getMessage());
			throw new CustomException("Error Parsing xml " + e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			Common.logInfo("Count: " + count);
			Common.logInfo("IOException - " + e.getMessage());
			throw new CustomException("IOException " + e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			Common.logInfo("Exception - " + e.getMessage());
			Common.logInfo("Count: " + count);
			throw new CustomException("Exception " + e.getMessage());			
		} finally {
			// The lock release sits in the inner finally so it runs even when close fails and a
			// CustomException is thrown from the catch.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					Common.logDebug("IOException " + e.getMessage());
					throw new CustomException("Could not close reader " + e.getMessage());
				}  finally { 
					WakeLocker.releaseLock();
				}
			} else {
				WakeLocker.releaseLock();
			}

			mContacts.clear();
		}
	}
	
	/**
	 * Every call element goes through updateContactList, which builds one Contact per distinct
	 * number; mergeContacts then groups these by contact id. The result is null when the file
	 * holds no call elements.
	 */
	public static List<ContactNumbers> getContactList(ContextWrapper context, String fileName) throws CustomException {
		XmlPullParser parser = Xml.newPullParser();
		FileInputStream inputStream = null;
		String filePath = Common.getBackupFilePath(context) + fileName;
		int count = 0;
		List<Contact> contactList = new ArrayList<Contact>();
		
		Common.setupContactNameSettings();

		File inputDirectory = new File(Common.getBackupFilePath(context));
		
		if (!inputDirectory.canRead()) {
			Common.logInfo("Could not read file: " + filePath);
			throw new CustomException("Could not read file: " + filePath);
		}
		
		try
		{
			WakeLocker.acquireLock(context);
			inputStream = new FileInputStream(filePath);
			parser.setInput(inputStream, null);
			int event = parser.getEventType();
			
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_TAG:
					if (parser.getName().equalsIgnoreCase("call")) {
						 // Add or update contact					
						count++;
						updateContactList(
							context,
							contactList,
							parser.getAttributeValue("", "number"),
							Long.parseLong(parser.getAttributeValue("", "date")), 
							Integer.parseInt(parser.getAttributeValue("", "type")));				
					}

					break;
				}

				event = parser.next();
			}
			
			// The merged list is built before the finally block clears contactList, so clearing
			// the working list does not affect what is returned.
			return mergeContacts(contactList);

		} catch (FileNotFoundException e) {
			Common.logInfo("Could not find file - " + filePath);
			throw new CustomException("Could not find file " + filePath);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			Common.logInfo("App version: " + context.getString(R.string.app_version_name));
			Common.logInfo("Count: " + count);
			Common.logInfo("Error Parsing xml - " + e.getMessage());
			throw new CustomException("Error Parsing xml " + e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			Common.logInfo("App version: " + context.getString(R.string.app_version_name));
			Common.logInfo("Count: " + count);
			Common.logInfo("IOException - " + e.getMessage());
			throw new CustomException("IOException " + e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			Common.logInfo("App version: " + context.getString(R.string.app_version_name));
			Common.logInfo("Count: " + count);
			Common.logInfo("Exception - " + e.getMessage());
			throw new CustomException("Exception " + e.getMessage());			
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					Common.logDebug("IOException " + e.getMessage());
					throw new CustomException("Could not close reader " + e.getMessage());
				}  finally { 
					WakeLocker.releaseLock();
				}
			} else {
				WakeLocker.releaseLock();
			}

			contactList.clear();
		}
	}

	/**
	 * The selection "1 = 2" matches no rows, but the returned cursor still reports the provider's
	 * full column set, and those names are all that is kept.
	 */
	private static void loadColumnList(Context context) throws CustomException {
		if (mColumnList != null)
			return;

		Cursor cursor = null;
		
		try	{
			ContentResolver cr = context.getContentResolver();

			cursor = cr.query(Common.ContentUri, null, "1 = 2", null, null);

			if (cursor == null)
				throw new CustomException(context.getString(R.string.error_could_not_load_columns));
			
			mColumnList = new ArrayList<String>();
			
			int colCount = cursor.getColumnCount();
			for (int x=0; x < colCount; x++) {
				mColumnList.add(cursor.getColumnName(x));					
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new CustomException(context.getString(R.string.error_could_not_load_columns) + ": " + ex.getMessage());
		} finally {
			if(cursor != null)
			    cursor.close();
		}
	}
	
	/**
	 * Restores each call element as one call-log row. totalCount counts every call element,
	 * processCount counts rows inserted or updated, and errorCount counts calls skipped for a
	 * missing mandatory value or an empty value set; these three fill the returned
	 * OperationResult.
	 */
	public static OperationResult loadXml(ContextWrapper context, String fileName, boolean restoreDedup, 
			ProgressDialog dlg, Handler handler) throws CustomException {
		OperationResult opResult = new OperationResult();
		XmlPullParser parser = Xml.newPullParser();
		FileInputStream inputStream = null;
		String filePath = Common.getBackupFilePath(context) + fileName;
		int totalCount = 0;
		int processCount = 0;
		int errorCount = 0;
		ContentResolver resolver = context.getContentResolver();
		
		File inputDirectory = new File(Common.getBackupFilePath(context));
		
		if (!inputDirectory.canRead()) {
			Common.logInfo("App version: " + context.getString(R.string.app_version_name));
			Common.logDebug("Could not read file: " + filePath);
			throw new CustomException("Could not read file: " + filePath);
		}
		
		try
		{
			WakeLocker.acquireLock(context);
			inputStream = new FileInputStream(filePath);
			parser.setInput(inputStream, null);
			int event = parser.getEventType();
			boolean success = false;
			
			// The column list must be loaded before the loop, because setContentValue reads
			// mColumnList without checking it for null.
			loadColumnList(context);

			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event){
				case XmlPullParser.START_TAG:
					// Resetting success at every start tag stops one rejected call from also
					// marking the following tags as failed.
					success = true;
					String tagName = parser.getName();
					
					if (tagName.equalsIgnoreCase("call")) {
						totalCount++;
						
						ContentValues cv = new ContentValues();
						
						for (String columnName : Common.ColumnNames) {
							// The loop stops at the first mandatory column that is missing. That
							// call is neither written nor reflected in the progress bar, so with a
							// count of 10 and one such call the bar ends at 9.
							success = setContentValue(cv, columnName, parser);

							if (!success) {
								Common.logDebug("Missing essential data in call no: " + totalCount);
								errorCount++;
								break;
							}
						}

						if (success) {
							// An empty value set is counted as an error but still advances the
							// progress bar, unlike a missing mandatory value.
							if (cv.size() == 0) {
								Common.logDebug("Not adding call because the value set is empty in call no: " + totalCount);
								errorCount++;
							} else {
								if (restoreDedup) {
									String number = cv.getAsString("number");
									String date = cv.getAsString("date");
									String type = cv.getAsString("type");
									// A negative id means no existing entry has this number, date
									// and type, so a new row is inserted; otherwise that row is
									// updated in place with the backup's values.
									long id = Common.getCallId(context, number, date, type);
									
									if (id < 0)
										resolver.insert(Common.ContentUri, cv);
									else {
										Uri uri = ContentUris.withAppendedId(Common.ContentUri, id);
										resolver.update(uri, cv, null, null);
									}
								} else {
									resolver.insert(Common.ContentUri, cv);
								}

								processCount++;
							}

							dlg.incrementProgressBy(1);
						}
					} else if (tagName.equalsIgnoreCase("calls")) {
						// Try setting the progress maximum from the call count in the file
						Common.logDebug("Trying to load Call count in file...");
						// The count attribute on the calls element sets the progress maximum. If
						// the attribute is absent or not a number, the maximum falls back to 500
						// and the handler receives the string resource id as its message code.
						String countStr = parser.getAttributeValue("", "count");

						if (countStr != null && countStr != "") {
							Common.logDebug("Found count string: " + countStr);

							try {
								dlg.setMax(Integer.parseInt(countStr));
							} catch (NumberFormatException e) {
								handler.sendEmptyMessage(R.string.unknown_number_of_calls);
								dlg.setMax(500);
							}
						} else {
							Common.logDebug("Count not found.");
							handler.sendEmptyMessage(R.string.unknown_number_of_calls);
							dlg.setMax(500);				    		
						}
					}

					break;
				}
				event = parser.next();
			}

			// Observers are notified once after all writes instead of once per row.
			resolver.notifyChange(Common.ContentUri, null);
			opResult.setFailed(errorCount);
			opResult.setSuccessful(processCount);
			opResult.setTotal(totalCount);
			return opResult;
		} catch (FileNotFoundException e) {
			Common.logInfo("App version: " + context.getString(R.string.app_version_name));
			Common.logInfo("Could not find file - " + filePath);
			throw new CustomException("Could not find file " + filePath);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			Common.logInfo("App version: " + context.getString(R.string.app_version_name));
			Common.logInfo("Count: " + totalCount);
			Common.logInfo("Error Parsing xml - " + e.getMessage());
			throw new CustomException("Error Parsing xml " + e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			Common.logInfo("App version: " + context.getString(R.string.app_version_name));
			Common.logInfo("Count: " + totalCount);
			Common.logInfo("IOException - " + e.getMessage());
			throw new CustomException("IOException " + e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			Common.logInfo("App version: " + context.getString(R.string.app_version_name));
			Common.logInfo("Count: " + totalCount);
			Common.logInfo("Exception - " + e.getMessage());
			throw new CustomException("Exception " + e.getMessage());			
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					Common.logDebug("IOException " + e.getMessage());
					throw new CustomException("Could not close reader " + e.getMessage());
				}  finally { 
					WakeLocker.releaseLock();
				}
			} else {
				WakeLocker.releaseLock();
			}

			// Dropping the column list here means the next restore reloads it from the provider.
			clearColumnList();					
		}
	}
	
	/**
	 * Sorting with ContactIdComparer puts entries that share an id next to each other, so a single
	 * pass can group them. A new ContactNumbers starts whenever the id changes, so ids A, A, B
	 * give two entries, the first holding two numbers. This sort reorders the caller's list in
	 * place.
	 */
	private static List<ContactNumbers> mergeContacts(List<Contact> contactList) {
		if (contactList == null || contactList.size() == 0)
			return null;
		
		String id;
		Contact contact;

		// Sort contacts and categorize by ID		
		Collections.sort(contactList, new ContactIdComparer());

		// Merge contacts		
		List<ContactNumbers> mergedList = new ArrayList<ContactNumbers>();
		contact = contactList.get(0);

		ContactNumbers contactNumbers = new ContactNumbers(
				contact.getName(),
				contact.getNumber(),
				contact.getCount(),
				contact.getLastCallDetail());
		
		mergedList.add(contactNumbers);
		id = contact.getId();
					
		for (int x=1; x < contactList.size(); x++) {
			contact = contactList.get(x);
			
			// Ids are compared ignoring case, so ids that differ only in case are merged into the
			// same entry.
			if (id.equalsIgnoreCase(contact.getId()))
				contactNumbers.addNumber(contact.getNumber(), contact.getCount(), contact.getLastCallDetail());
			else {
				contactNumbers = new ContactNumbers(contact.getName(), contact.getNumber(), contact.getCount(), contact.getLastCallDetail());
				id = contact.getId();
				mergedList.add(contactNumbers);
			}
		}
		
		return mergedList;
	}
	
	/**
	 * Returns false only when the column exists in the provider, its attribute is absent or the
	 * literal text "null", and it is listed in Common.MandatoryColumnNames. Columns the provider
	 * lacks are skipped, and a missing optional value is left out of cv, so both return true.
	 */
	static Boolean setContentValue(ContentValues cv, String columnName, XmlPullParser parser) {
		if (mColumnList.contains(columnName)) {
			String tagValue = parser.getAttributeValue("", columnName);

			if (tagValue == null || tagValue.equalsIgnoreCase("null")) {
				for (String name : Common.MandatoryColumnNames) {
					if(name.equalsIgnoreCase(columnName))
						return false;
				}
			} else {
				cv.put(columnName, tagValue);
			}
		}
		
		return true;
	}
	
	/**
	 * The binary search uses a Contact built from the number alone and depends on contactList
	 * being sorted by Contact's natural ordering, which the re-sort after each insertion restores.
	 * A negative index means the number is new.
	 */
	private static void updateContactList(Context context, List<Contact> contactList, String number, long date, int callType) {		
		int contactIndex = Collections.binarySearch(contactList, new Contact(number));

		// Check if number is found in contact list.  If not, add it.
		if (contactIndex < 0) {
			// For a new number, the first call seen becomes the contact's last-call detail; later
			// calls with the same number go through addCall instead.
			Contact contact = Common.getContactForNumber(context, number);
			CallDetail callDetail = new CallDetail();
			callDetail.setCallType(CallType.getCallType(callType));
			callDetail.setDate(date);
			contact.setLastCallDetail(callDetail);
			contactList.add(contact);
			// Re-sorting after each append keeps the list valid for the next binary search; this
			// costs a full sort for every new number.
			Collections.sort(contactList);
		} else {
			// Contact found, so record this call against it
			contactList.get(contactIndex).addCall(date, CallType.getCallType(callType));
		}		
	}	
}
