/*
 * Sends messages to the Android log and to two private stores. The first is an in-memory buffer,
 * kept newest-first and filled only when local mode is on. The second is a short error history
 * saved as a string preference. initialize must run first so the tag, logging switch and
 * application context are set; until then the preference history is skipped. Errors go to every
 * store, while debug and info messages skip the preference history. contactMe and sendLogs ask a
 * yes/no question and, on yes, open an email chooser prefilled with device details, plus the
 * collected logs for sendLogs.
 */
package com.mirazo.Common;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogHelper
{
  /**
   * In-memory log with the newest entry first; written only while mLocalMode is set and trimmed to
   * Capacity characters.
   */
  private static StringBuilder mLogBuilder = new StringBuilder();
  private static boolean mLocalMode = false;
  private static DateFormat mDateFormat = new SimpleDateFormat("H:m:s", Locale.US);
  private static String mTag = "";
  private static Context mApplicationContext;
  
  /**
   * Character limits for the preference error history and the in-memory log, respectively.
   */
  private static final int PreferenceLogCapacity = 5000;
  private static final int Capacity = 50000;
  private static final String PreferenceName = "ErrorLog";
  
  /**
   * Controls only Android log output; the local buffer and the preference history are written
   * regardless of this flag.
   */
  private static boolean mLoggingEnabled = false;

  static public void contactMe(final Context context)
  {
    AlertDialogHelper.DisplayMessage(
        context, 
        context.getString(R.string.confirm_feedback), 
        R.string.button_yes,
        new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int which)
          {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);          
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, context.getText(R.string.app_name) + " Feedback");
            sendIntent.putExtra(Intent.EXTRA_TEXT, "\nWrite your message here.\n(Press the back button to leave without sending.)\n\n" + getDeviceDetails(context));
            sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"feedback@mail.example"});
            sendIntent.setType("message/rfc822");
            context.startActivity(Intent.createChooser(sendIntent, context.getText(R.string.select_email_app)));          
          }
        },
        R.string.button_no,
        null);
  }
  
  /**
   * Once called, local mode stays on for the process, since nothing in this class resets it.
   */
  public static void enableLocalLogging()
  {
    mLocalMode = true;
  }
    
  /**
   * Joins the in-memory buffer with the stored error history; if reading the preference throws, a
   * notice replaces the stored part.
   */
  public static String getLocalLog()
  {
    String log; 
    
    try
    {
      log = mLogBuilder.toString() + "\n\nStored Logs:\n" + PreferenceHelper.getStringPreference(mApplicationContext, PreferenceName);
    }
    catch (Exception ex)
    {
      log = mLogBuilder.toString() + "\n\nCould not load stored logs.";
    }
    
    return log;
  }
  
  /**
   * Get the most recent log items
   * @param charactersToReturn
   * @return
   */
  public static String getLocalLog(int charactersToReturn)
  {
    // Newest entries sit at the front, so the first charactersToReturn characters are the most
    // recent. For example, 200 on a 1,000-character buffer returns the latest 200, and any request
    // longer than the buffer returns the whole buffer.
    if(charactersToReturn <= mLogBuilder.length())
    {
      return mLogBuilder.substring(0, charactersToReturn) + "\n\nStored Logs:\n" + PreferenceHelper.getStringPreference(mApplicationContext, PreferenceName);
    }
    else
    {
      return mLogBuilder.toString() + "\n\nStored Logs:\n" + PreferenceHelper.getStringPreference(mApplicationContext, PreferenceName);
    }
  }
  
  public static boolean getLoggingEnabled()
  {
    return mLoggingEnabled;
  }
  
  /**
   * Reads the saved logging switch and stores the tag and context used by the other methods. It
   * also reuses the tag as the application internal name.
   */
  public static void initialize(Context context, String tag)
  {
    mLoggingEnabled = PreferenceHelper.getBooleanPreference(context, PreferenceKeys.EnableLogging);  
    
    mTag = tag;
    
    mApplicationContext = context;
    
    ApplicationHelper.initialize(tag);
  }
  
  /**
   * Log a debug message
   * @param logMessage
   */
  public static final void logDebug(String logMessage)
  {
    if (mLoggingEnabled)
    {
      Log.d(mTag, logMessage);
    }

    appendToLocal(logMessage);   
  }

  /**
   * Log a debug message with an exception
   * @param logMessage
   * @param exception
   */
  public static final void logDebug(String logMessage, Exception exception)
  {
    if (mLoggingEnabled)
    {
      Log.d(mTag, logMessage, exception);
    }

    // The stack trace is kept only in the local buffer; debug messages never reach the preference
    // history.
    appendToLocal(logMessage + " : " + exception.getMessage() + ": " + Log.getStackTraceString(exception));   
  }
  
  /**
   * Log an error message and throwable
   * @param logMessage
   * @param throwable
   */
  public static final void logError(String logMessage, Throwable throwable)
  {
    if (mLoggingEnabled)
    {
      Log.e(mTag, logMessage, throwable);
    }

    // Built once so the local buffer gets it with an "ERROR!" prefix while the preference history
    // stores it without one.
    String messageToLog = logMessage + " : " + throwable.getMessage() + ": " + Log.getStackTraceString(throwable); 
    
    appendToLocal("ERROR! " + messageToLog);
    
    logToPreferences(messageToLog);
  }
  
  /**
   * Log an error message
   * @param logMessage
   */
  public static final void logError(String logMessage)
  {
    if (mLoggingEnabled)
    {
      Log.e(mTag, logMessage);
    }
    
    appendToLocal("ERROR! " + logMessage + ": ");
    
    logToPreferences(logMessage);
  }
  
  /**
   * Log an info message
   * @param logMessage
   */
  public static final void logInfo(String logMessage)
  {
    if (mLoggingEnabled)
    {
      Log.i(mTag, logMessage);
    }

    appendToLocal(logMessage);
  }
  
  static public void sendLogs(final Context context)
  {
    AlertDialogHelper.DisplayMessage(
        context, 
        context.getString(R.string.confirm_send_log), 
        R.string.button_yes,
        new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int which)
          {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);          
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, context.getText(R.string.app_name) + " Error Log");
            // Device details come first, followed by the whole in-memory buffer and the stored
            // history from getLocalLog().
            sendIntent.putExtra(Intent.EXTRA_TEXT, getDeviceDetails(context) + getLocalLog());
            sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"feedback@mail.example"});
            sendIntent.setType("message/rfc822");
            context.startActivity(Intent.createChooser(sendIntent, context.getText(R.string.select_email_app)));          
          }
        },
        R.string.button_no,
        null);
  }
  
  /**
   * Updates the in-memory switch and saves it, so the next initialize restores the same value.
   */
  public static void setLoggingEnabled(Context context, boolean newValue)
  {
    mLoggingEnabled = newValue;
    
    PreferenceHelper.setBooleanPreference(context, PreferenceKeys.EnableLogging, newValue);
  }  
  
  private static void appendToLocal(String line)
  {
    if (mLocalMode)
    {
      // Each entry gets a newline and an unpadded hours:minutes:seconds time such as 9:5:3, and is
      // inserted at index 0 so the buffer reads newest first.
      mLogBuilder.insert(0, "\n" + mDateFormat.format(new Date()) + ": " + line);
      
      if(mLogBuilder.length() > Capacity)
      {
        // Cutting the tail drops the oldest text, so the buffer never grows past 50000 characters.
        mLogBuilder.setLength(Capacity);
      }
    }        
  }
  
  /**
   * Runs the getprop shell command and reads the first line of its output. An empty line or any
   * exception yields defaultValue, and a started process is always destroyed.
   */
  private static String getProp(String name, String defaultValue) 
  {
    String value = null;

    Process process = null;
    
    try 
    {
      process = Runtime.getRuntime().exec("getprop " + name);
      BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()));
      value = input.readLine();
      
      if (TextUtils.isEmpty(value)) 
      {
         value = defaultValue;
      } 
    } 
    catch (Exception e) 
    {
      value = defaultValue;
    }
    finally
    {
      if(process != null)
      {
        process.destroy();
      }
    }
    
    return value;
  }    
  

  /**
   * Builds a plain-text block, one item per line: device brand, model, OS release, kernel version,
   * three system properties and the app version.
   */
  private static String getDeviceDetails(Context context)
  {
    return "Device: " + Build.BRAND +  " " + Build.MODEL + " (" + Build.PRODUCT + ")\n"
        + "OS: " + Build.VERSION.RELEASE + "\nKernel: " + System.getProperty("os.version") + "\n"
        + "Software: " + getProp("ro.product.version", "n/a") + "\n"  
        + "Description: " + getProp("ro.build.description", "n/a") + "\n"
        + "Characteristics: " + getProp("ro.build.characteristics", "n/a") + "\n"
        + "App: " + ApplicationHelper.getVersion(context) + "\n";
  }
  
  private static void logToPreferences(String message)
  {
    if (mApplicationContext != null)
    {
      try
      {      
        String preferenceErrorLog = PreferenceHelper.getStringPreference(mApplicationContext, PreferenceName);
        
        // New messages are prepended, so the truncation below removes the oldest entries.
        preferenceErrorLog = mDateFormat.format(new Date()) + ": " + message + "\n" + preferenceErrorLog;
        
        if(preferenceErrorLog.length() > PreferenceLogCapacity)
        {
          // Keeps the first PreferenceLogCapacity - 1 characters, that is 4999, which hold the
          // newest entries.
          preferenceErrorLog = preferenceErrorLog.substring(0, PreferenceLogCapacity-1);
        }     
        
        PreferenceHelper.setStringPreference(mApplicationContext, PreferenceName, preferenceErrorLog);
      }
      catch (Exception ex)
      {
        Log.e(mTag, "Could not store log to Preferences", ex); // Avoid logError because it would recursively call
      }
    }
  }  
}
