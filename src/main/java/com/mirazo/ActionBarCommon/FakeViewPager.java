/*
 * Shows one view at a time in a ViewFlipper and slides between them, giving paging without swipe
 * gestures. The constructor adds the given views as children in list order, so a view's list index
 * is its child index for selectView. selectView picks the slide direction by comparing the target
 * index with the last one shown. Page change listeners are accepted but never called.
 */
package com.mirazo.ActionBarCommon;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import java.util.ArrayList;

/*
View Flipper that simulates a ViewPager
 */

public class FakeViewPager implements IViewPagerWrapper {

    private ViewFlipper mViewFlipper;
    /**
     * Starts at -1 so the first selectView call, for any index of 0 or more, takes the
     * slide-from-right branch.
     */
    private int mCurrentViewId = -1;
    private Animation mSlideInLeftAnimation;
    private Animation mSlideInRightAnimation;
    private Animation mSlideOutLeftAnimation;
    private Animation mSlideOutRightAnimation;
    private ArrayList<View> mViews;

    public FakeViewPager(Context context, ArrayList<View> views, CustomOnPageChangeListener pageChangeListener) {
        mViewFlipper = new ViewFlipper(context);

        // Keeps the caller's list object itself, so addView also appends to that list.
        mViews = views;

        mSlideInLeftAnimation = AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left);
        mSlideInRightAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_right);
        mSlideOutLeftAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_out_left);
        mSlideOutRightAnimation = AnimationUtils.loadAnimation(context, android.R.anim.slide_out_right);

        for (int viewIndex = 0; viewIndex < views.size(); viewIndex++) {
            mViewFlipper.addView(views.get(viewIndex));
        }
    }

    @Override
    public void addView(View view) {
        mViews.add(view);
        mViewFlipper.addView(view);
    }

    @Override
    public void setPageChangeListener(CustomOnPageChangeListener pageChangeListener) {
        // no-op for FakeViewPager as this is not supported
    }

    public void selectView(int viewId) {
        if (viewId != mCurrentViewId) {
            // Moving forward, for example from 1 to 3, brings the new view in from the right and
            // pushes the old one out to the left; moving back reverses both.
            if (mCurrentViewId < viewId) {
                mViewFlipper.setInAnimation(mSlideInRightAnimation);
                mViewFlipper.setOutAnimation(mSlideOutLeftAnimation);
            } else {
                mViewFlipper.setInAnimation(mSlideInLeftAnimation);
                mViewFlipper.setOutAnimation(mSlideOutRightAnimation);
            }

            mViewFlipper.setDisplayedChild(viewId);
            mCurrentViewId = viewId;
        }
    }

    public ViewGroup getView() {
        return mViewFlipper;
    }
}
