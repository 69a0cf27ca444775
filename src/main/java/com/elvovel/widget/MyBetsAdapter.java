/*
 * Fills each row of a bets list with a match result, the user's predicted score, points and two
 * team badges. getView inflates bet_item only when no recycled row is given, caches its views in a
 * ViewHolder kept as the row's tag, then rebinds text and badges from the MyBet at that position.
 */
package com.elvovel.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvovel.R;
import com.elvovel.model.MyBet;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class MyBetsAdapter extends ArrayAdapter<MyBet>
{

	private final Context context;
	/**
	 * Kept so getView can read the bet for a position directly.
	 */
	private final ArrayList<MyBet> values;
	private static final int resourceID =  R.layout.bet_item;

	public MyBetsAdapter(Context context, ArrayList<MyBet> values)
	{
		super(context, resourceID, values);
		this.context = context;
		this.values = values;
	}

	/**
	 * Cached child views of one row, so findViewById runs only when a row is first inflated; the
	 * url fields hold the badge addresses last bound.
	 */
	private static class ViewHolder
	{
		TextView textViewMatch;
		TextView textViewBets;
		TextView textViewPoints;
		ImageView imageViewTeamHome;
		ImageView imageViewTeamAway;
		String urlhome;
		String urlaway;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder = null;

		// A null convertView means no recycled row is available, so bet_item is inflated and its
		// views looked up once; otherwise the holder stored as the tag is reused.
		if (convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			convertView = inflater.inflate(resourceID, null);

			holder = new ViewHolder();

			holder.textViewMatch = (TextView) convertView.findViewById(R.id.textViewMatch);
			holder.textViewBets = (TextView) convertView.findViewById(R.id.textViewBets);
			holder.textViewPoints = (TextView) convertView.findViewById(R.id.textViewPoints);

			holder.imageViewTeamHome = (ImageView) convertView.findViewById(R.id.imageViewBadgeHome);
			holder.imageViewTeamAway = (ImageView) convertView.findViewById(R.id.imageViewBadgeAway);

			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		MyBet myBet = values.get(position);

		// Scores are joined with a spaced dash, so result_home 2 and result_away 1 show as "2 -
		// 1".
		holder.textViewMatch.setText(myBet.result_home + " - " + myBet.result_away);
		holder.textViewBets.setText(myBet.my_bet_home + " - " + myBet.my_bet_away);
		holder.textViewPoints.setText(myBet.points_win);

		holder.urlhome = myBet.shield_home;		
		// A badge URL counts only if it is non-null, non-empty and not the text "null" in any
		// case; Picasso shows the shield while loading and on failure.
		if ((holder.urlhome != null) && (!holder.urlhome.equalsIgnoreCase("")) && (!holder.urlhome.equalsIgnoreCase("null")))
		{
			Picasso.with(this.context).load(holder.urlhome).error(R.drawable.shield).placeholder(R.drawable.shield).into(holder.imageViewTeamHome);
		}
		else
		{
			// A recycled row drops the previous bet's badge and any load still on its way.
			Picasso.with(this.context).cancelRequest(holder.imageViewTeamHome);
			holder.imageViewTeamHome.setImageResource(R.drawable.shield);
		}

		holder.urlaway = myBet.shield_away;
		// Same rule as the home badge, applied to the away shield.
		if ((holder.urlaway != null) && (!holder.urlaway.equalsIgnoreCase("")) && (!holder.urlaway.equalsIgnoreCase("null")))
		{
			Picasso.with(this.context).load(holder.urlaway).error(R.drawable.shield).placeholder(R.drawable.shield).into(holder.imageViewTeamAway);
		}
		else
		{
			// A recycled row drops the previous bet's badge and any load still on its way.
			Picasso.with(this.context).cancelRequest(holder.imageViewTeamAway);
			holder.imageViewTeamAway.setImageResource(R.drawable.shield);
		}

		return convertView;
	}
}
