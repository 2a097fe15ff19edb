/*
 * Static helpers for the call-log backup app: they find backup XML files in a folder read from
 * preferences (falling back to an external-storage default), list, name and delete those files,
 * and query or wipe the system call log through a ContentResolver. Most preference helpers use the
 * default SharedPreferences, keyed by the text of a string resource id, so callers pass R.string
 * ids rather than raw keys. Contact lookups need setupContactNameSettings to run first, because it
 * fills ContactUri and the two contact column names, which stay null until then. The constants
 * name the call-log columns and the XML elements and attributes.
 */
package com.mirazo.CallLogBackupRestore;

import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.util.Log;

import com.mirazo.BackupRestoreCommon.OperationResult;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class Common {
	public static final String ApplicationName = "CallLogBackupRestore";
	public static final String FileNameSuffix = ".xml";
	static final String CountAttributeName = "count";
	static final String DateAttributeName = "date";
	static final String DurationAttributeName = "duration";
	/**
	 * Call-log columns read for each call; MandatoryColumnNames lists the same four and, unlike
	 * ColumnNames, is not final.
	 */
	static final String[] ColumnNames = new String[] {
		CallLog.Calls.NUMBER, CallLog.Calls.DURATION, CallLog.Calls.DATE, CallLog.Calls.TYPE};
	static String[] MandatoryColumnNames = new String[] {
		CallLog.Calls.NUMBER, CallLog.Calls.DURATION, CallLog.Calls.DATE, CallLog.Calls.TYPE};
	static final String NumberAttributeName = "number";
	static final String TypeAttributeName = "type";
	static final String LogElementName = "call";
	static final String RootElementName = "calls";
	/**
	 * Literal text that getColumnValue returns for an absent column or a null value.
	 */
	static final String NullString = "null";
	/**
	 * Set by setupContactNameSettings according to the platform level; null until it runs.
	 */
	public static String ContactIdColumnName;
	public static String ContactNameColumnName;
	public static Uri ContactUri;
	static final String UnknownContactName = "(Unknown)";
	public static final Uri ContentUri = CallLog.Calls.CONTENT_URI;
	static final String IdColumnName = CallLog.Calls._ID;
	/**
	 * Gates only logDebug; logInfo and logError always write to the log.
	 */
	private static boolean mLoggingEnabled = false;
	private static final String FileNamePrefix = "calls-";
	
	/**
	 * The path is built by plain concatenation, so getBackupFilePath must end with a separator
	 * (the default folder does).
	 */
	public static boolean backupExists(String backupFile, Context context) {
		File file = new File(getBackupFilePath(context) + backupFile);
		return file.exists();
	}
	
	/**
	 * A null selection removes every call-log row; observers of the URI are then notified so views
	 * showing it refresh.
	 */
	public static void deleteAll(ContextWrapper context) throws CustomException {
		ContentResolver resolver = context.getContentResolver();
		resolver.delete(ContentUri, null, null);
		resolver.notifyChange(ContentUri, null);
	}
	
	/**
	 * items holds indexes into fileList, and an index outside it throws. Each item counts toward
	 * total and then toward successful or failed, so total always equals their sum; a duplicate
	 * index counts twice, and its second delete fails because the file is already gone.
	 */
	public static OperationResult deleteFiles(
			final String[] fileList, List<Integer> items, Context context) throws CustomException {
		OperationResult operationResult = new OperationResult();
		int failed = 0;
		int successful = 0;
		int total = 0;
		String path = Common.getBackupFilePath(context);
		for(Integer item : items) {
			total++;
			File file = new File(path + fileList[item]);
			if(file.delete())
				successful++;
			else
				failed++;
		}
		operationResult.setFailed(failed);
		operationResult.setSuccessful(successful);
		operationResult.setTotal(total);
		return operationResult;
	}
	
	/**
	 * Deletes backup files modified before the given time in milliseconds, except names starting
	 * with "_". Only the files actually deleted are counted.
	 */
	public static Integer deleteOldFiles(long deleteFilesBeforeDate, Context context) throws CustomException {
		File file = new File(getBackupFilePath(context));
		final long deleteBeforeDate = deleteFilesBeforeDate;
		
		// Only older backup files, skipping names starting with "_"
		File[] files = file.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				boolean toBeDeleted = false;

				// Accepted only if older than the cutoff, ending in .xml, not prefixed with an
				// underscore, and a regular file; with a cutoff of 1000 ms, a file modified at 999
				// is accepted and one modified at 1000 is kept.
				if (file.lastModified() < deleteBeforeDate)
					if (file.getName().endsWith(Common.FileNameSuffix))
						if(!file.getName().startsWith("_"))
							if(file.isFile())
								toBeDeleted = true;
				return toBeDeleted;
			} } );
		
		Integer deletedCount = 0;
		// listFiles gives null when the folder is missing or unreadable; null and empty results
		// both return 0.
		if(files != null && files.length > 0) {
			File path = new File(getBackupFilePath(context));
			// Write access is checked only when something matched; without it a CustomException is
			// raised before any file is touched.
			if (!path.canWrite()) {
				logDebug("No Write Access to folder: " + path);
				throw new CustomException("No Write Access to folder: " + path);
			}
			// A failed delete is skipped silently and only left out of the count.
			for(File fileToDelete : files) {
				if (fileToDelete.delete()) {
					deletedCount++;
				}
			}
		}
		return deletedCount;
	}
	
	public static String[] getBackupFileList(Context context) {
		File file = new File(getBackupFilePath(context));
		
		// Filename filter
		String[] files = file.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				// Only names ending in .xml are kept, returned without the folder path.
				return filename.endsWith(Common.FileNameSuffix);
			} });
		
		// Null when the folder is missing or unreadable, so callers get null rather than an empty
		// array.
		if(files == null)
			return null;
		
		// Reverse lexical order; for calls-<date>.xml names whose date pattern sorts lexically
		// (year first), the newest backup comes first.
		Arrays.sort(files, Collections.reverseOrder());
		return files;
	}
	
	/**
	 * An unset or empty preference falls back to the default folder. A user-set path is returned
	 * as stored, and since callers append file names directly it is expected to end with a
	 * separator.
	 */
	public static String getBackupFilePath(Context context) {
		String path = Common.getStringPreference(context, R.string.pref_backup_folder);
		if(path == null || path.length() <=0)
			path = getDefaultBackupFolder();
		return path;
	}
	
	/**
	 * The key is the resource text of preferenceId; a missing key reads as false.
	 */
	public static final Boolean getBooleanPreference(Context context, int preferenceId) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getBoolean((String) context.getText(preferenceId), false);
	}
	
	/**
	 * Returns the _ID of a call-log row matching number, date and type exactly, or -1 when none
	 * matches; if several match, the first row returned wins. The cursor is closed in finally even
	 * if the query throws.
	 */
	static long getCallId(ContextWrapper context, String number, String date, String type) {
		long id = -1;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(ContentUri,
					new String[] { IdColumnName  },
					CallLog.Calls.NUMBER + " = ? AND " + CallLog.Calls.DATE + " = ? AND " +
					CallLog.Calls.TYPE + " = ?",
					new String[] { number, date, type },
					null);

			if(cursor != null && cursor.getCount() > 0) {
				cursor.moveToNext();
				id = cursor.getLong(0);
			}

		} finally {
			if(cursor != null)
				cursor.close();
		}
		return id;
	}
	
	/**
	 * Both an absent column and a null value become the literal "null", so callers see the two
	 * cases the same way.
	 */
	static String getColumnValue(Cursor cursor, String column) {
		int idx = cursor.getColumnIndex(column);
		if(idx < 0) {
			return NullString;
		} else {
			String value = cursor.getString(idx);
			if(value == null) {
				return NullString;
			} else {
				return value;
			}
		}
	}
	
	/**
	 * Resolves a number through ContactUri, which setupContactNameSettings must have set. A match
	 * copies the name and id from the first row. With no match the id is "(Unknown)" plus the
	 * number, so each unknown number keeps its own id, while a null or empty number gets the bare
	 * "(Unknown)" id. The count always starts at 1.
	 */
	public static Contact getContactForNumber(Context context, String number) {
		Contact internalContact = new Contact();
		internalContact.setNumber(number);

		if(number != null && number.length() > 0) {
			Cursor cursor = null;
			try {
				// The number is URI-encoded and appended as the last path segment of the lookup
				// URI.
				cursor = context.getContentResolver().query(
						Uri.withAppendedPath(ContactUri, Uri.encode(number)), 
						new String[] { ContactNameColumnName, ContactIdColumnName }, 
						null,
						null, 
						null);
				if(cursor.moveToFirst()) {
					internalContact.setName(cursor.getString(0));
					internalContact.setId(cursor.getString(1));
				} else {
					internalContact.setId(UnknownContactName + number);
					internalContact.setName(UnknownContactName);			
				}
			} finally {
				if(cursor != null)
					cursor.close();			
			}
		} else {
			internalContact.setId(UnknownContactName);
			internalContact.setName(UnknownContactName);			
		}
		internalContact.setCount(1);

		return internalContact;
	}
	
	/**
	 * Always ends with a separator: <external storage root>/CallLogBackupRestore/.
	 */
	public static String getDefaultBackupFolder() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + ApplicationName + "/";
	}

	/**
	 * Unset int and long preferences read as 0.
	 */
	public final static int getIntPreference(Context context, int preferenceId) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getInt((String) context.getText(preferenceId), 0);
	}

	
	public final static boolean getLoggingEnabled() {
		return mLoggingEnabled;
	}
	public final static long getLongPreference(Context context, int preferenceId) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getLong((String) context.getText(preferenceId), 0);
	}
	
	/**
	 * In archive mode every backup gets the same name from preferences, with a default taken from
	 * resources. Otherwise the name is calls- plus the current time in the configured
	 * SimpleDateFormat pattern plus .xml.
	 */
	public static String getNewBackupFileName(Context context) {
		String backupFileName = "";
		if(getBooleanPreference(context, R.string.pref_archive_mode)) {
			backupFileName =
				getStringPreference(context, 
						R.string.pref_archive_filename, R.string.archive_default_filename);
		} else {
			String dateFormatting = getStringPreference(context, R.string.pref_date_format);
			// An unset pattern reads as the empty string and is replaced by the resource default.
			if("".equals(dateFormatting))
				dateFormatting = context.getString(R.string.default_date_format);
			backupFileName =  
				FileNamePrefix + (new SimpleDateFormat(dateFormatting)).format(new Date()) + FileNameSuffix;
		}
		return backupFileName;
	}
	
	/**
	 * This overload defaults to the empty string; the next one takes its default from a string
	 * resource.
	 */
	public final static String getStringPreference(Context context, int preferenceId) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getString((String) context.getText(preferenceId), "");
	}
	
	public final static String getStringPreference(Context context, int preferenceId, int defaultValueId) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getString(context.getString(preferenceId), context.getString(defaultValueId));
	}
	
	public static final void logDebug(String message) {
		if(mLoggingEnabled)
			Log.d(Common.ApplicationName, message);
	}
	
	public static final void logError(String message, Exception ex) {
		Log.e(Common.ApplicationName, message, ex);
	}
	
	public static final void logInfo(String message) {
		Log.i(Common.ApplicationName, message);
	}
	
	public final static void setBooleanPreference(Context context, int preferenceId, Boolean value) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean((String) context.getText(preferenceId), value);
		editor.commit();
	}
	
	/**
	 * Unlike the id-based setters, this writes to a private preferences file named after the
	 * application, not to the default preferences that getBooleanPreference reads.
	 */
	public final static void setBooleanPreference(Context context, String preferenceName, Boolean value) {
		SharedPreferences settings = context.getSharedPreferences(ApplicationName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(preferenceName, value);
		editor.commit();  
	}

	public final static void setIntPreference(Context context, int preferenceId, int value) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt((String) context.getText(preferenceId), value);
		editor.commit();
	}


	public final static void setLoggingEnabled(boolean loggingEnabled) {
		Common.mLoggingEnabled = loggingEnabled;
	}
	public final static void setLongPreference(Context context, int preferenceId, long value) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong((String) context.getText(preferenceId), value);
		editor.commit();
	}
	
	public static void setStringPreference(Context context, int preferenceId, String value) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString((String) context.getText(preferenceId), value);
		editor.commit();
	}
	/**
	 * Chooses the contact lookup URI and column names by platform level; must run before
	 * getContactForNumber.
	 */
	public static void setupContactNameSettings() {
		int sdkVersion = Build.VERSION_CODES.CUPCAKE;
		try {
			// Build.VERSION.SDK holds the level as a string; if it cannot be parsed the level
			// stays at CUPCAKE, which selects the older provider.
			sdkVersion = Integer.parseInt(Build.VERSION.SDK);
		} catch (Exception e) {
			
		}
		
		// From ECLAIR on, lookup uses the ContactsContract phone lookup; earlier levels use the
		// legacy phone filter with its person and display_name columns.
		if(sdkVersion >= Build.VERSION_CODES.ECLAIR) {
			Common.ContactIdColumnName = ContactsContract.Contacts._ID;
			Common.ContactNameColumnName = ContactsContract.Contacts.DISPLAY_NAME;
			Common.ContactUri = Uri.parse("content://com.android.contacts/phone_lookup");
		} else {
			Common.ContactIdColumnName = "person";
			Common.ContactNameColumnName = "display_name";
			Common.ContactUri = Uri.parse("content://contacts/phones/filter");
		}
	}
}
