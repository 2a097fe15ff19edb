/*
 * Shows the help screen. The title is the help_title format filled with an empty string and the
 * app version, and a WebView displays the bundled Help.html asset.
 */
package com.mirazo.CallLogBackupRestoreBase;

import android.os.Bundle;
import android.webkit.WebView;

import com.mirazo.BackupRestoreCommon.CustomActionBarActivity;
import com.mirazo.Common.ApplicationHelper;

public class Help extends CustomActionBarActivity {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.help);

        // Set title (add version to it).
        this.setTitle(String.format(getString(R.string.help_title), "",
                ApplicationHelper.getVersion(this)));

        WebView webView = (WebView) findViewById(R.id.help_webview);
        // Load Instructions from Asset
        webView.loadUrl("file:///android_asset/Help.html");
    }
}
