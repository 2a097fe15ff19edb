package com.mirazo.Common;

import android.os.Build;

public class SdkHelper
{
  public static int getSdkVersion()
  {
    return Build.VERSION.SDK_INT;
  }

  /**
   * Android 4.4 (API 19) or later.
   */
  public static boolean hasKitKat()
  {
    return getSdkVersion() >= Build.VERSION_CODES.KITKAT;
  }

  /**
   * Android 5.0 (API 21) or later.
   */
  public static boolean hasLollipop()
  {
    return getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP;
  }
}
