/*
 * Shows the comments for one item in a CommentsFragment and acts as its delegate, building the
 * profile variants of the get-comments and insert-comment calls. The launching code sets the
 * static commentParameter, userIdParameter and pageFanscupId before starting the activity.
 * onCreate copies these into instance fields on a first launch, or restores them from saved state
 * after recreation, and then adds the fragment, or takes back the one retained over a recreation.
 * Inserting a comment sets result 1 for the caller.
 */
package com.elvovel;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.elvovel.api.GetCommentsFanscup;
import com.elvovel.api.InsertCommentFanscup;
import com.elvovel.api.Method;
import com.elvovel.api.profile.GetComments;
import com.elvovel.api.profile.InsertComment;

import org.json.JSONObject;

public class UserCommentsActivity extends FanscupActivity implements CommentsFragment.CommentsFragmentDelegate, CommentsFragment.OnUpdateListener {
	
	/**
	 * Read only on a first launch; after recreation the value comes from saved state instead.
	 */
	public static String userIdParameter;
	
	public static String commentParameter;
	private Typeface font;
	
	public static String pageFanscupId;
	
	private String commentId = null;
	private String userId = null;
	
	private CommentsFragment commentsFragment;

	@Override
	public GetCommentsFanscup createGetCommentsMethod(Method.OnMethodResponseListener onMethodResponseListener, String token, String itemId, String pageFanscupId, int page) {
		return new GetComments(onMethodResponseListener, token, itemId, pageFanscupId, page);
	}
	
	@Override
	public InsertCommentFanscup createInsertCommentMethod(Method.OnMethodResponseListener onMethodResponseListener, String token, String itemId, String pageFanscupId, String comment) {
		// Unlike the get call, the insert call also receives this activity's userId.
		return new InsertComment(onMethodResponseListener, token, itemId, pageFanscupId, comment, userId);
	}
	
	@Override
	public void onInsertComment() {
		// Result 1 lets the launching activity know that a comment was added.
		setResult(1);
	}

	@Override
	public void onCommentClick(JSONObject commentItem) {
		// Opens the replies of the comment, in the profile mode of SubCommentsActivity.
		SubCommentsActivity.modeParameter = 4;
		SubCommentsActivity.itemIdParameter = commentId;
		SubCommentsActivity.pageFanscupIdParameter = pageFanscupId;
		SubCommentsActivity.commentParameter = commentItem;
		startActivityForResult(new Intent(this, SubCommentsActivity.class), 1);
	}

	@Override
	public void onUpdate(CommentsFragment commentsFragment) {
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentViewWithNavigationDrawer(R.layout.user_comments, true);

		if(font == null) {
			font = Typeface.createFromAsset(this.getAssets(), "fonts/fansicon.ttf");
		}

		if(savedInstanceState == null) {
			commentId = commentParameter;
			userId = userIdParameter;
			// A missing, empty or "null" comment id or user id ends the activity before any
			// fragment is added.
			if(commentId == null || commentId.equals("null") || commentId.length() == 0 || userId == null || userId.equals("null") || userId.length() == 0) {
				finish();
				return;
			}
		} else {
			commentId = savedInstanceState.getString("commentId");
			userId = savedInstanceState.getString("userId");
			// Restoring this writes back into the shared static field, which the fragment then
			// reads below.
			pageFanscupId = savedInstanceState.getString("pageFanscupId");
		}

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// After recreation the retained fragment is back already; otherwise a new one is added.
		CommentsFragment retained = (CommentsFragment) fragmentManager.findFragmentById(R.id.container);
		commentsFragment = retained != null ? retained : new CommentsFragment();
		// The comment id is used as the fragment's item id.
		commentsFragment.itemId = commentId;
		commentsFragment.pageFanscupId = pageFanscupId;
		if(retained == null) fragmentTransaction.add(R.id.container, commentsFragment);
		commentsFragment.setRetainInstance(true);
		fragmentTransaction.commit();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("commentId", commentId);
		outState.putString("userId", userId);
		outState.putString("pageFanscupId", pageFanscupId);
	}
}
