/*
 * Binds a list of feed entries to list rows of three kinds: content rows for news, messages,
 * photos and videos, one row that hosts a shared ad view, and a row that opens a dialog for
 * writing a message. getView first stores the entry in the shared feedItem field, and
 * getItemViewType then reads that field to pick the row kind. Each content row gets a Mode from
 * the entry's type string, and its click handlers branch on that mode to choose the like or unlike
 * request, the comment screen and the detail request. Requests run through AsyncTaskHelper, and
 * their listeners react to the server's status code, with 1003 sending the user to login.
 * updateLike lets a caller change one entry's like state and count and redraw the list.
 */
package com.elvovel.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvovel.CollectionInfo;
import com.elvovel.FanscupActivity;
import com.elvovel.MultimediaCommentsActivity;
import com.elvovel.MultimediaDetailActivity;
import com.elvovel.NewFromFeedActivity;
import com.elvovel.NewsCommentsActivity;
import com.elvovel.ProfileActivity;
import com.elvovel.R;
import com.elvovel.RegisterActivity;
import com.elvovel.RoundedImageView;
import com.elvovel.Session;
import com.elvovel.TeamPlayerFeedActivity;
import com.elvovel.UserCommentsActivity;
import com.elvovel.WhatIFollowActivity;
import com.elvovel.api.Method;
import com.elvovel.api.ResponseParser;
import com.elvovel.api.news.DisLikeItFanscup;
import com.elvovel.api.news.GetDetailFanscup;
import com.elvovel.api.news.LikeItFanscup;
import com.elvovel.api.photos.DisLikePhotoFanscup;
import com.elvovel.api.photos.GetPhotoFanscup;
import com.elvovel.api.photos.LikePhotoFanscup;
import com.elvovel.api.profile.SetMessageForUserFanscup;
import com.elvovel.api.videos.DisLikeVideoFanscup;
import com.elvovel.api.videos.LikeVideoFanscup;
import com.elvovel.model.FeedItem;
import com.elvovel.model.NewsItem;
import com.elvovel.model.Team;
import com.elvovel.util.AsyncTaskHelper;
import com.elvovel.util.IntentAction;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The list given to the superclass is the same one kept in feedItems, so entries changed here, as
 * in updateLike, are the ones the superclass counts and returns.
 */
public class FeedAdapter extends ArrayAdapter<FeedItem>
{

	/**
	 * Optional callback; while it is null, getView skips the first-row and last-row notifications.
	 */
	OnAdapterBoundsListener		onAdapterBoundsListener;

	/**
	 * Set on each content row's holder from the entry's type, and read by the click handlers to
	 * choose request classes and target screens.
	 */
	public enum Mode
	{
		PHOTO, VIDEO, NEW, MESSAGE
	}

	private Context				context;
	/**
	 * One view shared by every ad row; getView moves it into whichever ad row it binds, and it may
	 * be null.
	 */
	private View				adView;
	private int					layoutResourceId;
	private LayoutInflater		inflater;
	private ArrayList<FeedItem>	feedItems;
	private Typeface			font;
	private Typeface			fontRobotoCondensedBold;
	private Typeface			fontRobotoCondensedRegular;

	/**
	 * Entry currently being bound; getView writes it first, and getItemViewType reads it, so both
	 * agree on the row kind during a bind.
	 */
	private FeedItem			feedItem;

	public FeedAdapter(Context context, int layoutResourceId, ArrayList<FeedItem> data, View adView)
	{
		super(context, layoutResourceId, data);
		this.adView = adView;
		this.context = context;
		this.feedItems = data;
		this.layoutResourceId = layoutResourceId;

		// The three typefaces are loaded from assets once here instead of on every bind; the first
		// is the icon font used for the like, comment and share glyphs.
		font = Typeface.createFromAsset(context.getAssets(), "fonts/fansicon.ttf");
		fontRobotoCondensedBold = Typeface.createFromAsset(context.getAssets(), "fonts/RobotoCondensed-Bold.ttf");
		fontRobotoCondensedRegular = Typeface.createFromAsset(context.getAssets(), "fonts/RobotoCondensed-Regular.ttf");
	}

