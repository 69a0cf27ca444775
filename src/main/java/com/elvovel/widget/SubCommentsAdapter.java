/*
 * Builds one row per reply from the adapter's JSON array, reusing row views through a ViewHolder
 * kept in each view's tag. Text fields turn the JSON text "null" into an empty view. The avatar
 * loads with Picasso behind a default picture. One click listener on the avatar and the name
 * starts ProfileActivity for the row's author, reading the holder at tap time, so a recycled row
 * opens the author it currently shows.
 */
package com.elvovel.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvovel.FanscupActivity;
import com.elvovel.ProfileActivity;
import com.elvovel.R;
import com.elvovel.RoundedImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import es.projectfarm.android.widget.JSONArrayAdapter;

import org.json.JSONObject;

/**
 * The replies under one comment: author, avatar, text and date per row. Tapping the avatar or the
 * name opens the author's profile, as in CommentsAdapter.
 */
public class SubCommentsAdapter extends JSONArrayAdapter {
	/**
	 * Cached together with the context it came from, and rebuilt only when a parent brings a
	 * different context.
	 */
	private LayoutInflater inflater;
	private Context context;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		Context context = parent.getContext();
		if (context != this.context) {
			this.context = context;
			inflater = LayoutInflater.from(context);
		}
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.subcomments_item, null);
			holder = new ViewHolder();
			holder.avatarImageView = (RoundedImageView) convertView.findViewById(R.id.avatar);
			holder.userTextView = (TextView) convertView.findViewById(R.id.user);
			holder.bodyTextView = (TextView) convertView.findViewById(R.id.body);
			holder.datetimeTextView = (TextView) convertView.findViewById(R.id.datetime);

			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}

		// optString yields the text "null" for a JSON null, hence the checks against "null" below;
		// a missing key gives "", which setText shows as empty.
		JSONObject jsonObject = getArray().optJSONObject(position);
		String field;

		field = jsonObject.optString("comment_name_author");
		if (field.equals("null") == false) {
			holder.username = field;
		}
		else {
			holder.username = null;
		}
		holder.userTextView.setText(holder.username);

		// Replies name their author by "comment_id_author", or by "user_id" where that is missing,
		// as SubCommentsFragment reads the parent comment.
		holder.userId = jsonObject.optString("comment_id_author");
		if (holder.userId.equals("")) {
			holder.userId = jsonObject.optString("user_id");
		}

		field = jsonObject.optString("comment_body");
		if (field.equals("null") == false) {
			holder.bodyTextView.setText(field);
		}
		else {
			holder.bodyTextView.setText(null);
		}

		field = jsonObject.optString("comment_date");
		if (field.equals("null") == false) {
			holder.datetimeTextView.setText(field);
		}
		else {
			holder.datetimeTextView.setText(null);
		}

		holder.avatarURL = jsonObject.optString("comment_photo_author");
		// A recycled row must not keep the previous author's picture, so rows without a photo
		// cancel the row's pending load and show the default avatar.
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
					holder.avatarImageView.setImageResource(R.drawable.user);
				}

			});
		}
		else {
			Picasso.with(context).cancelRequest(holder.avatarImageView);
			holder.avatarImageView.setImageResource(R.drawable.user);
		}

		// Made again on every bind and set on both views, replacing the listener from the row's
		// previous use.
		View.OnClickListener openProfile = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SubCommentsAdapter.this.context, ProfileActivity.class);
				intent.putExtra("profileType", ProfileActivity.Type.USER.getValue());
				// Profile data is passed by position: author id, avatar URL, author name, and an
				// empty fourth slot.
				String[] profileDataS = new String[4];
				profileDataS[0] = holder.userId;
				profileDataS[1] = holder.avatarURL;
				profileDataS[2] = holder.username;
				profileDataS[3] = null;

				intent.putExtra("profileData", profileDataS);
				// The cast needs an Activity context; any other context, or a failed start,
				// throws, and the exception is only logged, so the tap does nothing.
				try {
					((Activity) SubCommentsAdapter.this.context).startActivityForResult(intent, FanscupActivity.REQUEST_LOGOUT);
				}
				catch (Exception e) {
					if (e != null) Log.d("SubCommentsAdapter", e.toString());
				}
			}
		};
		holder.avatarImageView.setOnClickListener(openProfile);
		holder.userTextView.setOnClickListener(openProfile);

		return convertView;
	}

	/**
	 * Holds the row's views and the author data of the reply it shows now; getView overwrites the
	 * three string fields on every bind.
	 */
	private class ViewHolder {
		RoundedImageView avatarImageView;
		TextView userTextView;
		TextView bodyTextView;
		TextView datetimeTextView;
		String userId = null;
		String username = null;
		String avatarURL = null;
	}

}
