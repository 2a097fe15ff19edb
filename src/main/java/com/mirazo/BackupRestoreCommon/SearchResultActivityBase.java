package com.mirazo.BackupRestoreCommon;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ListView;

/**
 * Base for search result lists. Subclasses supply the context menu and any startup work; the
 * search text comes from the launching intent's SearchText extra.
 */
public abstract class SearchResultActivityBase extends ProtectedListActivity {
	public static final String SearchTextExtra = "SearchText";

	protected static final int MaxSearchResults = 500;
	private String mSearchText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mErrorMessage = "";

		setContentView(R.layout.search_results);
		setTitle(R.string.search_results);

		// Let child classes add additional controls
		addAdditionalControls();

		// Null when the intent carries no SearchText extra; subclasses read it through
		// getSearchText() and must handle null.
		mSearchText = getIntent().getStringExtra(SearchTextExtra);

		// Runs after addAdditionalControls() and after mSearchText is read, so subclasses can rely
		// on both here.
		PerformActionsOnCreation();

		// Re-populate the list
		refreshView();

		// Set the context menu for the list
        getListView().setOnCreateContextMenuListener(getContextMenuListener());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.sort_date, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected String getWaitMessage() {
		return getString(R.string.analysing_file);
	}

	// This method needs to be implemented by derived classes to perform any
	// specific actions when the form is created
	protected abstract void PerformActionsOnCreation();

	// This method can be overridden by derived classes to add any additional
	// controls to the form
	protected void addAdditionalControls() {
	}

	// This method needs to be implemented by derived classes to get the
	// context menu specific to the activity
	abstract protected View.OnCreateContextMenuListener getContextMenuListener();

	/**
	 * A tap opens the same context menu as a long press, so every item action lives in the context
	 * menu.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		v.showContextMenu();
	}

	protected String getSearchText() {
		return mSearchText;
	}
}