	/**
	 * Builds or reuses the view for one position, fills it from the entry, attaches click
	 * handlers, and reports the first and last rows to the bounds listener before returning the
	 * view.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Must come before the getItemViewType calls below, because that method reads this field
		// and ignores its position argument.
		feedItem = feedItems.get(position);
		if (getItemViewType(position) == 0)
		{
			final ViewHolder viewHolder;
			// A recycled view is reused only when it is a LinearLayout; any other view is dropped,
			// and a new content row is inflated.
			if (convertView == null || !(convertView instanceof LinearLayout))
			{
				inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(layoutResourceId, null);

				// The holder caches the view lookups and the per-row state, and setTag below ties
				// it to the row so a recycled row skips all findViewById calls.
				viewHolder = new ViewHolder();

				viewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress);
				viewHolder.userNameTextView = (TextView) convertView.findViewById(R.id.feed_user_name);
				viewHolder.userActionTextView = (TextView) convertView.findViewById(R.id.feed_user_action);
				viewHolder.dateTextView = (TextView) convertView.findViewById(R.id.feed_date);
				viewHolder.containerLayout = (LinearLayout) convertView.findViewById(R.id.container);
				viewHolder.likesAndCommentsLayout = (LinearLayout) convertView.findViewById(R.id.number_likes_and_coments);

				viewHolder.upperTitleTextView = (TextView) convertView.findViewById(R.id.upper_title);
				viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.feed_title_content);
				viewHolder.contentTextView = (TextView) convertView.findViewById(R.id.feed_text_content);
				viewHolder.readMore = (TextView) convertView.findViewById(R.id.feed_read_more);

				viewHolder.contentImageView = (ImageView) convertView.findViewById(R.id.feed_multimedia_content);
				viewHolder.contentNewImageView = (ImageView) convertView.findViewById(R.id.new_photo_content);
				viewHolder.imageView = (RoundedImageView) convertView.findViewById(R.id.feed_avatar);

				viewHolder.playButton = (ImageButton) convertView.findViewById(R.id.play);

				viewHolder.likesAndCommentsLayout = (LinearLayout) convertView.findViewById(R.id.number_likes_and_coments);
				viewHolder.commentsTextView = (TextView) convertView.findViewById(R.id.number_comments);
				viewHolder.votesTextView = (TextView) convertView.findViewById(R.id.number_likes);

				viewHolder.likeButton = (LinearLayout) convertView.findViewById(R.id.feed_like_layout);
				viewHolder.likeText = (TextView) convertView.findViewById(R.id.feed_like_text);
				viewHolder.likeIcon = (TextView) convertView.findViewById(R.id.feed_like);
				// The icon typeface is set before the glyph text so the character draws from the
				// icon font; this is done only at creation because recycled holders keep both.
				viewHolder.likeIcon.setTypeface(font);
				viewHolder.likeIcon.setText("\uE80F");

				viewHolder.commentButton = (LinearLayout) convertView.findViewById(R.id.feed_comment_layout);
				viewHolder.commentIcon = (TextView) convertView.findViewById(R.id.feed_comment);
				viewHolder.commentIcon.setTypeface(font);
				viewHolder.commentIcon.setText("\uE801");

				viewHolder.shareButton = (LinearLayout) convertView.findViewById(R.id.feed_share_layout);
				viewHolder.shareIcon = (TextView) convertView.findViewById(R.id.feed_share);
				viewHolder.shareIcon.setTypeface(font);
				viewHolder.shareIcon.setText("\uE80C");

				convertView.setTag(viewHolder);
			}
			else
			{
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// Click handlers read viewHolder.item when clicked, not when attached, so on a
			// recycled row they act on the entry the row shows now.
			viewHolder.item = feedItem;
			viewHolder.userNameTextView.setText(feedItem.userName);
			viewHolder.dateTextView.setText(feedItem.date);

			viewHolder.shareURL = feedItem.shareURL;

			// Clears the double-start guard on every bind, including the rebinds that
			// notifyDataSetChanged causes.
			viewHolder.isStarting = false;

			// A recycled row may still show the views of a different entry type, so every optional
			// view is reset here, and each type branch below turns on only what it needs.
			viewHolder.progressBar.setVisibility(View.VISIBLE);
			viewHolder.playButton.setVisibility(View.GONE);
			viewHolder.contentImageView.setVisibility(View.GONE);
			viewHolder.contentNewImageView.setVisibility(View.GONE);
			viewHolder.upperTitleTextView.setVisibility(View.GONE);
			viewHolder.titleTextView.setVisibility(View.GONE);
			viewHolder.contentTextView.setVisibility(View.GONE);
			viewHolder.readMore.setVisibility(View.GONE);

			viewHolder.votesTextView.setVisibility(View.GONE);
			viewHolder.commentsTextView.setVisibility(View.GONE);
			viewHolder.likesAndCommentsLayout.setVisibility(View.GONE);

			viewHolder.likeButton.setVisibility(View.VISIBLE);
			viewHolder.shareButton.setVisibility(View.VISIBLE);

			// Liked entries draw the like icon and label in red, others in the default dark
			// colour; the like handler flips these at once on tap.
			if (viewHolder.item.likeit)
			{
				viewHolder.likeIcon.setTextColor(context.getResources().getColor(R.color.red));
				viewHolder.likeText.setTextColor(context.getResources().getColor(R.color.red));
			}
			else
			{
				viewHolder.likeIcon.setTextColor(context.getResources().getColor(R.color.black_fanscup));
				viewHolder.likeText.setTextColor(context.getResources().getColor(R.color.black_fanscup));
			}

			// Type strings are compared without regard to case; an unmatched type only hides the
			// spinner and sets no mode.
			if (feedItem.type.equalsIgnoreCase(FeedItem.NEW))
			{
				viewHolder.mode = Mode.NEW;

				viewHolder.progressBar.setVisibility(View.GONE);

				viewHolder.titleTextView.setText(feedItem.title.toUpperCase());
				viewHolder.titleTextView.setTypeface(fontRobotoCondensedBold);

				viewHolder.titleTextView.setVisibility(View.VISIBLE);
				viewHolder.contentTextView.setText(feedItem.description);
				viewHolder.contentTextView.setVisibility(View.VISIBLE);
				viewHolder.readMore.setVisibility(View.VISIBLE);

				// The action string picks the label beside the user name, and the other branches
				// do the same with their own strings.
				if (viewHolder.item.action.equalsIgnoreCase(FeedItem.NOTICIA))
				{
					viewHolder.userActionTextView.setText(R.string.post_new);
				}
				else if (viewHolder.item.action.equalsIgnoreCase(FeedItem.COMMENT))
				{
					viewHolder.userActionTextView.setText(R.string.comment_new);
				}

				// The news picture is shown only when isFoto is the string "1"; on a load error
				// the image view is hidden so no empty frame stays in the row.
				viewHolder.multimediaURL = feedItem.photoURL;
				if (viewHolder.item.isFoto.equalsIgnoreCase("1"))
				{
					viewHolder.contentNewImageView.setVisibility(View.VISIBLE);
					Picasso.with(context).load(viewHolder.multimediaURL).error(R.drawable.empty).placeholder(R.color.gray5)
							.into(viewHolder.contentNewImageView, new Callback() {

								@Override
								public void onSuccess()
								{
								}

								@Override
								public void onError()
								{
									viewHolder.contentNewImageView.setVisibility(View.GONE);
								}
							});
				}
			}
			else if (feedItem.type.equalsIgnoreCase(FeedItem.MESSAGE))
			{
				// Message rows offer neither like nor share, so both buttons are hidden for them.
				viewHolder.likeButton.setVisibility(View.GONE);
				viewHolder.shareButton.setVisibility(View.GONE);

				viewHolder.mode = Mode.MESSAGE;

				viewHolder.progressBar.setVisibility(View.GONE);

				viewHolder.contentTextView.setText(feedItem.body);
				viewHolder.contentTextView.setVisibility(View.VISIBLE);

				if (viewHolder.item.action.equalsIgnoreCase(FeedItem.UPLOAD))
				{
					viewHolder.userActionTextView.setText(R.string.post_comment);
				}
				else if (viewHolder.item.action.equalsIgnoreCase(FeedItem.COMMENT))
				{
					viewHolder.userActionTextView.setText(R.string.comment_comment);
				}
			}
			else if (feedItem.type.equalsIgnoreCase(FeedItem.PHOTO))
			{
				viewHolder.mode = Mode.PHOTO;

				viewHolder.upperTitleTextView.setText(feedItem.title);

				viewHolder.upperTitleTextView.setVisibility(View.VISIBLE);

				if (viewHolder.item.action.equalsIgnoreCase(FeedItem.UPLOAD))
				{
					viewHolder.userActionTextView.setText(R.string.post_photo);
				}
				else if (viewHolder.item.action.equalsIgnoreCase(FeedItem.COMMENT))
				{
					viewHolder.userActionTextView.setText(R.string.comment_photo);
				}

				// Photo rows load the large image, while video rows load only a thumbnail.
				viewHolder.multimediaURL = feedItem.imageBig;

				viewHolder.contentImageView.setVisibility(View.VISIBLE);

				// On error the image and the spinner are both hidden; on success neither is
				// changed here.
				Picasso.with(context).load(viewHolder.multimediaURL).into(viewHolder.contentImageView, new Callback() {

					@Override
					public void onSuccess()
					{
					}

					@Override
					public void onError()
					{
						viewHolder.contentImageView.setVisibility(View.GONE);
						viewHolder.progressBar.setVisibility(View.GONE);
					}
				});
			}
			else if (feedItem.type.equalsIgnoreCase(FeedItem.VIDEO))
			{
				viewHolder.mode = Mode.VIDEO;

				viewHolder.upperTitleTextView.setText(feedItem.title);
				viewHolder.upperTitleTextView.setVisibility(View.VISIBLE);

				if (viewHolder.item.action.equalsIgnoreCase(FeedItem.UPLOAD))
				{
					viewHolder.userActionTextView.setText(R.string.post_video);
				}
				else if (viewHolder.item.action.equalsIgnoreCase(FeedItem.COMMENT))
				{
					viewHolder.userActionTextView.setText(R.string.comment_video);
				}

				// The play button, hidden in the reset above, appears only after the thumbnail has
				// loaded, so a failed thumbnail leaves the row with no play button.
				viewHolder.multimediaURL = feedItem.thumb;
				viewHolder.contentImageView.setVisibility(View.VISIBLE);

				Picasso.with(context).load(viewHolder.multimediaURL).into(viewHolder.contentImageView, new Callback() {

					@Override
					public void onSuccess()
					{
						viewHolder.playButton.setVisibility(View.VISIBLE);
					}

					@Override
					public void onError()
					{
						viewHolder.contentImageView.setVisibility(View.GONE);
						viewHolder.progressBar.setVisibility(View.GONE);
					}
				});
			}
			else
			{
				viewHolder.progressBar.setVisibility(View.GONE);
			}

			// The strip of counts was hidden in the reset, and a count above zero reveals it; for
			// example numlikes 3 with totalComments 0 shows the strip with "3" and the like label,
			// while the comment count stays hidden.
			if (feedItem.numlikes > 0)
			{
				viewHolder.likesAndCommentsLayout.setVisibility(View.VISIBLE);
				viewHolder.votesTextView.setVisibility(View.VISIBLE);
				viewHolder.votesTextView.setText(Integer.toString(feedItem.numlikes) + " " + context.getString(R.string.like));
			}
			if (feedItem.totalComments > 0)
			{
				viewHolder.likesAndCommentsLayout.setVisibility(View.VISIBLE);
				viewHolder.commentsTextView.setVisibility(View.VISIBLE);
				viewHolder.commentsTextView.setText(Integer.toString(feedItem.totalComments) + " "
						+ context.getString(R.string.comments));
			}

			viewHolder.thumbnailURL = feedItem.userPic;
			// The server can send the text "null" as well as an empty value; both mean no avatar,
			// so a recycled view drops the one it showed or was loading.
			if (viewHolder.thumbnailURL != null && !viewHolder.thumbnailURL.equalsIgnoreCase("")
					&& !viewHolder.thumbnailURL.equalsIgnoreCase("null"))
			{
				Picasso.with(context).load(viewHolder.thumbnailURL).error(R.drawable.user).placeholder(R.drawable.user)
						.into(viewHolder.imageView);
			}
			else
			{
				Picasso.with(context).cancelRequest(viewHolder.imageView);
				viewHolder.imageView.setImageResource(R.drawable.user);
			}

			// Listeners are set again on every bind, replacing those from the row's last entry.
			viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					// The flag stops a second tap from starting the activity twice. It is reset
					// when the row is bound again, which the feed's return to the screen brings,
					// or at once when no activity is started.
					if (viewHolder.isStarting == false)
					{
						viewHolder.isStarting = true;

						// The check compares exact classes, so only a ProfileActivity context, not
						// a subclass, gets the same-user test.
						if (context.getClass() == ProfileActivity.class)
						{
							Activity activity = (Activity) context;
							String actualUsername = null;

							if (activity != null)
							{
								actualUsername = ((ProfileActivity) activity).getActualViewingUsername();
							}

							// Tapping the author of the profile already on screen shows a toast
							// instead of opening the same profile again, and clears the guard so
							// later taps still work.
							if (actualUsername != null && actualUsername.equalsIgnoreCase(viewHolder.item.userName))
							{
								Toast.makeText(context, R.string.actual_user, Toast.LENGTH_LONG).show();
								viewHolder.isStarting = false;
								return;
							}
						}
						Intent intent = new Intent(context, ProfileActivity.class);
						intent.putExtra("profileType", ProfileActivity.Type.USER.getValue());

						// Profile data order is user id, picture, name, with the fourth slot left
						// null.
						String[] data = new String[4];
						data[0] = viewHolder.item.userId;
						data[1] = viewHolder.item.userPic;
						data[2] = viewHolder.item.userName;
						data[3] = null;
						intent.putExtra("profileData", data);

						((Activity) context).startActivityForResult(intent, FanscupActivity.REQUEST_LOGOUT);
					}
				}
			});

			// Same behaviour as the avatar handler above, attached to the user name label.
			viewHolder.userNameTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					if (viewHolder.isStarting == false)
					{
						viewHolder.isStarting = true;

						if (context.getClass() == ProfileActivity.class)
						{
							Activity activity = (Activity) context;
							String actualUsername = null;

							if (activity != null)
							{
								actualUsername = ((ProfileActivity) activity).getActualViewingUsername();
							}

							if (actualUsername != null && actualUsername.equalsIgnoreCase(viewHolder.item.userName))
							{
								Toast.makeText(context, R.string.actual_user, Toast.LENGTH_LONG).show();
								viewHolder.isStarting = false;
								return;
							}
						}
						Intent intent = new Intent(context, ProfileActivity.class);
						intent.putExtra("profileType", ProfileActivity.Type.USER.getValue());

						String[] data = new String[4];
						data[0] = viewHolder.item.userId;
						data[1] = viewHolder.item.userPic;
						data[2] = viewHolder.item.userName;
						data[3] = null;
						intent.putExtra("profileData", data);

						((Activity) context).startActivityForResult(intent, FanscupActivity.REQUEST_LOGOUT);
					}
				}
			});

			// Tapping the body opens the entry: photos and news first fetch the full record, and
			// videos open the share URL in whatever app handles a view intent.
			viewHolder.containerLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					if (viewHolder.isStarting == false)
					{
						// The session's current team is replaced by one built only from the
						// entry's page id before any request starts.
						Team team = new Team(null, viewHolder.item.pageFanscupId, null);
						Session.getInstance().setCurrentTeam(team);

						viewHolder.isStarting = true;

						if (viewHolder.mode == Mode.PHOTO)
						{
							// The listener gets the holder and the position so it can clear the
							// guard on failure and pass the position on to the detail screen.
							GetPhotoFanscup getPhoto = new GetPhotoFanscup(new GetPhotoListener(viewHolder, position), Session.getInstance()
									.getToken(context), viewHolder.item.item_id, viewHolder.item.pageFanscupId);
							AsyncTaskHelper.startMyTask(getPhoto);
						}
						else if (viewHolder.mode == Mode.VIDEO)
						{
							// For videos the share URL doubles as the address to play.
							Uri uri = Uri.parse(viewHolder.shareURL);
							Intent intentVideo = new Intent(Intent.ACTION_VIEW, uri);
							context.startActivity(intentVideo);
						}
						else if (viewHolder.mode == Mode.NEW)
						{
							GetDetailFanscup getNew = new GetDetailFanscup(new GetNewListener(viewHolder, position), Session.getInstance()
									.getToken(context), viewHolder.item.item_id, viewHolder.item.pageFanscupId);
							AsyncTaskHelper.startMyTask(getNew);
						}
					}
				}
			});

			// The play button has no start guard, so each tap sends a new view intent.
			viewHolder.playButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					Uri uri = Uri.parse(viewHolder.shareURL);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					context.startActivity(intent);
				}
			});

			// The like toggle updates the entry and the row at once, without waiting for the
			// server; LikeListener reacts only to an expired token.
			viewHolder.likeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					String token = Session.getInstance().getToken(context);

					// Liking needs a token and a non-phantom session; otherwise the host screen,
					// if it is one of the two known kinds, runs its own phantom check, and in any
					// other screen the tap does nothing.
					if (token != null && !Session.getInstance().isPhantomSession())
					{
						if (viewHolder.item.likeit == false)
						{
							// The mode picks the request class; news and message rows use two
							// different classes named LikeItFanscup, from different packages.
							if (viewHolder.mode == Mode.PHOTO)
							{
								LikePhotoFanscup likePhotoFanscup = new LikePhotoFanscup(new LikeListener(), Session.getInstance().getToken(
										context), viewHolder.item.item_id, viewHolder.item.pageFanscupId);
								AsyncTaskHelper.startMyTask(likePhotoFanscup);
							}
							else if (viewHolder.mode == Mode.VIDEO)
							{
								LikeVideoFanscup likeVideoFanscup = new LikeVideoFanscup(new LikeListener(), Session.getInstance().getToken(
										context), viewHolder.item.item_id, viewHolder.item.pageFanscupId);
								AsyncTaskHelper.startMyTask(likeVideoFanscup);
							}
							else if (viewHolder.mode == Mode.NEW)
							{
								LikeItFanscup likeNewsFanscup = new LikeItFanscup(new LikeListener(), Session.getInstance().getToken(context),
										viewHolder.item.item_id, viewHolder.item.pageFanscupId);
								AsyncTaskHelper.startMyTask(likeNewsFanscup);
							}
							else if (viewHolder.mode == Mode.MESSAGE)
							{
								com.elvovel.api.main.LikeItFanscup likeCommentsFanscup = new com.elvovel.api.main.LikeItFanscup(
										new LikeListener(), Session.getInstance().getToken(context), viewHolder.item.item_id,
										viewHolder.item.pageFanscupId);
								AsyncTaskHelper.startMyTask(likeCommentsFanscup);
							}

							viewHolder.likesAndCommentsLayout.setVisibility(View.VISIBLE);
							viewHolder.votesTextView.setVisibility(View.VISIBLE);

							viewHolder.votesTextView.setText(Integer.toString(viewHolder.item.numlikes++) + " "
									+ context.getString(R.string.like));
							viewHolder.likeIcon.setTextColor(context.getResources().getColor(R.color.red));
							viewHolder.likeText.setTextColor(context.getResources().getColor(R.color.red));

							// The flag is flipped after the request is queued, so the next tap
							// sends the opposite request.
							viewHolder.item.likeit = true;
						}
						else
						{
							if (viewHolder.mode == Mode.PHOTO)
							{
								DisLikePhotoFanscup disLikePhotoFanscup = new DisLikePhotoFanscup(new LikeListener(), Session.getInstance()
										.getToken(context), viewHolder.item.item_id, viewHolder.item.pageFanscupId);
								AsyncTaskHelper.startMyTask(disLikePhotoFanscup);
							}
							else if (viewHolder.mode == Mode.VIDEO)
							{
								DisLikeVideoFanscup disLikeVideoFanscup = new DisLikeVideoFanscup(new LikeListener(), Session.getInstance()
										.getToken(context), viewHolder.item.item_id, viewHolder.item.pageFanscupId);
								AsyncTaskHelper.startMyTask(disLikeVideoFanscup);
							}
							else if (viewHolder.mode == Mode.NEW)
							{
								DisLikeItFanscup disLikeNewsFanscup = new DisLikeItFanscup(new LikeListener(), Session.getInstance().getToken(
										context), viewHolder.item.item_id, viewHolder.item.pageFanscupId);
								AsyncTaskHelper.startMyTask(disLikeNewsFanscup);
							}
							else if (viewHolder.mode == Mode.MESSAGE)
							{
								com.elvovel.api.main.DisLikeItFanscup disLikeCommentsFanscup = new com.elvovel.api.main.DisLikeItFanscup(
										new LikeListener(), Session.getInstance().getToken(context), viewHolder.item.item_id,
										viewHolder.item.pageFanscupId);
								AsyncTaskHelper.startMyTask(disLikeCommentsFanscup);
							}

							// The count on the entry is lowered here, and the visibility below is
							// set from the value read before the decrement.
							int newNumlikes = viewHolder.item.numlikes--;

							viewHolder.likeIcon.setTextColor(context.getResources().getColor(R.color.black_fanscup));
							viewHolder.likeText.setTextColor(context.getResources().getColor(R.color.black_fanscup));
							viewHolder.votesTextView.setText(Integer.toString(newNumlikes) + " " + context.getString(R.string.like));

							if (newNumlikes <= 0)
							{
								viewHolder.likesAndCommentsLayout.setVisibility(View.GONE);
								viewHolder.votesTextView.setVisibility(View.GONE);
							}
							else
							{
								viewHolder.likesAndCommentsLayout.setVisibility(View.VISIBLE);
								viewHolder.votesTextView.setVisibility(View.VISIBLE);
							}

							viewHolder.item.likeit = false;
						}

						// notifyDataSetChanged makes the list bind its visible rows again, so the
						// count text and strip visibility are redrawn from the entry's updated
						// counters and like flag.
						notifyDataSetChanged();
					}
					else
					{
						Activity activity = (Activity) context;
						if (activity instanceof WhatIFollowActivity)
							((WhatIFollowActivity) activity).checkIfIsPhantom();
						else if (activity instanceof TeamPlayerFeedActivity)
							((TeamPlayerFeedActivity) activity).checkIfIsPhantom();
					}
				}
			});

			// Tapping the counts strip opens the comment screen that matches the row's mode.
			viewHolder.likesAndCommentsLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					Team team = new Team(null, viewHolder.item.pageFanscupId, null);
					Session.getInstance().setCurrentTeam(team);

					if (viewHolder.mode == Mode.PHOTO)
					{
						Intent intent = new Intent(context, MultimediaCommentsActivity.class);
						intent.putExtra("photoId", viewHolder.item.item_id);
						intent.putExtra("pageFanscupId", viewHolder.item.pageFanscupId);

						String title = viewHolder.item.title;

						// The title extra is added only when the title is not empty and is not the
						// literal text "null", so the target screen then finds no title extra at
						// all.
						if (!title.equals("null") && title.length() > 0)
						{
							intent.putExtra("title", title);
						}

						// Photos pass their image field as the thumbnail, while videos pass their
						// thumb field.
						String thumbnail = viewHolder.item.image;
						if (!thumbnail.equals("null") && thumbnail.length() > 0)
						{
							intent.putExtra("thumbnail", thumbnail);
						}

						((FragmentActivity) context).startActivityForResult(intent, 1);
					}
					else if (viewHolder.mode == Mode.VIDEO)
					{
						Intent intent = new Intent(context, MultimediaCommentsActivity.class);
						intent.putExtra("videoId", viewHolder.item.item_id);
						intent.putExtra("pageFanscupId", viewHolder.item.pageFanscupId);

						String title = viewHolder.item.title;
						if (!title.equals("null") && title.length() > 0)
						{
							intent.putExtra("title", title);
						}

						String thumbnail = viewHolder.item.thumb;
						if (!thumbnail.equals("null") && thumbnail.length() > 0)
						{
							intent.putExtra("thumbnail", thumbnail);
						}

						((FragmentActivity) context).startActivityForResult(intent, 1);
					}
					else if (viewHolder.mode == Mode.NEW)
					{
						// The news comment screen gets its entry and page id through static
						// fields, which must be set before the screen is started.
						NewsItem newsItem = new NewsItem(viewHolder.item.item_id, viewHolder.item.title, viewHolder.item.photoURL,
								viewHolder.item.userName, viewHolder.item.date, viewHolder.item.numlikes, viewHolder.item.totalComments);
						Intent intentNewsComments = new Intent(context, NewsCommentsActivity.class);
						NewsCommentsActivity.newsItem = newsItem;
						NewsCommentsActivity.pageFanscupId = viewHolder.item.pageFanscupId;
						((FragmentActivity) context).startActivityForResult(intentNewsComments, 1);
					}
					else if (viewHolder.mode == Mode.MESSAGE)
					{
						// Message comments are also handed over through static fields, and this
						// screen is started with the logout request code, not 1.
						Intent intent = new Intent(context, UserCommentsActivity.class);
						UserCommentsActivity.commentParameter = viewHolder.item.item_id;
						UserCommentsActivity.userIdParameter = viewHolder.item.userId;
						UserCommentsActivity.pageFanscupId = viewHolder.item.pageFanscupId;
						((Activity) context).startActivityForResult(intent, FanscupActivity.REQUEST_LOGOUT);
					}

					notifyDataSetChanged();
				}
			});

			// Does the same as the counts strip handler except for the final list refresh.
			viewHolder.commentButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					Team team = new Team(null, viewHolder.item.pageFanscupId, null);
					Session.getInstance().setCurrentTeam(team);

					if (viewHolder.mode == Mode.PHOTO)
					{
						Intent intent = new Intent(context, MultimediaCommentsActivity.class);
						intent.putExtra("photoId", viewHolder.item.item_id);
						intent.putExtra("pageFanscupId", viewHolder.item.pageFanscupId);

						String title = viewHolder.item.title;
						if (!title.equals("null") && title.length() > 0)
						{
							intent.putExtra("title", title);
						}

						String thumbnail = viewHolder.item.image;
						if (!thumbnail.equals("null") && thumbnail.length() > 0)
						{
							intent.putExtra("thumbnail", thumbnail);
						}

						((FragmentActivity) context).startActivityForResult(intent, 1);
					}
					else if (viewHolder.mode == Mode.VIDEO)
					{
						Intent intent = new Intent(context, MultimediaCommentsActivity.class);
						intent.putExtra("videoId", viewHolder.item.item_id);
						intent.putExtra("pageFanscupId", viewHolder.item.pageFanscupId);

						String title = viewHolder.item.title;
						if (!title.equals("null") && title.length() > 0)
						{
							intent.putExtra("title", title);
						}

						String thumbnail = viewHolder.item.thumb;
						if (!thumbnail.equals("null") && thumbnail.length() > 0)
						{
							intent.putExtra("thumbnail", thumbnail);
						}

						((FragmentActivity) context).startActivityForResult(intent, 1);
					}
					else if (viewHolder.mode == Mode.NEW)
					{
						NewsItem newsItem = new NewsItem(viewHolder.item.item_id, viewHolder.item.title, viewHolder.item.photoURL,
								viewHolder.item.userName, viewHolder.item.date, viewHolder.item.numlikes, viewHolder.item.totalComments);
						Intent intentNewsComments = new Intent(context, NewsCommentsActivity.class);
						NewsCommentsActivity.newsItem = newsItem;
						NewsCommentsActivity.pageFanscupId = viewHolder.item.pageFanscupId;
						((FragmentActivity) context).startActivityForResult(intentNewsComments, 1);
					}
					else if (viewHolder.mode == Mode.MESSAGE)
					{
						Intent intent = new Intent(context, UserCommentsActivity.class);
						UserCommentsActivity.commentParameter = viewHolder.item.item_id;
						UserCommentsActivity.userIdParameter = viewHolder.item.userId;
						UserCommentsActivity.pageFanscupId = viewHolder.item.pageFanscupId;
						((Activity) context).startActivityForResult(intent, FanscupActivity.REQUEST_LOGOUT);
					}
				}
			});

			viewHolder.shareButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					// The entry's share URL is handed to the shared link helper.
					IntentAction.shareLink(context, viewHolder.shareURL);
				}
			});
		}
		else if (getItemViewType(position) == 1)
		{

			// Ad rows are always inflated new, and the recycled view is ignored.
			inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.ad_feed_item, null);

			ViewHolder viewHolder = new ViewHolder();
			viewHolder.item = feedItem;

			viewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress);
			viewHolder.relativeLayoutRoba = (RelativeLayout) convertView.findViewById(R.id.adViewFeed);
			viewHolder.relativeLayoutRoba.setVisibility(View.VISIBLE);

			viewHolder.progressBar.setVisibility(View.VISIBLE);
			// A view can have only one parent on Android, so the shared ad view is detached from
			// the row that held it before being added here; without that, addView throws, and only
			// the latest bound ad row shows the ad.
			if (adView != null)
			{
				ViewGroup viewGroup = (ViewGroup) adView.getParent();
				if (viewGroup != null)
				{
					viewGroup.removeView(adView);
				}
				viewHolder.relativeLayoutRoba.addView(adView);
				viewHolder.relativeLayoutRoba.setVisibility(View.VISIBLE);
			}
			else
			{
				// With no ad view the spinner is hidden and the container stays empty.
				viewHolder.progressBar.setVisibility(View.GONE);
			}
		}
		else if (getItemViewType(position) == 2)
		{
			// The write-a-message row is also always inflated new; tapping its toolbar opens the
			// dialog.
			inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.feed_item_comment, null);

			ViewHolder viewHolder = new ViewHolder();
			viewHolder.commentToolbar = (LinearLayout) convertView.findViewById(R.id.toolbar);
			viewHolder.sendCommentTextView = (TextView) convertView.findViewById(R.id.commentText);
			viewHolder.sendCommentTextView.setTypeface(fontRobotoCondensedRegular);

			viewHolder.commentToolbar.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v)
				{
					if (context != null)
					{
						LayoutInflater li = ((Activity) context).getLayoutInflater();
						View insertCodeView = li.inflate(R.layout.insert_code, null);

						final EditText editTextCode = (EditText) insertCodeView.findViewById(R.id.code);
						editTextCode.setHint(context.getString(R.string.comment));
						editTextCode.setTypeface(fontRobotoCondensedRegular);

						AlertDialog.Builder alert = new AlertDialog.Builder(context);

						alert.setTitle(R.string.write_comment);
						alert.setView(insertCodeView);
						// With cancel turned off, only the two buttons can close the dialog.
						alert.setCancelable(false);
						// These dialog listeners never run, because the view click handlers set on
						// the buttons after show() take over the clicks.
						alert.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{

							}
						});
						alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{

							}
						});

						final AlertDialog dialog = alert.create();
						dialog.show();

						// The button handlers are replaced after show() so the dialog closes only when they dismiss it
						dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
							public void onClick(View v)
							{
								// A user who is not really logged in is sent to registration, and
								// the dialog closes without sending anything.
								if (!Session.getInstance().isRealUserLoggedIn())
								{
									FanscupActivity activity = (FanscupActivity) context;

									Intent intent = new Intent(context, RegisterActivity.class);
									intent.putExtra("Extra continue", false);
									activity.startActivity(intent);

									dialog.dismiss();
								}
								else
								{
									String msg = editTextCode.getText().toString();

									if (msg != null && !msg.equalsIgnoreCase(""))
									{
										// The context is cast to ProfileActivity, and the message
										// goes to the user id of the profile on screen; without
										// that id the dialog just closes.
										ProfileActivity profileActivity = (ProfileActivity) context;
										if (profileActivity == null)
										{
											dialog.dismiss();
										}
										else
										{
											String userId = profileActivity.getProfileUserId();
											if (userId == null)
											{
												dialog.dismiss();
											}
											else
											{
												String token = Session.getInstance().getToken(context);

												// The request is sent with a null last argument, and
												// its result goes to SetMessageListener.
												SetMessageForUserFanscup setMessageForUserFanscup = new SetMessageForUserFanscup(
														new SetMessageListener(), token, userId, msg, null);
												AsyncTaskHelper.startMyTask(setMessageForUserFanscup);

												dialog.dismiss();
											}
										}
									}
									else
									{
										// An empty message shows a centred toast and closes the
										// dialog.
										Toast toast = Toast.makeText(context, context.getString(R.string.code_is_empty), Toast.LENGTH_LONG);
										toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
										toast.show();

										dialog.dismiss();
									}
								}
							}
						});

						dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
							public void onClick(View v)
							{
								// Cancel only closes the dialog.
								dialog.dismiss();
							}
						});
					}
				}
			});
		}

		// These callbacks fire on every bind of the first or last row, including rebinds, so they
		// can run many times; with 10 entries, binding position 9 triggers onLastItemView, and
		// with one entry both fire for position 0.
		if (onAdapterBoundsListener != null)
		{
			if (position == 0)
			{
				onAdapterBoundsListener.onFirstItemView(this);
			}
			if (position == feedItems.size() - 1)
			{
				onAdapterBoundsListener.onLastItemView(this);
			}
		}

		return convertView;
	}

	/**
	 * Holds one row's views and per-row state; only content rows store it as the view's tag, and
	 * each row kind fills just its own fields.
	 */
	private class ViewHolder
	{
		ProgressBar		progressBar;
		TextView		userNameTextView;
		TextView		userActionTextView;
		TextView		dateTextView;
		LinearLayout	containerLayout;
		LinearLayout	likesAndCommentsLayout;

