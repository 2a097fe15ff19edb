/*
 * Builds a MoPub banner, places it bottom-center in a caller's container and starts loading it,
 * unless ads are switched off.
 */
package com.mirazo.CallLogBackupRestore;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.mopub.mobileads.MoPubView;
import com.mirazo.Common.LogHelper;
import com.mirazo.Common.PreferenceHelper;
import com.mirazo.Common.SdkHelper;

public class AdsHelper {
	// Adds a banner ad at the bottom of the given container; returns null when ads are disabled or fail
	public static MoPubView CreateAd(Activity activity, ViewGroup parentView) {
		MoPubView adView = null;

		// Shown only when the DisableAds preference is false and the SDK level is at least 8.
		if (!PreferenceHelper.getBooleanPreference(activity, PreferenceKeys.DisableAds) &&
			SdkHelper.getSdkVersion() >= 8) {
			try {
				
				// Converts the 320 dp width to pixels, so a density of 1.5 gives a 480 px banner.
				final float scale = activity.getResources().getDisplayMetrics().density;
				LinearLayout.LayoutParams params = 
						new LinearLayout.LayoutParams((int)(320 * scale),	LinearLayout.LayoutParams.WRAP_CONTENT);
				params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
				
				adView = new MoPubView(activity);
				adView.setAdUnitId("YOUR_MOPUB_AD_UNIT_ID");
	
				parentView.addView(adView, params);
				
				adView.loadAd();
			}
			catch (Exception ex) {
				LogHelper.logError("Could not show Ads", ex);
				// Any failure while building or loading yields null, the same result as when ads
				// are disabled.
				adView = null;
			}
		}
		
		return adView;
	}
}
