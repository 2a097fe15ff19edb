/*
 * A list adapter that wraps each subclass row layout in a shared row with an options image, which
 * opens a context menu when clicked. getView builds the wrapper only when no view is recycled. It
 * then hands every row to populateRowView to fill in the item's data.
 */
package com.mirazo.Common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.List;

public abstract class OptionedArrayAdapter<T> extends ArrayAdapter<T>
{
  private LayoutInflater mInflater;
  private int mRowResourceId;

  protected abstract void populateRowView(View rowView, T item, int index);

  public OptionedArrayAdapter(Context context, int rowResourceId, List<T> items)
  {
    super(context, rowResourceId, items);
    mInflater = LayoutInflater.from(context);
    mRowResourceId = rowResourceId;
  }

  private View.OnClickListener mOptionsImageClickLister = new View.OnClickListener()
  {
    @Override
    public void onClick(View v)
    {
      v.showContextMenu();
    }
  };

  public View getView(int index, View rowView, ViewGroup parent)
  {
    View viewToReturn = rowView;

    // Recycled views already hold the inflated stub layout and the click listener, so only new
    // rows are built here.
    if (viewToReturn == null)
    {
      viewToReturn = mInflater.inflate(R.layout.optioned_row_layout, parent, false);

      ViewStub nameViewStub = (ViewStub)viewToReturn.findViewById(R.id.optioned_list_row_viewstub);
      nameViewStub.setLayoutResource(mRowResourceId);
      nameViewStub.inflate();

      ImageView contentMenuImageView = (ImageView)viewToReturn.findViewById(R.id.optioned_list_row_context_menu_imageview);
      contentMenuImageView.setOnClickListener(mOptionsImageClickLister);
    }

    // Runs for new and recycled rows alike, so subclasses must set every field to avoid showing
    // stale values.
    populateRowView(viewToReturn, getItem(index), index);

    return viewToReturn;
  }
}
