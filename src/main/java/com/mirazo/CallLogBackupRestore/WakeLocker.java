/*
 * Keeps at most one partial CPU wake lock in a shared static field, so the CPU keeps running while
 * the screen may be off; acquireLock takes it and releaseLock frees it.
 */
package com.mirazo.CallLogBackupRestore;

import android.content.Context;
import android.os.PowerManager;

class WakeLocker {
    private static PowerManager.WakeLock mCpuWakeLock;

    static void acquireLock(Context context) {
        Common.logDebug("Acquiring cpu wake lock");

        // Later acquires are ignored, so one release frees the lock however many acquires came
        // before.
        if (mCpuWakeLock != null) {
            Common.logDebug("Lock already exists, not acquing a new one!");
        } else {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            mCpuWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CallLogBackupRestore");
            mCpuWakeLock.acquire();
        }
    }

    static void releaseLock() {
        Common.logDebug("Releasing cpu wake lock");

        if (mCpuWakeLock != null) {
            mCpuWakeLock.release();
            // Clearing the field lets the next acquire build a fresh lock; a release with no lock
            // held does nothing.
            mCpuWakeLock = null;
        }
    }
}
