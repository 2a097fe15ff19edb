/*
 * Prints an HTML string by loading it into a WebView that is not attached to any layout. Once the
 * page finishes loading, it hands the view's print adapter to the system PrintManager. A single
 * lazily created instance keeps the WebView between the load and the callback. After the job is
 * handed over, the field is cleared, so the next call builds a fresh view.
 */
package com.mirazo.BackupRestoreCommon;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mirazo.Common.LogHelper;

/**
 * The print calls here need KitKat or later; the annotation does not check this at run time.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class PrintHelper {
	private static PrintHelper mPrintHelper;
	private WebView mWebView;

	protected PrintHelper() {
		// Exists only to defeat instantiation.
	}

	public static PrintHelper Instance() {
		if (mPrintHelper == null) {
			mPrintHelper = new PrintHelper();
		}
		return mPrintHelper;
	}

	public void Print(final Context context, final StringBuilder contentToPrint) {
		if (mWebView == null) {
			mWebView = new WebView(context);
		}

		// The client is set before loading so that onPageFinished fires for this content.
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
				return false;
			}

			@Override
			public void onPageFinished(final WebView view, final String url) {
				try {
					LogHelper.logInfo("Page for printing finished loading");

					final PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
					final PrintDocumentAdapter printAdapter;

					printAdapter = mWebView.createPrintDocumentAdapter();

					final String jobName = context.getString(R.string.app_name) + " Document";

					printManager.print(jobName, printAdapter, new PrintAttributes.Builder().build());

					// Done with printing
					mWebView = null;
				}
				catch (final Exception ex) {
					LogHelper.logError("Could not print", ex);
				}
			}
		});

		mWebView.loadDataWithBaseURL(null, contentToPrint.toString(), "text/HTML", "UTF-8", null);
	}
}
