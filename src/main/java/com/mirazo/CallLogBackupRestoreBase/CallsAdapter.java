/*
 * Binds CallDetail items to list rows, and each row shows the number, a short date and time, a
 * minutes-and-seconds duration and a call-type icon. The three icons are loaded once in the
 * constructor and shared by all rows. Each row's child views are cached in a ViewHolder, stored as
 * the view's tag, so a recycled row skips the findViewById lookups.
 */
package com.mirazo.CallLogBackupRestoreBase;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.provider.CallLog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirazo.Common.OptionedArrayAdapter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class CallsAdapter extends OptionedArrayAdapter<CallDetail> {
    /**
     * Built once per class with the short date style and short time style of the locale that was
     * current when the class loaded.
     */
    private static final DateFormat mDateFormat = SimpleDateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

    private Drawable mDrawableIncoming;
    private Drawable mDrawableMissed;
    private Drawable mDrawableOutgoing;

    private class ViewHolder {
        public TextView DateTextView;
        public TextView DurationTextView;
        public TextView NumberTextView;
        public ImageView CallTypeImageView;
    }

    public CallsAdapter(Context context, int textViewResourceId, ArrayList<CallDetail> items) {
        super(context, textViewResourceId, items);
        Resources resources = context.getResources();
        mDrawableIncoming = resources.getDrawable(R.drawable.ic_call_log_list_incoming_call);
        mDrawableOutgoing = resources.getDrawable(R.drawable.ic_call_log_list_outgoing_call);
        mDrawableMissed = resources.getDrawable(R.drawable.ic_call_log_list_missed_call);
    }

    @Override
    protected void populateRowView(View viewToPopulate, CallDetail call, @SuppressWarnings("UnusedParameters") int position) {
        ViewHolder viewHolder;
        // A null tag marks a row that was never populated, so its views are looked up once and
        // cached. Later uses of the same view reuse the cached holder.
        if (viewToPopulate.getTag() == null) {
            viewHolder = new ViewHolder();
            viewToPopulate.setTag(viewHolder);
            viewHolder.NumberTextView = (TextView) viewToPopulate.findViewById(R.id.details_number);
            viewHolder.DateTextView = (TextView) viewToPopulate.findViewById(R.id.details_date);
            viewHolder.DurationTextView = (TextView) viewToPopulate.findViewById(R.id.details_duration);
            viewHolder.CallTypeImageView = (ImageView) viewToPopulate.findViewById(R.id.details_call_type);
        } else {
            viewHolder = (ViewHolder) viewToPopulate.getTag();
        }
        viewHolder.DurationTextView.setText(formatDuration(call.getDuration()));
        viewHolder.NumberTextView.setText(call.getNumber());
        viewHolder.DateTextView.setText(mDateFormat.format(call.getDate()));

        // Any other call type clears the icon, so a recycled row does not show the previous
        // call's icon.
        switch (call.getCallType()) {
            case CallLog.Calls.INCOMING_TYPE:
                viewHolder.CallTypeImageView.setImageDrawable(mDrawableIncoming);
                break;
            case CallLog.Calls.OUTGOING_TYPE:
                viewHolder.CallTypeImageView.setImageDrawable(mDrawableOutgoing);
                break;
            case CallLog.Calls.MISSED_TYPE:
                viewHolder.CallTypeImageView.setImageDrawable(mDrawableMissed);
                break;
            default:
                viewHolder.CallTypeImageView.setImageDrawable(null);
                break;
        }
    }

    /**
     * Treats duration as whole seconds and splits it into minutes and leftover seconds before
     * handing both to the format resource. For example, 125 gives 2 and 5, and anything under 60
     * keeps minutes at 0.
     */
    private String formatDuration(long duration) {
        long minutes = 0;
        if (duration >= 60) {
            minutes = duration / 60;
            duration = duration - (minutes * 60);
        }
        long seconds = duration;

        return getContext().getString(R.string.call_details_duration_format, minutes, seconds);
    }
}