		TextView		upperTitleTextView;
		TextView		titleTextView;
		TextView		contentTextView;
		ImageView		contentImageView;
		ImageView		contentNewImageView;
		TextView		readMore;

		FeedItem		item;
		String			shareURL;
		/**
		 * Stays null until a type branch in getView sets it.
		 */
		Mode			mode		= null;
		String			thumbnailURL	= null;
		String			multimediaURL	= null;

		RoundedImageView	imageView;
		ImageButton		playButton;

		LinearLayout	likeButton;
		TextView		likeText;
		TextView		likeIcon;

		LinearLayout	commentButton;
		TextView		commentIcon;

		LinearLayout	shareButton;
		TextView		shareIcon;

		TextView		votesTextView;
		TextView		commentsTextView;
		/**
		 * Container in the ad row that receives the shared ad view.
		 */
		RelativeLayout		relativeLayoutRoba;

		LinearLayout commentToolbar;
		TextView sendCommentTextView;

		/**
		 * Guards the avatar, name and body taps against starting twice; getView clears it on each
		 * bind, and the fetch listeners clear it when a request fails.
		 */
		boolean			isStarting	= false;
	}

	/**
	 * Handles the result of sending a message: code 1003 sends the user to login, and a response
	 * with data sends the local broadcast "event-avatar-changed" to receivers in this app.
	 */
	private class SetMessageListener implements Method.OnMethodResponseListener
	{
		@Override
		public void onMethodResponse(Method method, JSONObject jObject)
		{
			int code = ResponseParser.getStatusCode(jObject);

			if (code == 1003)
			{
				FanscupActivity activity = (FanscupActivity) context;
				activity.invalidTokenGoToLogin();
			}
			// Returns the data object or shows the error as a toast and returns null; this runs
			// even after code 1003.
			jObject = ResponseParser.getJSONObjectDataOrToastError(context, jObject);

			if (jObject != null)
			{
				Intent intent = new Intent("event-avatar-changed");
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			}
		}
	}

