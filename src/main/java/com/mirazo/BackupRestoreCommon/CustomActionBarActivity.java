/*
 * A base activity that applies the light or dark theme from the "use_dark_theme" preference before
 * the activity is created, and records the theme id passed to setTheme. It opens the options menu
 * on key up for the menu key on LGE-brand devices. On destroy it clears the stillExists flag and
 * then calls the registered destroy listeners. It can also restart itself through
 * recreateActivity.
 */
package com.mirazo.BackupRestoreCommon;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;

import com.mirazo.Common.PreferenceHelper;
import com.mirazo.Common.SdkHelper;

import java.util.ArrayList;

public class CustomActionBarActivity extends AppCompatActivity {
	/**
	 * Set to false at the start of onDestroy, before the listeners run, so a listener that calls
	 * stillExists already sees false.
	 */
	private boolean mStillExists = true;
    private int mThemeId;

	public interface ActivityDestroyedListener {
		void performActionsOnParentActivityDestroyed();
	}

	/**
	 * Listeners are called in the order they were added. A listener added twice is called twice,
	 * and each remove call takes out only one occurrence.
	 */
	private ArrayList<ActivityDestroyedListener> mActivityDestroyedListeners = new ArrayList<>();

	public void addActivityDestroyedListener(ActivityDestroyedListener listener) {
		mActivityDestroyedListeners.add(listener);
	}

    
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {

        final boolean handled;
        
        // On LGE devices the menu key is consumed here and handled on key up
        if ((keyCode == KeyEvent.KEYCODE_MENU) && "LGE".equalsIgnoreCase(Build.BRAND)) {
            // The key down is consumed so that the matching key up below can open the menu itself.
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        
        return handled;
    }
    
    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {

        final boolean handled;
        
        if ((keyCode == KeyEvent.KEYCODE_MENU) && "LGE".equalsIgnoreCase(Build.BRAND)) {
            openOptionsMenu();
            handled = true;
        } else {
            handled = super.onKeyUp(keyCode, event);
        }
        
        return handled;
    }

	public void removeActivityDestroyedListener(
			ActivityDestroyedListener listener) {
		mActivityDestroyedListeners.remove(listener);
	}

    @Override
    public void setTheme(int themeId) {
        super.setTheme(themeId);

        // Stored after the call to super, so getThemeId returns the last id passed in, including
        // the one chosen in onCreate.
        mThemeId = themeId;
    }

	public boolean stillExists() {
		return mStillExists;
	}

    protected int getThemeId() {
        return mThemeId;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {

        // Apply theme as per user preference
        if (PreferenceHelper.getBooleanPreference(this, "use_dark_theme")) {
            setTheme(R.style.BackupRestoreAppThemeDark);
        } else {
            setTheme(R.style.BackupRestoreAppThemeLight);
        }

        // The theme is picked before super.onCreate, because setTheme has to run before any views
        // are inflated.
        super.onCreate(savedInstanceState);
    }

	@Override
	protected void onDestroy() {
		mStillExists = false;

		for (int i = 0; i < mActivityDestroyedListeners.size(); i++) {
			mActivityDestroyedListeners.get(i)
					.performActionsOnParentActivityDestroyed();
		}

		// Listeners run before super.onDestroy, while the activity is still valid.
		super.onDestroy();
	}

	@SuppressLint("NewApi")
	protected void recreateActivity() {
		// Below Honeycomb, recreate() is not used: the activity finishes and starts a new instance
		// of its own runtime class with CLEAR_TOP and NEW_TASK.
		if (SdkHelper.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB) {
			this.recreate();
		} else {
			finish();
			Intent intent = new Intent(this, this.getClass());
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}
}
