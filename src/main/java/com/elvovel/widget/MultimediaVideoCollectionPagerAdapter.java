/*
 * Supplies video pages to the pager base, reading the thumbnail field plus a title and vote and
 * comment counts from the object at each position. Video pages are clickable and not zoomable, so
 * a tap on the still or its play button reaches the pager's item click listener with that
 * position.
 */
package com.elvovel.widget;

import org.json.JSONObject;

public class MultimediaVideoCollectionPagerAdapter extends MultimediaCollectionPagerAdapter
{
  @Override
  public String getTitle(int position)
  {
    JSONObject object = this.getCollection().optJSONObject(position);
    String title;

    if (object == null)
    {
      title = "";
    }
    else
    {
      title = object.optString("video_title");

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
    return (object == null) ? 0 : object.optInt("video_num_votes");
  }

  @Override
  public int getCommentsCount(int position)
  {
    JSONObject object = this.getCollection().optJSONObject(position);
    return (object == null) ? 0 : object.optInt("video_num_comments");
  }

  @Override
  public String getImageURL(int position)
  {
    JSONObject object = this.getCollection().optJSONObject(position);
    String url = null;
    // A missing object, or an empty or "null" thumbnail, gives null, which makes the pager skip
    // the image load for that page.
    if (object != null)
    {
      url = object.optString("thumbnail");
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
    return false;
  }

  @Override
  public boolean isClickable(int currentPosition)
  {
    return true;
  }
}
