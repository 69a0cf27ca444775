/*
 * Binds bet classification rows to list items that show rank, user name, points and avatar, and
 * reuses inflated views through a holder stored in the view's tag. When highlightFirstRow is set,
 * row 0 shows the caller-provided myPosition and myPoints on a pale background, and later rows are
 * ranked by their index. Otherwise the rank is the index plus one.
 */
package com.elvovel.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvovel.R;
import com.elvovel.RoundedImageView;
import com.elvovel.model.BetClassificationRow;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * An adapter to display data about a bet classification item.
 */
public class BetClassificationAdapter extends ArrayAdapter<BetClassificationRow> {
	private static final int resourceID = R.layout.bet_classification_item;
	/**
	 * When true, row 0 takes its rank and points from myPosition and myPoints instead of its row
	 * data; set all three before the list binds.
	 */
	public boolean highlightFirstRow = false;
	private final Context context;
	private final ArrayList<BetClassificationRow> values;

	public int myPosition;
	public String myPoints;

	public BetClassificationAdapter(Context context, ArrayList<BetClassificationRow> values) {
		super(context, resourceID, values);

		this.context = context;
		this.values = values;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(resourceID, null);

			holder = new ViewHolder();

			holder.layoutContainer = (LinearLayout) convertView.findViewById(R.id.layoutContainer);
			holder.textViewPosition = (TextView) convertView.findViewById(R.id.TextViewPosition);
			holder.textViewUserName = (TextView) convertView.findViewById(R.id.textViewUserName);
			holder.textViewPoints = (TextView) convertView.findViewById(R.id.textViewTotalPoints);
			holder.imageViewAvatar = (RoundedImageView) convertView.findViewById(R.id.imageViewAvatar);

			// Associate the holder with the view for later lookup.
			convertView.setTag(holder);
		}
		else {
			// View already defined, retrieve view holder.
			holder = (ViewHolder) convertView.getTag();
		}

		final BetClassificationRow row = values.get(position);

		int finalposition;
		String finalpoints;
		// Example: with highlighting, row 0 shows myPosition and rows 1 and 2 show ranks 1 and 2;
		// without it, index 3 shows rank 4. The user name and avatar of row 0 still come from
		// values[0].
		if (highlightFirstRow) {
			if (position == 0) {
				finalposition = this.myPosition;
				// A null myPoints is replaced by "-" and stored back in the field, so later binds
				// see "-" too.
				if (this.myPoints == null) this.myPoints = "-";
				finalpoints = this.myPoints;
			}
			else {
				finalposition = position;
				finalpoints = row.points;
			}

		}
		else {
			finalposition = position + 1;
			finalpoints = row.points;
		}

		String text;

		// Any negative rank, such as a myPosition of -1, is shown as "-".
		if (finalposition < 0) {
			text = "-";
		}
		else {
			text = Integer.toString(finalposition);
		}

		holder.textViewPosition.setText(text);
		holder.textViewUserName.setText(row.user_name);

		holder.textViewPoints.setText(finalpoints);

		Picasso.with(context).load(row.user_path_photo)
		.error(R.drawable.user)
		.placeholder(R.drawable.user)
		.into(holder.imageViewAvatar);

		// Backgrounds change only in highlight mode. Both colours are set on every bind so that a
		// recycled row 0 view does not stay pale at another position.
		if (highlightFirstRow) {
			if (position == 0) {
				holder.layoutContainer.setBackgroundColor(0xFFFFF8D5);
				holder.textViewPoints.setBackgroundColor(0xFFFFF8D5);
			}
			else {
				holder.layoutContainer.setBackgroundColor(0xFFFFFFFF);
				holder.textViewPoints.setBackgroundColor(0xFFFFFFFF);
			}
		}

		return convertView;
	}

	private static class ViewHolder {
		RoundedImageView imageViewAvatar;
		LinearLayout layoutContainer;
		TextView textViewPosition;
		TextView textViewUserName;
		TextView textViewPoints;
	}

}
