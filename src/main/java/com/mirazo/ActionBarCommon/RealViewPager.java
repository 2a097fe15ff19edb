/*
 * Adapts the support ViewPager to the shared paging interface: views are handed to a
 * ViewPagerAdapter built from the given list, and page selections reported by the pager are passed
 * on to a replaceable listener. Both selectView and user swipes end up as ViewPager page changes.
 */
package com.mirazo.ActionBarCommon;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/*
wrapper for ViewPager
 */

public class RealViewPager implements IViewPagerWrapper {

    private ViewPager mViewPager;
    private CustomOnPageChangeListener mPageChangeListener;
    private ViewPagerAdapter mViewPagerAdapter;

    public RealViewPager(Context context, ArrayList<View> views, CustomOnPageChangeListener pageChangeListener) {
        mViewPager = new ViewPager(context);
        mViewPagerAdapter = new ViewPagerAdapter(context, views);
        mViewPager.setAdapter(mViewPagerAdapter);
        mPageChangeListener = pageChangeListener;

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int viewId) {
                // The field is read at each event, so a listener set later through
                // setPageChangeListener takes over, and a null listener means selections are
                // ignored.
                if (mPageChangeListener != null) {
                    mPageChangeListener.onPageSelected(viewId);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    public void addView(View view) {
        mViewPagerAdapter.addView(view);
    }

    @Override
    public void setPageChangeListener(CustomOnPageChangeListener pageChangeListener) {
        mPageChangeListener = pageChangeListener;
    }

    public void selectView(int viewId) {
        mViewPager.setCurrentItem(viewId);
    }

    public ViewGroup getView() {
        return mViewPager;
    }
}
