/*
 * Shows one row per contact found in the current backup file and opens that contact's calls when a
 * row is tapped. onCreate sets up an empty adapter, starts a background thread running getContacts
 * and shows a progress dialog. getContacts then posts showLoadedContacts to the UI thread, which
 * shows either an error dialog or the sorted contacts. Tapping a row hands the contact to
 * CallsDetailsView through its static setAddressFilter and starts that activity.
 */
package com.mirazo.CallLogBackupRestore;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;

public class CallsSummaryView extends ListActivity {
	/**
	 * Static and set on the loader thread; each onCreate clears it so only the current load's
	 * error is shown.
	 */
	private static String mErrorMessage;
	private ProgressDialog mProgressDialog = null;
	private ArrayList<ContactNumbers> mContacts = null;
	private ContactAdapter mAdapter;
	private Runnable viewContacts;
	private static DateFormat mDateFormat = SimpleDateFormat.getDateTimeInstance(
			DateFormat.SHORT, DateFormat.SHORT);

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mErrorMessage = "";

		setContentView(R.layout.summary_list);

		mContacts = new ArrayList<ContactNumbers>();
		this.mAdapter = new ContactAdapter(this, R.layout.summary_row, mContacts);
		setListAdapter(this.mAdapter);

		viewContacts = new Runnable() {
			@Override
			public void run() {
				getContacts();
			}
		};
		// Parsing the file runs on a background thread while the progress dialog is showing;
		// showLoadedContacts fills the list on the UI thread.
		Thread thread = new Thread(null, viewContacts, "ContactViewBackground");
		thread.start();

		mProgressDialog = ProgressDialog.show(this,
				this.getText(R.string.please_wait),
				this.getText(R.string.analyzing_file), true);

	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The item is taken from the list view at the tapped position, so it is the contact shown
		// in that row.
		openConversation((ContactNumbers) getListView()
				.getItemAtPosition(position));
	}

	private void getContacts() {
		try {
			// The list assigned here is a new object and is not the one wrapped by the adapter;
			// its items are copied over in showLoadedContacts.
			mContacts = (ArrayList<ContactNumbers>) RestoreProcessor.getContactList(
					this, Main.getCurrentFileName());
			Common.logDebug("Contacts loaded: " + mContacts.size());
		} catch (Exception e) {
			// A null message would read as success in showLoadedContacts, so the exception's own
			// text is used instead.
			mErrorMessage = (e.getMessage() != null) ? e.getMessage() : e.toString();
		}
		// Posted after both success and failure, so the progress dialog is dismissed either way.
		runOnUiThread(showLoadedContacts);
	}

	private Runnable showLoadedContacts = new Runnable() {
		@Override
		public void run() {
			if (mErrorMessage != null && mErrorMessage.length() != 0) {
				new AlertDialog.Builder(CallsSummaryView.this)
						.setIcon(R.drawable.icon)
						.setTitle(getText(R.string.app_name))
						.setMessage("Error: " + mErrorMessage)
						.setPositiveButton(R.string.button_close,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
										CallsSummaryView.this.finish();
									}
								}).create().show();

				mProgressDialog.dismiss();
			} else {
				if (mContacts != null && mContacts.size() > 0) {
					// The order comes from the compareTo of ContactNumbers.
					Collections.sort(mContacts);
					int size = mContacts.size();
					for (int i = 0; i < size; i++) {
						// Each contact is copied into the adapter, which is what puts it on
						// screen.
						mAdapter.add(mContacts.get(i));
					}
					mAdapter.notifyDataSetChanged();
				}
				mProgressDialog.dismiss();
				mAdapter.notifyDataSetChanged();
			}
		}
	};

	private void openConversation(ContactNumbers contactNumbers) {
		try {
			// The filter is set before startActivity because CallsDetailsView reads it in its
			// onCreate.
			CallsDetailsView.setAddressFilter(contactNumbers);
			startActivity(new Intent(this, CallsDetailsView.class));
		} catch (Exception ex) {
			// Show error
			Log.e("", ex.getMessage());
		}
	}

	private class ContactAdapter extends ArrayAdapter<ContactNumbers> {
		private ArrayList<ContactNumbers> items;
		private Drawable mDrawableIncoming,mDrawableOutgoing,mDrawableMissed;
		public ContactAdapter(Context context, int textViewResourceId,
				ArrayList<ContactNumbers> contacts) {
			super(context, textViewResourceId, contacts);
			// This is the same list as the adapter's backing list, so contacts added with add are
			// found here by position.
			this.items = contacts;
			
			mDrawableIncoming = getResources().getDrawable(R.drawable.ic_call_log_list_incoming_call);
			mDrawableOutgoing = getResources().getDrawable(R.drawable.ic_call_log_list_outgoing_call);
			mDrawableMissed = getResources().getDrawable(R.drawable.ic_call_log_list_missed_call);			
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflated only when no recycled row is supplied.
				v = vi.inflate(R.layout.summary_row, null);
			}
			ContactNumbers contactNumbers = items.get(position);
			if (contactNumbers != null) {
				((TextView) v.findViewById(R.id.contact_number)).setText(contactNumbers.getNumber());
				((TextView) v.findViewById(R.id.contact_name)).setText(contactNumbers.getName());
				((TextView) v.findViewById(R.id.contact_call_count)).setText("(" + contactNumbers.getCount() + ")");
				
				
				// The date and icon shown for the contact come from the call returned by
				// getLastCallDetail.
				CallDetail lastCall = contactNumbers.getLastCallDetail();
				((TextView) v.findViewById(R.id.contact_call_date)).setText(mDateFormat.format(lastCall.getDate()));
				ImageView callTypeImage = ((ImageView)v.findViewById(R.id.contact_call_type));
				
				// A None call type clears the icon, so a recycled row does not keep the icon it
				// had before.
				switch(lastCall.getCallType())
				{
				case Incoming:
					callTypeImage.setImageDrawable(mDrawableIncoming);
					break;
				case Outgoing:
					callTypeImage.setImageDrawable(mDrawableOutgoing);
					break;
				case Missed:
					callTypeImage.setImageDrawable(mDrawableMissed);
					break;					
				default:
					callTypeImage.setImageDrawable(null);
					break;
				}				
			}
			return v;
		}
	}
}
