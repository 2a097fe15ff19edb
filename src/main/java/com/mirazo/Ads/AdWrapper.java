/*
 * Shows a 320x50 banner at the bottom centre of a container view. It tries the Amazon ad SDK
 * first, and if that ad fails to load it puts a MoPub banner in the same slot with the same
 * layout. The constructor registers the app key, then adds the Amazon view and starts its load,
 * with this object as the listener. onAdFailedToLoad then swaps in the MoPub view. destroy
 * releases whichever banners are still held and nulls them, so a second call does nothing.
 */
package com.mirazo.Ads;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdSize;
import com.amazon.device.ads.AdTargetingOptions;
import com.mopub.mobileads.MoPubView;
import com.mirazo.Common.LogHelper;

public class AdWrapper implements AdListener {
    private Activity mActivity;
    private AdLayout mAmazonAd;
    private MoPubView mMopubAd;
    private ViewGroup mContainerView;

    private String mAmazonAdsKey;
    private String mMoPubAdsKey ;
    /**
     * Built in the constructor and reused by the MoPub fallback so both banners get the same size
     * and gravity; it stays null if setup throws before it is assigned.
     */
    LinearLayout.LayoutParams mLayoutParams;

	public AdWrapper(Activity  activity,
                     ViewGroup containerView,
                     String amazonAdKey,
                     String moPubAdKey){
		mActivity = activity;
        mContainerView = containerView;
        mAmazonAdsKey = amazonAdKey;
        mMoPubAdsKey = moPubAdKey;

        // Any setup exception is logged and swallowed, so construction can finish with no banner
        // attached.
        try{
            AdRegistration.setAppKey(mAmazonAdsKey);

            final float scale = mActivity.getResources().getDisplayMetrics().density;
            // Converts dp to pixels and truncates, e.g. density 1.5 gives 480x75 and density 2.0
            // gives 640x100.
            mLayoutParams = new LinearLayout.LayoutParams((int) (320 * scale), (int) (50 * scale));
            mLayoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            mAmazonAd = new AdLayout(mActivity, AdSize.SIZE_320x50);
            // The listener is set before loadAd so a failed load reaches onAdFailedToLoad below.
            mAmazonAd.setListener(this);
            mContainerView.addView(mAmazonAd, mLayoutParams);
            mAmazonAd.loadAd(new AdTargetingOptions());
        } catch(Exception ex){
            LogHelper.logError("Could not show Ads", ex);
        }
	}

	public void destroy(){
        LogHelper.logDebug("Destroying Ads");
        if ( mAmazonAd != null ){
            mAmazonAd.destroy();
            mAmazonAd = null;
        }
        if ( mMopubAd != null ){
            mMopubAd.destroy();
            mMopubAd = null;
        }
	}

    @Override
    public void onAdDismissed(Ad ad) {
    }

    @Override
    public void onAdFailedToLoad(Ad ad, AdError error) {
        try{
            LogHelper.logDebug("AmazonAds failed to load: " + error.getMessage());
            // Skips the fallback when the activity is finishing, so no view is added to a screen
            // that is closing.
            if ( mContainerView != null
                    && mActivity != null
                    && !mActivity.isFinishing() ){
                if (mAmazonAd != null ){
                    // The Amazon view is removed before it is destroyed so only the MoPub view
                    // occupies the container.
                    mContainerView.removeView(mAmazonAd);
                    mAmazonAd.destroy();
                    mAmazonAd = null;
                }
                mMopubAd = new MoPubView(mActivity);
                mMopubAd.setAdUnitId(mMoPubAdsKey);
                mContainerView.addView(mMopubAd, mLayoutParams);
                mMopubAd.loadAd();
            }
        } catch(Exception ex){
            LogHelper.logError("Could not show Ads", ex);
        }
    }

    @Override
    public void onAdLoaded(Ad ad, AdProperties adProperties) {
    }

    @Override
    public void onAdCollapsed(Ad ad) {
    }

    @Override
    public void onAdExpanded(Ad ad) {
    }
}
