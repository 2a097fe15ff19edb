package com.mirazo.ActionBarCommon;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewConfiguration;

/*
wrapper for ICS features we want to use
 */

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class ActionBarHelperICS extends ActionBarHelperHoneycomb {

    protected ActionBarHelperICS(Activity activity) {
        super(activity);
    }

    protected Context getActionBarThemedContext() {
        return mActivity.getActionBar().getThemedContext();
    }

    /**
     * Title display is turned off and a custom view is set in its place; these run before the
     * superclass onPostCreate.
     */
    public void onPostCreate(Bundle savedInstanceState) {
        ActionBar actionBar = mActivity.getActionBar();

        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);

        // Uses the deprecated single-argument getDrawable, which picks up the activity's current
        // theme implicitly.
        actionBar.setIcon(mActivity.getResources().getDrawable(R.drawable.ic_home));

        actionBar.setCustomView(R.layout.action_bar_compat_title_layout);

        super.onPostCreate(savedInstanceState);
    }

    /**
     * Only adds an overflow item when a hardware menu key exists and the menu holds more than one
     * item; with zero or one item nothing is added.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // If the device has a hardware menu button (a physical button, not the soft menu icon
        // that appears in the ActionBar when there is not enough room to display all the menu
        // items), then we will add a "Overflow" icon to the ActionBar that allows users to access
        // any menu items that were not displayed in the ActionBar. This allows access to the menu
        // items that have falled off the end.
        if (ViewConfiguration.get(mActivity).hasPermanentMenuKey() && menu.size() > 1) {
            // Item id, group and order are all 0; any other item added with id 0 will share this
            // id.
            MenuItem moreItem = menu.add(0, 0, 0, "");
            moreItem.setIcon(R.drawable.ic_menu_overflow);
            moreItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

            moreItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    // Opening the options menu is posted back to the UI thread from a separate
                    // thread, so it runs after this click handler has returned rather than inside
                    // it.
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {

                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.openOptionsMenu();
                                }
                            });
                        }
                    };

                    // create a new thread from our runnable and start it
                    Thread thread = new Thread(null, runnable, "optionsMenuRunnable");
                    thread.start();

                    // Returning true consumes the click so no further handling of the overflow
                    // item follows.
                    return true;
                }
            });

        }

        // The overflow item is added before the superclass runs, so the superclass sees it as part
        // of the menu.
        return super.onCreateOptionsMenu(menu);
    }
}
