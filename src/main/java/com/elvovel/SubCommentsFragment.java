/*
 * Shows one parent comment, its replies, and a box for posting a new reply. Loading is paged and
 * runs as a chain. requestPage sends one request at a time, and SubCommentsListener keeps asking
 * for the next page until the adapter holds as many rows as the server's record count. The host
 * activity must implement SubCommentsFragmentDelegate, which builds the API method objects, and it
 * may implement OnUpdateListener to hear when a load chain ends. Posting goes through comment().
 * Its listener raises the parent's reply counter and reloads from page 1. The fields updating,
 * currentLastPage and records are shared by these paths and keep overlapping or stale responses
 * out.
 */
package com.elvovel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elvovel.api.GetSubCommentsFanscup;
import com.elvovel.api.InsertSubCommentFanscup;
import com.elvovel.api.Method;
import com.elvovel.api.ResponseParser;
import com.elvovel.util.AsyncTaskHelper;
import com.elvovel.widget.SubCommentsAdapter;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubCommentsFragment extends FanscupFragment
{
	/**
	 * Called when a load chain ends, either because a response carried no collection or because
	 * all records are loaded.
	 */
	public interface OnUpdateListener
	{
		public void onUpdate(SubCommentsFragment subCommentsFragment);
	}
	
	/**
	 * The host activity must implement this, or onAttach throws a ClassCastException.
	 */
	public interface SubCommentsFragmentDelegate
	{
		public GetSubCommentsFanscup createGetSubCommentsMethod(Method.OnMethodResponseListener onMethodResponseListener, String token, String commentId, String pageFanscupId, int page);
		public InsertSubCommentFanscup createInsertSubCommentMethod(Method.OnMethodResponseListener onMethodResponseListener, String token, String itemId, String commentId, String pageFanscupId, String body);
		public void onSubCommentInserted();
	}
	
	private String itemId = null;
	private String pageFanscupId = null;
	private JSONObject comment = null;
	
	/**
	 * The last page whose response was accepted. A response is applied only for page 1 or for
	 * exactly the page after this one.
	 */
	private int currentLastPage = 1;
	/**
	 * Total count reported by the server. It is compared with the adapter size to decide whether
	 * another page is needed.
	 */
	private int records = 0;

	private TextView authorTextView;
	private RoundedImageView avatarImageView;
	private TextView bodyTextView;
	private TextView commentsTextView;
	private TextView commentsIcon;
	private TextView dateTextView;
	private ListView listView;
	private ProgressBar progressBar;
	private EditText commentEditText;

	private SubCommentsAdapter subCommentsAdapter = new SubCommentsAdapter();
	
    /**
     * True while a get request is in flight. requestPage refuses to start another one, so page
     * requests never overlap.
     */
    private boolean updating = false;
    private long lastUpdatedTimeMillis =  0;
	
    private OnUpdateListener onUpdateListener;
    private SubCommentsFragmentDelegate subCommentsFragmentDelegate;
    
    private Typeface font;
    private Typeface fontRobotoCondensedRegular;
    private Typeface fontRobotoCondensedBold;
    
    private class SubCommentsListener implements Method.OnMethodResponseListener
    {
    	/**
    	 * The comment id and page this request was made for. They are checked against the current
    	 * comment and page order when the response arrives.
    	 */
    	String commentId;
    	int page;

		@Override
		public void onMethodResponse(Method method, JSONObject response)
		{
			// Stop loading
		    updating = false;
		    if (progressBar != null)
		    {
		    	progressBar.setVisibility(View.GONE);
		    }
		    
		    // With no attached activity the response is dropped, although updating has already
		    // been cleared.
		    Context c = getActivity();
		    if (c != null)
		    {
		    	if (comment != null)
		    	{
			    	int statusCode = ResponseParser.getStatusCode(response);
			    	// Status 1003 is handled as an invalid token and sends the user to login. No
			    	// data is applied in that case.
			    	if (statusCode == 1003)
			    	{
			    		FanscupActivity fanscupActivity = (FanscupActivity)c;
			    		fanscupActivity.invalidTokenGoToLogin();
			    	}
			    	else
			    	{
			    		// Ignore responses for another comment or for an out-of-order page
			    		if ((commentId.equals(comment.opt("comment_id"))) && ((page == 1) || (page == currentLastPage + 1)))
			    		{
					    	// Only a non-null data object is applied. For example, a page 3
					    	// response that arrives while currentLastPage is 1 was already dropped
					    	// by the check above.
					    	JSONObject data = ResponseParser.getJSONObjectDataOrToastError(c, response);
					    	if (data != null)
					    	{
					    		records = data.optInt("records");
					    	
					    		// Recording the accepted page means the next accepted response
					    		// must be page + 1.
					    		currentLastPage = page;
			
					    		JSONArray collection = data.optJSONArray("collection");
					    		if (collection == null)
					    		{
					    			lastUpdatedTimeMillis = System.currentTimeMillis();
					    			if (onUpdateListener != null)
					    			{
					    				onUpdateListener.onUpdate(SubCommentsFragment.this);
					    			}
					    		}
					    		else
					    		{
					    			// Each page is reversed, and for later pages the rows already
					    			// shown are appended after it. If page 1 returns [A,B] and
					    			// page 2 returns [C,D], the adapter ends with [D,C,B,A].
					    			int collectionLength = collection.length();
				    				JSONArray newArray = new JSONArray();
				    				for (int i=collectionLength-1; i>=0; i--)
				    				{
				    					newArray.put(collection.optJSONObject(i));
				    				}
					    			// Page 1 replaces the whole list, so a reload after posting
					    			// rebuilds it from scratch.
					    			if (page == 1)
					    			{
					    				subCommentsAdapter.setArray(null);
					    			}
					    			if (page > 1)
					    			{
					    				JSONArray currentArray = subCommentsAdapter.getArray();
					    				int currentArrayLength = currentArray.length();
					    				for (int i=0; i<currentArrayLength; i++)
					    				{
					    					newArray.put(currentArray.optJSONObject(i));
					    				}
					    			}
					    			subCommentsAdapter.setArray(newArray);
					    			lastUpdatedTimeMillis = System.currentTimeMillis();
			
					    			// For example, with records 25 and pages of 10 rows: 10 < 25
					    			// requests page 2, 20 < 25 requests page 3, and at 25 the
					    			// chain stops and the listener is notified. An empty page
					    			// stops it too, even when records counts more rows.
					    			if ((collectionLength > 0) && (newArray.length() < records))
					    			{
					    				// This call is not blocked, because updating was cleared
					    				// at the top of this method.
					    				requestPage(page + 1);
					    			}
					    			else
					    			{
					    				if (onUpdateListener != null)
					    				{
					    					onUpdateListener.onUpdate(SubCommentsFragment.this);
					    				}
					    			}
					    		}
					    	}
			    		}
			    		else if (!commentId.equals(comment.optString("comment_id")))
			    		{
			    			// A response for a comment set meanwhile is dropped, and the current comment,
			    			// whose request was refused while this one ran, is loaded now.
			    			update();
			    		}
			    	}
		    	}
		    }
		}
    }
    
    private class InsertSubCommentListener implements Method.OnMethodResponseListener
    {
		@Override
		public void onMethodResponse(Method method, JSONObject response)
		{
			// Runs before the status is checked, so it happens on success and on failure alike. It
			// pairs with ACTION_COMMENT_INSERTING, which comment() performs before sending.
			performAction(FanscupFragment.ACTION_COMMENT_INSERTED);

			int statusCode = ResponseParser.getStatusCode(response);
			Context c = getActivity();
			if (c != null)
			{
				if (statusCode == 200)
				{
					if (comment != null)
					{
						// optInt gives 0 when the field is missing, so the count becomes 1.
						// Updating the field here keeps the header counter correct without
						// fetching the parent again.
						int subComments = comment.optInt("num_subcomments");
						subComments++;
						try {
							comment.put("num_subcomments", subComments);
						} catch (JSONException e) {
						}
					}
					if (commentEditText != null)
					{
						commentEditText.setText(null);
					}
					if (subCommentsFragmentDelegate != null)
					{
			            subCommentsFragmentDelegate.onSubCommentInserted();
					}
					// Reloads from page 1 so the new reply appears. The call does nothing if a
					// load is already in flight.
					update();
					updateUI();
				}
				else
				{
					if (statusCode == 1003)
					{
						FanscupActivity fanscupActivity = (FanscupActivity)c;
						fanscupActivity.invalidTokenGoToLogin();
					}
					else
					{
						String statusCodeString = ResponseParser.getStatusCodeString(c, statusCode);
						Toast.makeText(c, statusCodeString, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
    }
    
    /**
     * Resets state only when a different object is passed, compared by reference; passing the same
     * object again just updates the two ids. When SubCommentsActivity calls this before the
     * fragment is attached, the delegate is still null, so update() starts nothing and loading
     * actually begins in onAttach.
     */
    public void setParams(String itemId, String pageFanscupId, JSONObject comment)
    {
    	this.itemId = itemId;
    	this.pageFanscupId = pageFanscupId;
    	
    	if (this.comment != comment)
    	{
    		this.comment = comment;
    		
    		subCommentsAdapter.setArray(null);
    		
    		records = 0;
    		currentLastPage = 1;
    		lastUpdatedTimeMillis = 0;
    		
    		updateUI();
    		
    		if (comment != null)
    		{
		        update();
    		}
    	}
    }
    
    public boolean update()
    {
    	// Returns false when a request is already running or a precondition in requestPage fails.
    	return requestPage(1);
    }
    
    public void comment()
    {
    	if (subCommentsFragmentDelegate != null)
    	{
	    	String token = Session.getInstance().getToken(getActivity());
	    	// With no token, or in a phantom session, nothing is posted and ACTION_LOGIN is
	    	// performed instead.
	    	if ((token == null) || (Session.getInstance().isPhantomSession()))
	    	{
	        	performAction(FanscupFragment.ACTION_LOGIN);
	    	}
	    	else
	    	{
	        	if ((comment != null) && (itemId != null))
	        	{
	    			String commentId = comment.optString("comment_id");
	    			if ((!commentId.equals("null")) && (commentId.length() != 0))
	    			{
	    				if (commentEditText != null)
	    				{
	    					// This local variable shadows the comment field and holds the typed
	    					// text. Empty text sends nothing.
	    					String comment = commentEditText.getText().toString();
	    		        	if (comment.length() != 0)
	    		        	{
	    		        		// The session's current site id takes precedence over the stored
	    		        		// one and also overwrites the field, so later posts and the
	    		        		// participation check below use it.
	    		        		String pageFanscupIdParam = Session.getInstance().getCurrentSiteId();
	    		        		if (pageFanscupIdParam == null)
	    		        		{
	    		        			pageFanscupIdParam = pageFanscupId;
	    		        		}
	    		        		pageFanscupId = pageFanscupIdParam;
	    		        		
	    	                    Session session = Session.getInstance();
	    	                    // Posting is allowed for gold users, for users without a favorite
	    	                    // team, or when the page matches the favorite team's item_id
	    	                    // (compared case-insensitively). Otherwise the participation
	    	                    // dialog is shown.
	    	                    if (session.isGold() || !session.hasFavoriteTeam() || session.getFavoriteTeam().item_id.equalsIgnoreCase(pageFanscupId))
	    	                    {	        
				    		        InsertSubCommentFanscup insertSubCommentFanscup = subCommentsFragmentDelegate.createInsertSubCommentMethod(new InsertSubCommentListener(), token, itemId, commentId, pageFanscupIdParam, comment);
			    		    	    if (insertSubCommentFanscup != null)
			    		    	    {
			    		    		    performAction(FanscupFragment.ACTION_COMMENT_INSERTING);
			    		    		    
			    		    		    AsyncTaskHelper.startMyTask(insertSubCommentFanscup);
			    		    	    }
	    	                    }
	    	                    else
	    	                    {
	    	    					FanscupActivity fanscupActivity = (FanscupActivity)getActivity();
	    	    					if (fanscupActivity != null)
	    	    					{
	    	    						if (!fanscupActivity.isFinishing())
	    	    						{
	    	    							fanscupActivity.showParticipationDialog();
	    	    						}
	    	    					}
	    	                    }
	    		        	}
	    				}
	    			}
	        	}
	    	}
    	}
    }
    
	/////////////
    // Fragment
    /////////////
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		
		// This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
		try
		{
			// Assigning the delegate here is what makes requestPage work, so the update() below
			// starts the first load. On re-attach, the retained fragment reloads from page 1.
			subCommentsFragmentDelegate = (SubCommentsFragmentDelegate)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement SubCommentsFragmentDelegate");
        }
		
		if (activity instanceof SubCommentsFragment.OnUpdateListener)
		{
			onUpdateListener = (SubCommentsFragment.OnUpdateListener)activity;
		}
			    	
    	// Start loading
    	update();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.subcomments, container, false);

		// Typefaces are loaded once per instance. A retained fragment keeps them when its view is
		// recreated.
		if (font == null)
		{
			AssetManager assetManager = getActivity().getAssets(); 
			font = Typeface.createFromAsset(assetManager, "fonts/fansicon.ttf");
		}
		if (fontRobotoCondensedRegular == null)
		{
			AssetManager assetManager = getActivity().getAssets(); 
			fontRobotoCondensedRegular = Typeface.createFromAsset(assetManager, "fonts/RobotoCondensed-Regular.ttf");
		}
		if (fontRobotoCondensedBold == null)
		{
			AssetManager assetManager = getActivity().getAssets(); 
			fontRobotoCondensedBold = Typeface.createFromAsset(assetManager, "fonts/RobotoCondensed-Bold.ttf");
	    }

		avatarImageView = (RoundedImageView)view.findViewById(R.id.avatar);
		authorTextView = (TextView)view.findViewById(R.id.author);
		bodyTextView = (TextView)view.findViewById(R.id.body);
		commentsTextView = (TextView)view.findViewById(R.id.comments);
		commentsIcon = (TextView)view.findViewById(R.id.comments_icon);
        commentsIcon.setTypeface(font);
        // The text is a glyph from the icon font set on the line before.
        commentsIcon.setText("\uE801");
		dateTextView = (TextView)view.findViewById(R.id.date);
		listView = (ListView)view.findViewById(R.id.list);
		listView.setAdapter(subCommentsAdapter);
		// The list is pinned to its last row, and rows added later scroll into view.
		listView.setStackFromBottom(true);
		listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		progressBar = (ProgressBar)view.findViewById(R.id.progress);
		commentEditText = (EditText)view.findViewById(R.id.comment);
		commentEditText.setTypeface(fontRobotoCondensedRegular);
		Button sendButton = (Button)view.findViewById(R.id.send);
		sendButton.setText(getActivity().getString(R.string.send).toUpperCase());
		sendButton.setTypeface(fontRobotoCondensedBold);
    	FanscupActivity fanscupActivity = (FanscupActivity)getActivity();
    	if (fanscupActivity != null)
    	{
        	if (!fanscupActivity.isFinishing())
        	{
        		fanscupActivity.setButtonBackground(sendButton, R.drawable.send_button);
        	}
    	}
		sendButton.setOnClickListener(new View.OnClickListener()
        {
			public void onClick(View v) 
			{
				comment();
			}
        });
		
		// Views may be null when updateUI runs from setParams before onCreateView, which is why
		// updateUI checks each one.
		updateUI();
		
		return view;
	}
	
	protected void updateUI()
	{
		if (authorTextView != null)
		{
			if (comment != null)
			{
				// optString yields the text "null" for a JSON null, so that case clears the view.
				final String author = comment.optString("comment_name_author"); 
				if (author.equals("null"))
				{
					authorTextView.setText(null);
				}
				else
				{
					authorTextView.setText(author);
				}
				// The click handler captures author now, but reads the comment field again at
				// click time for the id and photo.
				authorTextView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
				        Activity a = SubCommentsFragment.this.getActivity();
				        if (a != null)
				    	{
				        	if (!a.isFinishing())
				        	{
				    	        Intent i = new Intent(a, ProfileActivity.class);
				    	        i.putExtra("profileType", ProfileActivity.Type.USER.getValue());
				    	        // optString returns an empty string for a missing key, and the
				    	        // code then falls back to user_id.
				    	        String id = comment.optString("comment_id_author"); 
				    	        if ((id == null) || (id.equalsIgnoreCase("")))
				    	        {
				    	        	id = comment.optString("user_id");
				    	        }
				    	        String photo = comment.optString("comment_photo_author");
				    	        // ProfileActivity receives the order id, photo, author, then null.
				    	        String[] profileData = {id, photo, author, null}; 
				    	        i.putExtra("profileData", profileData);
				    	        // Starting the profile for result through the activity means the
				    	        // host activity, not this fragment, receives the REQUEST_LOGOUT
				    	        // result.
				    	        a.startActivityForResult(i, FanscupActivity.REQUEST_LOGOUT);
				        	}
				    	}
					}
				});
			}
			else
			{
				authorTextView.setText(null);
			}
		}

		if (avatarImageView != null)
		{
			if (comment != null)
			{
				avatarImageView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
				        Activity a = SubCommentsFragment.this.getActivity();
				        if (a != null)
				    	{
				        	if (!a.isFinishing())
				        	{
				    	        Intent i = new Intent(a, ProfileActivity.class);
				    	        i.putExtra("profileType", ProfileActivity.Type.USER.getValue());
				    	        String id = comment.optString("comment_id_author"); 
				    	        if ((id == null) || (id.equalsIgnoreCase("")))
				    	        {
				    	        	id = comment.optString("user_id");
				    	        }
				    	        String photo = comment.optString("comment_photo_author"); 
				    	        String author = comment.optString("comment_name_author"); 
				    	        String[] profileData = {id, photo, author, null}; 
				    	        i.putExtra("profileData", profileData);
				    	        a.startActivityForResult(i, FanscupActivity.REQUEST_LOGOUT);
				        	}
				    	}
					}
				});
			}
		}
		
		if (bodyTextView != null)
		{
			if (comment != null)
			{
				String body = comment.optString("comment_body"); 
				if (body.equals("null"))
				{
					bodyTextView.setText(null);
				}
				else
				{
					bodyTextView.setText(body);
				}
			}
			else
			{
				bodyTextView.setText(null);
			}
		}

		if (commentsTextView != null)
		{
			if (comment != null)
			{
				// A missing count shows as 0, because optInt defaults to 0.
				int subComments = comment.optInt("num_subcomments");
				commentsTextView.setText(Integer.toString(subComments));
			}
			else
			{
				commentsTextView.setText("0");
			}
		}
		
		if (dateTextView != null)
		{
			if (comment != null)
			{
				String date = comment.optString("comment_date"); 
				if (date.equals("null"))
				{
					dateTextView.setText(null);
				}
				else
				{
					dateTextView.setText(date);
				}
			}
			else
			{
				dateTextView.setText(null);
			}
		}
		
		if (comment != null)
		{
			String photo = comment.optString("comment_photo_author");
			// An empty or "null" photo starts no load: a pending one is cancelled and the default
			// avatar shown, so a comment set later never keeps the previous author's picture.
			if ((avatarImageView != null) && (photo != null) && (!photo.equalsIgnoreCase("")) && (!photo.equalsIgnoreCase("null"))) 
			{
				Picasso.with(getActivity())
				.load(photo)
				.error(R.drawable.user)
				.placeholder(R.drawable.user)
				.into(avatarImageView);
			}
			else if (avatarImageView != null)
			{
				Picasso.with(getActivity()).cancelRequest(avatarImageView);
				avatarImageView.setImageResource(R.drawable.user);
			}
		}
		
		// Shows the progress bar again when the view is recreated while a request is still in
		// flight.
		if (updating)
		{
			if (progressBar != null)
			{
				progressBar.setVisibility(View.VISIBLE);
			}
		}
	}

    /**
     * Returns true only when a request was actually started.
     */
    private boolean requestPage(int page)
    {
		boolean ret = false;

		if (updating == false)
		{
			if (subCommentsFragmentDelegate != null)
			{
	        	if (comment != null)
	        	{
	    			String commentId = comment.optString("comment_id");
	    			if ((!commentId.equals("null")) && (commentId.length() != 0))
	    			{
				    	Session session = Session.getInstance();
		  		    	String token = session.getToken(getActivity());
				    	// This site id takes part only in the check below. The request itself
				    	// receives the field this.pageFanscupId.
				    	String pageFanscupId = session.getCurrentSiteId();
				    	if (((token != null) || (pageFanscupId != null)))
				    	{
				    		SubCommentsListener subCommentsListener = new SubCommentsListener();
				    		subCommentsListener.commentId = commentId;
				    		subCommentsListener.page = page;
				
				        	// If the delegate returns null, nothing starts and updating stays
				        	// false.
				        	GetSubCommentsFanscup getSubCommentsFanscup = subCommentsFragmentDelegate.createGetSubCommentsMethod(subCommentsListener, token, commentId, this.pageFanscupId, page);
				    		if (getSubCommentsFanscup != null)
				    		{
				    			// Start loading
				    		    updating = true;
				    		    if (progressBar != null)
				    		    {
				    		    	progressBar.setVisibility(View.VISIBLE);
				    		    }

				    		    ret = true;
				    		    
				    		    // Start new task to load items
				    		    AsyncTaskHelper.startMyTask(getSubCommentsFanscup);
				    		}
				    	}
	    			} 
	        	}
			}
		}

    	return ret;
    }
}
