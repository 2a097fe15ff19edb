/*
 * Inflates the common layout alert_with_checkbox through the app and finds its checkbox by its
 * common id, then checks that the common app_name id names the app's own app_name entry, so the
 * common R ids match the app's resources.
 */
package com.mirazo.Common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcePipelineTest {

	@Test
	public void givenCommonIdsResolveThroughTheAppResources() {
		Application app = RuntimeEnvironment.getApplication();
		View view = LayoutInflater.from(app).inflate(R.layout.alert_with_checkbox, null);
		assertNotNull(view.findViewById(R.id.alert_with_checkbox_checkbox));
		assertEquals("app_name", app.getResources().getResourceEntryName(R.string.app_name));
	}
}
