/*
 * Base for list screens that need logon and load their data off the UI thread. Each resume checks
 * logon as ProtectedActivity does. refreshView shows a progress dialog, runs loadDataFromProvider
 * on a background thread, then posts mDataLoadResultProcessor to the UI thread. That processor
 * fills the adapter on success, or shows the error and finishes the activity. mErrorMessage
 * carries the outcome between the two threads.
 */
package com.mirazo.BackupRestoreCommon;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.mirazo.Common.AlertDialogHelper;
import com.mirazo.Common.CustomException;
import com.mirazo.Common.LogHelper;

public abstract class ProtectedListActivity extends ActionBarListActivity implements IRefreshView {
	private static final int LOGON_REQUEST_CODE = 99;
	protected ProgressDialog mProgressDialog = null;
	protected String mErrorMessage;

	protected Runnable mDataLoadResultProcessor = new Runnable() {
		@Override
		public void run() {
			// Null or empty means the load succeeded; refreshView resets it to empty before each
			// load.
			if ((mErrorMessage == null) || (mErrorMessage.length() == 0)) {
				setupDataInAdapter();

				try {
					if (mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
				}
				catch (final Exception ex) {
					LogHelper.logError("Could not dismiss ProgressDialog", ex);
				}

				notifyDataSetChanged();
			}
			else {
				if (mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}

				// No dialog is shown once the activity is finishing; dismissing the alert also
				// finishes it.
				if (isFinishing()) {
					return;
				}

				AlertDialogHelper.DisplayMessage(ProtectedListActivity.this, mErrorMessage,
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int whichButton) {
						finish();
					}
				});
			}
		}
	};

	protected abstract String getWaitMessage();

	/**
	 * Runs on the background thread, so implementations must not touch views; a thrown exception
	 * becomes the error message.
	 */
	protected abstract void loadDataFromProvider() throws CustomException;

	protected abstract void notifyDataSetChanged();

	protected abstract void setupDataInAdapter();

	@Override
	public void onResume() {
		super.onResume();

		startLogOnActivity();
	}

	@Override
	public void refreshView() {
		mErrorMessage = "";

		createProgressDialog(null);

		final Runnable loader = new Runnable() {
			@Override
			public void run() {
				try {
					loadDataFromProvider();
				}
				catch (final Exception e) {
					// Falls back to toString so that an exception with a null message still yields
					// a non-empty error and takes the error branch.
					mErrorMessage = (e.getMessage() != null) ? e.getMessage() : e.toString();
				}
				runOnUiThread(mDataLoadResultProcessor);
			}
		};
		final Thread thread = new Thread(null, loader, "loaderBackground");
		thread.start();
	}

	protected void createProgressDialog(final DialogInterface.OnCancelListener cancelListener) {
		// The dialog is built only once, so a cancelListener passed on a later call is ignored;
		// refreshView passes null, which makes its dialog uncancelable.
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage(getWaitMessage());
			mProgressDialog.setTitle(getString(R.string.please_wait));
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCanceledOnTouchOutside(false);

			if (cancelListener != null) {
				mProgressDialog.setOnCancelListener(cancelListener);
				mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.button_cancel),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						dialog.cancel();
					}
				});
			}
			else {
				mProgressDialog.setCancelable(false);
			}
		}

		mProgressDialog.show();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		if ((requestCode == LOGON_REQUEST_CODE) && (resultCode == RESULT_CANCELED)) {
			finish();
		}
	}

	protected void startLogOnActivity() {
		// Check if user is logged on. If not, show logon activity
		if (!PasswordHelper.isUserLoggedOn(this)) {
			startActivityForResult(new Intent(this, PasswordActivity.class), LOGON_REQUEST_CODE);
		}
	}
}
