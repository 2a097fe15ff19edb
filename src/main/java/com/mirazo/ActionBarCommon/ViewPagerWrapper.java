package com.mirazo.ActionBarCommon;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import com.mirazo.Common.SdkHelper;

import java.util.ArrayList;

/*
 * This class wraps around ViewPager. On SDK versions 3 and below
 * a view flipper which simulates some of the ViewPager behaviors
 * is used instead.
 */

public class ViewPagerWrapper {

    private IViewPagerWrapper mViewPagerWrapper;

    public ViewPagerWrapper(Context context, ArrayList<View> views, IViewPagerWrapper.CustomOnPageChangeListener pageChangeListener) {
        // SDK versions above 3 get the real ViewPager; 3 and below fall back to the ViewFlipper
        // simulation.
        if (SdkHelper.getSdkVersion() > Build.VERSION_CODES.CUPCAKE) {
            mViewPagerWrapper = new RealViewPager(context, views, pageChangeListener);
        } else {
            mViewPagerWrapper = new FakeViewPager(context, views, pageChangeListener);
        }
    }

    /**
     * Returns the container to place in a layout; callers must add it themselves.
     */
    public ViewGroup getView() {
        return mViewPagerWrapper.getView();
    }

    public void selectView(int viewId) {
        mViewPagerWrapper.selectView(viewId);
    }
}
