/*
 * Supplies photo pages to the pager base, reading the full-size image from photo_original plus a
 * title and vote and comment counts from the object at each position. Photo pages are zoomable and
 * not clickable, so the base sets up no play button or click handler for them.
 */
package com.elvovel.widget;

import org.json.JSONObject;

public class MultimediaPhotoCollectionPagerAdapter extends MultimediaCollectionPagerAdapter
{
  @Override
  public String getTitle(int position)
  {
    JSONObject object = this.getCollection().optJSONObject(position);
    String title;

    // A position past the end gives a null object, which becomes an empty title, zero counts and a
    // null URL.
    if (object == null)
    {
      title = "";
    }
    else
    {
      title = object.optString("photo_title");

      if (title.equals("null"))
      {
        title = "";
      }
    }

    return title;
  }

  @Override
  public int getVotesCount(int position)
  {
    JSONObject object = this.getCollection().optJSONObject(position);
    return (object == null) ? 0 : object.optInt("photo_num_votes");
  }

  @Override
  public int getCommentsCount(int position)
  {
    JSONObject object = this.getCollection().optJSONObject(position);
    return (object == null) ? 0 : object.optInt("photo_num_comments");
  }

  @Override
  public String getImageURL(int position)
  {
    JSONObject object = this.getCollection().optJSONObject(position);
    String url = null;
    if (object != null)
    {
      url = object.optString("photo_original");
      if (url == null || url.equalsIgnoreCase("") || url.equalsIgnoreCase("null"))
      {
        url = null;
      }
    }
    return url;
  }

  @Override
  public boolean isScrollable(int currentPosition)
  {
    return true;
  }

  @Override
  public boolean isClickable(int currentPosition)
  {
    return false;
  }
}
