/*
 * Fills a read-only list of match events from a JSON array, one row per object. Each row shows an
 * optional minute, a line of text built from an event-type template and the player's name, and a
 * small icon on its left. getView caches the inflater and pixel sizes for the current parent
 * context and recycles rows through a ViewHolder. It then maps the integer event_action_id to a
 * string template and a drawable.
 */
package com.elvovel.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvovel.R;

import es.projectfarm.android.widget.JSONArrayAdapter;

import org.json.JSONObject;

public class MatchEventsAdapter extends JSONArrayAdapter
{
  /**
   * Context for which the inflater, icon bounds and padding were last computed; getView compares
   * it by identity, so these are rebuilt only when the parent's context changes.
   */
  private Context context;
  private LayoutInflater inflater;
  private Rect eventDrawableBounds;
  private int eventDrawablePadding;
  /**
   * Light grey square shared by every row whose event type has no icon, so those rows keep the
   * same text indent as rows with an icon.
   */
  private ColorDrawable noEventImageDrawable = new ColorDrawable(0xFFF2F2F2);

  @Override
  public boolean isEnabled(int i)
  {
    return false;
  }

  @Override
  public View getView(int position, View view, ViewGroup parent)
  {
    ViewHolder viewHolder;
    Context context = parent.getContext();

    if (context != this.context)
    {
      this.context = context;
      this.inflater = LayoutInflater.from(context);
      // Sizes are given in dp and turned into pixels: at density 2.0 the icon box is 40x40 px and
      // the gap between icon and text is 16 px.
      float density = context.getResources().getDisplayMetrics().density;
      int eventDrawableSize = (int) (20.0f * density);
      this.eventDrawableBounds = new Rect(0, 0, eventDrawableSize, eventDrawableSize);
      this.eventDrawablePadding = (int) (8.0f * density);
    }

    if (view == null)
    {
      view = inflater.inflate(R.layout.match_events_item, null);
      viewHolder = new ViewHolder();
      viewHolder.minuteTextView = (TextView) view.findViewById(R.id.minute);
      viewHolder.eventTextView = (TextView) view.findViewById(R.id.event);
      viewHolder.eventTextView.setCompoundDrawablePadding(eventDrawablePadding);
      view.setTag(viewHolder);
    }
    else
    {
      viewHolder = (ViewHolder) view.getTag();
    }

    String eventStringTemplate;
    String minute;
    String playerName;
    Drawable eventIcon;

    JSONObject object = getArray().optJSONObject(position);

    // A missing or non-numeric event_action_id gives 0, which takes the else branch and blanks the
    // row.
    int type = object.optInt("event_action_id");

    if (type != 0)
    {
      // Negative codes mark the start (-1) and end (-2) of the match, and 1 to 12 are player
      // events; every case, default included, sets both the template and the icon before they are
      // used below.
      switch (type)
      {
        case -2:
          eventStringTemplate = context.getString(R.string.match_end);
          eventIcon=context.getResources().getDrawable(R.drawable.e0);break;

        case -1:
          eventStringTemplate = context.getString(R.string.match_start);
          eventIcon=context.getResources().getDrawable(R.drawable.e0);break;

        case 1:
          eventStringTemplate = context.getString(R.string.goal);
          eventIcon=context.getResources().getDrawable(R.drawable.e1);break;

        case 2:
          eventStringTemplate = context.getString(R.string.own_goal);
          eventIcon=context.getResources().getDrawable(R.drawable.e2);break;

        case 3:
          eventStringTemplate = context.getString(R.string.penalty_goal);
          eventIcon=context.getResources().getDrawable(R.drawable.e3);break;

        case 4:
          eventStringTemplate = context.getString(R.string.yellow_card);
          eventIcon=context.getResources().getDrawable(R.drawable.e4);break;

        case 5:
          eventStringTemplate = context.getString(R.string.red_card);
          eventIcon=context.getResources().getDrawable(R.drawable.e5);break;

        case 6:
          eventStringTemplate = context.getString(R.string.double_warning);
          eventIcon=context.getResources().getDrawable(R.drawable.e6);break;

        case 7:
          eventStringTemplate = context.getString(R.string.starter);
          eventIcon = noEventImageDrawable;
          break;

        case 8:
          eventStringTemplate = context.getString(R.string.gets_out);
          eventIcon=context.getResources().getDrawable(R.drawable.e8);break;

        case 9:
          eventStringTemplate = context.getString(R.string.gets_in);
          eventIcon=context.getResources().getDrawable(R.drawable.e9);break;

        case 10:
          eventStringTemplate = context.getString(R.string.yellow_card_and_sendingoff);
          eventIcon = noEventImageDrawable;
          break;

        case 11:
          eventStringTemplate = context.getString(R.string.penalty_missed);
          eventIcon = noEventImageDrawable;
          break;

        case 12:
          eventStringTemplate = context.getString(R.string.assist);
          eventIcon=context.getResources().getDrawable(R.drawable.e12);
          break;

        default:
          // An unknown code shows just the player's name, since "%s" formats to the name alone.
          eventStringTemplate = "%s";
          eventIcon = noEventImageDrawable;
          break;
      }

      minute = object.optString("event_min");

      // optString turns a JSON null into the text "null", so that and an empty value both leave
      // the minute blank; otherwise 37 becomes "37'".
      if (minute.equals("null") || minute.length() == 0)
      {
        viewHolder.minuteTextView.setText(null);
      }
      else
      {
        viewHolder.minuteTextView.setText(minute + "'");
      }


      playerName = object.optString("event_player_name");

      // A JSON null name gives the template without a name, not the word "null".
      if (playerName.equals("null"))
      {
        viewHolder.eventTextView.setText(String.format(eventStringTemplate, ""));
      }
      else
      {
        viewHolder.eventTextView.setText(String.format(eventStringTemplate, playerName));
      }


      // setCompoundDrawables draws with the bounds set here rather than the drawable's own size,
      // so every icon, including the grey square, is drawn at the same size.
      eventIcon.setBounds(eventDrawableBounds);
      viewHolder.eventTextView.setCompoundDrawables(eventIcon, null, null, null);
    }
    else
    {
      // Code 0 clears every field because a recycled view still holds the text and icon of its
      // previous event.
      viewHolder.minuteTextView.setText(null);
      viewHolder.eventTextView.setText(null);
      viewHolder.eventTextView.setCompoundDrawables(null, null, null, null);
    }

    return view;
  }

  private static class ViewHolder
  {
    TextView minuteTextView;
    TextView eventTextView;
  }
}
