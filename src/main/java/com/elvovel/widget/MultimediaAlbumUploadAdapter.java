/*
 * Lists album names from a JSON array as plain text rows built on the platform's spinner dropdown
 * row layout, with "null" names shown as empty.
 */
package com.elvovel.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import es.projectfarm.android.widget.JSONArrayAdapter;

public class MultimediaAlbumUploadAdapter extends JSONArrayAdapter
{
  private Context context;
  private LayoutInflater inflater;
  private int padding;

  @Override
  public View getView(int position, View view, ViewGroup parent)
  {
    TextView textView;
    Context context = parent.getContext();

    if (context != this.context)
    {
      this.context = context;
      this.inflater = LayoutInflater.from(context);
      // Padding base of 16 dp in pixels; a new row gets 16 dp left, 8 dp top and 4 dp right and
      // bottom, so at density 2.0 that is 32, 16, 8 and 8 px.
      this.padding = ((int) (16.0f * context.getResources().getDisplayMetrics().density));
    }

    // A recycled row is reused as it is and keeps the padding it got when first inflated.
    textView = (TextView) view;

    if (view == null)
    {
      textView = (TextView) inflater.inflate(android.R.layout.simple_spinner_dropdown_item, null);
      textView.setPadding(padding, padding / 2, padding / 4, padding / 4);
    }

    String album = getArray().optJSONObject(position).optString("album_name");

    if (album.equals("null"))
    {
      album = null;
    }

    textView.setText(album);

    return textView;
  }
}
