/*
 * Shows one news item's header (title, author, votes, comment count, date and thumbnail) above a
 * CommentsFragment that lists its comments. The caller passes the item through the static newsItem
 * field before launch. onCreate reads it once, clears it, and on recreation reads the same values
 * back from the saved Bundle instead. The fragment calls back through the delegate methods to
 * build news-specific comment requests, and through onUpdate to refresh the count. Opening a
 * comment starts SubCommentsActivity with request code 1, and any change to the comments is passed
 * upward as result 1.
 */
package com.elvovel;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvovel.api.GetCommentsFanscup;
import com.elvovel.api.InsertCommentFanscup;
import com.elvovel.api.Method;
import com.elvovel.api.news.GetComments;
import com.elvovel.api.news.InsertComment;
import com.elvovel.model.NewsItem;
import com.squareup.picasso.Picasso;

import org.json.JSONObject;

public class NewsCommentsActivity extends FanscupActivity
        implements CommentsFragment.CommentsFragmentDelegate, CommentsFragment.OnUpdateListener {

    /**
     * Static hand-off slot that onCreate reads and then nulls, so it must be set again before
     * every launch.
     */
    public static NewsItem newsItem;
    /**
     * Also static, but never cleared here; on recreation it is overwritten from the Bundle.
     */
    public static String pageFanscupId;

    private String newsId = null;

    private String title = null;
    private String author = null;
    /**
     * A value of -1 for either count means the count is unavailable, and updateUI then leaves that
     * text untouched.
     */
    private int votesCount = 0;
    private int commentsCount = 0;
    private String date = null;
    private String thumbnail;

    private ImageView imageView;
    private TextView titleTextView;
    private TextView byTextView;
    private TextView authorTextView;
    private TextView votesIcon;
    private TextView votesTextView;
    private TextView commentsIcon;
    private TextView commentsTextView;
    private TextView dateTextView;

    private Typeface font;

    private CommentsFragment commentsFragment;

    // ------------------------------------------------------------------------------------------

    @Override
    public GetCommentsFanscup createGetCommentsMethod(Method.OnMethodResponseListener listener, String token, String newsId, String pageFanscupId, int page) {
        // Lets the shared fragment code issue the news-specific request; all arguments pass
        // through unchanged.
        return new GetComments(listener, token, newsId, pageFanscupId, page);
    }

    @Override
    public InsertCommentFanscup createInsertCommentMethod(Method.OnMethodResponseListener listener, String token, String newsId, String pageFanscupId, String comment) {
        return new InsertComment(listener, token, newsId, pageFanscupId, comment);
    }

    @Override
    public void onCommentClick(JSONObject comment) {
        // Does nothing until a news id is set or when no comment is given.
        if (newsId != null && comment != null) {
            // SubCommentsActivity takes its input from static fields rather than intent extras, so
            // all four must be assigned before the start below.
            SubCommentsActivity.modeParameter = 2;
            SubCommentsActivity.itemIdParameter = newsId;
            SubCommentsActivity.pageFanscupIdParameter = pageFanscupId;
            SubCommentsActivity.commentParameter = comment;
            Intent intent = new Intent(this, SubCommentsActivity.class);
            // Request code 1 is the one handled in onActivityResult.
            startActivityForResult(intent, 1);
        }
    }

    @Override
    public void onInsertComment() {
        // Result 1 tells the activity that started this one that the comments changed.
        setResult(1);
    }

    @Override
    public void onUpdate(CommentsFragment fragment) {
        // The fragment may report after the activity has started finishing, when the views should
        // no longer be touched.
        if (!isFinishing() && fragment != null) {
            commentsCount = fragment.getRecords();
            commentsTextView.setText(Integer.toString(commentsCount));
        }
    }

    // ------------------------------------------------------------------------------------------

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                // Only result 1 from the sub-comments screen reloads the list and is passed
                // upward; other result codes are ignored.
                if (resultCode == 1) {
                    if (commentsFragment != null) {
                        commentsFragment.update();
                    }
                    setResult(1);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    // ------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentViewWithNavigationDrawer(R.layout.news_comments, true);

        // font is an instance field, so it is always null here and the asset is loaded on each
        // creation.
        if (font == null) {
            font = Typeface.createFromAsset(getAssets(), "fonts/fansicon.ttf");
        }

        // A first launch takes its data from newsItem; recreation takes it from the keys written
        // in onSaveInstanceState.
        if (savedInstanceState == null) {
            if (newsItem == null) {
                finish();
                return;
            }
            boolean processItem = processNewsDetail(newsItem);
            // Cleared even when processing fails, so a later launch cannot pick up a stale item.
            newsItem = null;
            if (!processItem) {
                finish();
                return;
            }
        } else {
            newsId = savedInstanceState.getString("newsId");
            pageFanscupId = savedInstanceState.getString("pageFanscupId");
            title = savedInstanceState.getString("title");
            author = savedInstanceState.getString("author");
            votesCount = savedInstanceState.getInt("votesCount", 0);
            commentsCount = savedInstanceState.getInt("commentsCount", 0);
            date = savedInstanceState.getString("date");
            thumbnail = savedInstanceState.getString("thumbnail");
        }

        imageView = (ImageView) findViewById(R.id.image);

        titleTextView = (TextView) findViewById(R.id.title);
        byTextView = (TextView) findViewById(R.id.by);
        authorTextView = (TextView) findViewById(R.id.author);
        votesIcon = (TextView) findViewById(R.id.votes_icon);
        votesIcon.setTypeface(font);
        votesIcon.setText("\ue80f");
        votesTextView = (TextView) findViewById(R.id.votes);
        commentsIcon = (TextView) findViewById(R.id.comments_icon);
        commentsIcon.setTypeface(font);
        commentsIcon.setText("\ue801");
        commentsTextView = (TextView) findViewById(R.id.comments);
        dateTextView = (TextView) findViewById(R.id.date);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // After recreation the retained fragment is back already; otherwise a new one is added
        // with the id values chosen above.
        CommentsFragment retained = (CommentsFragment) fragmentManager.findFragmentById(R.id.container);
        commentsFragment = retained != null ? retained : new CommentsFragment();
        commentsFragment.itemId = newsId;
        commentsFragment.pageFanscupId = pageFanscupId;
        if (retained == null) fragmentTransaction.add(R.id.container, commentsFragment);
        commentsFragment.setRetainInstance(true);

        fragmentTransaction.commit();

        // Must run after the views are looked up, because it writes into them.
        updateUI();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onCreate.
        outState.putString("newsId", newsId);
        outState.putString("pageFanscupId", pageFanscupId);
        outState.putString("title", title);
        outState.putString("author", author);
        outState.putInt("votesCount", votesCount);
        outState.putInt("commentsCount", commentsCount);
        outState.putString("date", date);
        outState.putString("thumbnail", thumbnail);
    }

    // ------------------------------------------------------------------------------------------

    private boolean processNewsDetail(NewsItem newsDetail) {
        // Returns false when newsDetail is null or its id is empty or the literal text "null";
        // onCreate then finishes the activity.
        boolean processItem = false;
        if (newsDetail != null) {
            newsId = newsDetail.item_id;
            if (newsId.equals("null") || newsId.length() == 0) return false;

            processItem = true;

            title = newsDetail.news_title;
            // The literal string "null" counts as absent. For example, a title of "null" becomes
            // null, so the title view shows nothing.
            if (title.equals("null")) title = null;
            author = newsDetail.news_user_name;
            // NewsItem has already turned a missing name into "", which counts as no author too.
            if (author.equals("null") || author.length() == 0) author = null;
            votesCount = newsDetail.news_votes;
            commentsCount = newsDetail.news_num_comments;
            // If either count is -1, both count views are hidden. For example, 5 votes with -1
            // comments hides both.
            if (votesCount == -1 || commentsCount == -1) {
                findViewById(R.id.votes).setVisibility(View.GONE);
                findViewById(R.id.comments).setVisibility(View.GONE);
            }
            date = newsDetail.news_date;
            if (date.equals("null")) date = null;

            thumbnail = newsDetail.thumbnail;
            // Falls back to news_photo when thumbnail is null, empty, or "null" in any letter
            // case.
            if (thumbnail == null || thumbnail.equalsIgnoreCase("null") || thumbnail.equalsIgnoreCase("")) {
                thumbnail = newsDetail.news_photo;
            }
        }
        return processItem;
    }

    private void updateUI() {
        titleTextView.setText(title);
        authorTextView.setText(author);

        // The "by" label appears only when there is an author to follow it.
        if (author != null) {
            byTextView.setVisibility(View.VISIBLE);
        } else {
            byTextView.setVisibility(View.GONE);
        }

        if (votesCount != -1) {
            votesTextView.setText(Integer.toString(votesCount));
        }

        if (commentsCount != -1) {
            commentsTextView.setText(Integer.toString(commentsCount));
        }

        dateTextView.setText(date);

        // Repeats the empty/"null" test, because the news_photo fallback can itself be empty.
        // Loading is skipped while the activity is finishing.
        if (thumbnail != null && !thumbnail.equalsIgnoreCase("") && !thumbnail.equalsIgnoreCase("null")) {
            if (!isFinishing()) {
                // Shows the gray5 color while loading and the empty drawable if loading fails.
                Picasso.with(getBaseContext())
                        .load(thumbnail)
                        .error(R.drawable.empty)
                        .placeholder(R.color.gray5)
                        .into(imageView);
            }
        }
    }

}
