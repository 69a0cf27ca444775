/*
 * Lists the signed-in user's bets for one page. onCreate reads the page id from the intent, builds
 * the list with three upper-cased column headers, and starts one GetBetMyStatsFanscup request. The
 * listener hides the progress bar, sends the user to login on status 1003, and on status 200
 * appends the parsed MyBet items to the shared list before notifying the adapter. A null response
 * or a null parse result shows the no-content view instead.
 */
package com.elvovel;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvovel.api.Method;
import com.elvovel.api.ResponseParser;
import com.elvovel.api.bets.GetBetMyStatsFanscup;
import com.elvovel.model.MyBet;
import com.elvovel.util.AsyncTaskHelper;
import com.elvovel.widget.MyBetsAdapter;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class MyBetsActivity extends FanscupActivity {

    private String pageFanscupID;
    /**
     * The adapter is built on this same list, so results are added into it in place rather than
     * replacing it.
     */
    ArrayList<MyBet> items = new ArrayList<>();
    private MyBetsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The page id comes from this extra key and is passed unchanged to the stats request.
        pageFanscupID = getIntent().getExtras().getString("EXTRA_PAGE_FANSCUP_ID_MY_BETS");
        setContentViewWithNavigationDrawer(R.layout.my_bets, true);
        initLayout();
        fetchMyBets();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /** INIT LAYOUT */
    private void initLayout() {
        ListView listView = (ListView) findViewById(R.id.listView);
        TextView textViewHeaderMatch = (TextView)	findViewById(R.id.textViewHeaderMatch);
        // Header texts are upper-cased with the device's default locale.
        textViewHeaderMatch.setText(getString(R.string.match).toUpperCase(Locale.getDefault()));
        TextView textViewHeaderBets = (TextView) findViewById(R.id.textViewHeaderBets);
        textViewHeaderBets.setText(getString(R.string.bet).toUpperCase(Locale.getDefault()));
        TextView textViewHeaderPoints = (TextView) findViewById(R.id.textViewHeaderPoints);
        textViewHeaderPoints.setText(getString(R.string.points).toUpperCase(Locale.getDefault()));
        adapter = new MyBetsAdapter(this, items);
        listView.setAdapter(adapter);
    }

    /** FETCH DATA */
    private void fetchMyBets() {
        // Cleared before each request, so the list holds only the items from the latest response.
        items.clear();
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setVisibility(ProgressBar.VISIBLE);
        Session session = getSession();
        String token = session.getToken(getBaseContext());
        GetBetMyStatsFanscup method = new GetBetMyStatsFanscup( new GetMyStatsListener(), token, pageFanscupID);
        AsyncTaskHelper.startMyTask(method);
    }

    private class GetMyStatsListener implements Method.OnMethodResponseListener {
        @Override
        public void onMethodResponse(Method method, JSONObject response) {
            // Nothing is touched once the activity is finishing, since the response can arrive
            // after it closes.
            if (!isFinishing()) {
                ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
                progressBar.setVisibility(ProgressBar.GONE);
                if (response == null) {
                    showNoContentTextView();
                } else {
                    int statusCode = ResponseParser.getStatusCode(response);
                    // Status codes other than 1003 and 200 leave the progress bar hidden and the
                    // list unchanged, with no message from here.
                    switch (statusCode) {
                        case 1003: // Invalid token
                            invalidTokenGoToLogin();
                            break;
                        case 200: // Successful get
                            // The parsed bets are copied into the field list, which the adapter
                            // displays.
                            ArrayList<MyBet> myBets = ResponseParser.getMyBetsOrToastError(MyBetsActivity.this, response);
                            if (myBets == null) {
                                showNoContentTextView();
                            } else {
                                for (int i = 0; i < myBets.size(); i++) {
                                    MyBetsActivity.this.items.add(myBets.get(i));
                                }
                                adapter.notifyDataSetChanged();
                            }
                            break;
                    }
                }
            }
        }
    }
}
