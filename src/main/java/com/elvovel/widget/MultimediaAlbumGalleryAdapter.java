/*
 * Shows albums from a JSON array, each with its name and a count worded through a plurals
 * resource. setMode chooses whether that wording is for photos or videos and asks the list to
 * redraw. The redraw rebuilds rows already on screen with the new wording.
 */
package com.elvovel.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvovel.R;

import es.projectfarm.android.widget.JSONArrayAdapter;

import org.json.JSONObject;

public class MultimediaAlbumGalleryAdapter extends JSONArrayAdapter
{
  public enum Mode
  {
    PHOTOS, VIDEOS
  }

  private Context context;
  private LayoutInflater inflater;
  private int countStringResource = R.plurals.int_photos;

  @Override
  public View getView(int position, View view, ViewGroup parent)
  {
    ViewHolder viewHolder;
    Context context = parent.getContext();

    if (context != this.context)
    {
      this.context = context;
      this.inflater = LayoutInflater.from(context);
    }

    if (view == null)
    {
      view = inflater.inflate(R.layout.multimedia_album_gallery_item, null);
      viewHolder = new ViewHolder();
      viewHolder.albumTextView = (TextView) view.findViewById(R.id.album);
      viewHolder.countTextView = (TextView) view.findViewById(R.id.count);
      view.setTag(viewHolder);
    }
    else
    {
      viewHolder = (ViewHolder) view.getTag();
    }

    JSONObject object = this.getArray().optJSONObject(position);

    String album = object.optString("album_name");

    if (album.equals("null"))
    {
      album = null;
    }

    viewHolder.albumTextView.setText(album);

    // A missing count gives 0; the number is passed twice, once to pick the plural form and once
    // to fill the format, so 5 selects the form for 5 and prints 5.
    int count = object.optInt("album_count_pic", 0);

    viewHolder.countTextView.setText(context.getResources().getQuantityString(countStringResource, count, count));

    return view;
  }

  /**
   * Any value other than VIDEOS, null included, falls back to the photo wording.
   */
  public void setMode(Mode mode)
  {
    if (mode == Mode.VIDEOS)
    {
      countStringResource = R.plurals.int_videos;
    }
    else
    {
      countStringResource = R.plurals.int_photos;
    }
    this.notifyDataSetChanged();
  }

  private static class ViewHolder
  {
    TextView albumTextView;
    TextView countTextView;
  }
}
