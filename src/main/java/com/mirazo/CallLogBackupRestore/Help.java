/*
 * Activity that shows the bundled help page in a WebView, titled with the version name. Unless ads
 * are disabled in preferences, it also appends an ad view to the help layout.
 */
package com.mirazo.CallLogBackupRestore;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.admob.android.ads.AdManager;
import com.admob.android.ads.AdView;

public class Help extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		
		// The help_title string takes two format arguments: an empty string and the version name.
		setTitle(String.format(
				getString(R.string.help_title), "",
				getString(R.string.app_version_name)));
		
		WebView webView = (WebView)findViewById(R.id.help_webview);
		webView.loadUrl("file:///android_asset/Help.html");

		// Add AdMob ad unless disabled in preferences
		if(!Common.getBooleanPreference(this, R.string.pref_disable_ads)) {
			// Marks the emulator and one listed device as test devices for ads.
			AdManager.setTestDevices( new String[] { 
				"emulator", 	
				"CF95DC53F383F9A836FD749F3EF439CD", } ); 
		   	LinearLayout block = (LinearLayout) findViewById(R.id.help_layout);
	       	AdView ad = new AdView(this);
	       	ad.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
	       	// Full width and its own height; it is added as the last child of the help layout.
	       	ad.setLayoutParams(new ViewGroup.LayoutParams(
	       			ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	       	block.addView(ad);
		}	
	}
}
