/*
 * Creates an AdWrapper only when the disable-ads preference is not set and the SDK level is
 * Gingerbread or higher. In every other case, including a construction exception, it returns null,
 * so callers must null-check the result before using it.
 */
package com.mirazo.Ads;

import android.app.Activity;
import android.os.Build;
import android.view.ViewGroup;

import com.mirazo.Common.LogHelper;
import com.mirazo.Common.PreferenceHelper;
import com.mirazo.Common.SdkHelper;

public class AdsHelper {
    public static AdWrapper CreateAd(Activity parentActivity,
                                     ViewGroup containerView,
                                     String disableAdsPreferenceKey,
                                     String amazonAdKey,
                                     String moPubAdKey){
        if ( !PreferenceHelper.getBooleanPreference(parentActivity, disableAdsPreferenceKey)
                && SdkHelper.getSdkVersion() >= Build.VERSION_CODES.GINGERBREAD ){

            try{
                return new AdWrapper(parentActivity, containerView, amazonAdKey, moPubAdKey);
            }catch(Exception ex){
                LogHelper.logError("Could not show Ads", ex);
            }
        }

        return null;
    }
}
