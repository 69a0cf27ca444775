/*
 * Shows the comment list for one photo or video by hosting a CommentsFragment and acting as its
 * delegate. On a fresh start, onCreate reads either a photo id or a video id from the intent
 * extras, and that choice sets mode. The fragment calls createGetCommentsMethod and
 * createInsertCommentMethod, which pick the photo or video API class by that mode. Tapping a
 * comment hands the item and the comment to SubCommentsActivity through its static fields and
 * starts it for a result. A result of 1 from there, or a comment inserted here, sets this
 * activity's own result to 1 so the screen that opened it can tell the comments changed.
 */
package com.elvovel;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvovel.api.GetCommentsFanscup;
import com.elvovel.api.InsertCommentFanscup;
import com.elvovel.api.Method;
import com.elvovel.api.photos.GetComments;
import com.elvovel.api.photos.InsertComment;
import com.squareup.picasso.Picasso;

import org.json.JSONObject;

/**
 * Displays the comments of a photo or video
 */
public class MultimediaCommentsActivity extends FanscupActivity implements CommentsFragment.CommentsFragmentDelegate {

    /**
     * Any value other than 1 or 2 makes both factory methods return null and makes comment taps
     * start nothing.
     */
    private int mode = 0; //0 = no mode specified(invalid mode), 1 = photo mode, 2 = video mode
    /**
     * Holds whichever of the photo or video id was present; onCommentClick ignores taps while it
     * is null.
     */
    private String itemId = null;
    private String pageFanscupId = null;
    /**
     * Title and thumbnail are only read by updateUI to fill the header views.
     */
    private String title = null;
    private String thumbnail = null;
    private CommentsFragment commentsFragment;
    private TextView titleTextView;
    private ImageView imageView;

    @Override
    public GetCommentsFanscup createGetCommentsMethod(Method.OnMethodResponseListener listener, String token, String itemId, String pageFanscupId, int page) {
        // Stays null when mode is neither 1 nor 2, so the fragment then gets no request to run.
        GetCommentsFanscup method = null;
        switch (mode) {
            case 1: // Photo
                // The imported GetComments is the photos class; the videos class has the same
                // simple name, so it is written fully qualified below.
                method = new GetComments(listener, token, itemId, pageFanscupId, page);
                break;
            case 2: // Video
                method = new com.elvovel.api.videos.GetComments(listener, token, itemId, pageFanscupId, page);
                break;
        }
        return method;
    }

    @Override
    public InsertCommentFanscup createInsertCommentMethod(Method.OnMethodResponseListener listener, String token, String itemId, String pageFanscupId, String comment) {
        InsertCommentFanscup method = null;
        switch (mode) {
            case 1: // Photo
                // As with loading, the imported InsertComment is the photos class and the video
                // one is fully qualified.
                method = new InsertComment(listener, token, itemId, pageFanscupId, comment);
                break;
            case 2: // Video
                method = new com.elvovel.api.videos.InsertComment(listener, token, itemId, pageFanscupId, comment);
                break;
        }
        return method;
    }

    @Override
    public void onCommentClick(JSONObject comment) {
        // Both guards return quietly, so a tap before an item id is known, or on a null comment,
        // opens nothing.
        if (itemId == null) {
            return;
        }
        if (comment == null) {
            return;
        }
        boolean modeValid = true;
        switch (mode) {
            case 1: // Photo
                // Photo maps to sub-comment mode 3 and video to 5; the values are passed on
                // unchanged.
                SubCommentsActivity.modeParameter = 3;
                break;
            case 2: // Video
                SubCommentsActivity.modeParameter = 5;
                break;
            default: // Invalid mode
                modeValid = false;
                break;
        }
        if (modeValid) {
            // Parameters travel through static fields rather than intent extras, so they must all
            // be set before startActivityForResult; request code 1 is the one onActivityResult
            // matches.
            SubCommentsActivity.itemIdParameter = itemId;
            SubCommentsActivity.pageFanscupIdParameter = pageFanscupId;
            SubCommentsActivity.commentParameter = comment;
            Intent intent = new Intent(this, SubCommentsActivity.class);
            startActivityForResult(intent, 1);
        }
    }

