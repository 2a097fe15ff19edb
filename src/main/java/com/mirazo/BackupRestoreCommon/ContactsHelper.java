/*
 * Resolves phone numbers to contacts through the platform's phone lookup provider.
 * setupContactNameSettings must run first, because it fills the static URI and column names that
 * every lookup uses, choosing the older contacts provider below API level 5. getContactForNumber
 * starts from a placeholder unknown contact. For a single number it replaces the placeholder's
 * name and id with the first lookup match; for a "~"-separated address list it collects a name for
 * each part.
 */
package com.mirazo.BackupRestoreCommon;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.mirazo.Common.LogHelper;
import com.mirazo.Common.SdkHelper;

public class ContactsHelper
{
	public static Uri ContactUri;

	public static String ContactNameColumnName;

	public static String ContactIdColumnName;

	public static BackupContact getContactForNumber(Context context, String number, boolean returnNullIfNotFound)
	{
		BackupContact contact = new BackupContact();
		contact.setId(Common.UnknownContactName + number);
		contact.setName(Common.UnknownContactName);
		contact.setNumber(number);

		// When returnNullIfNotFound is false the placeholder is always returned. When it is true,
		// only a single number with a match is returned, so "~" lists and empty numbers give null.
		boolean contactFound = !returnNullIfNotFound;
		if(!TextUtils.isEmpty(number))
		{
			if(number.contains("~"))
			{
				// several addresses separated by ~
				contact.setName("");
				final String[] numbers = number.split("~");
				for(String currentNumber : numbers)
				{
					BackupContact currentContact = lookupContactForNumber(context, currentNumber);
					if(currentContact != null)
					{
						// Multi-address contacts only gather names; their id stays the placeholder
						// built from the full number.
						contact.appendName(currentContact.getName());
					}
				}
			}
			else
			{
				BackupContact currentContact = lookupContactForNumber(context, number);
				if(currentContact != null)
				{
					contact.setName(currentContact.getName());
					contact.setId(currentContact.getId());
					contactFound = true;
				}
			}
		}

		// Every returned contact counts as one occurrence.
		contact.setCount(1);
		return contactFound ? contact : null;
	}

	public static void setupContactNameSettings()
	{
		if(SdkHelper.getSdkVersion() >= Build.VERSION_CODES.ECLAIR)
		{
			ContactIdColumnName = "_id";
			ContactNameColumnName = "display_name";
			ContactUri = Uri.parse("content://com.android.contacts/phone_lookup");
		}
		else
		{
			ContactIdColumnName = "person";
			ContactNameColumnName = "display_name";
			ContactUri = Uri.parse("content://contacts/phones/filter");
		}
	}

	private static BackupContact lookupContactForNumber(Context context, String number)
	{
		BackupContact contact = null;
		if(!TextUtils.isEmpty(number))
		{
			// On ECLAIR and later the original number is sent, and the stripped form only screens
			// out input that strips to empty; older SDKs query with the stripped form.
			String strippedNumber = PhoneNumberUtils.stripSeparators(number);
			if(!TextUtils.isEmpty(strippedNumber))
			{
				Cursor cursor = null;
				try
				{
					if(SdkHelper.getSdkVersion() >= Build.VERSION_CODES.ECLAIR)
					{
						cursor = context.getContentResolver().query(Uri.withAppendedPath(ContactUri, Uri.encode(number)),
																	new String[] {ContactNameColumnName, ContactIdColumnName},
																	null, null, null);
					}
					else
					{
						cursor = context.getContentResolver().query(Uri.withAppendedPath(ContactUri, Uri.encode(strippedNumber)),
																	new String[] {ContactNameColumnName, ContactIdColumnName},
																	null, null, null);
					}

					if(cursor != null)
					{
						// Only the first matching row is used, and a blank name there becomes the
						// unknown-contact name.
						if(cursor.moveToFirst())
						{
							contact = new BackupContact();
							String name = cursor.getString(0);
							if(TextUtils.isEmpty(name))
							{
								name = Common.UnknownContactName;
							}
							contact.setName(name);
							contact.setId(cursor.getString(1));
						}

					}
				}
				finally
				{
					if(cursor != null)
					{
						cursor.close();
					}
					else
					{
						// A null cursor is only logged, and the method returns null just as it
						// does when nothing matches.
						LogHelper.logInfo("Could not find contact for: " + number + ", cursor was null");
					}
				}
			}
		}

		return contact;
	}
}
