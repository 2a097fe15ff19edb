/*
 * An exception for external SD card problems; its constructor only passes the message on to
 * CustomException.
 */
package com.mirazo.BackupRestoreCommon;

import com.mirazo.Common.CustomException;

public class ExternalSDCardException extends CustomException {
	public ExternalSDCardException(String message)
	{
		super(message);
	}

	private static final long serialVersionUID = -5833692681412015747L;
}
