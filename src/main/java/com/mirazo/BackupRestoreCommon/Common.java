/*
 * Collects static helpers shared by the backup and restore code. Status strings travel to handlers
 * inside Message bundles tagged with MessageHasBundle. Content provider column lists are
 * discovered at runtime, with a fallback list, and the stored date-format preference is turned
 * into a DateFormat. Other helpers reset progress dialogs and launch the dialer or messaging app,
 * logging the failure instead of throwing when no app can take the intent.
 */
package com.mirazo.BackupRestoreCommon;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.mirazo.Common.CustomException;
import com.mirazo.Common.LogHelper;
import com.mirazo.Common.PreferenceHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;

public class Common
{
	public static final String IdColumnName = "_id";

	public static final String DateAttributeName = "date";

	public static final String CountAttributeName = "count";

	public static final String TypeAttributeName = "type";

	public static final String NullString = "null";

	public static final String GoogleDriveConnectorName = "Google Drive";

	public static final String UnknownContactName = "(Unknown)";

	public static final String NotificationMessageExtraName = "MessageToDisplay";

	private static final String MessageBundleStringName = "message";

	/**
	 * Marks a Message whose text lives in its data bundle; getStringFromMessage reads that text
	 * back.
	 */
	public static final Integer MessageHasBundle = -99;

	/**
	 * Formats the string resource with the given arguments first, then wraps the result in the
	 * same way as the String overload.
	 */
	public static Message createMessageWithString(Context context, int formatResourceId, Object... formatArgs)
	{
		return createMessageWithString(String.format(context.getString(formatResourceId), formatArgs));
	}

	public static Message createMessageWithString(String str)
	{
		Message progressMessage = new Message();
		progressMessage.what = MessageHasBundle;
		Bundle msgBundle = new Bundle();
		msgBundle.putString(MessageBundleStringName, str);
		progressMessage.setData(msgBundle);

		return progressMessage;
	}

	/**
	 * Array order follows the HashMap key iteration rather than the index values stored in the
	 * map, so the projection's column order can differ from those indices.
	 */
	public static String[] createProjection(HashMap<String, Integer> columnList)
	{
		String[] projection = new String[columnList.size()];
		return columnList.keySet().toArray(projection);
	}

	public static DateFormat getDateFormatToUse(Context context)
	{
		String dateFormat = PreferenceHelper.getStringPreference(context, "Readable Date Format");
		DateFormat dateFormatToUse;

		// An empty preference and "Default" both give the locale's default date-time style; each
		// named style sets date and time to the same length.
		if((dateFormat.length() == 0) || dateFormat.equalsIgnoreCase("Default"))
		{
			dateFormatToUse = SimpleDateFormat.getDateTimeInstance();
		}
		else if(dateFormat.equalsIgnoreCase("Short"))
		{
			dateFormatToUse = SimpleDateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
		}
		else if(dateFormat.equalsIgnoreCase("Medium"))
		{
			dateFormatToUse = SimpleDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
		}
		else if(dateFormat.equalsIgnoreCase("Long"))
		{
			dateFormatToUse = SimpleDateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
		}
		else if(dateFormat.equalsIgnoreCase("Full"))
		{
			dateFormatToUse = SimpleDateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL);
		}
		else
		{
			// Any other value is treated as a SimpleDateFormat pattern, and a malformed pattern
			// makes the constructor throw IllegalArgumentException.
			dateFormatToUse = new SimpleDateFormat(dateFormat);
		}

		return dateFormatToUse;
	}

	public static String getStringFromMessage(Message msg)
	{
		final Bundle bundle = msg.getData();
		// Messages without a bundle, or without the text key, yield an empty string.
		return ((bundle != null) && bundle.containsKey(MessageBundleStringName)) ? bundle.getString(MessageBundleStringName) : "";
	}

	public static HashMap<String, Integer> loadColumnList(Context context, Uri contentUri, String[] mandatoryColumns) throws
			CustomException
	{
		HashMap<String, Integer> columnIndices = null;
		Cursor resultMetadataCursor = null;

		try
		{
			// The selection "1 = 2" is always false, so the query returns no rows but still
			// describes the provider's columns.
			resultMetadataCursor = context.getContentResolver().query(contentUri, null, "1 = 2", // get no data
																	  null,
																	  null);

			if(resultMetadataCursor != null)
			{
				columnIndices = new HashMap<String, Integer>();
				final int columns = resultMetadataCursor.getColumnCount();

				// Indices count only the kept columns, so they stay contiguous: columns "_id", ""
				// and "body" map to _id 0 and body 1.
				int columnIndex = 0;
				for(int x = 0; x < columns; x++)
				{
					final String columnName = resultMetadataCursor.getColumnName(x);
					if(!TextUtils.isEmpty(columnName))
					{
						if(columnName.equals("-1"))
						{
							continue;
						}

						columnIndices.put(columnName, columnIndex++);
					}
				}
			}
			else
			{
				LogHelper.logDebug("Could not load Columns from contentUri, creating from mandatory columns");
				columnIndices = createColumnsList(mandatoryColumns);
			}
		}
		catch(Exception e)
		{
			// Any query failure falls back to the mandatory columns, just as a null cursor does.
			LogHelper.logDebug("Could not load Columns from contentUri, creating from mandatory columns", e);
			columnIndices = createColumnsList(mandatoryColumns);
		}
		finally
		{
			if(resultMetadataCursor != null)
			{
				resultMetadataCursor.close();
			}
		}

		return columnIndices;
	}

	/**
	 * Sends the given message code to the handler and resets the dialog's bar to zero out of
	 * maxCount; either target may be null.
	 */
	public static void resetProgressHandler(ProgressDialog progressDialog, Handler resultHandler, int message, int maxCount)
	{
		if(resultHandler != null)
		{
			resultHandler.sendEmptyMessage(message);
		}

		if(progressDialog != null)
		{
			progressDialog.setMax(maxCount);
			progressDialog.setProgress(0);
		}
	}

	public static void startDialer(Context context, String number)
	{
		// Start the dialer in a safe way
		try
		{
			Uri numberUri = Uri.parse("tel:" + number);
			Intent dialerIntent = new Intent(android.content.Intent.ACTION_DIAL, numberUri);
			context.startActivity(dialerIntent);
		}
		catch(Exception e)
		{
			LogHelper.logError("Could not start dialer", e);
		}
	}

	public static void startMessaging(Context context, String number)
	{
		// Start messaging app in a safe way
		try
		{
			Uri numberUri = Uri.parse("sms:" + number);
			Intent messageIntent = new Intent(android.content.Intent.ACTION_VIEW, numberUri);
			context.startActivity(messageIntent);
		}
		catch(Exception e)
		{
			LogHelper.logError("Could not start messaging app", e);
		}
	}

	/**
	 * Gives _id index 0 and each mandatory column its position plus one, so {"date", "body"}
	 * becomes _id 0, date 1, body 2.
	 */
	private static HashMap<String, Integer> createColumnsList(String[] mandatoryColumns)
	{
		final HashMap<String, Integer> columnList;
		columnList = new HashMap<String, Integer>();
		columnList.put(IdColumnName, 0);

		for(int x = 0; x < mandatoryColumns.length; x++)
		{
			columnList.put(mandatoryColumns[x], x + 1);
		}
		return columnList;
	}
}
