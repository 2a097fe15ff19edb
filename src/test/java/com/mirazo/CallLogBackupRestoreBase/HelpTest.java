/*
 * Starts the Help activity and checks three things: the title carries the version, the web view
 * last loaded the bundled Help.html asset, and that asset opens with '<' as its first byte, so it
 * is there and starts as markup.
 */
package com.mirazo.CallLogBackupRestoreBase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The help screen the menu and the result dialogs open. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

	@Test
	public void showsTheBundledHelpUnderATitleWithTheVersion() throws Exception {
		Help help = Robolectric.buildActivity(Help.class).setup().get();

		assertEquals("Help (version 1.0)", help.getTitle().toString());
		WebView webView = (WebView) help.findViewById(R.id.help_webview);
		assertEquals("file:///android_asset/Help.html", shadowOf(webView).getLastLoadedUrl());
		try (InputStream page = help.getAssets().open("Help.html")) {
			assertEquals('<', page.read());
		}
	}
}
