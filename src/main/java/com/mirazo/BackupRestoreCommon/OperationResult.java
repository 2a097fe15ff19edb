package com.mirazo.BackupRestoreCommon;

/**
 * Outcome returned by a backup, restore or file deletion. A non-empty message is shown as it is.
 * Otherwise the result dialog shows the three counts.
 */
public class OperationResult
{
	public Boolean getCancelled()
	{
		return mCancelled;
	}


	public Integer getFailed()
	{
		return mFailed;
	}


	public String getMessage()
	{
		return mMessage;
	}


	public Integer getSuccessful()
	{
		return mSuccessful;
	}


	public Integer getTotal()
	{
		return mTotal;
	}


	public void setCancelled(boolean cancelled)
	{
		mCancelled = cancelled;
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
	private boolean mCancelled;

	private String mMessage;
}
