/*
 * Shows the language names. On a tap it asks for confirmation, stores the matching language code
 * and name as preferences, updates the app language, and ends the process so the choice takes
 * effect on the next start.
 */
package com.mirazo.BackupRestoreCommon;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.mirazo.Common.AlertDialogHelper;
import com.mirazo.Common.LanguageHelper;
import com.mirazo.Common.PreferenceHelper;

public class LanguageSelectionActivity extends ActionBarListActivity {
    private String[] mLanguageNames;
    private String[] mLanguageCodes;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.language_selection_activity);
        this.setTitle(R.string.change_app_language);

        mLanguageNames = getResources().getStringArray(R.array.language_names);
        // The two arrays are matched by index: the tapped position picks both the name and the
        // code, so they must have the same length and order.
        mLanguageCodes = getResources().getStringArray(R.array.language_codes);

        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mLanguageNames));
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);

        final String languageName = mLanguageNames[position];
        final String languageCode = mLanguageCodes[position];

        AlertDialogHelper.DisplayMessage(this, String.format(getString(R.string.confirm_change_language), languageName), R.string.button_yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        changeAppLanguage(languageCode, languageName);
                    }
                }, R.string.button_no, null);
    }

    private void changeAppLanguage(String languageCode, String languageName) {
        // Store the language preference so it can be loaded the next time app is started
        PreferenceHelper.setStringPreference(this, "selected_language", languageCode);
        // Both values are saved before the exit below, so they survive the process ending.
        PreferenceHelper.setStringPreference(this, "selected_language_name", languageName);

        // Language preference stored. Now exit the app so the new language is loaded on next start.
        LanguageHelper.updateAppLanguage(this, this.getBaseContext().getResources(), true);
        // Ends the process at once; nothing after this call runs.
        System.exit(0);
    }
}
