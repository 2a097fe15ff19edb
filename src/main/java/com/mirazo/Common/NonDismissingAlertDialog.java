/*
 * An AlertDialog that ignores dismiss(), so clicking a button does not close it; only
 * dismissManually or cancel close it. AlertDialogHelper's check box dialog relies on this: its
 * button wrappers call dismissManually after the caller's listener runs. Instances come only from
 * createDialog. On old platform versions with a light theme, it marks the dialog so setView paints
 * the supplied view with the light background colour.
 */
package com.mirazo.Common;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;

public class NonDismissingAlertDialog extends AlertDialog
{
  /**
   * Cached attribute id; it stays 0 when the lookup fails, so the lookup then repeats on each
   * call.
   */
  private static int mLightThemeIdentifier = 0;
  
  private Boolean mNeedsBackgroundChanged = false;
  
  private NonDismissingAlertDialog(Context context, int theme)
  {
    super(context, theme);
  }
  
  private NonDismissingAlertDialog(Context context)
  {
    super(context);
  }
  
  @SuppressLint("InflateParams")
  public static NonDismissingAlertDialog createDialog(Context context)
  {
    NonDismissingAlertDialog dialog;
    
    // On Gingerbread or earlier with a light theme, the view background is set manually in setView
    if (SdkHelper.getSdkVersion() <= Build.VERSION_CODES.GINGERBREAD_MR1 && isLightTheme(context))
    {
      dialog = new NonDismissingAlertDialog(context);
      dialog.mNeedsBackgroundChanged = true;
    }    
    else
    {
      dialog = new NonDismissingAlertDialog(context);
    }
    
    return dialog;
  }
  
  /**
   * Determine if the current theme is light or not
   * @param context
   * @return boolean 
   */
  private static boolean isLightTheme(Context context)
  {
    if (mLightThemeIdentifier <= 0)
    {
      mLightThemeIdentifier = context.getResources().getIdentifier("isLightTheme", "attr", context.getPackageName());
    }
    
    TypedValue themeColor = new TypedValue();
    
    // True only when the attribute resolves and its value is non-zero.
    return context.getTheme().resolveAttribute(mLightThemeIdentifier, themeColor, true) && themeColor.data != 0;
  }  
    
  @Override
  public void cancel() 
  {
    // Routed through dismissManually because super.cancel ends by calling dismiss(), which is
    // empty here and would leave the dialog showing.
    dismissManually();
    
    super.cancel();
  }

  @Override
  public void dismiss()
  {
    // Intentionally empty; the dialog is only closed through dismissManually
  }
  
  public void dismissManually()
  {
    super.dismiss();
  }
  
  @Override 
  public void setView(View view)
  {
    super.setView(view);
    
    if (this.mNeedsBackgroundChanged)
    {
      view.setBackgroundColor(this.getContext().getResources().getColor(android.R.color.background_light));
    }
  }
}
