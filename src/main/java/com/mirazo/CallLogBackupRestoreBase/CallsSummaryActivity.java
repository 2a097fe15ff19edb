/*
 * Lists every contact found in a backup file as one row showing name, call count, last call time
 * and call-type icon, and opens that contact's calls on tap. onCreate takes the backup file from
 * saved state or the intent, attaches an adapter over an empty list and calls refreshView.
 * loadDataFromProvider then replaces mContacts with the processor's contact list, and
 * setupDataInAdapter sorts that list and copies it into the adapter. A context menu restores or
 * removes a contact's calls through CallLogsTaskRunner, or hands the number to dialer, messaging,
 * share or clipboard. Subclasses choose which activity shows the calls.
 */
package com.mirazo.CallLogBackupRestoreBase;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mirazo.BackupRestoreCommon.BackupFile;
import com.mirazo.BackupRestoreCommon.FileOperation;
import com.mirazo.BackupRestoreCommon.IRefreshView;
import com.mirazo.BackupRestoreCommon.ProtectedListActivity;
import com.mirazo.Common.AlertDialogHelper;
import com.mirazo.Common.CustomException;
import com.mirazo.Common.LogHelper;
import com.mirazo.Common.OptionedArrayAdapter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class CallsSummaryActivity extends ProtectedListActivity
        implements IRefreshView {
    private static final String ScrollPositionBundleName = "CallsSummaryActivityScrollPosition";
    /**
     * Shared by all instances and fixed at class load as a short date plus short time in the
     * default locale; it formats each row's last-call time.
     */
    private static DateFormat mDateFormat = SimpleDateFormat.getDateTimeInstance(
            SimpleDateFormat.SHORT, SimpleDateFormat.SHORT);
    private ContactAdapter mAdapter;
    private List<CallContactNumbers> mContacts = null;
    private BackupFile mBackupFile;
    /**
     * Restored first-visible row; only values above 0 cause a scroll in setupDataInAdapter.
     */
    private int mLastScrollPosition = -1;

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // Saved because on recreation onCreate reads only the saved state, not the intent, to find
        // the backup file.
        outState.putSerializable("CurrentBackupFile", mBackupFile);

        // Save position of last displayed item.
        outState.putInt(ScrollPositionBundleName, this.getListView()
                .getFirstVisiblePosition());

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

        // Process contact menu
        final CallContactNumbers contactNumbers = (CallContactNumbers) getListView()
                .getItemAtPosition(menuInfo.position);

        // Item ids are the string resource ids added by the context-menu listener below. Restore
        // hands the selected contact's numbers to performAction.
        if (item.getItemId() == R.string.menu_restore_conversation) {

            CallLogsTaskRunner taskRunner = new CallLogsTaskRunner(this);
            taskRunner.performAction(
                    FileOperation.RestoreConversation,
                    contactNumbers, true, false, null);

        } else if (item.getItemId() == R.string.menu_remove_conversation) {
            // Removal runs only after the user confirms. The task runner is built inside the click
            // handler, is given the contact's numbers first, and receives the activity itself, an
            // IRefreshView, as its last argument.
            AlertDialogHelper.DisplayMessage(this,
                    getString(R.string.confirm_remove_conversation),
                    R.string.button_yes, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog,
                                            int whichButton) {
                            CallLogsTaskRunner taskRunner = new CallLogsTaskRunner(
                                    CallsSummaryActivity.this);
                            taskRunner.setContactNumbers(contactNumbers);
                            taskRunner.performAction(
                                    FileOperation.RemoveConversation,
                                    false, CallsSummaryActivity.this);
                        }
                    }, R.string.button_no, null);
        } else if (item.getItemId() == R.string.menu_dial_number) {
            com.mirazo.BackupRestoreCommon.Common.startDialer(this, contactNumbers.getNumber());

        } else if (item.getItemId() == R.string.menu_send_message) {

            com.mirazo.BackupRestoreCommon.Common.startMessaging(this, contactNumbers.getNumber());
        } else if (item.getItemId() == R.string.menu_share) {

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, contactNumbers.getNumber());
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent,
                    getText(R.string.menu_share)));

        } else if (item.getItemId() == R.string.menu_clipboard) {

            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            clipboard.setText(contactNumbers.getNumber());
            Toast.makeText(this, getResources().getText(R.string.copied_clipboard), Toast.LENGTH_SHORT).show();

        }

        // Every branch, handled or not, reaches this line, so the result returned is always the
        // base class's.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent;

        // Saved state takes precedence; the intent extra is read only on a first launch.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("CurrentBackupFile")) {
                mBackupFile = (BackupFile) savedInstanceState
                        .getSerializable("CurrentBackupFile");
            }

            if (savedInstanceState.containsKey(ScrollPositionBundleName)) {
                mLastScrollPosition = savedInstanceState
                        .getInt(ScrollPositionBundleName);
            }
        } else {
            // Check whether any parameters were sent
            intent = getIntent();

            if (intent != null && intent.hasExtra("CurrentBackupFile")) {
                mBackupFile = (BackupFile) intent
                        .getSerializableExtra("CurrentBackupFile");
            }
        }

        this.setContentView(R.layout.calls_summary_list);
        this.setTitle(R.string.menu_view_conversation);

        // The adapter starts on an empty list so the ListView has an adapter before refreshView
        // runs. mContacts is later replaced by a new list, which is why setupDataInAdapter copies
        // items in rather than relying on this list object.
        mContacts = new ArrayList<CallContactNumbers>();
        mAdapter = new ContactAdapter(this, R.layout.calls_summary_row,
                mContacts);
        this.setListAdapter(mAdapter);

        this.refreshView();

        getListView().setOnCreateContextMenuListener(
                mCallsSummaryListOnCreateContextMenuListener);
    }

    @Override
    protected String getWaitMessage() {
        return getString(R.string.analysing_file);
    }

    @Override
    protected void loadDataFromProvider() throws CustomException {
        // Load all the data.
        mContacts = CallLogsRestoreProcessor.Instance().getContactList(this,
                mBackupFile);
    }

    @Override
    protected void notifyDataSetChanged() {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position,
                                   long id) {
        super.onListItemClick(listView, view, position, id);
        this.openConversation((CallContactNumbers) getListView().getItemAtPosition(position));
    }

    @Override
    protected void setupDataInAdapter() {
        // Cleared first, so a null or empty result leaves no stale rows.
        mAdapter.clear();

        if (mContacts == null || mContacts.size() <= 0) {
            return;
        }

        // Rows follow CallContactNumbers' natural order.
        Collections.sort(mContacts);
        int contactsSize = mContacts.size();
        for (int i = 0; i < contactsSize; i++) {
            mAdapter.add(mContacts.get(i));

        }

        mAdapter.notifyDataSetChanged();

        LogHelper.logDebug("CallsSummary Scroll Position" + mLastScrollPosition);
        // Position 0 is already the top, so only a larger saved index scrolls.
        if (mLastScrollPosition > 0) {
            this.getListView().setSelection(mLastScrollPosition);
        }
    }

    private void openConversation(CallContactNumbers contactNumbers) {
        try {
            // The subclass picks the target activity. The extras use the keys CallsListActivity's
            // onCreate reads, so the calls list opens filtered to this contact and reads the same
            // backup file.
            Intent intent = this.getCallsListActivityIntent();
            intent.putExtra("CallContactNumbers", contactNumbers);
            intent.putExtra("CurrentBackupFile", this.mBackupFile);
            startActivity(intent);
        } catch (Exception e) {
            // Any failure while building or starting the intent is only logged, with an empty tag,
            // and the tap has no other effect.
            Log.e("", e.getMessage());
        }
    }

    protected abstract Intent getCallsListActivityIntent();

    private class ContactAdapter extends OptionedArrayAdapter<CallContactNumbers> {
        /**
         * The three icons are loaded once per adapter and reused for every row.
         */
        private Drawable mDrawableIncoming = CallsSummaryActivity.this.getResources().getDrawable(
                R.drawable.ic_call_log_list_incoming_call);
        private Drawable mDrawableOutgoing = CallsSummaryActivity.this.getResources().getDrawable(
                R.drawable.ic_call_log_list_outgoing_call);
        private Drawable mDrawableMissed = CallsSummaryActivity.this.getResources().getDrawable(
                R.drawable.ic_call_log_list_missed_call);

        public ContactAdapter(Context context, int textViewResourceId,
                              List<CallContactNumbers> items) {
            super(context, textViewResourceId, items);
        }

        @Override
        protected void populateRowView(View viewToPopulate,
                                       CallContactNumbers entity, int position) {
            ViewHolder viewHolder;

            // A row without a tag is freshly inflated, so its child views are looked up once and
            // cached in a ViewHolder stored as the tag; recycled rows reuse that holder.
            if (viewToPopulate.getTag() == null) {
                viewHolder = new ViewHolder();
                viewToPopulate.setTag(viewHolder);

                viewHolder.NameTextView = (TextView) viewToPopulate.findViewById(R.id.calls_summary_contact_name_textview);
                viewHolder.CountTextView = (TextView) viewToPopulate.findViewById(R.id.calls_summary_contact_call_count_textview);
                viewHolder.DateTextView = (TextView) viewToPopulate.findViewById(R.id.calls_summary_contact_call_date_textview);
                viewHolder.CallTypeImageView = (ImageView) viewToPopulate.findViewById(R.id.calls_summary_contact_call_type_imageview);
            } else {
                viewHolder = (ViewHolder) viewToPopulate.getTag();
            }

            viewHolder.NameTextView.setText(entity.getNameAndNumberForHeader());

            // number_of_records is a format string filled with the contact's display count.
            viewHolder.CountTextView.setText(String.format(getString(R.string.number_of_records),
                    entity.getCountForDisplay()));

            // The date and the icon both come from the contact's last call, and getDate's value is
            // passed straight to the shared DateFormat.
            CallDetail lastCall = entity.getLastCallDetail();
            viewHolder.DateTextView.setText(mDateFormat.format(lastCall.getDate()));

            // Call types other than the three listed cases clear the icon, so a recycled row does
            // not keep the previous contact's.
            switch (lastCall.getCallType()) {
                case Common.CALL_TYPE_INCOMING:
                    viewHolder.CallTypeImageView.setImageDrawable(mDrawableIncoming);
                    break;
                case Common.CALL_TYPE_MISSED:
                    viewHolder.CallTypeImageView.setImageDrawable(mDrawableMissed);
                    break;
                case Common.CALL_TYPE_OUTGOING:
                    viewHolder.CallTypeImageView.setImageDrawable(mDrawableOutgoing);
                    break;
                default:
                    viewHolder.CallTypeImageView.setImageDrawable(null);
                    break;
            }
        }

        private class ViewHolder {
            public TextView NameTextView;
            public TextView CountTextView;
            public TextView DateTextView;
            public ImageView CallTypeImageView;
        }
    }

    private final View.OnCreateContextMenuListener mCallsSummaryListOnCreateContextMenuListener = new View.OnCreateContextMenuListener() {
        public void onCreateContextMenu(final ContextMenu menu,
                                        final View view, final ContextMenu.ContextMenuInfo menuInfo) {
            final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // The menu is built only for rows with a valid position. Each entry's id and title are
            // the same string resource, and onContextItemSelected matches on that id.
            if (info.position > -1) {

                menu.setHeaderTitle(R.string.conversation_options);
                menu.add(0, R.string.menu_restore_conversation, 0,
                        R.string.menu_restore_conversation);
                menu.add(0, R.string.menu_remove_conversation, 0,
                        R.string.menu_remove_conversation);
                menu.add(0, R.string.menu_dial_number, 0,
                        R.string.menu_dial_number);
                menu.add(0, R.string.menu_send_message, 0,
                        R.string.menu_send_message);
                menu.add(0, R.string.menu_share, 0,
                        R.string.menu_share);
                menu.add(0, R.string.menu_clipboard, 0,
                        R.string.menu_clipboard);
            }
        }
    };
}
