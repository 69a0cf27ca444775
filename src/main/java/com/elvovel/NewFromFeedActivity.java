/*
 * Shows a single feed news item in a NewsDetailFragment, with a share action and back navigation.
 * The item arrives through the static dataParameter, which must be set before the activity starts.
 * onCreate adds the author name to it, wraps it in a one-item CollectionInfo and puts the fragment
 * in the container. Without dataParameter it shows an error toast and finishes.
 */
package com.elvovel;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.elvovel.util.IntentAction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewFromFeedActivity extends FanscupActivity{


    /* MEMBER PARAMETERS, SHOULD BE SET BEFORE THIS ACTIVITY IS STARTED
     */

    private String  shareURL    = null;
    /**
     * Static and shared: onCreate writes news_user_name into this same object rather than into a
     * copy.
     */
    public static JSONObject dataParameter = null;
    /**
     * Read from the "Num like" extra, -1 when that extra is absent.
     */
    protected int likePosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithNavigationDrawer(R.layout.news, true);
        showActionBarHomeAsBack();

        Bundle bundle = getIntent().getExtras();
        // Extra keys are used exactly as written, spaces included; a missing key yields null.
        String pageFanscupId = bundle.getString("pageFanscupId New From Feed");
        String author = bundle.getString("author News From Feed");
        shareURL = bundle.getString("share link url");
        likePosition = bundle.getInt("Num like", -1);
        // Always 0, since the collection built below holds just the one item.
        int startAtIndex = 0;

        // Get the fragment manager, this fragment activity uses the support v4 fragment manager
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Pops the back stack before the news fragment is added.
        fragmentManager.popBackStack(); // Pop the back stack
        // Create the news detail fragment
        NewsDetailFragment fragment = new NewsDetailFragment();
        fragment.setRetainInstance(true);

        CollectionInfo newCollectionInfo = new CollectionInfo();
        JSONArray jArray = new JSONArray();

        if (dataParameter == null) {
            Toast.makeText(getBaseContext(), getString(R.string.api_status_code_internal),
                    Toast.LENGTH_LONG).show();
            finish();
        } else {
            try {
                // If put fails, the trace is printed and the item is still shown, without the
                // author name.
                dataParameter.put("news_user_name",author);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jArray.put(dataParameter);
            newCollectionInfo.setCollection(jArray);
            fragment.setCollectionInfo(newCollectionInfo);
            fragment.showItem(startAtIndex);
            fragment.setPageFanscupId(pageFanscupId);

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.container, fragment);
            fragmentTransaction.commit(); // Add the fragment

            initAdBanner("New Team Ad", R.id.adViewNews);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.news_options, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean actionTaken = true;
        int itemId = item.getItemId();
        if (itemId == R.id.news_share) {
            // Shares only a URL that is not null, not empty and not the literal text "null" in any
            // case.
            if (shareURL != null && !shareURL.equalsIgnoreCase("null") &&
                    !shareURL.equalsIgnoreCase("")) {
                IntentAction.shareLink(this, shareURL);
            }
        } else if (itemId == android.R.id.home) {
            finish();
        } else {
            actionTaken = false;
        }
        // True means the menu item was handled here; any other item returns false.
        return actionTaken;
    }
}
