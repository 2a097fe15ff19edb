/*
 * Stand-in for the AdMob ad service's AdView (com.admob.android.ads), used by the older Main and
 * Help: an empty view with only the members the code calls. No ads are fetched or shown.
 */
package com.admob.android.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
	public AdView(Context context) {
		super(context);
	}

	public void setGravity(int gravity) {
	}

	public void setKeywords(String keywords) {
	}
}
