/*
 * Stand-in for the AdMob ad service's AdManager (com.admob.android.ads), used by the older Main and
 * Help. It holds only the member the code calls and does nothing: no ads are fetched or shown.
 */
package com.admob.android.ads;

public class AdManager {
	public static void setTestDevices(String[] testDevices) {
	}
}
