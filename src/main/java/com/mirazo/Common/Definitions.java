/*
 * Constants shared across the code: string keys, three integer result codes and two content
 * provider URIs, all fixed when the class loads.
 */
package com.mirazo.Common;

import android.net.Uri;

/**
 * Class storing common definitions 
 */
public class Definitions
{
  // Keys used for interacting with other apps
  public final static String FileNameKey = "FileName";
  public final static String ExtraFileNameKey = "ExtraFileName";
  public final static String SendTypeKey = "SendType";
  public final static String SendTypeEmailKey = "Email";
  public final static String SendTypeGoogleDriveKey = "GoogleDrive";
  public final static String SendTypeDropboxKey = "Dropbox";
  public final static String DebugEnabledKey = "DebugEnabled";
  public final static String UseDarkThemeKey = "Theme";
  public final static String ClientAppNameKey = "ClientAppName";
  
  /* Network Content Provider Results */

  public final static int ResultFailure = -1;
  
  /**
   * Zero means success, failure is negative, and a network error has the separate positive code 1.
   */
  public final static int ResultSuccess = 0;
  
  public final static int ResultNetworkError = 1;
  
  /**
   * Each URI is parsed once when the class loads, so all callers share the same Uri instances.
   */
  public final static Uri ContentProviderUri = Uri.parse("content://com.mirazo.smsbackuprestorenetworkaddon.networkcontentprovider/");
  public final static Uri DriveContentProviderUri = Uri.parse("content://com.mirazo.cloudbackupdriveconnector.networkcontentprovider/");
}
