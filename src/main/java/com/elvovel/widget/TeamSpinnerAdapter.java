/*
 * Shows each Team's teamName in both the closed spinner and its drop-down, reusing the platform
 * row view and only replacing its text and padding.
 */
package com.elvovel.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elvovel.model.Team;

import java.util.ArrayList;

/**
 * Team names shown as spinner rows; getItem gives back the chosen Team.
 */
public class TeamSpinnerAdapter extends ArrayAdapter<Team> {
	/**
	 * In pixels: 16dp times the screen density, e.g. 32 at density 2.0.
	 */
	private int padding;

	public TeamSpinnerAdapter(Context context, ArrayList<Team> teams) {
		super(context, android.R.layout.simple_spinner_dropdown_item, teams);
		// The same 16dp padding as the album spinner rows.
		padding = (int) (16.0f * context.getResources().getDisplayMetrics().density);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return showTeamName(position, super.getView(position, convertView, parent));
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return showTeamName(position, super.getDropDownView(position, convertView, parent));
	}

	private View showTeamName(int position, View view) {
		// The row layout passed to super is a single text view, so the cast holds.
		TextView textView = (TextView) view;
		textView.setText(getItem(position).teamName);
		// With 32 pixels that is 32 left, 16 top, 8 right and 8 bottom.
		textView.setPadding(padding, padding / 2, padding / 4, padding / 4);
		return textView;
	}
}
