/*
 * Shows the replies to one comment by hosting a single SubCommentsFragment, and picks the API
 * family (match, news, photos, profile or videos) from an integer mode. Callers fill the static
 * parameters before starting the activity. onCreate reads them, clears them, checks them, and
 * finishes at once if any is missing or invalid. The fragment calls back through the delegate
 * interface to build the get and insert method objects for the current mode. It also reports each
 * successful insert, which the activity turns into result code 1. The mode survives recreation
 * through the saved state bundle, and the retained fragment is found again by its container id.
 */
package com.elvovel;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.elvovel.api.GetSubCommentsFanscup;
import com.elvovel.api.InsertSubCommentFanscup;
import com.elvovel.api.Method;
import com.elvovel.api.match.GetSubComments;
import com.elvovel.api.match.InsertSubComment;

import org.json.JSONObject;

public class SubCommentsActivity extends FanscupActivity implements SubCommentsFragment.OnUpdateListener,
															        SubCommentsFragment.SubCommentsFragmentDelegate
{
	/**
	 * These statics are a one-shot hand-off. They must be set before the activity starts, and a
	 * fresh onCreate resets the mode, item id and comment after reading them, so a second launch
	 * without setting them again finishes immediately.
	 */
	public static int modeParameter = 0;
	public static String itemIdParameter = null;
	/**
	 * This value is read on a fresh start but is neither checked nor cleared, so it may be null or
	 * left over from an earlier launch.
	 */
	public static String pageFanscupIdParameter = null;
	public static JSONObject commentParameter = null;
	
	// 1 = match, 2 = news, 3 = photos, 4 = profile, 5 = videos
	private int mode = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Collects every validation failure. Any single failure makes onCreate call finish()
		// without setting any content.
		boolean destroyed = false;
		
		String itemId = null;
		String pageFanscupId = null;
		JSONObject comment = null;
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		SubCommentsFragment subCommentsFragment = null;
		if (savedInstanceState == null)
		{
		    // Only 1 to 5 are accepted. The unset value 0, and any other value such as 7, both end
		    // in destroyed = true.
		    switch (modeParameter)
		    {
		    	case 0:
		    		destroyed = true;
		    		break;
		    	case 1:
		    	case 2:
		    	case 3:
		    	case 4:
		    	case 5:
		    		mode = modeParameter;
		    		break;
		    	default:
		    		destroyed = true;
		    		break;
		    }
		    modeParameter = 0;
		    
		    if (itemIdParameter == null)
		    {
		    	destroyed = true;
		    }
		    else
		    {
		    	itemId = itemIdParameter;
		    }
		    itemIdParameter = null;
		    
		    if (commentParameter == null)
		    {
		    	destroyed = true;
		    }
		    else
		    {
		    	comment = commentParameter;
		    	// optString yields the text "null" when comment_id holds a JSON null, so both that
		    	// text and an empty string are rejected.
		    	String commentId = comment.optString("comment_id");
		    	if ((commentId.equals("null")) || (commentId.length() == 0))
		    	{
		    		destroyed = true;
		    	}
		    }
		    commentParameter = null;
		    
		    if (!destroyed)
		    {
		    	pageFanscupId = pageFanscupIdParameter;
		    	
		    	subCommentsFragment = new SubCommentsFragment();
		    	// The fragment is retained so that its loaded list and parameters survive
		    	// recreation. The restore branch depends on this when it finds the fragment
		    	// through findFragmentById.
		    	subCommentsFragment.setRetainInstance(true);
		    	subCommentsFragment.setParams(itemId, pageFanscupId, comment);
		    }
		}
		else
		{
			// On recreation only the mode comes from the bundle, because the static parameters
			// were already cleared on the first start.
			mode = savedInstanceState.getInt("mode");
			
			subCommentsFragment = (SubCommentsFragment)fragmentManager.findFragmentById(android.R.id.content);
			if (subCommentsFragment == null)
			{
				destroyed = true;
			}
		}
	    
		if (!destroyed)
		{
			// The container is built in code and given android.R.id.content as its id. That id is
			// the one used by the transaction and by findFragmentById on restore.
			FrameLayout containerGroup = new FrameLayout(this);
			containerGroup.setId(android.R.id.content);
			
		    FragmentTransaction transaction = fragmentManager.beginTransaction();
		    // A retained fragment found on recreation is added already and is not added again.
		    if (savedInstanceState == null) transaction.add(android.R.id.content, subCommentsFragment);
		    transaction.commit();
		    
		    setContentView(containerGroup, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		    
		    getSupportActionBar().setBackgroundDrawable(new ColorDrawable(session.getHeadersColor()));
		    showActionBarHomeAsBack();
		}
		else
		{
			finish();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("mode", mode);
	}
	
	@Override
	public void onUpdate(SubCommentsFragment subCommentsFragment)
	{
	}
	
	@Override
	public void onSubCommentInserted()
	{
		// Result 1 tells the caller that a reply was posted. For example, TeamNewsActivity
		// refreshes its shown item when request 1 returns result 1.
		setResult(1);
	}
	
	@Override
	public GetSubCommentsFanscup createGetSubCommentsMethod(Method.OnMethodResponseListener onMethodResponseListener, String token, String commentId, String pageFanscupId, int page)
	{
		GetSubCommentsFanscup getSubCommentsFanscup = null;
		
		// The mode only selects which package's GetSubComments class is built. For a mode outside
		// 1 to 5 the method returns null, and requestPage then starts nothing.
		switch (mode)
		{
			case 1:
				getSubCommentsFanscup = new GetSubComments(onMethodResponseListener, token, commentId, pageFanscupId, page); 
				break;
			case 2:
				getSubCommentsFanscup = new com.elvovel.api.news.GetSubComments(onMethodResponseListener, token, commentId, pageFanscupId, page); 
				break;
			case 3:
				getSubCommentsFanscup = new com.elvovel.api.photos.GetSubComments(onMethodResponseListener, token, commentId, pageFanscupId, page); 
				break;
			case 4:
				getSubCommentsFanscup = new com.elvovel.api.profile.GetSubComments(onMethodResponseListener, token, commentId, pageFanscupId, page); 
				break;
			case 5:
				getSubCommentsFanscup = new com.elvovel.api.videos.GetSubComments(onMethodResponseListener, token, commentId, pageFanscupId, page); 
				break;
		}
		
		return getSubCommentsFanscup;
	}
	
	@Override
	public InsertSubCommentFanscup createInsertSubCommentMethod(Method.OnMethodResponseListener onMethodResponseListener, String token, String itemId, String commentId, String pageFanscupId, String body)
	{
		InsertSubCommentFanscup insertSubCommentFanscup = null;
		
		// Same mode dispatch as for loading. A null result makes comment() skip sending.
		switch (mode)
		{
			case 1:
				insertSubCommentFanscup = new InsertSubComment(onMethodResponseListener, token, itemId, commentId, pageFanscupId, body); 
				break;
			case 2:
				insertSubCommentFanscup = new com.elvovel.api.news.InsertSubComment(onMethodResponseListener, token, itemId, commentId, pageFanscupId, body); 
				break;
			case 3:
				insertSubCommentFanscup = new com.elvovel.api.photos.InsertSubComment(onMethodResponseListener, token, itemId, commentId, pageFanscupId, body); 
				break;
			case 4:
				insertSubCommentFanscup = new com.elvovel.api.profile.InsertSubComment(onMethodResponseListener, token, itemId, commentId, pageFanscupId, body); 
				break;
			case 5:
				insertSubCommentFanscup = new com.elvovel.api.videos.InsertSubComment(onMethodResponseListener, token, itemId, commentId, pageFanscupId, body); 
				break;
		}
		
		return insertSubCommentFanscup;
	}
}