	/**
	 * Like and unlike results need no handling beyond an expired token, since the row was already
	 * updated when tapped.
	 */
	private class LikeListener implements Method.OnMethodResponseListener
	{
		@Override
		public void onMethodResponse(Method method, JSONObject jObject)
		{
			int code = ResponseParser.getStatusCode(jObject);

			if (code == 1003)
			{
				FanscupActivity activity = (FanscupActivity) context;
				activity.invalidTokenGoToLogin();
			}
		}
	}

	/**
	 * Opens the photo detail screen once the photo's full record arrives.
	 */
	private class GetPhotoListener implements Method.OnMethodResponseListener
	{
		private ViewHolder	viewHolder;
		private int			position;

		public GetPhotoListener(final ViewHolder viewHolder, int position)
		{
			this.viewHolder = viewHolder;
			this.position = position;
		}

		@Override
		public void onMethodResponse(Method method, JSONObject jObject)
		{
			int code = ResponseParser.getStatusCode(jObject);

			// On code 200 the single photo object is wrapped in a one-element collection, with 1
			// record, last page 1 and start index 0, so the detail screen shows exactly this
			// photo.
			if (code == 200)
			{
				jObject = ResponseParser.getJSONObjectDataOrToastError(context, jObject);
				if (jObject != null)
				{
					Intent intentPhoto = new Intent(context, MultimediaDetailActivity.class);
					intentPhoto.putExtra("Page Fanscup ID", viewHolder.item.pageFanscupId);
					MultimediaDetailActivity.modeParameter = MultimediaDetailActivity.Mode.PHOTO;

					CollectionInfo collectionInfo = new CollectionInfo();
					JSONArray jArray = new JSONArray();
					jArray.put(jObject);
					collectionInfo.setCollection(jArray);
					collectionInfo.setRecords(1);
					collectionInfo.setCurrentLastPage(1);
					MultimediaDetailActivity.collectionInfoParameter = collectionInfo;
					MultimediaDetailActivity.startAtIndexParameter = 0;
					// The adapter position is passed on, the same kind of index updateLike takes.
					MultimediaDetailActivity.likePositionParameter = position;

					((Activity) context).startActivityForResult(intentPhoto, FanscupActivity.REQUEST_LOGOUT);
				}
			}
			else if (code == 1003)
			{
				FanscupActivity activity = (FanscupActivity) context;
				activity.invalidTokenGoToLogin();
			}
			else
			{
				// Any code other than 200 or 1003 clears the guard so the row can be tapped again.
				viewHolder.isStarting = false;
			}
		}
	}

