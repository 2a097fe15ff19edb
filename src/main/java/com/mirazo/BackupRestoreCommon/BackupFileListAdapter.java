/*
 * Shows backup files and folders in the rows of the file lists (file_list_item_single,
 * file_list_item_multiple, list_item_multiple: a CheckedTextView @android:id/text1 and the
 * details TextView file_list_item_details). A folder shows its name ending in "/" and no details;
 * a file shows its name and, when the adapter is asked to, its size, record count and date. Each
 * row is wrapped so the list checks and unchecks it as it does its own rows.
 */
package com.mirazo.BackupRestoreCommon;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

public class BackupFileListAdapter extends ArrayAdapter<BackupFile> {
	private static final DateFormat mDateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

	private LayoutInflater mInflater;
	private int mRowResourceId;
	private boolean mShowDetails;

	public BackupFileListAdapter(Context context, int rowResourceId, List<BackupFile> files, boolean showDetails) {
		super(context, rowResourceId, files);
		mInflater = LayoutInflater.from(context);
		mRowResourceId = rowResourceId;
		mShowDetails = showDetails;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CheckableRow row = (CheckableRow) convertView;

		if (row == null) {
			row = new CheckableRow(getContext(), mInflater.inflate(mRowResourceId, parent, false));
		}

		BackupFile file = getItem(position);

		if (file.isFolder()) {
			row.NameTextView.setText(file.getFileName() + "/");
			row.DetailsTextView.setVisibility(View.GONE);
		} else {
			row.NameTextView.setText(file.getFileName());

			if (mShowDetails) {
				row.DetailsTextView.setText(file.getFileSize() + ", " + file.getRecordsCount() + ", "
						+ mDateFormat.format(new Date(file.getLastModified())));
				row.DetailsTextView.setVisibility(View.VISIBLE);
			} else {
				row.DetailsTextView.setVisibility(View.GONE);
			}
		}

		return row;
	}

	/**
	 * The list checks a row only when the row itself is Checkable, so the inflated row is held in
	 * one that passes the checked state to its CheckedTextView.
	 */
	private static class CheckableRow extends FrameLayout implements Checkable {
		public CheckedTextView NameTextView;
		public TextView DetailsTextView;

		public CheckableRow(Context context, View row) {
			super(context);
			addView(row);
			NameTextView = (CheckedTextView) row.findViewById(android.R.id.text1);
			DetailsTextView = (TextView) row.findViewById(R.id.file_list_item_details);
		}

		public boolean isChecked() {
			return NameTextView.isChecked();
		}

		public void setChecked(boolean checked) {
			NameTextView.setChecked(checked);
		}

		public void toggle() {
			NameTextView.toggle();
		}
	}
}
