package com.mirazo.CallLogBackupRestore;

/**
 * Outcome returned by a backup, restore or file deletion. A non-empty message is shown as it is.
 * Otherwise Main builds a summary from the three counts.
 */
public class OperationResult
{
	public int getFailed()
	{
		return mFailed;
	}


	public String getMessage()
	{
		return mMessage;
	}


	public int getSuccessful()
	{
		return mSuccessful;
	}


	public int getTotal()
	{
		return mTotal;
	}


	public void setFailed(int failed)
	{
		mFailed = failed;
	}


	public void setMessage(String message)
	{
		mMessage = message;
	}


	public void setSuccessful(int successful)
	{
		mSuccessful = successful;
	}


	public void setTotal(int total)
	{
		mTotal = total;
	}

	private int mSuccessful;
	private int mFailed;
	private int mTotal;

	private String mMessage;
}
