/*
 * Holds the preference key strings for donation tracking and the option to hide ads.
 */
package com.mirazo.CallLogBackupRestore;

public class PreferenceKeys {
    public static String DisableDonate = "Disable Donate";
    public static String BackupDonateCount = "Backup Donate Count";
    public static String DisableAds = "Do not show Ads";
    public static String AskedForDonation = "AskedForDonation";
}
