/*
 * Lists the calls in the current backup file for one contact chosen on another screen. The contact
 * arrives through the static setAddressFilter before this activity starts. onCreate then starts a
 * background thread that runs getCalls, which parses the file and hands control back to the UI
 * thread through showLoadedCalls. That runnable either shows an error dialog or sorts the calls
 * newest first and adds them to the adapter, and in both cases it dismisses the progress dialog
 * opened in onCreate. Long-pressing a row lets the user share its number or copy it to the
 * clipboard.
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
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;

public class CallsDetailsView extends ListActivity {
    /**
     * Static and written from the loader thread; onCreate clears it so an error from an earlier
     * visit does not appear again.
     */
    private static String mErrorMessage;
    private ProgressDialog mProgressDialog = null;
    private ArrayList<CallDetail> mCalls = null;
    private CallsAdapter mAdapter;
    private Runnable viewCalls;
    /**
     * Static so the summary screen can set it before starting this activity; it keeps its value
     * across later launches until it is replaced.
     */
    private static ContactNumbers mAddressFilter = null;
    /**
     * Shared by every row; it formats values as a short date and short time in the default locale.
     */
    private static DateFormat mDateFormat = SimpleDateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

    private final View.OnCreateContextMenuListener mConvListOnCreateContextMenuListener =
            new View.OnCreateContextMenuListener() {
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                    // Entries are added only for a real list row. Their item ids reuse the string
                    // resource ids, and onContextItemSelected switches on those ids.
                    if (info.position > -1) {
                        menu.setHeaderTitle(R.string.call_options);
                        menu.add(0, R.string.menu_share, 0, R.string.menu_share);
                        menu.add(0, R.string.menu_clipboard, 0, R.string.menu_clipboard);
                    }
                }
            };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mErrorMessage = "";

        setContentView(R.layout.details_list);

        // The adapter wraps this list, but getCalls later assigns a new list to mCalls, so rows
        // reach the screen only through mAdapter.add in showLoadedCalls.
        if (mAddressFilter != null) {
            mCalls = new ArrayList<CallDetail>();
            this.mAdapter = new CallsAdapter(this, R.layout.details_row, mCalls);
            setListAdapter(this.mAdapter);

            setTitle(String.format(getString(R.string.conversation_with), mAddressFilter.getNameOrNumber()));

            viewCalls = new Runnable() {
                @Override
                public void run() {
                    getCalls();
                }
            };
            // The parsing runs on its own thread so the screen stays responsive; the progress
            // dialog shown below is dismissed in showLoadedCalls.
            Thread thread = new Thread(null, viewCalls, "MessageViewBackground");
            thread.start();

            mProgressDialog = ProgressDialog.show(this, this.getText(R.string.please_wait), this.getText(R.string.retrieving_calls), true);
        }

        getListView().setOnCreateContextMenuListener(mConvListOnCreateContextMenuListener);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        AdapterView.AdapterContextMenuInfo info;

        try {
            // A menu item that carries no adapter position info is logged and reported as not
            // handled.
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            Common.logError("Bad menuInfo", e);
            return false;
        }

        // Looked up through the list view, so the call matches the row that was long-pressed.
        CallDetail call = (CallDetail) getListView().getItemAtPosition(info.position);

        switch (item.getItemId()) {
            case R.string.menu_share:

                // Sends only the number as plain text and lets the user pick the target app from a
                // chooser.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, call.getNumber());
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, getText(R.string.menu_share)));

                break;

            case R.string.menu_clipboard:
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(call.getNumber());
                Toast.makeText(this, getResources().getText(R.string.message_copied_clipboard), Toast.LENGTH_SHORT).show();
                break;
        }

        return super.onContextItemSelected(item);
    }

    private void getCalls() {
        try {
            mCalls = RestoreProcessor.getCallList(this, Main.getCurrentFileName(), mAddressFilter);
            Common.logDebug("Calls loaded: " + mCalls.size());
        } catch (Exception e) {
            mErrorMessage = (e.getMessage() != null) ? e.getMessage() : e.toString();
        }
        // Posted in both outcomes, so the progress dialog is dismissed whether loading succeeded
        // or failed.
        runOnUiThread(showLoadedCalls);
    }

    private Runnable showLoadedCalls = new Runnable() {
        @Override
        public void run() {
            // An empty message counts as success; getCalls gives every failure a message, the
            // exception's name when it has none.
            if (mErrorMessage != null && mErrorMessage.length() != 0) {
                new AlertDialog.Builder(CallsDetailsView.this)
                        .setIcon(R.drawable.icon)
                        .setTitle(getText(R.string.app_name))
                        .setMessage("Error: " + mErrorMessage)
                        .setPositiveButton(R.string.button_close, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                CallsDetailsView.this.finish();
                            }
                        }).create().show();

                mProgressDialog.dismiss();
            } else {
                if (mCalls != null && mCalls.size() > 0) {
                    // Uses CallDetail.compareTo, so the newest call comes first.
                    Collections.sort(mCalls);
                    int size = mCalls.size();
                    for (int i = 0; i < size; i++) {
                        // Each call is copied into the adapter, which is what makes it appear in
                        // the list.
                        mAdapter.add(mCalls.get(i));
                    }
                    mAdapter.notifyDataSetChanged();
                }
                mProgressDialog.dismiss();
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Must be called before this activity starts; onCreate reads the value once to decide whether
     * to load anything.
     */
    public static void setAddressFilter(ContactNumbers addressFilter) {
        mAddressFilter = addressFilter;
    }

    // Converts the time from seconds to formatted minutes and seconds
    private String formatDuration(long duration) {
        // Seconds are split into whole minutes and a remainder. For example, 125 gives 2 and 5,
        // and 45 gives 0 and 45. Both values go to the call_details_duration_format string.
        long minutes = 0;
        if (duration >= 60) {
            minutes = duration / 60;
            duration = duration - minutes * 60;
        }

        long seconds = duration;
        return getString(R.string.call_details_duration_format,
                minutes,
                seconds);
    }

    private class CallsAdapter extends ArrayAdapter<CallDetail> {
        /**
         * This is the same list that is handed to ArrayAdapter, so calls added through add appear
         * here and positions line up.
         */
        private ArrayList<CallDetail> items;
        private Drawable mDrawableIncoming, mDrawableOutgoing, mDrawableMissed;

        public CallsAdapter(Context context, int textViewResourceId, ArrayList<CallDetail> callDetails) {
            super(context, textViewResourceId, callDetails);
            this.items = callDetails;

            mDrawableIncoming = getResources().getDrawable(R.drawable.ic_call_log_list_incoming_call);
            mDrawableOutgoing = getResources().getDrawable(R.drawable.ic_call_log_list_outgoing_call);
            mDrawableMissed = getResources().getDrawable(R.drawable.ic_call_log_list_missed_call);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // A recycled row is reused when one is given; details_row is inflated only otherwise.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.details_row, null);
            }
            CallDetail call = items.get(position);
            if (call != null) {
                ((TextView) v.findViewById(R.id.details_number)).setText(call.getNumber());
                ((TextView) v.findViewById(R.id.details_date)).setText(mDateFormat.format(call.getDate()));
                ((TextView) v.findViewById(R.id.details_duration)).setText(formatDuration(call.getDuration()));
                ImageView callTypeImage = ((ImageView) v.findViewById(R.id.details_call_type));
                // A None call type clears the icon, so a reused row does not keep its previous one.
                switch (call.getCallType()) {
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
