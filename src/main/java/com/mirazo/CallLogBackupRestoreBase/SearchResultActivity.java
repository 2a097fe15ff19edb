/*
 * Call search results screen. PerformActionsOnCreation creates an empty list and its CallsAdapter,
 * loadDataFromProvider fetches up to 500 matches from CallLogsRestoreProcessor, and
 * setupDataInAdapter sorts them and copies them into the adapter. setupDataInAdapter reads both
 * mCallDetails and mAdapter, so it relies on PerformActionsOnCreation having run first. Each row
 * has a context menu to open the call in a list screen, copy the number, dial it or message it;
 * subclasses supply that list screen's intent.
 */
package com.mirazo.CallLogBackupRestoreBase;

import android.content.ClipboardManager;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.mirazo.BackupRestoreCommon.BackupContact;
import com.mirazo.BackupRestoreCommon.ContactsHelper;
import com.mirazo.BackupRestoreCommon.SearchResultActivityBase;
import com.mirazo.Common.CustomException;
import com.mirazo.Common.LogHelper;
import com.mirazo.Common.PreferenceHelper;

import java.util.ArrayList;
import java.util.Collections;

public abstract class SearchResultActivity extends SearchResultActivityBase {
	private ArrayList<CallDetail> mCallDetails = null;
	private CallsAdapter mAdapter;

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean returnVal = true;

		AdapterView.AdapterContextMenuInfo info;
		try {
			// If the menu info is not adapter info, the cast fails and the error is logged;
			// returning false leaves the item unhandled.
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			LogHelper.logError("Bad menuInfo", e);
			return false;
		}

		CallDetail callDetail = (CallDetail) getListView().getItemAtPosition(info.position);

		// Menu item ids are the string resource ids used when the context menu is built below.
		if (item.getItemId() == R.string.menu_view_conversation) {
			openCallDetails(callDetail);
		} else if (item.getItemId() == R.string.menu_clipboard) {
			ClipboardManager clipboard = (ClipboardManager) this.getSystemService(CLIPBOARD_SERVICE);
			clipboard.setText(callDetail.getNumber());
			Toast.makeText(this, getResources().getText(R.string.copied_clipboard),
					Toast.LENGTH_SHORT).show();
		} else if (item.getItemId() == R.string.menu_dial_number) {
			com.mirazo.BackupRestoreCommon.Common.startDialer(this, callDetail.getNumber());
		} else if (item.getItemId() == R.string.menu_send_message) {
			com.mirazo.BackupRestoreCommon.Common.startMessaging(this, callDetail.getNumber());
		} else {
			returnVal = super.onContextItemSelected(item);
		}
		return returnVal;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_sort_date) {
			// Flips the stored order flag and re-sorts the results already loaded.
			changeSortOrder(!PreferenceHelper.getBooleanPreference(this, PreferenceKeys.SortMessageAscending));
		}
		return true;
	}

	@Override
	protected View.OnCreateContextMenuListener getContextMenuListener() {
		return mConvListOnCreateContextMenuListener;
	}

	@Override
	protected void loadDataFromProvider() throws CustomException {
		// This replaces the list the adapter was built on, so rows come only from the copy made in
		// setupDataInAdapter.
		mCallDetails = CallLogsRestoreProcessor.Instance().searchCalls(this, 
				getSearchText(), MaxSearchResults);
	}

	@Override
	protected void notifyDataSetChanged() {
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void PerformActionsOnCreation() {
		mCallDetails = new ArrayList<>();

		mAdapter = new CallsAdapter(this, R.layout.details_row, mCallDetails);
		setListAdapter(mAdapter);
	}

	@Override
	protected void setupDataInAdapter() {
		// Only the entry at index 500 is removed: a list of 501 becomes 500, and a toast reports
		// the limit.
		if (mCallDetails.size() > MaxSearchResults) {
			mCallDetails.remove(MaxSearchResults);
			Toast.makeText(this,
					String.format(getString(R.string.results_truncated), MaxSearchResults,
							MaxSearchResults), Toast.LENGTH_SHORT).show();
		}

		if (mCallDetails != null && mCallDetails.size() > 0) {
			// True gives the reverse of CallDetail's natural order; false gives the natural order.
			if (PreferenceHelper.getBooleanPreference(this, PreferenceKeys.SortMessageAscending)) {
				Collections.sort(mCallDetails);
				Collections.reverse(mCallDetails);
			} else {
				Collections.sort(mCallDetails);
			}
			// The adapter is cleared before refilling, so repeated calls, such as after a sort
			// change, don't add rows twice.
			mAdapter.clear();
			int count = mCallDetails.size();
			for (int i = 0; i < count; i++) {
				mAdapter.add(mCallDetails.get(i));
			}
		}

		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	private void changeSortOrder(boolean ascending) {
		PreferenceHelper.setBooleanPreference(this, PreferenceKeys.SortMessageAscending, ascending);
		Toast.makeText(this, ascending ? R.string.showing_older_first : R.string.showing_newer_first,
				Toast.LENGTH_SHORT).show();

		// The results are re-sorted from memory without a new search.
		setupDataInAdapter();
	}

	protected abstract Intent getCallsListActivityIntent();

	private void openCallDetails(CallDetail callDetail) {
		// The list screen gets a one-number CallContactNumbers, named after the contact found for
		// that number.
		CallContactNumbers contactsNumbers = new CallContactNumbers();
		contactsNumbers.addNumber(callDetail.getNumber());

		BackupContact contact = ContactsHelper.getContactForNumber(this, 
				callDetail.getNumber(), false);
		contactsNumbers.setName(contact.getName());
		contactsNumbers.preparePartialMatches();

		try {
			Intent intent = getCallsListActivityIntent();

			// These extra names are what the activity from getCallsListActivityIntent receives.
			intent.putExtra("CallContactNumbers", contactsNumbers);
			intent.putExtra("CallsListScrollToDate", callDetail.getDate());
			intent.putExtra("CurrentBackupFile", callDetail.getBackupFile());

			startActivity(intent);
		} catch (Exception ex) {
			LogHelper.logError("Could not open callDetails", ex);
		}
	}

	private final View.OnCreateContextMenuListener mConvListOnCreateContextMenuListener = new View.OnCreateContextMenuListener() {
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {

			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			// Items are added only when the press maps to a row position of 0 or more.
			if (info.position > -1) {
				menu.setHeaderTitle(R.string.call_options);
				menu.add(Menu.NONE, R.string.menu_view_conversation, Menu.NONE,
						R.string.menu_view_conversation);
				menu.add(Menu.NONE, R.string.menu_clipboard, Menu.NONE, R.string.menu_clipboard);
				menu.add(Menu.NONE, R.string.menu_dial_number, Menu.NONE, R.string.menu_dial_number);
				menu.add(Menu.NONE, R.string.menu_send_message, Menu.NONE,
						R.string.menu_send_message);
			}
		}
	};
}
