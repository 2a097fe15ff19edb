/*
 * Shows the individual calls for one contact's numbers, read from a backup file, in a sortable
 * list with a share, copy and message context menu. onCreate takes the filter, the backup file and
 * an optional target date from saved state or from the launching intent. Only when a filter is
 * present does it build the adapter and call refreshView. loadDataFromProvider fills mCalls, and
 * setupDataInAdapter then sorts that list by the stored preference and copies it into the adapter,
 * so the load must come first. The sort menu flips that shared preference and re-runs the same
 * adapter update.
 */
package com.mirazo.CallLogBackupRestoreBase;

import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.mirazo.BackupRestoreCommon.BackupFile;
import com.mirazo.BackupRestoreCommon.ProtectedListActivity;
import com.mirazo.Common.CustomException;
import com.mirazo.Common.LogHelper;
import com.mirazo.Common.PreferenceHelper;

import java.util.ArrayList;
import java.util.Collections;

public class CallsListActivity extends ProtectedListActivity {
    private CallsAdapter mAdapter;
    /**
     * loadDataFromProvider replaces this list wholesale, so it is a different object from the
     * empty list handed to the adapter in onCreate; rows reach the screen only through
     * updateAdapter's clear-and-add loop.
     */
    private ArrayList<CallDetail> mCalls = null;
    private CallContactNumbers mAddressFilter = null;
    private BackupFile mBackupFile;
    private static final String ScrollPositionBundleName = "CallsListScrollPosition";
    public static final String ScrollToDateBundleName = "CallsListScrollToDate";
    /**
     * First-visible index kept across recreation; -1 and 0 both mean no restore, because
     * updateAdapter only scrolls for values above 0.
     */
    private int mLastScrollPosition = -1;
    /**
     * Timestamp of a call to jump to, taken only from the launching intent; 0 means none, and
     * updateAdapter resets it to 0 after the first match so later re-sorts keep the user's place.
     */
    private long mScrollToDate;

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // Save currentFilter (last one that was displayed for the user).

        if (mAddressFilter == null) {
            // Removing the key keeps a filter from an earlier save from being restored once the
            // current filter is null.
            if (outState.containsKey("CallContactNumbers")) {
                outState.remove("CallContactNumbers");
            }
        } else {
            outState.putSerializable("CallContactNumbers",
                    mAddressFilter);
        }
        outState.putSerializable("CurrentBackupFile", mBackupFile);

        // Save position of last displayed item.
        outState.putInt(ScrollPositionBundleName, this.getListView().getFirstVisiblePosition());
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo;
        try {
            menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            LogHelper.logError("Bad menuInfo", e);
            return false;
        }

