/*
 * Common contract for the paged containers: views are added in order, picked by index through
 * selectView, and displayed via the ViewGroup from getView.
 */
package com.mirazo.ActionBarCommon;

import android.view.View;
import android.view.ViewGroup;

/*
interface we share between the two ViewPager implementations
 */

public interface IViewPagerWrapper {

    interface CustomOnPageChangeListener {
        void onPageSelected(int viewId);
    }

    void addView(View view);

    void setPageChangeListener(CustomOnPageChangeListener pageChangeListener);

    void selectView(int viewId);

    ViewGroup getView();
}
