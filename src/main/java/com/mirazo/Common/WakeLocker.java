package com.mirazo.Common;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps at most one process-wide partial wake lock; not synchronized, so acquire and release are
 * expected from one thread.
 */
public class WakeLocker {

	
	private static PowerManager.WakeLock mCpuWakeLock;

	
	/**
	 * Acquire a partial wake lock to keep the CPU running.
	 * This requires the following permission in the manifest:
	 * 	<uses-permission android:name="android.permission.WAKE_LOCK"></uses-permission>
	 * 
	 * 	The lock must be released again by calling {@code releaseLock}.
	 * 
	 * @param context context used to obtain the power service.
	 */
	public static void acquireLock (Context context) {
		// A held lock is reused rather than replaced, so repeated acquires need only one release.
		if ((mCpuWakeLock != null) && mCpuWakeLock.isHeld()) {
			LogHelper.logDebug("Lock already exists, not acquing a new one!");
		}
		else {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			mCpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.mirazo.backup");
			mCpuWakeLock.acquire();
		}
	}

    
	/**
	 * Release the wake lock if it is held.
	 */

	public static void releaseLock() {
		if ((mCpuWakeLock != null) && mCpuWakeLock.isHeld()) {
			mCpuWakeLock.release();
			// Cleared so the next acquire creates a fresh lock.
			mCpuWakeLock = null;
		}
	}
}