	/**
	 * Opens the news screen once the full news record arrives; it follows the same status rules as
	 * GetPhotoListener.
	 */
	private class GetNewListener implements Method.OnMethodResponseListener
	{
		ViewHolder	viewHolder;
		int			position;

		public GetNewListener(final ViewHolder viewHolder, int position)
		{
			this.viewHolder = viewHolder;
			this.position = position;
		}

		@Override
		public void onMethodResponse(Method method, JSONObject jObject)
		{
			int code = ResponseParser.getStatusCode(jObject);

			if (code == 200)
			{
				jObject = ResponseParser.getJSONObjectDataOrToastError(context, jObject);
				if (jObject != null)
				{
					Intent intentNew = new Intent(context, NewFromFeedActivity.class);
					intentNew.putExtra("pageFanscupId New From Feed", viewHolder.item.pageFanscupId);
					intentNew.putExtra("author News From Feed", viewHolder.item.userName);
					intentNew.putExtra("share link url", viewHolder.item.shareURL);
					// The row position travels under the extra key "Num like".
					intentNew.putExtra("Num like", position);

					// The news data is handed over through a static field set before the screen
					// starts.
					NewFromFeedActivity.dataParameter = jObject;

					((Activity) context).startActivityForResult(intentNew, FanscupActivity.REQUEST_LOGOUT);
				}
			}
			else if (code == 1003)
			{
				FanscupActivity activity = (FanscupActivity) context;
				activity.invalidTokenGoToLogin();
			}
			else
			{
				viewHolder.isStarting = false;
			}
		}
	}

