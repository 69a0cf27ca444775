/*
 * Shows one news entry at a time from a JSON collection held by a CollectionInfo, with
 * previous/next navigation, a like toggle and a shortcut to the comments screen. The field
 * position indexes that collection: showItem clamps it and updateDisplay copies the entry's JSON
 * fields into the views. Like, detail and page requests run through AsyncTaskHelper, and their
 * listeners write results back into the same JSONObjects in the collection before refreshing the
 * views. Until setCollectionInfo supplies a collection, getCollectionCount returns 0 and
 * navigation, display and like requests do nothing.
 */
package com.elvovel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvovel.api.Method;
import com.elvovel.api.ResponseParser;
import com.elvovel.api.news.DisLikeItFanscup;
import com.elvovel.api.news.GetDetailFanscup;
import com.elvovel.api.news.GetListFanscup;
import com.elvovel.api.news.LikeItFanscup;
import com.elvovel.model.NewsItem;
import com.elvovel.util.AsyncTaskHelper;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsDetailFragment extends FanscupFragment {

	/**
	 * Set once through setPageFanscupId. It is passed to the like, dislike and detail requests and
	 * to the comments screen.
	 */
	private String pageFanscupId = null;
	/**
	 * Index into the collection of the entry on screen. showItem keeps it within 0..count-1.
	 */
	private int position=0;
	
	// Calculate when switch an ad.
	protected static int newsAdCounter = 0;
	
	private ImageButton previousImageButton;
	private TextView votesTextView;
	private TextView votesIcon;
	private TextView commentsTextView;
	private ImageButton nextImageButton;
	private ImageView photoImageView;
	private TextView titleTextView;
	private TextView byTextView;
	private TextView userTextView;
	private TextView dateTextView;
	private TextView bodyTextView;

	/**
	 * The listeners append entries to the JSONArray returned by getCollection and modify its
	 * JSONObjects in place.
	 */
	private CollectionInfo collectionInfo;
	
	/**
	 * The item and page id reach NewsCommentsActivity through its static fields, so they must be
	 * set before the activity starts. Request code 1 is passed to the activity's
	 * startActivityForResult, so the activity receives the result, not this fragment.
	 */
	public void startNewsCommentsActivity() {
		JSONObject item=getCurrentItem();
		if (item!=null) {
			Activity activity = getActivity();
			if (activity!=null) {
				Intent intent = new Intent(activity, NewsCommentsActivity.class);
				NewsCommentsActivity.newsItem = new NewsItem(item);
				NewsCommentsActivity.pageFanscupId = pageFanscupId;
				activity.startActivityForResult(intent, 1);
			}
		}
	}
	
	/**
	 * Steps back one entry, stopping at 0. If the target entry is an ad it steps back one more.
	 * For example, from position 1 with an ad at index 0 it asks for -1, which showItem clamps
	 * back to 0. Unlike next(), it refreshes the banner on every call.
	 */
	public void previous(){
		int count=getCollectionCount();
		if (count==0) return;
		int newPosition = position-1;
		if (newPosition<=0) newPosition=0;

		if (newPosition<count) {
			if (photoImageView!=null) photoImageView.setImageBitmap(null);			
			JSONObject item=null;
			try {
				item = collectionInfo.getCollection().getJSONObject(newPosition);
			} catch (JSONException e) {
			}
			String type=null;
			if (item!=null) {
				try {
					type = item.getString("type");
				} catch (JSONException e) {
					type=null;
				}
			}
			// Skip over ad entries
			if (type!=null && type.equalsIgnoreCase(NewsItem.AD)) {
				newPosition--;
			}
			FanscupActivity activity = (FanscupActivity) getActivity();
			if (activity!=null && !activity.isFinishing())
				activity.refreshBanner();
			showItem(newPosition);
			performAction(FanscupFragment.ACTION_SCROLL);
			
		}
	}

	/**
	 * Passes three gates in turn. A user who is not really logged in gets the login dialog. A
	 * non-gold user whose favourite team's item_id differs, ignoring case, from pageFanscupId gets
	 * the participation dialog. A missing token triggers ACTION_LOGIN. Otherwise it sends a like
	 * or a dislike depending on the entry's current likeit value.
	 */
	public void	like(){	
		if (Session.getInstance().isRealUserLoggedIn()==false) {
			FanscupActivity activity = (FanscupActivity) getActivity();
			activity.showLoginDialog();
		} else {
			Session session = Session.getInstance();
			if (!session.isGold() && session.hasFavoriteTeam() && !session.getFavoriteTeam().item_id.equalsIgnoreCase(pageFanscupId)) {
				FanscupActivity activity = (FanscupActivity) getActivity();
				if (activity!=null && !activity.isFinishing()) {
					activity.showParticipationDialog();
				}
			} else {
				if (collectionInfo==null) return;
				JSONArray collection = collectionInfo.getCollection();
				if (collection!=null) {
					JSONObject object = collection.optJSONObject(position);
					if (object!=null) {
						String token = Session.getInstance().getToken(getActivity());
						if (token==null) {
							performAction(FanscupFragment.ACTION_LOGIN);
							return;
						}
						String newsId = object.optString("news_id");
						// optString turns a JSON null news_id into the text "null", and such an
						// entry sends no request.
						if (newsId.equals("null")) return;
						// Has an effect only if no page id has been stored yet.
						setPageFanscupId(Session.getInstance().getCurrentSiteId());
						if (getActivity()==null || !getActivity().isFinishing()) {
							performAction(FanscupFragment.ACTION_COMMENT_INSERTING);
							LikeListener l = new LikeListener();
							// The listener keeps the index from the time of the request, so the
							// response updates that entry even if the user has moved on.
							l.position = position; 
							// optInt gives 0 when likeit is missing, so such an entry counts as
							// not liked and gets LikeItFanscup.
							int likeit = object.optInt("likeit"); 
							// Only 0 and 1 are acted on; any other likeit value sends no request,
							// although ACTION_COMMENT_INSERTING has already been performed.
							if (likeit==0) {
								LikeItFanscup m = new LikeItFanscup(l, token, newsId, pageFanscupId);
								AsyncTaskHelper.startMyTask(m);
							} else if (likeit==1) {  
								DisLikeItFanscup m = new DisLikeItFanscup(l, token, newsId, pageFanscupId);
								AsyncTaskHelper.startMyTask(m);	
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Moves forward one entry, stopping at the last index. An ad target is skipped and wraps
	 * around. For example, with count 5 and an ad at index 4, the target becomes 5 and then 0.
	 */
	public void	next(){
		int count=getCollectionCount();
		if (count==0) return;
		int newPosition=position+1;
		if (newPosition>=count) newPosition=count-1;
		
		// Fires whenever the target is the last loaded entry, including repeated presses while
		// already there, so more pages are requested before the end is reached.
		if (newPosition==count-1)
			requestLastPage();
		
		if (photoImageView!=null) photoImageView.setImageBitmap(null);
		JSONObject item=null;
		try {
			item = collectionInfo.getCollection().getJSONObject(newPosition);
		} catch (JSONException e) {
		}
		String type=null;
		if (item!=null) {
			try {
				type = item.getString("type");
			} catch (JSONException e) {
				type=null;
			}
		}
		// Skip over ad entries, wrapping to the start
		if (type!=null && type.equalsIgnoreCase(NewsItem.AD)) {
			newPosition++;
			if (newPosition>=count) newPosition=0;
		}
		FanscupActivity activity = (FanscupActivity) getActivity();
		if (activity!=null && !activity.isFinishing()) {
			newsAdCounter++;
			// The > 0 check avoids a modulo by zero. With NEWS_AD_REFRESH at 3, the banner
			// refreshes on the 3rd, 6th, 9th and later counted calls.
			if (FanscupActivity.NEWS_AD_REFRESH>0 && newsAdCounter%FanscupActivity.NEWS_AD_REFRESH==0) {
				activity.refreshBanner();
			}
		}
		
		showItem(newPosition);
		performAction(FanscupFragment.ACTION_SCROLL);
	}
	
	/**
	 * The parameter shadows the field. A negative index is stored as 0 and one past the end as
	 * count-1. updateDisplay then sets both arrow icons again from the stored position.
	 */
	public void showItem(int position){
		int count = getCollectionCount();
		if (count==0) return;
		if (position<=0) {
			position=0;
    		if (previousImageButton!=null)
    			previousImageButton.setImageResource(R.drawable.ic_content_none);
		} else {
    		if (previousImageButton!=null)
    			previousImageButton.setImageResource(R.drawable.ic_content_prev);
		}
		this.position=position;
		if (position>=count)
			this.position=count-1;		

		updateDisplay();
	}
	
	/**
	 * Asks the server for fresh votes and comments for one entry. It returns true only if a
	 * request was started, which needs a real news_id and either a token or a current site id.
	 */
	public boolean updateItem(int position) {
		boolean r=false;
		JSONObject item = getItem(position);
		if (item!=null) {
			String newsId=item.optString("news_id");
			if (!newsId.equals("null") && newsId.length()!=0) {
				Session se = Session.getInstance();
				String token = se.getToken(getActivity());
				String site = se.getCurrentSiteId();
				// Stops only when both are null, so the request can still go out with a null
				// token.
				if (token==null && site==null) return r;
				DetailListener l = new DetailListener();
				l.position = position; 
				setPageFanscupId(Session.getInstance().getCurrentSiteId());
				GetDetailFanscup m = new GetDetailFanscup(l, token, newsId, pageFanscupId);
				AsyncTaskHelper.startMyTask(m);
				r=true;
			}
		}
		return r;
	}
	
	public boolean updateCurrentItem() {
		return updateItem(position);
	}
	
	public void setCollectionInfo(CollectionInfo collectionInfo) {
		this.collectionInfo = collectionInfo;
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
    	// Wires every view. The votes and comments texts and icons and the comment view all open
    	// the comments screen, and the like view calls like(). Ending with updateDisplay fills the
    	// views if a collection was set earlier.
    	View view = inflater.inflate(R.layout.news_detail, container, false);
    	this.setHasOptionsMenu(true);
    	// The two icon TextViews show their glyphs only in this typeface from the app assets.
    	Typeface iconFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/fansicon.ttf");

    	previousImageButton = (ImageButton) view.findViewById(R.id.previous);
    	previousImageButton.setOnClickListener(new View.OnClickListener(){
    		@Override
			public void onClick(View view) {
				previous();
    		}
    	});
    	
    	votesTextView = (TextView) view.findViewById(R.id.votes);
    	votesTextView.setOnClickListener(new View.OnClickListener(){
    		@Override
			public void onClick(View view) {
    			startNewsCommentsActivity();
    		}
    	});
    	
    	votesIcon = (TextView) view.findViewById(R.id.votes_icon);
    	votesIcon.setTypeface(iconFont);
    	votesIcon.setText("\ue80f");
    	votesIcon.setOnClickListener(new View.OnClickListener(){
    		@Override
			public void onClick(View view) {
    			startNewsCommentsActivity();
    		}
    	});
    	
    	commentsTextView = (TextView) view.findViewById(R.id.comments);
    	commentsTextView.setOnClickListener(new View.OnClickListener(){
    		@Override
			public void onClick(View view) {
    			startNewsCommentsActivity();
    		}
    	});
    	
    	TextView commentsIcon = (TextView) view.findViewById(R.id.comments_icon);
    	commentsIcon.setTypeface(iconFont);
    	commentsIcon.setText("\ue801");
    	commentsIcon.setOnClickListener(new View.OnClickListener(){
    		@Override
			public void onClick(View view) {
    			startNewsCommentsActivity();
    		}
    	});
    	
		View newsLike = view.findViewById(R.id.like);
		newsLike.setOnClickListener(new View.OnClickListener(){
    		@Override
			public void onClick(View view) {
    			like();
    		}
    	});
		
		View comment = view.findViewById(R.id.comment);
		comment.setOnClickListener(new View.OnClickListener(){
    		@Override
			public void onClick(View view) {
    			startNewsCommentsActivity();
    		}
    	});

		nextImageButton = (ImageButton) view.findViewById(R.id.next);
    	nextImageButton.setOnClickListener(new View.OnClickListener(){
    		@Override
			public void onClick(View view) {
				next();
    		}
    	});
    	
    	photoImageView = (ImageView) view.findViewById(R.id.photo);
    	titleTextView = (TextView) view.findViewById(R.id.title);
    	byTextView = (TextView) view.findViewById(R.id.by);
    	userTextView = (TextView) view.findViewById(R.id.user);
    	dateTextView = (TextView) view.findViewById(R.id.date);
    	bodyTextView = (TextView) view.findViewById(R.id.body);
    	updateDisplay();
    	
    	return view;
    }

	/**
	 * Each view is null-checked because showItem can call this before onCreateView has found the
	 * views. It returns early when there is no entry at position.
	 */
	private void updateDisplay() {
		JSONObject item = getCurrentItem();
		if (item == null) return;
		if (votesTextView!=null) {
			// A missing key gives "0", but a JSON null gives "null", which is replaced with null
			// and shows empty text. The comment count below falls back to "0" instead.
			String votes = item.optString("news_votes","0");
			if (votes.equals("null")) votes=null;
            votesTextView.setText(votes);
		}
		if (votesIcon!=null) {
			// Values other than 0 and 1 leave the icon colour as it was.
			int likeit = item.optInt("likeit");
			if (likeit == 0) {
				votesIcon.setTextColor(getResources().getColor(R.color.black_fanscup));
			}
			if (likeit == 1) {
				votesIcon.setTextColor(getResources().getColor(R.color.red));
			}
		}
		if (commentsTextView!=null) {
			String comments = item.optString("news_num_comments","0");
			if (comments.equals("null")) comments="0";
				commentsTextView.setText(comments);
		}
		if (titleTextView!=null) {
			String title = item.optString("news_title");
			if (title.equals("null")) title=null;
			titleTextView.setText(title);
		}
		if (userTextView!=null) {
			String user = item.optString("news_user_name");
			// INVISIBLE rather than GONE, so the by-line keeps its space in the layout when there
			// is no user name.
			if (user==null || user.equalsIgnoreCase("null") || user.equalsIgnoreCase("")) {
				userTextView.setText(null);
				userTextView.setVisibility(View.INVISIBLE);
				byTextView.setVisibility(View.INVISIBLE);
			} else {
				userTextView.setText(user);
				userTextView.setVisibility(View.VISIBLE);
				byTextView.setVisibility(View.VISIBLE);
			}
		}
		if (dateTextView!=null) {
			String date = item.optString("news_date");
			if (date.equals("null")) date=null;
			dateTextView.setText(date);
		}	
		if (bodyTextView!=null) {
			String body = item.optString("news_body");
			if (body.equals("null")) body=null;
				bodyTextView.setText(body);
		}
		if (photoImageView!=null) {	
			// Prefers full_photo and falls back to news_photo when full_photo is empty or "null".
			String photoURL = item.optString("full_photo");
			if (photoURL==null || photoURL.equalsIgnoreCase("null") || photoURL.equalsIgnoreCase("")) {
				photoURL = item.optString("news_photo");
			}
			requestPhoto(photoURL);
		}
		if (previousImageButton != null) {
			if (position == 0)
				previousImageButton.setImageResource(R.drawable.ic_content_none);
			else 
				previousImageButton.setImageResource(R.drawable.ic_content_prev);
		}
		if (nextImageButton != null) {
			// On the last loaded entry the next arrow shows the no-content icon. LastPageListener
			// resets it once more entries arrive.
			if (position == getCollectionCount() - 1)
				nextImageButton.setImageResource(R.drawable.ic_content_none);
			else nextImageButton.setImageResource(R.drawable.ic_content_next);
			
		}
		
	}
	
	/**
	 * Requests the page after collectionInfo's current last page. It does nothing when the loaded
	 * count already equals the records total, or when the last page is 0 or below. It returns true
	 * only when a request was started.
	 */
	private boolean requestLastPage() {
		boolean r=false;
		if (collectionInfo==null) return false;
		int recordsTotal = collectionInfo.getRecords();
		int recordsCurrent = getCollectionCount();
		if (recordsCurrent==recordsTotal) return false;
		
		int currentLastPage = collectionInfo.getCurrentLastPage();
		if (currentLastPage>0) {
			Session se = Session.getInstance();
			String token = se.getToken(getActivity());
			String site = se.getCurrentSiteId();
			if (token==null && site==null) return r;
			LastPageListener l = new LastPageListener();
			GetListFanscup m = new GetListFanscup(l, se.getToken(getActivity()), currentLastPage+1);
			AsyncTaskHelper.startMyTask(m);
			r=true;
		}
		return r;
	}
	
	/**
	 * Appends a fetched page to the collection. A response is used only if its page is exactly one
	 * past the current last page. For example, if page 3 is requested twice, the first response
	 * sets the last page to 3, and the second sees 3 != 4 and is dropped.
	 */
	private class LastPageListener implements Method.OnMethodResponseListener {
		@Override
		public void onMethodResponse(Method method, JSONObject json) {
			
			if (collectionInfo==null) return;
			
			Context context = getActivity();
			if (context == null) return;
		    
			int statusCode = ResponseParser.getStatusCode(json);
	    	// Status 1003 sends the user to login through the activity. Any other non-200 status
	    	// shows its message as a toast.
	    	if (statusCode!=200) {
	    		if (statusCode == 1003) {
					FanscupActivity activity = (FanscupActivity) context;
					activity.invalidTokenGoToLogin();
				} else {
					Toast.makeText(context, ResponseParser.getStatusCodeString(context, statusCode), Toast.LENGTH_LONG).show();
				}
	    		return;
			}
	    	
	    	GetListFanscup gl = (GetListFanscup) method;
	    	int currentPage = gl.getPage();
	    	
	    	int lastPage=collectionInfo.getCurrentLastPage();
	    	if (currentPage==lastPage+1) {
		    	JSONArray collection = collectionInfo.getCollection();
		    	if (collection==null) return;

		    	JSONObject data = ResponseParser.getJSONObjectDataOrToastError(context, json);
		    	if (data==null) return;
		    	// The last page and records total are updated before appending, so later
		    	// requestLastPage calls ask for the next page and compare against the new total.
		    	collectionInfo.setCurrentLastPage(currentPage);
		    	int total = data.optInt("records", 0);
				collectionInfo.setRecords(total);
				JSONArray newCollection = data.optJSONArray("collection");
				if (newCollection!=null) {
					int size = newCollection.length();
					for (int i=0; i<size; i++) { 
						JSONObject object = newCollection.optJSONObject(i);
						collection.put(object);
					}
					// Only the next arrow is updated, because appending can make the current entry
					// no longer the last one.
					if (nextImageButton != null) {
						if (position == getCollectionCount() - 1) {
							nextImageButton.setImageResource(R.drawable.ic_content_none);
						} else {
							nextImageButton.setImageResource(R.drawable.ic_content_next);
						}
					}
					
		    		// The same action code is sent by DetailListener after it updates an entry.
		    		performAction(151);

				}
	    	}
		}
	}
	
	/**
	 * Merges server vote and comment counts into the entry at position. It drops the response if
	 * that entry's news_id no longer matches the one requested. The visible views change only if
	 * that entry is still the one shown.
	 */
	private class DetailListener implements Method.OnMethodResponseListener {
		int position=0;
		@Override
		public void onMethodResponse(Method method, JSONObject json) {		
			if (stopIfIsFinishing()) return;
			
			Context context = getActivity();
			if (context == null) return;
		    
			int statusCode = ResponseParser.getStatusCode(json);
			if (statusCode!=200) {
				if (statusCode == 1003) {
					FanscupActivity activity = (FanscupActivity) context;
					activity.invalidTokenGoToLogin();
				} else {
					Toast.makeText(context, ResponseParser.getStatusCodeString(context, statusCode), Toast.LENGTH_LONG).show();
				}
	    		return;
			}
			JSONObject data = ResponseParser.getJSONObjectDataOrToastError(getActivity(), json);
			if (data==null) return;
			if (position<getCollectionCount()) {
				JSONObject item = getItem(position);
				if (item!=null) {
					
					String newsId=item.optString("news_id");
					GetDetailFanscup gd = (GetDetailFanscup) method;
					if (!newsId.equals(gd.getNewsId())) return;
					
					// optInt gives 0 for a missing field, so missing counts overwrite the stored
					// ones with 0.
					int  votes=data.optInt("news_votes");
					try {
						item.put("news_votes", votes);
					} catch (JSONException e) {
					}

					int  comments=data.optInt("news_num_comments");
					try {
						item.put("news_num_comments", comments);
					} catch (JSONException e) {
					}
					
					try {
						// The icon shows the item on screen, which may no longer be this one.
						int likeit = item.getInt("likeit"); 
						if (likeit == 0) {
							if (item == getCurrentItem()) votesIcon.setTextColor(getResources().getColor(R.color.black_fanscup));
							// Sends a feed broadcast on each detail refresh of a liked or unliked
							// entry, whether or not the entry is on screen.
							updateLikesFeed (false);
						}
						if (likeit == 1) {
							if (item == getCurrentItem()) votesIcon.setTextColor(getResources().getColor(R.color.red));
							updateLikesFeed (true);
						}
					} catch (JSONException e) {
						return;
					}

					JSONObject currentItem=getCurrentItem();
					if (item == currentItem) {
						if (votesTextView!=null)
							votesTextView.setText(Integer.toString(votes));						
						if (commentsTextView!=null)
							commentsTextView.setText(Integer.toString(comments));
					}
					
					performAction(151);
				}
			}
		}
	}
	
	/**
	 * Handles a like or dislike response. On success it flips likeit locally and then starts a
	 * detail request, so the vote count comes from the server.
	 */
	private class LikeListener implements Method.OnMethodResponseListener {
		int position=0;
		@Override
		public void onMethodResponse(Method method, JSONObject json) {
			// Comes before every check so it always pairs with the ACTION_COMMENT_INSERTING sent
			// by like(), even on failure or when the activity is finishing.
			performAction(FanscupFragment.ACTION_COMMENT_INSERTED);
			
			if (stopIfIsFinishing()) return;
			
			Context context = getActivity();
			if (context == null) return;
		    
			int statusCode = ResponseParser.getStatusCode(json);
			if (statusCode!=200) {
				if (statusCode == 1003) {
					FanscupActivity activity = (FanscupActivity) context;
					activity.invalidTokenGoToLogin();
				} else {
					Toast.makeText(context, ResponseParser.getStatusCodeString(context, statusCode), Toast.LENGTH_LONG).show();
				}
	    		return;
			}
			if (position<getCollectionCount()) {
				JSONObject item = getItem(position);
				if (item!=null) {
					String newsId=item.optString("news_id");
					if (newsId.equals("null") || newsId.length()==0) return;
					
					try {
						// Flips 0 to 1 and 1 to 0, leaving other values unchanged. getInt throws
						// when likeit is missing, which ends the handler without a detail refresh,
						// although like() treated a missing value as 0.
						int likeit = item.getInt("likeit"); 
						if (likeit == 0) {
							item.put("likeit", 1);
						} else if (likeit == 1) {  
							item.put("likeit", 0);	
						}
					} catch (JSONException e) {
						return;
					}
					
					Session se = Session.getInstance();
					String token = se.getToken(getActivity());
					String site = se.getCurrentSiteId();
					if (token==null && site==null) return;
					DetailListener l = new DetailListener();
					l.position = position; 
					// No effect once a page id is stored, so the request reuses the stored id.
					setPageFanscupId(Session.getInstance().getCurrentSiteId());
					GetDetailFanscup m = new GetDetailFanscup(l, token, newsId, pageFanscupId);
					AsyncTaskHelper.startMyTask(m);
				}
			}
		}
	}
	
    /**
     * Picasso shows the gray placeholder while loading and the empty drawable on failure. For an
     * empty or "null" URL nothing loads, so a bitmap cleared by previous() or next() stays
     * cleared.
     */
    private void requestPhoto(String photoURL) {
		if (photoURL==null || photoURL.equalsIgnoreCase("") || photoURL.equalsIgnoreCase("null")) return;
		
		Picasso.with(getActivity())
			.load(photoURL)
			.error(R.drawable.empty)
			.placeholder(R.color.gray5)
			.into(photoImageView);
    }
    
	protected JSONObject getCurrentItem() {	
		return getItem(position);
	}
	
	/**
	 * optJSONObject returns null for an index outside the array or an entry that is not an object,
	 * so callers need no bounds check.
	 */
	private JSONObject getItem(int position) {	
		if (collectionInfo == null) return null;
		JSONArray collection = collectionInfo.getCollection();
		if (collection == null) return null;
		return collection.optJSONObject(position);
	}
	
	private int getCollectionCount() {
		if (collectionInfo == null) return 0;
		JSONArray collection = collectionInfo.getCollection();
		if (collection == null) return 0;
		return collection.length();		
	}
	
	// Only the first assigned page id is kept
	public void setPageFanscupId(String pageId) {
		// Later calls from like(), updateItem and LikeListener pass the current site id but do not
		// replace a stored value.
		if (pageFanscupId==null) {
			pageFanscupId=pageId;
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		performAction(FanscupFragment.ACTION_SCROLL);
	}	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		this.setHasOptionsMenu(true);
	}
	
	/**
	 * Returns true when the fragment is detached, the activity has no base context, or the
	 * activity is finishing. The listeners use it to skip work after the screen is gone.
	 */
	private boolean stopIfIsFinishing() {
		boolean r = false;
		Activity activity = getActivity();
		if (activity == null || activity.getBaseContext() == null || activity.isFinishing()) r = true;
		return r;
	}
	
	/**
	 * Acts only when the host's class is exactly NewFromFeedActivity, so subclasses are excluded.
	 * A likePosition of -1 sends nothing. Otherwise it broadcasts the new like state and that
	 * position through LocalBroadcastManager.
	 */
	private void updateLikesFeed(boolean newLike) {
		if (stopIfIsFinishing()) return;
		final Activity activity = getActivity();
		if (activity.getClass() != NewFromFeedActivity.class) 
			return;
		int numLike = ((NewFromFeedActivity)activity).likePosition;
		if (numLike != -1) {
			Intent i = new Intent("event-user-likes-or-dislikes-element");
			i.putExtra("Like It", newLike);
			i.putExtra("Num like", numLike);
			LocalBroadcastManager.getInstance(getActivity().getBaseContext()).sendBroadcast(i);
		}
	}
	
}