    @Override
    public void onInsertComment() {
        // Result 1 is the same signal onActivityResult forwards, telling the caller the comment
        // list changed.
        setResult(1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1: // From SubCommentsActivity -- Comments updated
                // Only result 1 from the sub-comments screen reloads the fragment's list and
                // passes the change upward; any other result is ignored.
                if (resultCode == 1) {
                    if (commentsFragment != null) {
                        commentsFragment.update();
                    }
                    setResult(1);
                }
                break;
            default: // Default
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh start reads the intent extras; a recreated activity reads back the five values
        // onSaveInstanceState stored.
        if (savedInstanceState == null) {
            // Get data from the intent
            Bundle bundle = getIntent().getExtras();
            if (bundle == null) {
                finish();
                return;
            }
            // photoId wins when both extras exist: extras with photoId "p1" and videoId "v1" give
            // mode 1 and itemId "p1". With neither, the activity finishes before any view is
            // built.
            itemId = bundle.getString("photoId");
            if (itemId != null) {
                mode = 1; // Photo mode
            } else {
                itemId = bundle.getString("videoId");
                if (itemId == null) {
                    finish();
                    return;
                } else {
                    mode = 2; // Video mode
                }
            }
            pageFanscupId = bundle.getString("pageFanscupId");
            title = bundle.getString("title");
            thumbnail = bundle.getString("thumbnail");
        } else {
            // Get previous instance
            mode = savedInstanceState.getInt("mode");
            itemId = savedInstanceState.getString("itemId");
            pageFanscupId = savedInstanceState.getString("pageFanscupId");
            title = savedInstanceState.getString("title");
            thumbnail = savedInstanceState.getString("thumbnail");
        }

        // Create views
        setContentViewWithNavigationDrawer(R.layout.multimedia_comments, true);
        titleTextView = (TextView) findViewById(R.id.title);
        imageView = (ImageView) findViewById(R.id.image);

        // Add comments fragment, unless the fragment manager brought it back with a recreated
        // activity
        FragmentManager fragmentManager = getSupportFragmentManager();
        commentsFragment = (CommentsFragment) fragmentManager.findFragmentById(R.id.container);
        if (commentsFragment == null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // A new fragment is created on a fresh start and receives its ids by direct field
            // assignment, which must happen before the commit.
            commentsFragment = new CommentsFragment();
            commentsFragment.itemId = itemId;
            commentsFragment.pageFanscupId = pageFanscupId;
            fragmentTransaction.add(R.id.container, commentsFragment);
            // Keeps the fragment instance across configuration changes instead of recreating it.
            commentsFragment.setRetainInstance(true);
            fragmentTransaction.commit();
        } else if (commentsFragment.itemId == null) {
            // After process death the fragment is restored without its ids.
            commentsFragment.update(itemId, pageFanscupId);
        }

        // Must run after the findViewById calls, since updateUI writes into those views.
        updateUI();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys are the ones read back in onCreate when savedInstanceState is not null.
        outState.putInt("mode", mode);
        outState.putString("itemId", itemId);
        outState.putString("pageFanscupId", pageFanscupId);
        outState.putString("title", title);
        outState.putString("thumbnail", thumbnail);
    }

    private void updateUI() {
        titleTextView.setText(title);
        // Loads only a non-empty URL that is not the literal text "null" in any case, and not
        // while finishing; otherwise the image view is left as it is.
        if (thumbnail != null &&
                !thumbnail.equalsIgnoreCase("") &&
                !thumbnail.equalsIgnoreCase("null") &&
                !isFinishing()) {
            Picasso.with(this)
                    .load(thumbnail) // Set the thumbnail url
                    .error(R.drawable.empty) // Set the default image
                    .placeholder(R.color.gray5) // Set the placeholder
                    .into(imageView);
        }
    }
}
