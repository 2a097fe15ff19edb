/*
 * Checked exception carrying only a message; Common.deleteOldFiles throws it when the backup
 * folder is not writable.
 */
package com.mirazo.CallLogBackupRestore;

public class CustomException extends Exception { 
	private static final long serialVersionUID = 1167341606425922350L;

	public CustomException(String message) {
        super(message); 
    } 
}
