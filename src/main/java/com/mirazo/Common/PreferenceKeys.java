/*
 * Preference key strings. LogHelper reads and writes EnableLogging, and LanguageHelper reads
 * SelectedLanguage.
 */
package com.mirazo.Common;

public class PreferenceKeys
{
  public static final String LanguagePreferences = "language_preferences";
  public static final String EnableLogging = "Enable Logging";
  
  public static final String Version = "Version";
  public static final String SelectedLanguageName = "selected_language_name";
  public static final String SelectedLanguage = "selected_language";
}