        // Process call menu
        CallDetail call = (CallDetail) getListView().getItemAtPosition(
                menuInfo.position);
        // Item ids are the string resource ids the context-menu listener passed to menu.add, so
        // these comparisons match those entries.
        if (item.getItemId() == R.string.menu_share) {

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, call.getNumber());
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent,
                    getText(R.string.menu_share)));

        } else if (item.getItemId() == R.string.menu_clipboard) {

            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            clipboard.setText(call.getNumber());
            Toast.makeText(this, getResources().getText(R.string.copied_clipboard), Toast.LENGTH_SHORT).show();

        } else if (item.getItemId() == R.string.menu_send_message) {
            com.mirazo.BackupRestoreCommon.Common.startMessaging(this, call.getNumber());

        } else {
            // Unrecognised items go to the base class, while the three handled ones return true.
            return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.details_list);

        Intent intent;
        // Saved state wins over the intent, so after recreation the scroll-to-date extra is not
        // read again and the saved first-visible position is used instead.
        if (savedInstanceState != null) {

            if (savedInstanceState.containsKey("CallContactNumbers")) {
                mAddressFilter = (CallContactNumbers) savedInstanceState
                        .getSerializable("CallContactNumbers");
            }

            if (savedInstanceState.containsKey(ScrollPositionBundleName)) {
                mLastScrollPosition = savedInstanceState
                        .getInt(ScrollPositionBundleName);
            }

            if (savedInstanceState.containsKey("CurrentBackupFile")) {
                mBackupFile = (BackupFile) savedInstanceState
                        .getSerializable("CurrentBackupFile");
            }
        } else {

            // Check whether any parameters were sent
            intent = getIntent();
            if (intent != null) {
                if (intent.hasExtra("CallContactNumbers")) {
                    mAddressFilter = (CallContactNumbers) intent
                            .getSerializableExtra("CallContactNumbers");
                }

                if (intent.hasExtra(ScrollToDateBundleName)) {
                    // The Long.MIN_VALUE fallback is never positive, so it can never match a call
                    // in updateAdapter.
                    mScrollToDate = intent.getLongExtra(ScrollToDateBundleName, Long.MIN_VALUE);
                }

                if (intent.hasExtra("CurrentBackupFile")) {
                    mBackupFile = (BackupFile) intent
                            .getSerializableExtra("CurrentBackupFile");
                }
            }
        }

        // Without a filter no adapter is created and nothing is loaded, so the list stays empty.
        if (mAddressFilter != null) {
            mCalls = new ArrayList<CallDetail>();
            mAdapter = new CallsAdapter(this, R.layout.details_row, mCalls);
            this.setListAdapter(mAdapter);

            this.setTitle(mAddressFilter.getNameOrNumber());

            this.refreshView();
        }

        getListView().setOnCreateContextMenuListener(
                mCallListOnCreateContextMenuListener);
    }

    @Override
    protected String getWaitMessage() {
        return getString(R.string.retrieving_calls);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.sort_date, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_sort_date) {
            // Negates the stored flag, for example false (newer first) becomes true (older first);
            // any item, even an unrelated one, returns true.
            this.changeSortOrder(!PreferenceHelper.getBooleanPreference(this,
                    "Sort Message Ascending"));
        }
        return true;
    }

    @Override
    protected void loadDataFromProvider() throws CustomException {
        // Load all the data.
        mCalls = CallLogsRestoreProcessor.Instance().getCallList(this,
                mBackupFile, mAddressFilter);

        LogHelper.logDebug("Calls loaded: " + mCalls.size());
    }

    @Override
    protected void notifyDataSetChanged() {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void setupDataInAdapter() {
        updateAdapter();
    }

    private void changeSortOrder(boolean ascending) {
        // Store new value
        PreferenceHelper.setBooleanPreference(this,
                "Sort Message Ascending", ascending);

        Toast.makeText(this,
                ascending ? R.string.showing_older_first : R.string.showing_newer_first,
                Toast.LENGTH_SHORT).show();

        this.updateAdapter();
    }

    private void updateAdapter() {
        int scrollToDatePosition = 0;
        if (mCalls != null && mCalls.size() > 0) {
            // With the flag set, the list ends in the reverse of CallDetail's natural order;
            // otherwise it stays in natural order.
            if (PreferenceHelper.getBooleanPreference(this,
                    "Sort Message Ascending")) {
                // Yes, we want to sort ascending
                Collections.sort(mCalls);
                Collections.reverse(mCalls);
            } else {
                // No, we want to sort descending.
                Collections.sort(mCalls);
            }

            // Update view with calls.
            mAdapter.clear();
            int callsSize = mCalls.size();

            for (int i = 0; i < callsSize; i++) {
                // The first call whose date equals mScrollToDate gives the jump index. A match at
                // index 12 selects row 12, while a match at index 0 leaves the index at 0 and
                // falls back to mLastScrollPosition.
                if (mScrollToDate > 0 && mCalls.get(i).getDate() == mScrollToDate) {
                    scrollToDatePosition = i;
                    mScrollToDate = 0;
                }
                mAdapter.add(mCalls.get(i));
            }
        }

        // mAdapter is null when onCreate had no filter, and in that case the notify and scroll are
        // skipped.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();

            // A pending date jump takes precedence over the restored scroll position.
            if (scrollToDatePosition > 0) {
                this.getListView().setSelection(scrollToDatePosition);
            } else if (mLastScrollPosition > 0) {
                this.getListView().setSelection(mLastScrollPosition);
            }
        }
    }

    private final View.OnCreateContextMenuListener mCallListOnCreateContextMenuListener = new View.OnCreateContextMenuListener() {
        public void onCreateContextMenu(final ContextMenu menu,
                                        final View view, final ContextMenu.ContextMenuInfo menuInfo) {
            final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // Only rows with a real list position get the menu entries.
            if (info.position > -1) {

                menu.setHeaderTitle(R.string.call_options);
                menu.add(0, R.string.menu_share, 0, R.string.menu_share);
                menu.add(0, R.string.menu_clipboard, 0, R.string.menu_clipboard);

                menu.add(0, R.string.menu_send_message, 0,
                        R.string.menu_send_message);
            }
        }
    };
}