	/**
	 * Sets an entry's like flag and moves its count by one: liking adds one, and unliking
	 * subtracts one only while the count is above zero. For example 4 with true gives 5, and 0
	 * with false stays 0. The current flag is not checked, so two calls with true add two, and an
	 * index at or past the end is ignored.
	 */
	public void updateLike(int index, boolean likeIt)
	{
		if (feedItems != null)
		{
			if (index < feedItems.size())
			{
				feedItems.get(index).likeit = likeIt;

				if (likeIt)
				{
					feedItems.get(index).numlikes += 1;
				}
				else
				{
					if (feedItems.get(index).numlikes > 0)
					{
						feedItems.get(index).numlikes -= 1;
					}
				}
				notifyDataSetChanged();
			}
		}
	}

	@Override
	public int getItemViewType(int position)
	{
		// The kind comes from the feedItem field, and a null field or any other type means a
		// content row, 0.
		if (feedItem != null)
		{
			if (feedItem.type.equalsIgnoreCase(FeedItem.EDIT_TEXT_ITEM))
			{
				return 2;
			}
			else if (feedItem.type.equalsIgnoreCase(FeedItem.AD))
			{
				return 1;
			}
		}
		return 0;
	}

	@Override
	public int getViewTypeCount()
	{
		// There are three row kinds, matching the values 0, 1 and 2 that getItemViewType returns.
		return (3);
	}

	/**
	 * Passing null turns the first-row and last-row notifications off.
	 */
	public void setOnAdapterBoundsListener(OnAdapterBoundsListener onAdapterBoundsListener)
	{
		this.onAdapterBoundsListener = onAdapterBoundsListener;
	}

}
