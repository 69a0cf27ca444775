/*
 * Shows one item's comments in a list, sends new comments and fetches comments in pages, using
 * request objects built by the hosting activity, which must implement CommentsFragmentDelegate.
 * update() asks for page one, and UpdateCommentsListener then either replaces the adapter's array
 * or merges that page ahead of the comments already shown. Showing the list's last row makes
 * CommentsAdapterBoundsListener ask for the page after currentLastPage, and
 * LastPageCommentsListener appends it. records, the server's count, decides when paging stops, and
 * the updating flag keeps page-one requests from overlapping. Each response handler compares its
 * request's item id with itemId, and status 1003 leads to the activity's invalidTokenGoToLogin.
 */
package com.elvovel;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elvovel.api.GetCommentsFanscup;
import com.elvovel.api.InsertCommentFanscup;
import com.elvovel.api.Method;
import com.elvovel.api.ResponseParser;
import com.elvovel.util.AsyncTaskHelper;
import com.elvovel.widget.CommentsAdapter;
import com.elvovel.widget.OnAdapterBoundsListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentsFragment extends FanscupFragment
{
	/**
	 * Loaded from the assets once, in onCreateView, and reused when the view is created again.
	 */
	private Typeface fontRobotoCondensedRegular;
	private Typeface fontRobotoCondensedBold;
	private CommentsAdapter commentsAdapter;
	private EditText commentEditText;
	private ListView listView;
	private View listFooterView;
	private ProgressBar progressBar;
	
	/**
	 * Item whose comments are shown; each request keeps a copy of it, so a response can be matched
	 * against the current value.
	 */
	public String itemId;
	/**
	 * Passed to the requests; update() falls back to the session's current site id while this is
	 * null, and comment() overwrites it with that site id when one is set.
	 */
	public String pageFanscupId;
	/**
	 * Total number of comments reported by the server. Paging stops once the adapter holds at
	 * least this many, and 0 means no comments yet, which swaps the empty view for the progress
	 * bar during a refresh.
	 */
	private int records;
	/**
	 * Highest page merged into the adapter; it goes back to 1 whenever page one replaces the whole
	 * list.
	 */
	private int currentLastPage;
	private CommentsFragmentDelegate commentsFragmentDelegate;
	private OnUpdateListener onUpdateListener;
	/**
	 * True while a page-one request is in flight, so update() refuses to start another;
	 * UpdateCommentsListener clears it first thing.
	 */
	private boolean updating;
	/**
	 * Stays 0 until a page-one response changes or confirms the list.
	 */
	private long lastUpdatedTimeMillis;
	
	public interface CommentsFragmentDelegate
	{
		public void onInsertComment();
		public void onCommentClick(JSONObject comment);
		/**
		 * comment() sends nothing when this returns null.
		 */
		public InsertCommentFanscup createInsertCommentMethod(Method.OnMethodResponseListener listener, String token, String itemId, String pageFanscupId, String comment);
		/**
		 * update() reports a request as not started when this returns null.
		 */
		public GetCommentsFanscup createGetCommentsMethod(Method.OnMethodResponseListener listener, String token, String itemId, String pageFanscupId, int page);
	}
	
	public interface OnUpdateListener
	{
		/**
		 * Called once a page-one response has been handled, including when it carried no
		 * collection.
		 */
		public void onUpdate(CommentsFragment commentsFragment);
	}
	
	/**
	 * Loads the next page of comments when the end of the list is reached.
	 */
	private class CommentsAdapterBoundsListener implements OnAdapterBoundsListener
	{
		@Override
		public void onFirstItemView(BaseAdapter baseAdapter)
		{
		}
		
		@Override
		public void onLastItemView(BaseAdapter baseAdapter)
		{
			int numberOfComments = commentsAdapter.getCount();
			// When every reported comment is loaded, the loading footer is removed and no further
			// page is asked for; with records still 0 an empty adapter lands here too.
			if(numberOfComments >= records)
			{
				if(listView != null)
				{
					listView.removeFooterView(listFooterView);
				}
			}
			else
			{
				Session session = Session.getInstance();
				String token = session.getToken(getActivity());
				// A request needs either a session token or a page id.
				if(token != null || pageFanscupId != null)
				{
					if(itemId != null)
					{
						// The footer is added only when none is present, so repeated last-row
						// callbacks do not stack footers.
						if(listView != null && listView.getFooterViewsCount() == 0)
						{
							listView.addFooterView(listFooterView);
						}
						LastPageCommentsListener lastPageCommentsListener = new LastPageCommentsListener();
						lastPageCommentsListener.requestItemId = itemId;
						// Nothing marks this page as pending, so showing the last row again before
						// the answer arrives asks for the same page again; the page check in
						// LastPageCommentsListener appends only the first answer.
						GetCommentsFanscup getComments = commentsFragmentDelegate.createGetCommentsMethod(lastPageCommentsListener, token, itemId, pageFanscupId, currentLastPage + 1);
						AsyncTaskHelper.startMyTask(getComments);
						
						performAction(FanscupFragment.ACTION_SCROLL);
					}
				}
			}
		}
	}
	
	private class LastPageCommentsListener implements Method.OnMethodResponseListener
	{
		String requestItemId;
		
		@Override
		public void onMethodResponse(Method method, JSONObject response)
		{
			// Answers for an item that is no longer shown are discarded, as are answers that
			// arrive after the fragment has left its activity.
			if(requestItemId.equals(itemId))
			{
				Context context = getActivity();
				if(context != null)
				{
					int statusCode = ResponseParser.getStatusCode(response);
					if(statusCode == 1003)
					{
						FanscupActivity activity = (FanscupActivity) context;
						activity.invalidTokenGoToLogin();
					}
					else
					{
						JSONObject data = ResponseParser.getJSONObjectDataOrToastError(context, response);
						if(data != null)
						{
							// records is refreshed from any page for the current item, even one
							// that the page check below then drops.
							records = data.optInt("records");
							int page = ((GetCommentsFanscup) method).getPage();
							// Only the page right after the last merged one is appended. With
							// currentLastPage 2, a page 3 is appended and moves it to 3, so a
							// second page 3 fails the check.
							if(page == currentLastPage + 1)
							{
								currentLastPage = page;
								JSONArray collection = data.optJSONArray("collection");
								if(collection != null)
								{
									// The page's comments go into the adapter's own array in
									// place, then the list is told to redraw.
									JSONArray comments = commentsAdapter.getArray();
									int collectionLength = collection.length();
									for(int i = 0; i < collectionLength; i++)
									{
										comments.put(collection.optJSONObject(i));
									}
									commentsAdapter.notifyDataSetChanged();
								}
							}
						}
					}
				}
			}
		}
	}
	
	private class InsertCommentListener implements Method.OnMethodResponseListener
	{
		@Override
		public void onMethodResponse(Method method, JSONObject response)
		{
			// The inserting state is ended before any check, so it closes on success, on error and
			// after detaching alike.
			performAction(FanscupFragment.ACTION_COMMENT_INSERTED);
			int statusCode = ResponseParser.getStatusCode(response);
			Context context = getActivity();
			if(context != null)
			{
				if(statusCode != 200)
				{
					if(statusCode == 1003)
					{
						FanscupActivity activity = (FanscupActivity) context;
						activity.invalidTokenGoToLogin();
					}
					else
					{
						String errorMessage = ResponseParser.getStatusCodeString(context, statusCode);
						Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					if(commentEditText != null)
					{
						// The typed text is cleared only after the server accepted it.
						commentEditText.setText(null);
					}
					if(commentsFragmentDelegate != null)
					{
						commentsFragmentDelegate.onInsertComment();
					}
					if(listView != null)
					{
						// Scroll to the top and force an update
						listView.smoothScrollToPosition(0);
					}
					// Page one is requested again to show the new comment; if a page-one request
					// is already running, update() returns false and this one is skipped.
					update();
				}
			}
		}
	}
	
	private class UpdateCommentsListener implements Method.OnMethodResponseListener
	{
		String requestItemId;
		
		@Override
		public void onMethodResponse(Method method, JSONObject response)
		{
			// Cleared before anything else, so the update() call below, and any later one, can
			// start a request.
			updating = false;
			Context context = getActivity();
			// A page one of an item that is no longer the current one is dropped, and the current
			// item, whose request was refused while that one ran, is requested now.
			if(context != null && !requestItemId.equals(itemId))
			{
				update();
			}
			else if(context != null)
			{
				int statusCode = ResponseParser.getStatusCode(response);
				if(statusCode == 1003)
				{
					FanscupActivity activity = (FanscupActivity) context;
					activity.invalidTokenGoToLogin();
				}
				else
				{
					JSONObject data = ResponseParser.getJSONObjectDataOrToastError(context, response);
					if(data != null)
					{
						// With no records so far, the progress bar that update() showed gives way
						// to the empty view again.
						if(records == 0)
						{
							if(listView != null)
							{
								View emptyView = listView.getEmptyView();
								emptyView.setVisibility(View.VISIBLE);
							}
							if(progressBar != null)
							{
								progressBar.setVisibility(View.GONE);
							}
						}
						records = data.optInt("records");
						
						/*
						 * In case total_records is not defined, set total of comments to zero 
						 */
						int totalComments = 0;
						try
						{
							totalComments = data.optInt("total_records");
						}
						catch(Exception e)
						{
						}
						// Only an exact MatchActivity, not a subclass, receives the total count.
						Class<?> contextClass = context.getClass();
						if(contextClass == MatchActivity.class)
						{
							((MatchActivity) context).setTotalComments(totalComments);
						}
						
						JSONArray collection = data.optJSONArray("collection");						
						if(collection == null)
						{
							// Without a collection the list, paging and timestamp stay as they
							// were; only the listener is told.
							if(onUpdateListener != null)
							{
								onUpdateListener.onUpdate(CommentsFragment.this);
							}
						}
						else
						{
							JSONArray comments = commentsAdapter.getArray();
							int numberOfComments = comments.length();
							// A fresh list or no list view replaces the adapter contents outright
							// and resets paging to page 1; a response for an item other than the
							// current itemId was dropped above.
							if(numberOfComments == 0 || listView == null || !requestItemId.equals(itemId))
							{
								commentsAdapter.setArray(collection);
								// Paging restarts, so the next page asked for at the list's end is
								// page 2.
								currentLastPage = 1;
								lastUpdatedTimeMillis = System.currentTimeMillis();
								
								if(onUpdateListener != null)
								{
									onUpdateListener.onUpdate(CommentsFragment.this);
								}
							}
							else
							{
								/*
								 * Update only the new comments.
								 * 
								 * The last comment of the new page is looked up among the current comments,
								 * and the current comments after that position are appended to the new page.
								 */
								int collectionLength = collection.length();
								// An empty page leaves the shown comments unchanged.
								if(collectionLength == 0)
								{
									lastUpdatedTimeMillis = System.currentTimeMillis();
									
									if(onUpdateListener != null)
									{
										onUpdateListener.onUpdate(CommentsFragment.this);
									}
								}
								else
								{
									JSONObject lastComment = collection.optJSONObject(collectionLength - 1);
									int commentId = lastComment.optInt("comment_id", -1);
									// Without a comment_id on the page's last comment no overlap
									// can be found, so the shown comments are left as they were.
									if(commentId == -1)
									{
										lastUpdatedTimeMillis = System.currentTimeMillis();
										
										if(onUpdateListener != null)
										{
											onUpdateListener.onUpdate(CommentsFragment.this);
										}
									}
									else
									{
										int listOrderIndex = collectionLength - 1;
										// Only the first min(new page size, current size) comments
										// are searched, so a match further down the list is never
										// found and the search falls back to the new page's last
										// index, as if no comment were new.
										int numberOfForItems = collectionLength < numberOfComments ? collectionLength : numberOfComments;
										for(int i = 0; i < numberOfForItems; i++)
										{
											JSONObject c = comments.optJSONObject(i);
											if(c != null)
											{
												int cId = c.optInt("comment_id", -1);
												if(commentId == cId)
												{
													listOrderIndex = i;
													break;
												}
											}
										}
										// Walks the current list from the matched comment, skips
										// it, as the new page ends with it, then appends the rest.
										// Example: page of 3 whose last comment sits at index 1 of
										// 10 current comments; index 1 is skipped and 2..9 are
										// appended, giving 11 comments.
										int newSize = listOrderIndex;
										for(int i = listOrderIndex; i < numberOfComments; i++)
										{
											if(listOrderIndex > newSize)
											{
												collection.put(comments.optJSONObject(i));
											}
											else
											{
												listOrderIndex++;
											}
										}
										
										// The merged array becomes the adapter's data;
										// currentLastPage is not changed, so paging continues
										// after the pages already loaded.
										commentsAdapter.setArray(collection);
										lastUpdatedTimeMillis = System.currentTimeMillis();
										commentsAdapter.notifyDataSetChanged();
										
										if(onUpdateListener != null)
										{
											onUpdateListener.onUpdate(CommentsFragment.this);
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
	
	/**
	 * The adapter exists from construction, before any view, so onAttach can call update() while
	 * listView and progressBar are still null.
	 */
	public CommentsFragment()
	{
		super();
		records = 0;
		currentLastPage = 1;
		itemId = null;
		pageFanscupId = null;
		updating = false;
		lastUpdatedTimeMillis = 0;
		commentsAdapter = new CommentsAdapter();
	}
	
	/**
	 * Sends the comment written in the edit text.
	 */
	public void comment()
	{
		// Without a delegate nothing happens, not even the login action.
		if(commentsFragmentDelegate != null)
		{
			Session session = Session.getInstance();
			String token = session.getToken(getActivity());
			// A missing token or a phantom session asks the activity to log in instead of sending.
			if(token != null && !session.isPhantomSession())
			{
				if(itemId != null && commentEditText != null)
				{
					String comment = commentEditText.getText().toString();
					// Empty text is ignored without any message.
					if(comment.length() != 0)
					{
						String currentSiteId = session.getCurrentSiteId();
						
						pageFanscupId = currentSiteId != null ? currentSiteId : pageFanscupId;
						// A user without gold who has a favorite team may only comment on that
						// team's page, compared ignoring case; otherwise the activity shows its
						// participation dialog and nothing is sent.
						if(!session.isGold() && session.hasFavoriteTeam() && !session.getFavoriteTeam().item_id.equalsIgnoreCase(pageFanscupId))
						{
							FanscupActivity activity = (FanscupActivity) getActivity();
							if(activity != null && !activity.isFinishing())
							{
								activity.showParticipationDialog();
							}
						}
						else
						{
							InsertCommentFanscup insertComment = commentsFragmentDelegate.createInsertCommentMethod(new InsertCommentListener(), token, itemId, pageFanscupId, comment); 
							if(insertComment != null)
							{
								if(commentEditText != null)
								{
									Activity activity = getActivity();
									if(activity != null)
									{
										InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
										// The keyboard is hidden before sending, using the edit
										// text's window token.
										imm.hideSoftInputFromWindow(commentEditText.getWindowToken(), 0);
									}
								}
								// The inserting state is reported before the task starts;
								// InsertCommentListener reports ACTION_COMMENT_INSERTED when the
								// answer arrives.
								performAction(FanscupFragment.ACTION_COMMENT_INSERTING);
								AsyncTaskHelper.startMyTask(insertComment);
							}
						}
					}
				}
			}
			else
			{
				performAction(FanscupFragment.ACTION_LOGIN);
			}
		}
	}
	
	public boolean update(String itemId, String pageFanscupId)
	{
		// Another item's comments are cleared, so the new item's page one replaces them rather
		// than being merged with them.
		if(this.itemId != null && !this.itemId.equals(itemId))
		{
			commentsAdapter.setArray(null);
		}
		// Both ids are stored even when no request starts, so a later update() or onAttach uses
		// them.
		this.itemId = itemId;
		this.pageFanscupId = pageFanscupId;
		return update();
	}
	
	/**
	 * Requests the first page of comments.
	 * 
	 * @return true if the request was started
	 */
	public boolean update()
	{
		boolean dataUpdated;
		// A running page-one request blocks this one; if the item changed meanwhile,
		// UpdateCommentsListener calls update() again when it finishes.
		if(updating)
		{
			dataUpdated = false;
		}
		else
		{
			if(commentsFragmentDelegate == null)
			{
				dataUpdated = false;
			}
			else
			{
				if(itemId == null)
				{
					dataUpdated = false;
				}
				else
				{
					Session session = Session.getInstance();
					String token = session.getToken(getActivity());
					// Only the request uses the fallback site id; the pageFanscupId field is left
					// as it is.
					String customPageFanscupId = pageFanscupId != null ? pageFanscupId : session.getCurrentSiteId();
					if(token == null && customPageFanscupId == null)
					{
						dataUpdated = false;
					}
					else
					{
						UpdateCommentsListener updateCommentsListener = new UpdateCommentsListener();
						updateCommentsListener.requestItemId = itemId;
						GetCommentsFanscup getComments = commentsFragmentDelegate.createGetCommentsMethod(updateCommentsListener, token, itemId, customPageFanscupId, 1);
						if(getComments == null)
						{
							dataUpdated = false;
						}
						else
						{
							// Set only after a request object exists, so a null from the delegate
							// never leaves the flag stuck.
							updating = true;
							// With no records yet, the progress bar takes the empty view's place
							// until the response arrives.
							if(records == 0)
							{
								if(listView != null)
								{
									listView.getEmptyView().setVisibility(View.GONE);
								}
								if(progressBar != null)
								{
									progressBar.setVisibility(View.VISIBLE);
								}
							}
							AsyncTaskHelper.startMyTask(getComments);
							
							dataUpdated = true;
						}
					}
				}
			}
		}
		return dataUpdated;
	}
	
	/**
	 *
	 * @return The time in milliseconds when the comments were last updated.
	 */
	public long getLastUpdatedTimeMillis()
	{
		return lastUpdatedTimeMillis;
	}
	
	public int getRecords()
	{
		return records;
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);		
		try
		{
			// The superclass has already required OnFragmentActionDelegate; this cast adds
			// CommentsFragmentDelegate as a second requirement.
			commentsFragmentDelegate = (CommentsFragmentDelegate) activity;
		}
		catch(ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement CommentsFragmentDelegate");
		}
		
		// The update listener is optional, and every call to it checks for null.
		if(activity instanceof OnUpdateListener)
		{
			onUpdateListener = (OnUpdateListener) activity;
		}

		// An item set before the fragment was attached is requested now that the delegate is
		// known.
		if(itemId != null)
		{
			update(itemId, pageFanscupId);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Wires paging to the adapter through CommentsAdapterBoundsListener.
		commentsAdapter.setOnAdapterBoundsListener(new CommentsAdapterBoundsListener());
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.comments, container, false);

		if(fontRobotoCondensedRegular == null)
		{
			fontRobotoCondensedRegular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/RobotoCondensed-Regular.ttf");
		}
		
		if(fontRobotoCondensedBold == null)
		{
			fontRobotoCondensedBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/RobotoCondensed-Bold.ttf");
		}
		
		commentEditText = (EditText) rootView.findViewById(R.id.comment);
		commentEditText.setTypeface(fontRobotoCondensedRegular);
		
		TextView sendButton = (TextView) rootView.findViewById(R.id.send);
		sendButton.setText(getActivity().getString(R.string.send).toUpperCase());
		sendButton.setTypeface(fontRobotoCondensedBold);
		((FanscupActivity) getActivity()).setButtonBackground(sendButton, R.drawable.send_button);
		sendButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				comment();
			}
		});
		
		// Inflated without a parent, because the list adds and removes it as a footer later.
		listFooterView = inflater.inflate(R.layout.list_footer_progress, null);
		
		listView = (ListView) rootView.findViewById(R.id.list);
		listView.setEmptyView(rootView.findViewById(R.id.empty));
		// Adding a footer before setAdapter and removing it right away makes the list wrap the
		// adapter in a header and footer adapter, which lets addFooterView work later when paging
		// adds it again.
		listView.addFooterView(listFooterView, null, false);
		listView.setAdapter(commentsAdapter);
		listView.removeFooterView(listFooterView);
		listView.setFooterDividersEnabled(false);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				if(commentsFragmentDelegate != null)
				{
					// The position is passed straight to the adapter, so the row the user tapped
					// must map to the same index in the adapter's array.
					JSONObject comment = (JSONObject) commentsAdapter.getItem(position);
					if(comment != null)
					{
						commentsFragmentDelegate.onCommentClick(comment);
					}
				}
			}
		});
		
		progressBar = (ProgressBar) rootView.findViewById(R.id.progress);
		
		return rootView;
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		FanscupActivity activity = (FanscupActivity) getActivity();
		if(activity != null && !activity.isFinishing())
		{
			// Runs only while the activity is alive and not finishing, because the banner and
			// colors come from it.
			activity.initAdBanner("Comments Banner Ad", R.id.adViewComments);
			if(commentEditText != null)
			{
				Resources resources = activity.getResources();
				int black = resources.getColor(R.color.black_black);
				commentEditText.setTextColor(black);
			}
		}
	}
}
