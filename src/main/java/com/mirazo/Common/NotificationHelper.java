/*
 * Posts or clears the app's status bar notification using the older Notification constructor and
 * setLatestEventInfo. Every notification uses the same id, so showing a new one replaces the
 * previous one instead of adding another.
 */
package com.mirazo.Common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class NotificationHelper
{
  private static final int NotificationId = 1;
  
  /**
   * Cancel all notifications
   * @param context
   */
  public static void cancelAll(Context context)
  {
    NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    
    // Clears every notification this app has posted, not only the one with NotificationId.
    notificationManager.cancelAll();    
  }
  
  /**
   * Show notification in the status bar
   * @param context
   * @param pendingIntent
   * @param statusBarIconId
   * @param titleMessage
   * @param ongoing
   */
  @SuppressWarnings("deprecation")
  public static void showNotification(Context context, Intent pendingIntent, int statusBarIconId, CharSequence titleMessage, boolean ongoing)
  {
    Notification notification = new Notification(statusBarIconId, titleMessage, System.currentTimeMillis());

    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its extras
    // from the latest intent.
    notification.setLatestEventInfo(
        context, context.getString(R.string.app_name), titleMessage, 
        PendingIntent.getActivity(context, 0, pendingIntent, PendingIntent.FLAG_UPDATE_CURRENT));
    
    // Ongoing notifications stay until cancelled in code; the others are removed when the user
    // taps them.
    if(ongoing)
    {
      notification.flags |= Notification.FLAG_ONGOING_EVENT;
    }
    else
    {
      notification.flags |= Notification.FLAG_AUTO_CANCEL;
    }

    NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    
    notificationManager.notify(NotificationId, notification);    
  }
}
