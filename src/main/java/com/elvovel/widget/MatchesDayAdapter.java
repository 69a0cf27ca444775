/*
 * Lists the matches of a day from a JSON array. Each row shows the home and away names with their
 * shields and either the score or "VS". It also shows either a header with competition and date,
 * or a single secondary line holding the date. The showHeader flag given to the constructor
 * decides at inflation time which views are looked up, and getView relies on the same flag when
 * filling them. Shields load through Picasso, and rows are selectable only after setEnabled(true).
 */
package com.elvovel.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvovel.R;
import com.squareup.picasso.Picasso;

import es.projectfarm.android.widget.JSONArrayAdapter;

import org.json.JSONObject;

public class MatchesDayAdapter extends JSONArrayAdapter
{
  private Context context;
  private boolean showHeader;
  private LayoutInflater inflater;
  /**
   * Fixed text put in the secondary line of every row when the header is shown; without the
   * header, that line shows the date instead.
   */
  private String secondaryString = null;
  private boolean enabled = false;

  public MatchesDayAdapter(boolean showHeader, String secondaryString)
  {
    this.showHeader = showHeader;
    this.secondaryString = secondaryString;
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
    }

    if (view == null)
    {
      view = inflater.inflate(R.layout.matches_day_item, null);
      viewHolder = new ViewHolder();
      viewHolder.homeTextView = (TextView) view.findViewById(R.id.home);
      viewHolder.homeImageView = (ImageView) view.findViewById(R.id.home_shield);
      viewHolder.resultTextView = (TextView) view.findViewById(R.id.result);
      viewHolder.secondaryTextView = (TextView) view.findViewById(R.id.secondary);
      viewHolder.awayTextView = (TextView) view.findViewById(R.id.away);
      viewHolder.awayImageView = (ImageView) view.findViewById(R.id.away_shield);

      if (showHeader)
      {
        viewHolder.competitionTextView = (TextView) view.findViewById(R.id.competition);
        viewHolder.dateTextView = (TextView) view.findViewById(R.id.date);
        viewHolder.secondaryTextView.setText(secondaryString);
      }
      else
      {
        // Without a header, the competition and date views are never looked up, so those holder
        // fields stay null and are only read inside the showHeader branch below.
        view.findViewById(R.id.header).setVisibility(View.GONE);
      }
      view.setTag(viewHolder);
    }
    else
    {
      viewHolder = (ViewHolder) view.getTag();
    }

    JSONObject object = this.getArray().optJSONObject(position);

    String homeName = object.optString("team_home");

    if (homeName.equals("null"))
    {
      homeName = null;
    }

    viewHolder.homeTextView.setText(homeName);

    String resultHome = object.optString("result_home");
    String resultAway = object.optString("result_away");

    // optString gives "null" for a JSON null; a score is shown only when both sides have one, so 2
    // and 1 become "2 - 1".
    if (resultHome.equals("null") || resultAway.equals("null"))
    {
      viewHolder.resultTextView.setText("VS");
    }
    else
    {
      viewHolder.resultTextView.setText(resultHome + " - " + resultAway);
    }

    String secondary = object.optString("match_date");

    // A value containing "00:00" loses its last five characters, so "Sunday 00:00" becomes "Sunday
    // "; a JSON null stays the text "null".
    if (!secondary.equals("null") && secondary.contains("00:00"))
    {
      secondary = secondary.substring(0, secondary.length() - 5);
    }

    if (showHeader)
    {
      String competition = object.optString("competition");
      if (!competition.equals("null"))
      {
        viewHolder.competitionTextView.setText(competition);
      }
      else
      {
        viewHolder.competitionTextView.setText(null);
      }
      viewHolder.dateTextView.setText(secondary);
    }
    else
    {
      viewHolder.secondaryTextView.setText(secondary);
    }


    String awayName = object.optString("team_away");

    if (awayName.equals("null"))
    {
      awayName = null;
    }

    viewHolder.awayTextView.setText(awayName);

    viewHolder.homeURL = object.optString("shield_home");

    // Picasso shows the default shield while loading and again on failure, and a new into() on the
    // same view replaces any earlier request for it.
    if (viewHolder.homeURL != null && !viewHolder.homeURL.equalsIgnoreCase("") && !viewHolder.homeURL.equalsIgnoreCase("null"))
    {
      Picasso.with(context).load(viewHolder.homeURL).error(R.drawable.shield).placeholder(R.drawable.shield).into(viewHolder.homeImageView);
    }
    else
    {
      // A recycled row drops the previous match's shield and any load still on its way.
      Picasso.with(context).cancelRequest(viewHolder.homeImageView);
      viewHolder.homeImageView.setImageResource(R.drawable.shield);
    }

    viewHolder.awayURL = object.optString("shield_away");

    if (viewHolder.awayURL != null && !viewHolder.awayURL.equalsIgnoreCase("") && !viewHolder.awayURL.equalsIgnoreCase("null"))
    {
      Picasso.with(context).load(viewHolder.awayURL).error(R.drawable.shield).placeholder(R.drawable.shield).into(viewHolder.awayImageView);
    }
    else
    {
      // A recycled row drops the previous match's shield and any load still on its way.
      Picasso.with(context).cancelRequest(viewHolder.awayImageView);
      viewHolder.awayImageView.setImageResource(R.drawable.shield);
    }

    return view;
  }

  /**
   * Disabled by default, so rows ignore taps until setEnabled(true); the one flag applies to every
   * row at once.
   */
  @Override
  public boolean isEnabled(int i)
  {
    return enabled;
  }

  public void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
  }

  private static class ViewHolder
  {
    TextView competitionTextView;
    TextView dateTextView;
    TextView homeTextView;
    TextView resultTextView;
    TextView secondaryTextView;
    TextView awayTextView;
    ImageView homeImageView;
    String homeURL=null;
    ImageView awayImageView;
    String awayURL=null;
  }
}
