/*
 * Call-log version of BackupProcessor that supplies the content URI, columns, XML element names,
 * preference keys and a Samsung log filter, and writes each cursor row as a call element. One
 * shared instance is reached through Instance(). Every column counts as mandatory, so a row with
 * the text "null" in any column is reported back as skippable, although its element has already
 * been written. After a backup, the file is handed to the Drive add-on.
 */
package com.mirazo.CallLogBackupRestoreBase;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.Xml;

import com.mirazo.BackupRestoreCommon.BackupFile;
import com.mirazo.BackupRestoreCommon.BackupProcessor;
import com.mirazo.BackupRestoreCommon.KXmlSerializer;
import com.mirazo.Common.CustomException;
import com.mirazo.Common.Definitions;
import com.mirazo.Common.LogHelper;
import com.mirazo.Common.PreferenceHelper;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class CallLogsBackupProcessor extends BackupProcessor {

	public static final String XslFileName = "calls.xsl";	
	
	/**
	 * Created eagerly when the class loads, so Instance() always returns this same object.
	 */
	private static CallLogsBackupProcessor mInstance = new CallLogsBackupProcessor();
	
	public static CallLogsBackupProcessor Instance() {
		return mInstance;
	}	
	
	@Override
	protected XmlPullParser createXmlPullParser() {
		return Xml.newPullParser();
	}

	@Override
	protected KXmlSerializer createXmlSerializer(Context context) {
		return new KXmlSerializer();
	}

	@Override
	protected boolean exportRecord(Context context, XmlSerializer serializer,
			Cursor c, Set<String> mandatoryColumns,
			boolean addReadableDate, DateFormat format, boolean addNames,
			int numberIndex, boolean adjustTimeZoneOffset,
			TimeZone defaultTimeZone) throws IllegalArgumentException,
			IllegalStateException, IOException {

		// Becomes true when any mandatory column holds the text "null", and is returned to the
		// caller.
		boolean skipRecord = false;

		serializer.startTag("", "call");

		// Writes one attribute per entry in Common.ColumnNames, in order. A value the serializer
		// rejects is logged with its column and then rethrown, which ends this record.
		for (int index = 0; index < Common.ColumnNames.length; index++) {
			String columnName = Common.ColumnNames[index];
			String valueData = getColumnValue(c, columnName);

			try {
				serializer.attribute("", columnName, valueData);
			} catch (IllegalArgumentException ex) {
				LogHelper.logDebug("Error in column: " + columnName
						+ ", value: " + valueData);
				throw ex;
			}

			// Since getMandatoryColumnNames returns every column, a "null" value in any column, in
			// any letter case, sets the flag.
			if (valueData.equalsIgnoreCase("null")
					&& mandatoryColumns.contains(columnName)) {
				skipRecord = true;
			}
		}

		// Parses the raw date column as epoch milliseconds, so "1000" becomes one second after the
		// epoch in the given format. Any parse or format failure is logged, and the attribute is
		// left out.
		if (addReadableDate) {
			try {
				String dateValue = getColumnValue(c, "date");

				serializer.attribute(
						"",
						"readable_date",
						format.format(new Date(Long.parseLong(dateValue))));
			} catch (Exception e) {
				LogHelper.logError(
						"Could not process date to add readable date", e);
			}
		}

		if (addNames) {
			// The name lookup uses the number read at numberIndex, not a value from
			// getColumnValue.
			String phoneNumber = c.getString(numberIndex);
			serializer
					.attribute("", "contact_name", getContactName(context, phoneNumber));
		}

		serializer.endTag("", "call");

		return skipRecord;
	}

	@Override
	protected String getAddContactNamePreferenceKey() {
		return "Add Contact Names";
	}

	@Override
	protected String getAddReadableDatePreferenceKey() {
		return "Add Readable Date";
	}

	@Override
	protected String getAddXslPreferenceKey() {
		return "Add XSL Tag";
	}

	@Override
	protected Boolean getAdjustTimeZoneSetting(Context context) {
		// not required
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

	@Override
	protected String getConversationFilter(Context context,
			HashMap<String, Integer> columnList) throws CustomException {

		// The result stays null, meaning no filter, unless the provider has a logtype column and
		// disable_samsung_filter is off; then only rows with logtype '100' are selected.
		String filter = null;
		if (columnList.containsKey("logtype")
				&& !PreferenceHelper.getBooleanPreference(context,
						"disable_samsung_filter")) {
			filter = "logtype = '100' ";
		}
		
		LogHelper.logDebug("Using filter: " + filter);

		return filter;
	}

	@Override
	protected String getLastBackedupRecordDatePreferenceKey() {
		return "Last Backup Call Date";
	}
	
	@Override
	protected String getLastBackedupRecordIdPreferenceKey() {
		return "pref_last_backup_call_id";
	}

	@Override
	protected String getNumberAttributeName() {
		return "number";
	}	

	@Override
	protected String getRecordElementName() {
		return "call";
	}

	@Override
	protected String getRootElementName() {
		return "calls";
	}

	@Override
	protected String[] getMandatoryColumnNames() {
		// include all columns as mandatory
		return Common.ColumnNames;
	}

	@Override
	protected String getXslFileName() {
		return XslFileName;
	}

	@Override
	protected void performPostBackupTasks(Context context,
			BackupFile fileToProcess, ProgressDialog progress, Handler handler)
			throws CustomException {
		// Passes the finished file to callAddOn along with the Drive provider URI, the
		// drive_connector_enabled key, the XSL file name and the current Add XSL Tag setting.
		callAddOn(context, Definitions.DriveContentProviderUri, fileToProcess,
				progress, handler, "drive_connector_enabled", 
				"GoogleDrive",
				"CallLogBackupRestore", "Google Drive",
				PreferenceHelper.getBooleanPreference(context, "Add XSL Tag"),
				XslFileName);
	}
}
