/*
 * Asks the media scanner to scan one file path, with no MIME types and no completion callback.
 */
package com.mirazo.Common;

import android.content.Context;
import android.media.MediaScannerConnection;

public class ICSWrapper
{
  public static void ScanFileForEmulatedStorage(Context context, String fileLocation)
  {
    MediaScannerConnection.scanFile(context, new String[] { fileLocation }, null, null);
  }
}
