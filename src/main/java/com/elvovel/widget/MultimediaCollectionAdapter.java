/*
 * Fills a grid of thumbnail cells from a JSON array, one image view per item, loading each picture
 * with Picasso and falling back to an empty drawable. It also calls an optional listener whenever
 * the first or last position is drawn.
 */
package com.elvovel.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.elvovel.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import es.projectfarm.android.widget.JSONArrayAdapter;
import es.projectfarm.android.widget.SquaredImageView;

import org.json.JSONObject;

public class MultimediaCollectionAdapter extends JSONArrayAdapter
{
  private class ViewHolder
  {
    String thumbnailURL = null;
    ImageView imageView;
  }

  private Context context;
  private OnAdapterBoundsListener onAdapterBoundsListener;

  /**
   * This context is the one handed to Picasso; the cells themselves are built with the parent's
   * context in getView.
   */
  public MultimediaCollectionAdapter(Context context)
  {
    this.context = context;
  }

  public void setOnAdapterBoundsListener(OnAdapterBoundsListener onAdapterBoundsListener)
  {
    this.onAdapterBoundsListener = onAdapterBoundsListener;
  }

  @Override
  public View getView(int position, View view, ViewGroup parent)
  {
    final ViewHolder viewHolder;

    if (view == null)
    {
      Context context = parent.getContext();
      viewHolder = new ViewHolder();
      viewHolder.imageView = new SquaredImageView(context);
      // The width follows the grid column, and the height is left to the view itself.
      viewHolder.imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
      viewHolder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
      // The image view is the whole cell, so its tag carries the holder for reuse.
      view = viewHolder.imageView;
      view.setTag(viewHolder);
    }
    else
    {
      viewHolder = (ViewHolder) view.getTag();
    }

    JSONObject object = this.getArray().optJSONObject(position);
    viewHolder.thumbnailURL = object.optString("thumbnail");
    // No load starts for an empty or "null" thumbnail URL; the cell then shows the empty image.
    if(viewHolder.thumbnailURL != null && !viewHolder.thumbnailURL.equalsIgnoreCase("") && !viewHolder.thumbnailURL.equalsIgnoreCase("null")){
    Picasso.with(this.context).load(viewHolder.thumbnailURL).error(R.drawable.empty).placeholder(R.drawable.empty).into(viewHolder.imageView, new Callback()
    {
      @Override
      public void onSuccess()
      {
      }

      @Override
      public void onError()
      {
        viewHolder.imageView.setImageResource(R.drawable.empty);
      }
    });
    }
    else
    {
      // A recycled cell must not keep, or still receive, the previous item's picture.
      Picasso.with(this.context).cancelRequest(viewHolder.imageView);
      viewHolder.imageView.setImageResource(R.drawable.empty);
    }
    if (onAdapterBoundsListener != null)
    {
      // Position 0 is checked first, so in a one-item list only onFirstItemView fires; either call
      // repeats each time the list redraws that cell.
      if (position == 0)
      {
        onAdapterBoundsListener.onFirstItemView(this);
      }
      else if (position == getCount() - 1)
      {
        onAdapterBoundsListener.onLastItemView(this);
      }
    }

    return view;
  }
}
