/*
 * Shows a match lineup as rows that pair the home and away player at the same index, each with a
 * number and a name. setData reads both arrays, sets the row count to the longer one and notifies
 * the list; the extra rows on the shorter side stay blank. Rows are display only: getItem returns
 * null and isEnabled is false.
 */
package com.elvovel.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elvovel.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class LineupAdapter extends BaseAdapter {
	private Context context;
	LayoutInflater inflater;

	/**
	 * Row count; it stays 0 until setData is given a non-null object.
	 */
	int count = 0;
	JSONArray homePlayers = new JSONArray();
	JSONArray awayPlayers = new JSONArray();

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		// Every row is disabled, so items can't be selected or clicked.
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		Context context = parent.getContext();
		if (context != this.context) {
			this.context = context;
			inflater = LayoutInflater.from(context);
		}
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.lineup_item, null);
			holder = new ViewHolder();
			holder.homeNumberTextView = (TextView) convertView.findViewById(R.id.homeNumber);
			holder.homeNameTextView = (TextView) convertView.findViewById(R.id.homeName);
			holder.awayNameTextView = (TextView) convertView.findViewById(R.id.awayName);
			holder.awayNumberTextView = (TextView) convertView.findViewById(R.id.awayNumber);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}

		// optJSONObject returns null past the end of the shorter array, and that clears that side
		// of the row.
		JSONObject jsonHomePlayer = homePlayers.optJSONObject(position);
		JSONObject jsonAwayPlayer = awayPlayers.optJSONObject(position);
		String field;
		// The literal text "null" clears a view. When a player is absent, both of that side's
		// views are cleared so recycled rows show no old names.
		if (jsonHomePlayer != null) {
			// home
			field = jsonHomePlayer.optString("dorsal_player");
			if (field.equals("null") == false) {
				holder.homeNumberTextView.setText(field);
			}
			else {
				holder.homeNumberTextView.setText(null);
			}

			field = jsonHomePlayer.optString("player_name");
			if (field.equals("null") == false) {
				holder.homeNameTextView.setText(field);
			}
			else {
				holder.homeNameTextView.setText(null);
			}
		}
		else {
			holder.homeNumberTextView.setText(null);
			holder.homeNameTextView.setText(null);
		}

		if (jsonAwayPlayer != null) {
			// away
			field = jsonAwayPlayer.optString("dorsal_player");
			if (field.equals("null") == false) {
				holder.awayNumberTextView.setText(field);
			}
			else {
				holder.awayNumberTextView.setText(null);
			}

			field = jsonAwayPlayer.optString("player_name");
			if (field.equals("null") == false) {
				holder.awayNameTextView.setText(field);
			}
			else {
				holder.awayNameTextView.setText(null);
			}
		}
		else {
			holder.awayNumberTextView.setText(null);
			holder.awayNameTextView.setText(null);
		}

		return convertView;
	}

	/**
	 * A null object is ignored, and the previous data is kept without notifying.
	 */
	public void setData(JSONObject jsonObject) {
		if (jsonObject != null) {
			homePlayers = jsonObject.optJSONArray("players_home");
			awayPlayers = jsonObject.optJSONArray("players_away");

			// If either array is missing, both are reset to empty, which gives a count of 0 even
			// when the other side had players.
			if ((homePlayers == null) || (awayPlayers == null)) {
				homePlayers = new JSONArray();
				awayPlayers = new JSONArray();
			}

			int homeCount = homePlayers.length();
			int awayCount = awayPlayers.length();

			// The count is the length of the longer side; for example, 11 home and 9 away players
			// give 11 rows, with rows 9 and 10 blank on the away side.
			if (homeCount > awayCount) {
				count = homeCount;
			}
			else {
				count = awayCount;
			}

			notifyDataSetChanged();
		}
	}

	private static class ViewHolder {
		TextView homeNumberTextView;
		TextView homeNameTextView;
		TextView awayNameTextView;
		TextView awayNumberTextView;
	}

}
