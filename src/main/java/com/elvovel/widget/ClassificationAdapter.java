/*
 * Renders a league table from a JSON array of team rows: position, team, played, won, drawn, lost,
 * goals for, goals against and points. Rows alternate between light gray and white backgrounds.
 * Every text view is set on each bind, so a recycled view never keeps a previous team's values.
 * Row data comes from getArray() of the JSONArrayAdapter base.
 */
package com.elvovel.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvovel.R;

import es.projectfarm.android.widget.JSONArrayAdapter;

import org.json.JSONObject;

public class ClassificationAdapter extends JSONArrayAdapter {
	/**
	 * Cached inflater, rebuilt in getView whenever the parent's context differs from the one it
	 * was made for.
	 */
	private LayoutInflater inflater;
	private Context context;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		Context context = parent.getContext();
		if (context != this.context) {
			this.context = context;
			inflater = LayoutInflater.from(context);
		}
		if (convertView == null) {
			// With a null root, the layout_ attributes on the item layout's root element are
			// ignored.
			convertView = inflater.inflate(R.layout.classification_item, null);
			holder = new ViewHolder();
			holder.containerLayout = (LinearLayout) convertView.findViewById(R.id.container);
			holder.positionTextView = (TextView) convertView.findViewById(R.id.position);
			holder.teamTextView = (TextView) convertView.findViewById(R.id.team);
			holder.playedTextView = (TextView) convertView.findViewById(R.id.played);
			holder.winTextView = (TextView) convertView.findViewById(R.id.win);
			holder.drawnTextView = (TextView) convertView.findViewById(R.id.drawn);
			holder.lostTextView = (TextView) convertView.findViewById(R.id.lost);
			holder.scoredTextView = (TextView) convertView.findViewById(R.id.scored);
			holder.againstTextView = (TextView) convertView.findViewById(R.id.against);
			holder.pointsTextView = (TextView) convertView.findViewById(R.id.points);

			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}

		JSONObject jsonObject = getArray().optJSONObject(position);
		String field;

		// Odd indices get light gray and even indices get white; for example, index 3 has its low
		// bit set and is shaded.
		if ((position & 0x01) == 0x01) {
			holder.containerLayout.setBackgroundResource(R.color.light_gray);
		}
		else {
			holder.containerLayout.setBackgroundResource(android.R.color.white);
		}

		// Each column follows the same rule. The literal text "null", which optString returns for
		// a JSON null, clears the view. Any other text is shown as is, including the empty string
		// returned for a missing key.
		field = jsonObject.optString("position");
		if (field.equals("null") == false) {
			holder.positionTextView.setText(field);
		}
		else {
			holder.positionTextView.setText(null);
		}

		field = jsonObject.optString("team_name");
		if (field.equals("null") == false) {
			holder.teamTextView.setText(field);
		}
		else {
			holder.teamTextView.setText(null);
		}

		field = jsonObject.optString("played");
		if (field.equals("null") == false) {
			holder.playedTextView.setText(field);
		}
		else {
			holder.playedTextView.setText(null);
		}

		field = jsonObject.optString("win");
		if (field.equals("null") == false) {
			holder.winTextView.setText(field);
		}
		else {
			holder.winTextView.setText(null);
		}

		field = jsonObject.optString("drawn");
		if (field.equals("null") == false) {
			holder.drawnTextView.setText(field);
		}
		else {
			holder.drawnTextView.setText(null);
		}

		field = jsonObject.optString("lost");
		if (field.equals("null") == false) {
			holder.lostTextView.setText(field);
		}
		else {
			holder.lostTextView.setText(null);
		}

		field = jsonObject.optString("goals_scored");
		if (field.equals("null") == false) {
			holder.scoredTextView.setText(field);
		}
		else {
			holder.scoredTextView.setText(null);
		}

		field = jsonObject.optString("goals_against");
		if (field.equals("null") == false) {
			holder.againstTextView.setText(field);
		}
		else {
			holder.againstTextView.setText(null);
		}

		field = jsonObject.optString("points");
		if (field.equals("null") == false) {
			holder.pointsTextView.setText(field);
		}
		else {
			holder.pointsTextView.setText(null);
		}

		return convertView;
	}

	/**
	 * Holds the row's views after the first lookup, so recycled rows skip findViewById.
	 */
	private static class ViewHolder {
		LinearLayout containerLayout;
		TextView positionTextView;
		TextView teamTextView;
		TextView playedTextView;
		TextView winTextView;
		TextView drawnTextView;
		TextView lostTextView;
		TextView scoredTextView;
		TextView againstTextView;
		TextView pointsTextView;
	}

}
