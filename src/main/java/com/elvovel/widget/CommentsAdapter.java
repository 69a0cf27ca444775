/*
 * Binds comment rows from a JSON array to list items showing avatar, author, body, reply count and
 * date, and opens the author's profile when the avatar or name is tapped. Author data is kept in
 * the per-row holder. The click listeners, rebound on every call, read the current row's values
 * from it at tap time. An optional bounds listener is told when the first or last row is bound.
 */
package com.elvovel.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvovel.FanscupActivity;
import com.elvovel.MatchActivity;
import com.elvovel.ProfileActivity;
import com.elvovel.R;
import com.elvovel.RoundedImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import es.projectfarm.android.widget.JSONArrayAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentsAdapter extends JSONArrayAdapter {
	private LayoutInflater inflater;
	private Context context;
	/**
	 * Icon font, loaded from assets on the first getView and applied to each newly inflated row.
	 */
	private Typeface font;
	private OnAdapterBoundsListener onAdapterBoundsListener;

	public void setOnAdapterBoundsListener(OnAdapterBoundsListener onAdapterBoundsListener) {
		this.onAdapterBoundsListener = onAdapterBoundsListener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Final so that the anonymous click and Picasso callbacks can capture it.
		final ViewHolder holder;
		Context context = parent.getContext();
		if (context != this.context) {
			this.context = context;
			inflater = LayoutInflater.from(context);
		}
		if (font == null) {
			font = Typeface.createFromAsset(context.getAssets(), "fonts/fansicon.ttf");
		}
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.comments_item, null);
			holder = new ViewHolder();
			holder.avatarImageView = (RoundedImageView) convertView.findViewById(R.id.avatar);
			holder.userTextView = (TextView) convertView.findViewById(R.id.user);
			holder.bodyTextView = (TextView) convertView.findViewById(R.id.body);
			holder.commentsIcon = (TextView) convertView.findViewById(R.id.comments_icon);
			holder.commentsIcon.setTypeface(font);
			// The icon glyph is set only when a view is inflated, because it is the same for every
			// row.
			holder.commentsIcon.setText("\uE801");
			holder.commentsCountTextView = (TextView) convertView.findViewById(R.id.comments);
			holder.datetimeTextView = (TextView) convertView.findViewById(R.id.datetime);

			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}

		final JSONArray array = getArray();
		JSONObject jsonObject = array.optJSONObject(position);
		String field;

		field = jsonObject.optString("comment_name_author");
		if (field.equals("null") == false) {
			holder.username = field;
		}
		else {
			holder.username = null;
		}
		holder.userTextView.setText(holder.username);
		
		// The check compares exact classes: only a context whose class is MatchActivity itself
		// reads user_id, and any other context, including a subclass, reads comment_id_author.
		if (context.getClass() == MatchActivity.class)
			holder.userId = jsonObject.optString("user_id");
		else
			holder.userId = jsonObject.optString("comment_id_author");
		
		field = jsonObject.optString("comment_body");
		if (field.equals("null") == false) {
			holder.bodyTextView.setText(field);
		}
		else {
			holder.bodyTextView.setText(null);
		}

		// optInt gives 0 when the key is missing or not numeric, so such rows show 0 replies.
		int numSubcomments = jsonObject.optInt("num_subcomments");
		holder.commentsCountTextView.setText(Integer.toString(numSubcomments));

		field = jsonObject.optString("comment_date");
		if (field.equals("null") == false) {
			holder.datetimeTextView.setText(field);
		}
		else {
			holder.datetimeTextView.setText(null);
		}

		holder.avatarURL = jsonObject.optString("comment_photo_author");
		// Picasso is only called for a non-empty URL other than "null". Otherwise a recycled row's
		// pending load is cancelled and the default avatar shown, so no other author's picture stays.
		if (	holder.avatarURL!=null &&
				!holder.avatarURL.equalsIgnoreCase("") &&
				!holder.avatarURL.equalsIgnoreCase("null")) {
			Picasso.with(context).load(holder.avatarURL)
			.error(R.drawable.user)
			.placeholder(R.drawable.user)
			.into(holder.avatarImageView, new Callback() {

				@Override
				public void onSuccess() {

				}

				@Override
				public void onError() {
					// Sets the default avatar explicitly on failure, in addition to Picasso's
					// error drawable.
					holder.avatarImageView.setImageResource(R.drawable.user);
				}

			});
		}
		else {
			Picasso.with(context).cancelRequest(holder.avatarImageView);
			holder.avatarImageView.setImageResource(R.drawable.user);
		}

		// The profile extra is a four-slot array in the order id, avatar URL, name, then null. If
		// the context is not an Activity, the cast throws; the exception is caught and only
		// logged, and nothing opens.
		holder.avatarImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, ProfileActivity.class);
				intent.putExtra("profileType", ProfileActivity.Type.USER.getValue());
				String[] profileDataS = new String[4];
				profileDataS[0] = holder.userId;
				profileDataS[1] = holder.avatarURL;
				profileDataS[2] = holder.username;
				profileDataS[3] = null;

				intent.putExtra("profileData", profileDataS);
				try {
					((Activity) context).startActivityForResult(intent, FanscupActivity.REQUEST_LOGOUT);
				}
				catch (Exception e) {
					if (e != null) Log.d("CommentsAdapter", e.toString());
				}
			}
		});
		
	
		// Tapping the name opens the same profile, with the same data, as tapping the avatar.
		holder.userTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, ProfileActivity.class);
				intent.putExtra("profileType", ProfileActivity.Type.USER.getValue());
				String[] profileDataS = new String[4];
				profileDataS[0] = holder.userId;
				profileDataS[1] = holder.avatarURL;
				profileDataS[2] = holder.username;
				profileDataS[3] = null;

				intent.putExtra("profileData", profileDataS);
				try {
					((Activity) context).startActivityForResult(intent, FanscupActivity.REQUEST_LOGOUT);
				}
				catch (Exception e) {
					if (e != null) Log.d("CommentsAdapter", e.toString());
				}
			}
		});

		// This fires on every bind of the edge rows, including re-binds while scrolling. Because
		// of the else, a one-item list reports only onFirstItemView, since position 0 is also
		// length minus one.
		if (onAdapterBoundsListener != null) {
			if (position == 0) {
				onAdapterBoundsListener.onFirstItemView(this);
			}
			else if (position == array.length() - 1) {
				onAdapterBoundsListener.onLastItemView(this);
			}
		}

		return convertView;
	}

	/**
	 * Besides the row's views, it keeps the author id, name and avatar URL, which are overwritten
	 * on each bind and sent by the click listeners.
	 */
	private class ViewHolder {
		RoundedImageView avatarImageView;
		TextView userTextView;
		TextView bodyTextView;
		TextView commentsIcon;
		TextView commentsCountTextView;
		TextView datetimeTextView;
		String userId = null;
		String username = null;
		String avatarURL = null;
	}

}
