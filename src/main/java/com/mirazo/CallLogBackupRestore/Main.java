/*
 * Main screen of a call log backup tool, with buttons that back up, restore, view or delete call
 * log entries, delete backup files and open a donation page. Dialogs gather the user's choices
 * into shared fields (mActionMode, mCurrentFileName, mSelectedItems,
 * mCheckDuplicatesDuringRestore) and then call performAction, which shows a non-cancelable
 * progress dialog and starts a thread that runs run() on this same instance. run() picks the
 * processor from mActionMode, turns its outcome into mResult and mSuccess, dismisses the progress
 * dialog and posts message 0. mHandler then shows the result dialog on the main thread and resets
 * mActionMode to None.
 */
package com.mirazo.CallLogBackupRestore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.admob.android.ads.AdManager;
import com.admob.android.ads.AdView;
import com.mirazo.BackupRestoreCommon.OperationResult;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements Runnable so the worker thread started in performAction executes run() against this
 * activity's fields, which is how the chosen mode, file name and selection reach the background
 * work.
 */
public class Main extends Activity implements Runnable
{
	/**
	 * Created during activity construction, so it is bound to the main thread and can safely build
	 * dialogs. Message 0 means the background work finished; any other value is taken as a string
	 * resource id for the progress text.
	 */
	private Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			// Because 0 is reserved for completion, a progress update must never be sent with what
			// == 0, or it would be shown as a finished operation.
			if (msg.what == 0)
			{
				// Operation done
				if (mSuccess)
				{
					// Success
					new AlertDialog.Builder(Main.this).setIcon(R.drawable.icon).setTitle(getText(R.string.app_name)).setMessage(mResult).setPositiveButton(R.string.button_close, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
						}
					}).create().show();
				}
				else
				{
					// Error
					new AlertDialog.Builder(Main.this).setIcon(R.drawable.icon).setTitle(getText(R.string.app_name)).setMessage(mResult).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
						}
					}).setNegativeButton(R.string.button_help, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							openHelp();
						}
					}).create().show();
				}

				// Vibrate device
				if (!(Common.getBooleanPreference(Main.this, R.string.pref_disable_vibration)))
				{
					((Vibrator) getSystemService(Activity.VIBRATOR_SERVICE)).vibrate(100);
				}
				// The mode is only cleared here, after the result is shown, so it stays set for
				// the whole time the worker thread reads it.
				mActionMode = ActionMode.None;
			}
			else
			{
				// Received call to update progress dialog
				mProgressDialog.setMessage(getString(msg.what));
			}

		}
	};
	/**
	 * Snapshot of the backup file list taken when the delete dialog opens; the indexes in
	 * mSelectedItems refer to positions in this array, so both must come from the same listing.
	 */
	private String[] mFileNames;
	/**
	 * Positions, not names, of the files checked in the delete dialog, kept without duplicates.
	 */
	private List<Integer> mSelectedItems;

	/**
	 * Static so the chosen name can be read through getCurrentFileName; the View intent started
	 * below carries no extras, so this is the only place the selected file is held.
	 */
	private static String mCurrentFileName;

	/**
	 * Written by the worker thread before message 0 is posted and read by the handler to choose
	 * between the plain result dialog and the one with a Help button.
	 */
	private boolean mSuccess;

	private String mResult;
	private ProgressDialog mProgressDialog;

	public static String getCurrentFileName()
	{
		return mCurrentFileName;
	}

	/**
	 * In archive mode a generated name is used with no prompt and no overwrite check; otherwise
	 * the same generated name is offered in an editable text box.
	 */
	private void askForBackupFileNameAndProcess()
	{
		if (Common.getBooleanPreference(this, R.string.pref_archive_mode))
		{
			mCurrentFileName = Common.getNewBackupFileName(this);
			mActionMode = ActionMode.Backup;
			performAction();
		}
		else
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setTitle(R.string.app_name);
			alert.setMessage(R.string.enter_backup_filename);
			alert.setIcon(R.drawable.icon);

			// Set an EditText view to get user input 
			final EditText input = new EditText(this);
			input.setText(Common.getNewBackupFileName(this));
			alert.setView(input);

			alert.setPositiveButton(getResources().getText(R.string.button_ok), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					mCurrentFileName = input.getText().toString();
					// The check is case-sensitive: "calls" becomes "calls.xml", "calls.xml" is
					// kept, but "calls.XML" becomes "calls.XML.xml".
					if (!mCurrentFileName.endsWith(".xml"))
					{
						mCurrentFileName += ".xml";
					}
					// An existing file needs an explicit Yes before the backup starts; No leaves
					// mActionMode untouched and starts nothing.
					if (Common.backupExists(mCurrentFileName, Main.this))
					{
						new AlertDialog.Builder(Main.this).setIcon(R.drawable.icon).setTitle(getText(R.string.app_name)).setMessage(String.format(getString(R.string.backup_confirm_text), mCurrentFileName)).setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								mActionMode = ActionMode.Backup;
								performAction();
							}
						}).setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
							}
						}).create().show();
					}
					else
					{
						mActionMode = ActionMode.Backup;
						performAction();
					}
				}
			});

			alert.setNegativeButton(getResources().getText(R.string.button_cancel), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
				}
			});

			alert.show();
		}
	}

	/**
	 * Asks for confirmation before leaving the app for the donation URL.
	 */
	private void askForDonate()
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(Main.this);

		dialog.setIcon(R.drawable.icon);
		dialog.setTitle(R.string.app_name);
		dialog.setMessage(R.string.donation_dialog_text);
		dialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				donate();
			}
		});
		dialog.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// Do nothing
			}
		});

		dialog.create().show();
	}

	/**
	 * Both buttons start the restore; they differ only in the duplicate-check flag passed to
	 * RestoreProcessor.loadXml, and the dialog text names the chosen file.
	 */
	private void askForDuplicatesOnRestore()
	{
		final AlertDialog.Builder dialog = new AlertDialog.Builder(Main.this);

		dialog.setIcon(R.drawable.icon);
		dialog.setTitle(R.string.app_name);
		dialog.setMessage(String.format(getString(R.string.restore_duplicates_confirm_text), mCurrentFileName));
		dialog.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				mActionMode = ActionMode.Restore;
				mCheckDuplicatesDuringRestore = true;
				performAction();
			}
		});
		dialog.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				mActionMode = ActionMode.Restore;
				mCheckDuplicatesDuringRestore = false;
				performAction();
			}
		});

		dialog.create().show();
	}

	/**
	 * Lists the backup files for the given operation; with none found it shows the folder that was
	 * searched and resets the mode instead of opening an empty list.
	 */
	private void askForFileNameToLoad(final FileOperation operation)
	{
		final String[] fileNames = Common.getBackupFileList(this);
		if (fileNames == null || fileNames.length == 0)
		{
			new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle(getText(R.string.app_name)).setMessage(String.format(getString(R.string.backup_file_notfound), Common.getBackupFilePath(this))).setPositiveButton(R.string.button_close, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
				}
			}).create().show();
			mActionMode = ActionMode.None;
		}
		else
		{
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);

			dialog.setIcon(R.drawable.icon);
			switch (operation)
			{
				case Email :
				{
					dialog.setTitle(R.string.select_filename_email);
					break;
				}
				case Restore :
				{
					dialog.setTitle(R.string.select_filename_restore);
					break;
				}
				case View :
				{
					dialog.setTitle(R.string.select_filename_view);
					break;
				}
			}

			// The first entry is preselected, so pressing OK without tapping the list acts on
			// fileNames[0]; each tap overwrites mCurrentFileName with the tapped entry.
			mCurrentFileName = fileNames[0];
			dialog.setSingleChoiceItems(fileNames, 0, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					mCurrentFileName = fileNames[whichButton];
				}
			});
			dialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					// Email and Restore continue through further steps (a readability check or the
					// duplicates question), while View opens the summary activity at once.
					switch (operation)
					{
						case Email :
							sendEmail();
							break;
						case Restore :
							askForDuplicatesOnRestore();
							break;
						case View :
							// Start call log view
							try
							{
								startActivity(new Intent(Main.this, CallsSummaryView.class));
							}
							catch (Exception ex)
							{
								Log.e("", ex.getMessage());
							}
							break;
					}
				}
			});
			dialog.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
				}
			});

			dialog.create().show();
		}
	}

	/**
	 * Protected wrapper so a subclass can change how the scheduled backup alarm is registered.
	 */
	protected void UpdateAlarm()
	{
		AlarmProcessor.UpdateAlarm(this);
	}

	/**
	 * A stored version that differs from the running one, including on first run, re-registers the
	 * alarm, records the new version and the current backup folder, and calls the hook. With an
	 * unchanged version, a scheduled-backup-started flag still true is reported as a scheduled
	 * backup that did not complete.
	 */
	private void checkForMessagesToDisplay()
	{
		if (!(Common.getStringPreference(this, R.string.pref_version).equalsIgnoreCase(getString(R.string.app_version_name))))
		{
			// Updated version
			UpdateAlarm();
			Common.setStringPreference(this, R.string.pref_version, getString(R.string.app_version_name));
			Common.setStringPreference(this, R.string.pref_backup_folder, Common.getBackupFilePath(this));
			checkForMoreMessagesToDisplay();
		}
		else
		{
			if (Common.getBooleanPreference(this, R.string.pref_scheduled_backup_started))
			{
				new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle(getText(R.string.app_name)).setMessage(R.string.scheduled_backup_did_not_complete).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
					}
				}).setNegativeButton(R.string.button_help, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						openHelp();
					}
				}).create().show();
				// Cleared right after the warning is shown, so the warning appears once per
				// flagged run.
				Common.setBooleanPreference(this, R.string.pref_scheduled_backup_started, false);
			}
		}
	}

	/**
	 * Hook for additional messages after a version change; empty by default.
	 * */
	protected void checkForMoreMessagesToDisplay()
	{

	}

	/**
	 * Shows a multi-choice list of backup files with nothing checked; the selection list is
	 * rebuilt empty each time the dialog opens.
	 */
	private void deleteOldBackups()
	{
		mFileNames = Common.getBackupFileList(this);
		if (mFileNames == null || mFileNames.length == 0)
		{
			new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle(getText(R.string.app_name)).setMessage(String.format(getString(R.string.backup_file_notfound), Common.getBackupFilePath(this))).setPositiveButton(R.string.button_close, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
				}
			}).create().show();
			mActionMode = ActionMode.None;
		}
		else
		{
			mSelectedItems = new ArrayList<Integer>();

			AlertDialog.Builder dialog = new AlertDialog.Builder(this);

			dialog.setIcon(R.drawable.icon);
			dialog.setTitle(R.string.select_filename_delete);
			dialog.setMultiChoiceItems(mFileNames, null, new DialogInterface.OnMultiChoiceClickListener()
			{
				public void onClick(DialogInterface dialog, int which, boolean isChecked)
				{
					if (isChecked)
					{
						// The contains check keeps each position at most once even if the listener
						// reports the same check twice.
						if (!mSelectedItems.contains(which))
						{
							mSelectedItems.add(which);
						}
					}
					else if (mSelectedItems.contains(which))
					{
						// Integer.remove(int) on the list would remove by position, so indexOf
						// finds where the value sits first: with [3, 0] and item 0 unchecked,
						// remove(0) would drop 3, while indexOf(0) = 1 removes the right entry.
						mSelectedItems.remove(mSelectedItems.indexOf(which));
					}
				}
			});
			dialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					mActionMode = ActionMode.DeleteBackups;
					performAction();
				}
			});
			dialog.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
				}
			});

			dialog.create().show();
		}
	}

	private void donate()
	{
		final Uri uri = Uri.parse(getString(R.string.donation_url));
		startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}

	/**
	 * setContentView replaces all views, so listeners and the optional ad are wired again by
	 * setupView.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		setupView();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Logging is switched on or off from the preference before any other work, so later Common
		// calls follow the user's setting.
		Common.setLoggingEnabled(Common.getBooleanPreference(this, R.string.pref_enable_logging));

		setupView();
		checkForMessagesToDisplay();
	}

	/**
	 * String resource ids double as menu item ids, which onOptionsItemSelected matches; the third
	 * argument sets display order.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(0, R.string.menu_help, 0, R.string.menu_help).setIcon(android.R.drawable.ic_menu_help);
		menu.add(0, R.string.menu_preferences, 2, R.string.menu_preferences).setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(0, R.string.menu_email, 3, R.string.menu_email).setIcon(android.R.drawable.ic_menu_send);
		return true;
	}

	/**
	 * Returns false for any item id it does not handle.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.string.menu_help :
				openHelp();
				handled = true;
				break;
			case R.string.menu_preferences :
				openPreferences();
				handled = true;
				break;
			case R.string.menu_email :
				askForFileNameToLoad(FileOperation.Email);
				handled = true;
				break;
		}
		return handled;
	}

	/**
	 * A failure to start the activity is only logged, so the caller keeps running.
	 */
	protected void openHelp()
	{
		// Start help activity
		try
		{
			startActivity(new Intent(this, Help.class));
		}
		catch (Exception ex)
		{
			Log.e("", ex.getMessage());
		}
	}

	protected void openPreferences()
	{
		// Start preferences activity
		try
		{
			startActivity(new Intent(this, FreePreferencesActivity.class));
		}
		catch (Exception ex)
		{
			Log.e("", ex.getMessage());
		}
	}

	/**
	 * Set by the dialogs just before performAction, read by both performAction and the worker
	 * thread, and reset to None by the handler.
	 */
	private ActionMode mActionMode;

	/**
	 * Only read for Restore, where it is passed to RestoreProcessor.loadXml.
	 */
	private boolean mCheckDuplicatesDuringRestore;

	/**
	 * Backup and Restore get a horizontal bar because their processors receive the dialog; the two
	 * delete modes keep the default spinner and None shows an empty message. The dialog is not
	 * cancelable so it cannot be closed while the thread runs.
	 */
	private void performAction()
	{
		String message = "";
		mProgressDialog = new ProgressDialog(this);
		switch (mActionMode)
		{
			case Backup :
				message = getString(R.string.backing);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				break;
			case Restore :
				message = getString(R.string.restoring);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				break;
			case Delete :
				message = getString(R.string.deleting_calls);
				break;
			case DeleteBackups :
				message = getString(R.string.deleting_files);
				break;
			default:
				break;
		}
		mProgressDialog.setMessage(message);
		mProgressDialog.setIcon(R.drawable.icon);
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
		Thread thread = new Thread(this);
		thread.start();
	}

	/**
	 * Runs on the worker thread. A null result means the operation gave no counts, which is always
	 * the case for Delete, and yields "<operation> succeeded."; a non-empty message is shown as
	 * is. Otherwise the counts are listed, e.g. 5 successful, 1 failed and 6 total give "Backup
	 * completed." followed by lines for 5, 1 and 6.
	 */
	public void run()
	{
		mSuccess = true;
		String operation = "";
		try
		{
			OperationResult result = null;

			switch (mActionMode)
			{
				case Backup :
					operation = "Backup";
					result = BackupProcessor.createBackup(this, mCurrentFileName, true, mProgressDialog, mHandler);
					break;
				case Restore :
					operation = "Restore";
					result = RestoreProcessor.loadXml(this, mCurrentFileName, mCheckDuplicatesDuringRestore, mProgressDialog, mHandler);
					break;
				case Delete :
					operation = "Delete";
					Common.deleteAll(this);
					break;
				case DeleteBackups :
					operation = "Delete Backup Files";
					result = Common.deleteFiles(mFileNames, mSelectedItems, this);
					break;
			}
			if (result == null)
			{
				mResult = operation + " succeeded.";
			}
			else
			{
				mResult = result.getMessage();
				if (mResult == null || mResult.length() == 0)
				{
					mResult = operation + " completed.\nSuccessful\t: " + result.getSuccessful() + "\nFailed\t\t\t: " + result.getFailed() + "\nTotal\t\t\t: " + result.getTotal();
				}
			}
		}
		catch (CustomException e)
		{
			Common.logDebug(e.getMessage());
			mResult = operation + " failed.\n" + e.getMessage();
			mSuccess = false;
		}
		finally
		{
			// In finally so the progress dialog is dismissed even when a CustomException is
			// caught.
			mProgressDialog.dismiss();
		}
		// Posted only after mResult and mSuccess hold their final values, so the handler reads a
		// finished result.
		mHandler.sendEmptyMessage(0);
	}

	private void sendEmail()
	{
		final Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.app_name) + " backup");
		String backupFileName = Common.getBackupFilePath(this) + mCurrentFileName;
		if (!(new File(backupFileName).canRead()))
		{
			new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle(getText(R.string.app_name)).setMessage(getText(R.string.email_read_failed)).setPositiveButton(R.string.button_close, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
				}
			}).create().show();
		}
		else
		{
			sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + backupFileName));
			sendIntent.setType("text/xml");
			startActivity(Intent.createChooser(sendIntent, getText(R.string.menu_email)));
		}
	}

	/**
	 * Inflates the layout and wires the six buttons; only Delete asks for confirmation directly
	 * here, while the others go through their own dialog methods. The ad view is added only when
	 * ads are not disabled.
	 */
	private void setupView()
	{
		setContentView(R.layout.main);

		((Button) findViewById(R.id.mBackupButton)).setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				askForBackupFileNameAndProcess();
			}
		});

		((Button) findViewById(R.id.mRestoreButton)).setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				askForFileNameToLoad(FileOperation.Restore);
			}
		});

		((Button) findViewById(R.id.mDeleteButton)).setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				AlertDialog.Builder dialog = new AlertDialog.Builder(Main.this);

				dialog.setIcon(R.drawable.icon);
				dialog.setTitle(R.string.app_name);
				dialog.setMessage(R.string.delete_confirm_text);
				dialog.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						mActionMode = ActionMode.Delete;
						performAction();
					}
				});

				dialog.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
					}
				});

				dialog.create().show();
			}
		});

		((Button) findViewById(R.id.mDeleteBackupsButton)).setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				deleteOldBackups();
			}
		});

		((Button) findViewById(R.id.mDonateButton)).setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				askForDonate();
			}
		});

		((Button) findViewById(R.id.mViewButton)).setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				askForFileNameToLoad(FileOperation.View);
			}
		});

		if (!(Common.getBooleanPreference(this, R.string.pref_disable_ads)))
		{
			// Register ad test devices
			AdManager.setTestDevices(new String[] { "emulator", "CF950D73EE7D05BD640A5CF2A971D4F6" });

			final LinearLayout mMainLayout = (LinearLayout) findViewById(R.id.mMainLayout);

			final AdView ad = new AdView(this);

			// The two gravity flags share no bits, so adding them gives the same value as
			// combining them with OR.
			ad.setGravity(Gravity.CENTER_HORIZONTAL + Gravity.BOTTOM);
			ad.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			ad.setKeywords("Android call log backup rom mod history magic htc phone mobile nexus google verizon droid");
			mMainLayout.addView(ad);
		}
	}

	/**
	 * None marks the idle state between operations; the others select the work done in run().
	 */
	private enum ActionMode
	{
		None, Backup, Delete, Restore, DeleteBackups
	}

	/**
	 * Selects the dialog title and what OK does in askForFileNameToLoad.
	 */
	private enum FileOperation
	{
		Email, Restore, View
	}
}
