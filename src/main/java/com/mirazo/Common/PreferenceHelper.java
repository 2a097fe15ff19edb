package com.mirazo.Common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes the app's settings in the default shared preferences, by key. Getters of an
 * unset setting return false, 0, 0L or "".
 */
public class PreferenceHelper
{
  public static Boolean getBooleanPreference(Context context, String preferenceName)
  {
    return getPreferences(context).getBoolean(preferenceName, false);
  }

  public static int getIntPreference(Context context, String preferenceName)
  {
    return getPreferences(context).getInt(preferenceName, 0);
  }

  public static long getLongPreference(Context context, String preferenceName)
  {
    return getPreferences(context).getLong(preferenceName, 0L);
  }

  public static String getStringPreference(Context context, String preferenceName)
  {
    return getStringPreference(context, preferenceName, "");
  }

  public static String getStringPreference(Context context, String preferenceName, String defaultValue)
  {
    return getPreferences(context).getString(preferenceName, defaultValue);
  }

  public static void setBooleanPreference(Context context, String preferenceName, Boolean value)
  {
    getPreferences(context).edit().putBoolean(preferenceName, value).commit();
  }

  public static void setIntPreference(Context context, String preferenceName, int value)
  {
    getPreferences(context).edit().putInt(preferenceName, value).commit();
  }

  public static void setLongPreference(Context context, String preferenceName, long value)
  {
    getPreferences(context).edit().putLong(preferenceName, value).commit();
  }

  public static void setStringPreference(Context context, String preferenceName, String value)
  {
    getPreferences(context).edit().putString(preferenceName, value).commit();
  }

  private static SharedPreferences getPreferences(Context context)
  {
    return PreferenceManager.getDefaultSharedPreferences(context);
  }
}
