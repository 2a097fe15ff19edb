/*
 * A CustomActionBarActivity that gives its subclasses the ListActivity calls they make. Each time
 * a layout is set, it takes the list (@android:id/list) and the empty view (@android:id/empty) of
 * that layout and routes a tap on a row to onListItemClick.
 */
package com.mirazo.BackupRestoreCommon;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ActionBarListActivity extends CustomActionBarActivity {
	private ListView mList;

	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			onListItemClick((ListView) parent, view, position, id);
		}
	};

	public ListView getListView() {
		return mList;
	}

	public void setListAdapter(ListAdapter adapter) {
		mList.setAdapter(adapter);
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();

		mList = (ListView) findViewById(android.R.id.list);

		View emptyView = findViewById(android.R.id.empty);
		if (emptyView != null) {
			mList.setEmptyView(emptyView);
		}

		// A subclass that sets its own item click listener replaces this one.
		mList.setOnItemClickListener(mOnItemClickListener);
	}

	protected void onListItemClick(ListView listView, View view, int position, long id) {
	}
}
