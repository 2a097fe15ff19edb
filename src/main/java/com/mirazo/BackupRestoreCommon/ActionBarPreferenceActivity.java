/*
 * A CustomActionBarActivity whose content is the preference fragment its subclass supplies.
 */
package com.mirazo.BackupRestoreCommon;

import android.os.Bundle;
import android.support.v4.preference.PreferenceFragment;

public abstract class ActionBarPreferenceActivity extends CustomActionBarActivity {

	protected abstract PreferenceFragment getPreferenceFragment();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When the screen is recreated (e.g. after a theme change) the fragment manager brings
		// back the fragment it held, so a new one is added only on a first start.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.replace(android.R.id.content, getPreferenceFragment()).commit();
		}
	}
}
