/*
 * Keeps a process-wide internal application name, which LogHelper.initialize overwrites with its
 * log tag, and reads the installed version name.
 */
package com.mirazo.Common;

import android.content.Context;
import android.content.pm.PackageManager;

public class ApplicationHelper
{
  /**
   * Default value, returned until initialize is called.
   */
  private static String mApplicationInternalName = "com.mirazo.Common";
  
  public static String getApplicationInternalName()
  {
    return mApplicationInternalName;
  }

  public static void initialize(String applicationInternalName)
  {
    mApplicationInternalName = applicationInternalName;
  }

  public static String getVersion(Context context) 
  {
    // Returned as is when the package lookup throws.
    String version = "n/a";
    
    try
    {
      version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    } 
    catch (PackageManager.NameNotFoundException e)
    {
      // Ignore; just make the best of it
    }

    return version;
  }  
}
