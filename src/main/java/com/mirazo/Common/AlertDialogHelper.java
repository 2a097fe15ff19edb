package com.mirazo.Common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

/**
 * Static helpers for dialogs that always show the app name as title and the home icon.
 */
public class AlertDialogHelper
{
  /**
   * Like DialogInterface.OnClickListener, but also passes the check box state read at the moment
   * of the click.
   */
  public static interface CheckboxDialogOnClickListener
  {
    /**
     * Called when a button of a check box dialog is clicked
     * @param dialog the dialog instance
     * @param which the button that was clicked
     * @param isChecked the status of the check box
     */
    void onClick(DialogInterface dialog, int which, boolean isChecked);
  }
  
  public static void DisplayMessage(Context context, String message)
  {
    // -1 as the negative text id means no negative button is added.
    DisplayMessage(context, message, R.string.button_ok, null, -1, null);
  }

  public static void DisplayMessage(Context context, String message, DialogInterface.OnClickListener positiveButtonClickListener)
  {
    DisplayMessage(context, message, R.string.button_ok, positiveButtonClickListener, -1, null);
  }

  public static void DisplayMessage(Context context, String message, DialogInterface.OnClickListener positiveButtonClickListener, DialogInterface.OnCancelListener onCancelListener)
  {
    DisplayMessage(context, message, R.string.button_ok, positiveButtonClickListener, -1, null, onCancelListener);
  }

  public static void DisplayMessage(Context context, String message, int positiveButtonText, DialogInterface.OnClickListener positiveButtonClickListener)
  {
    DisplayMessage(context, message, positiveButtonText, positiveButtonClickListener, -1, null);
  }

  public static void DisplayMessage(Context context, String message, int positiveButtonText, DialogInterface.OnClickListener positiveButtonClickListener, int negativeButtonText, DialogInterface.OnClickListener negativeButtonClickListener)
  {
    DisplayMessage(context, message, positiveButtonText, positiveButtonClickListener, negativeButtonText, negativeButtonClickListener, null);    
  }

  /**
   * The positive button is always added, even with a null listener. This is a plain AlertDialog,
   * so any button click also closes it.
   */
  public static void DisplayMessage(Context context, String message, int positiveButtonText, DialogInterface.OnClickListener positiveButtonClickListener, int negativeButtonText, DialogInterface.OnClickListener negativeButtonClickListener, DialogInterface.OnCancelListener onCancelListener)
  {
    AlertDialog alert = new AlertDialog.Builder(context).create();
    alert.setTitle(context.getString(R.string.app_name));
    alert.setMessage(message);
    alert.setIcon(R.drawable.ic_home);
    
    alert.setButton(AlertDialog.BUTTON_POSITIVE, context.getText(positiveButtonText), positiveButtonClickListener);
    
    // Only ids >= 0 add a negative button; the shorter overloads pass -1 to mean none.
    if (negativeButtonText >= 0)
    {
      alert.setButton(AlertDialog.BUTTON_NEGATIVE, context.getText(negativeButtonText), negativeButtonClickListener);      
    }
    
    // Left unset when null, so cancelling the dialog runs no extra code.
    if (onCancelListener != null)
    {
      alert.setOnCancelListener(onCancelListener);
    }
    
    alert.show();
  }
  
  /**
   * Display a dialog with a check box and OK and Cancel buttons
   * @param String message text
   * @param int positive button text (e.g. OK)
   * @param CheckboxDialogOnClickListener positiveButtonClickListener (provides dialog instance, which button was clicked, and the status of the check box)
   * @param int negative button text (e.g. Cancel)
   * @param CheckboxDialogOnClickListener negativeButtonClickListener (provides dialog instance, which button was clicked, and the status of the check box)
   * @param int check box text (e.g. Don't show again)
   * @param boolean checkbox checked by default
   */
  public static void DisplayMessageWithCheckBox(Context context, String message, int positiveButtonText, final CheckboxDialogOnClickListener positiveButtonClickListener, int negativeButtonText, final CheckboxDialogOnClickListener negativeButtonClickListener, int checkBoxText, boolean checkBoxChecked)
  {
    // This overload never lets the dialog be cancelled: allowCancel is false.
    DisplayMessageWithCheckBox(context, message, positiveButtonText, positiveButtonClickListener, negativeButtonText, negativeButtonClickListener, checkBoxText, checkBoxChecked, false);
  }
  
  /**
   * Display a dialog with a check box and OK and Cancel buttons
   * @param String message text
   * @param int positive button text (e.g. OK)
   * @param CheckboxDialogOnClickListener positiveButtonClickListener (provides dialog instance, which button was clicked, and the status of the check box)
   * @param int negative button text (e.g. Cancel)
   * @param CheckboxDialogOnClickListener negativeButtonClickListener (provides dialog instance, which button was clicked, and the status of the check box)
   * @param int check box text (e.g. Don't show again)
   * @param boolean checkbox checked by default
   * @param boolean to allow the dialog to be cancelled
   */
  public static void DisplayMessageWithCheckBox(Context context, String message, int positiveButtonText, final CheckboxDialogOnClickListener positiveButtonClickListener, int negativeButtonText, final CheckboxDialogOnClickListener negativeButtonClickListener, int checkBoxText, boolean checkBoxChecked, boolean allowCancel)
  {
    LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    
    // Inflated with no parent; setView places it in the dialog.
    View view = inflater.inflate(R.layout.alert_with_checkbox, null);

    // Final so the wrapping listeners read the state when clicked, not when they are built.
    final CheckBox checkbox = (CheckBox)view.findViewById(R.id.alert_with_checkbox_checkbox);
    checkbox.setText(checkBoxText);
    checkbox.setChecked(checkBoxChecked);
    
    TextView textView = (TextView)view.findViewById(R.id.alert_with_checkbox_textview);
    textView.setText(message);
    
    // This dialog ignores the automatic dismiss after a button click. Each wrapper below closes it
    // with dismissManually, after the caller's listener has run.
    final NonDismissingAlertDialog alert = NonDismissingAlertDialog.createDialog(context);
    alert.setTitle(context.getString(R.string.app_name));
    alert.setView(view);
    alert.setIcon(R.drawable.ic_home);
    
    // With allowCancel false, the back key and outside touches do nothing, so only buttons with
    // listeners close the dialog.
    if (!allowCancel)
    {
      alert.setCancelable(false);
      alert.setCanceledOnTouchOutside(false);
    }    
    
    // If positiveButtonClickListener is null, the button is still shown, but clicking it leaves
    // the dialog open because dismiss() does nothing.
    DialogInterface.OnClickListener internalPositiveButtonClickListener = null;
    
    if (positiveButtonClickListener != null)
    {
      internalPositiveButtonClickListener =  new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          // The caller's listener runs first, so it can still use the open dialog.
          positiveButtonClickListener.onClick(dialog, which, checkbox.isChecked());
          alert.dismissManually();
        }
      };
    }    
    
    alert.setButton(AlertDialog.BUTTON_POSITIVE, context.getText(positiveButtonText), internalPositiveButtonClickListener);
    
    // Without a listener there is no negative button at all, and negativeButtonText is ignored.
    if (negativeButtonClickListener != null)
    {
      DialogInterface.OnClickListener internalNegativeButtonClickListener =  new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          negativeButtonClickListener.onClick(dialog, which, checkbox.isChecked());
          alert.dismissManually();
        }
      };
      
      alert.setButton(AlertDialog.BUTTON_NEGATIVE, context.getText(negativeButtonText), internalNegativeButtonClickListener);      
    }
    
    alert.show();
  }  
}
