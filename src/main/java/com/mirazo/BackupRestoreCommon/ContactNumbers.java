/*
 * Holds one contact's name, a list of phone numbers whose first entry is the one displayed, and a
 * count, and is serializable. Lookups compare whole numbers ignoring case. Once
 * preparePartialMatches has run, they also match on the last nine characters, so differently
 * prefixed forms of the same number match.
 */
package com.mirazo.BackupRestoreCommon;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ContactNumbers implements Serializable
{
	private static final long serialVersionUID = -2081424767382417610L;

	/**
	 * This sort key replaces the unknown-contact name, so unnamed entries sort after typical
	 * names.
	 */
	private static final String UnknownContactSortName = "ZZZZZZZZZ";

	private static final int NumberLengthForPartialMatches = 9;

	private int mCount;

	private String mName;

	private List<String> mNumbers;

	private boolean mAllowPartialMatches;

	public ContactNumbers()
	{
	}

	public ContactNumbers(String name, String number, int count)
	{
		mName = name;
		mNumbers = new ArrayList<String>();
		mNumbers.add(number);
		mCount = count;
	}

	/**
	 * Appends the last nine characters of each number that has nine or more characters, skipping
	 * duplicates; "+15551234567" adds "551234567". The size is read once, so newly added suffixes
	 * are not processed again.
	 */
	public void preparePartialMatches()
	{
		int size = mNumbers.size();
		for(int x = 0; x < size; x++)
		{
			String number = mNumbers.get(x);
			int numberLength = number.length();

			if(numberLength >= NumberLengthForPartialMatches)
			{
				String partialNumber = number.substring(numberLength - NumberLengthForPartialMatches);
				if(!mNumbers.contains(partialNumber))
				{
					mNumbers.add(partialNumber);
				}
			}
		}
		mAllowPartialMatches = true;
	}

	public boolean containsNumber(String numberToCheck)
	{
		boolean result = false;

		if(numberToCheck != null)
		{
			for(int x = 0; x < mNumbers.size(); x++)
			{
				if(numberToCheck.equalsIgnoreCase(mNumbers.get(x)))
				{
					result = true;
					break;
				}
			}

			if(!result)
			{
				int numberLength = numberToCheck.length();
				// Only the last nine characters of the checked number are compared, against stored
				// numbers that include the prepared suffixes.
				if(mAllowPartialMatches && (numberLength >= NumberLengthForPartialMatches))
				{
					String numberToCheckPartial = numberToCheck.substring(numberLength - NumberLengthForPartialMatches);
					for(int x = 0; x < mNumbers.size(); x++)
					{
						if(numberToCheckPartial.equalsIgnoreCase(mNumbers.get(x)))
						{
							result = true;
							break;
						}
					}
				}
			}
		}
		return result;
	}

	public int getCount()
	{
		return mCount;
	}

	public String getCountForDisplay()
	{
		return String.valueOf(mCount);
	}

	public String getName()
	{
		return mName;
	}

	public String getNameAndNumber()
	{
		return getName() + " (" + getNumber() + ")";
	}

	public String getNameAndNumberForHeader()
	{
		return (TextUtils.isEmpty(mName) || mName.equalsIgnoreCase(Common.UnknownContactName))
			   ? getNumber().replace('~', ',') : (mName + " (" + getNumber().replace('~', ',') + ")");
	}

	public String getNameOrNumber()
	{
		return ((mName != null) && !mName.equalsIgnoreCase(Common.UnknownContactName)) ? mName : getNumber();
	}

	public String getNumber()
	{
		return ((mNumbers != null) && (mNumbers.size() > 0)) ? mNumbers.get(0) : "";
	}

	public List<String> getNumbers()
	{
		return mNumbers;
	}

	public void setCount(int count)
	{
		mCount = count;
	}

	public void setName(String name)
	{
		mName = name;
	}

	public void setNumbers(List<String> numbers)
	{
		mNumbers = numbers;
	}

	/**
	 * Adds to the running count rather than replacing it, so merged entries sum their counts.
	 */
	protected void addNumber(String number, int count)
	{
		if(mNumbers == null)
		{
			mNumbers = new ArrayList<String>();
		}
		mNumbers.add(number);
		mCount += count;
	}

	/**
	 * Requires a name to be set; maps the unknown-contact name to the late-sorting key.
	 */
	protected String getComparisionName()
	{
		return mName.equalsIgnoreCase(Common.UnknownContactName) ? UnknownContactSortName : mName;
	}
}
