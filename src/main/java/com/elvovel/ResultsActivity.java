/*
 * Shows a three-page pager of calendar, classification and results fragments for the current
 * session, and fetches the first competition so the classification page can load. onCreate wires
 * one ResultsFragmentProvider as both the indicator's page listener and the pager's fragment
 * source; each getFragment call creates a retained fragment, keeps it in a field and asks it to
 * load right away. The competition id and name arrive through CompetitionsListener, are written to
 * the saved bundle and read back on recreation, and updateClassificationFragment does nothing
 * until the id is known. When neither a token nor a site id is present the activity finishes
 * instead of loading.
 */
package com.elvovel;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Toast;

import com.jakewharton.android.viewpagerindicator.TitlePageIndicator;
import com.elvovel.api.Method;
import com.elvovel.api.ResponseParser;
import com.elvovel.api.match.GetCompetitionsFanscup;
import com.elvovel.util.AsyncTaskHelper;
import com.elvovel.widget.SectionsFragmentPagerAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResultsActivity extends FanscupActivity {

    /**
     * Set by CompetitionsListener or restored from the saved bundle; while null, the
     * classification page is not updated and onCreate starts a competitions request.
     */
    private String competitionId = null;
    private String competitionName = null;

    private ViewPager viewPager;
    private TitlePageIndicator titlePageIndicator;
    /**
     * Each of these holds the newest fragment returned by getFragment for its page; until then the
     * matching update method does nothing.
     */
    private ResultsMatchesFragment resultsMatchesFragment = null;
    private ClassificationFragment classificationFragment = null;
    private CalendarFragment calendarFragment = null;

    /**
     * Passes the session's current token and site id; called from getFragment when page 2's
     * fragment is created.
     */
    public void updateResultsMatchesFragment() {
        if (resultsMatchesFragment != null) {
            Session session = getSession();
            resultsMatchesFragment.update(session.getToken(getBaseContext()), session.getCurrentSiteId());
        }
    }

    /**
     * Needs both the competition and the fragment: it is called from getFragment and again from
     * CompetitionsListener, and whichever comes second actually loads. Example: the pager creates
     * page 1 before the request answers, so the first call is skipped and the listener's call
     * loads.
     */
    public void updateClassificationFragment() {
        if (competitionId != null && classificationFragment != null) {
            Session session = getSession();

            classificationFragment.update(session.getToken(getBaseContext()), session.getCurrentSiteId(), competitionId, competitionName);
        }
    }

    public void updateCalendarFragment() {
        if (calendarFragment != null) {
            Session session = getSession();

            calendarFragment.update(session.getToken(getBaseContext()), session.getCurrentSiteId());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentViewWithNavigationDrawer(R.layout.results, true);

        titlePageIndicator = (TitlePageIndicator) findViewById(R.id.indicator);
        viewPager = (ViewPager) findViewById(R.id.pager);

        ResultsFragmentProvider fragmentProvider = new ResultsFragmentProvider();

        // The same provider is the page listener and the fragment source, so titles, fragments and
        // analytics share one numbering: 0 calendar, 1 classification, 2 results.
        titlePageIndicator.setOnPageChangeListener(fragmentProvider);
        viewPager.setAdapter(new SectionsFragmentPagerAdapter(getSupportFragmentManager(), fragmentProvider));

        titlePageIndicator.setViewPager(viewPager);

        // Tracks the starting page, position 0, as an analytics screen; this runs before the login
        // check below, so it also runs when the activity then finishes.
        fragmentProvider.onPageSelected(0);

        Session session = getSession();
        String token = session.getToken(getBaseContext());
        String siteId = session.getCurrentSiteId();

        // Finishes only when both are null; a token alone or a site id alone is enough to
        // continue.
        if (token == null && siteId == null) {
            // It is not logged in, then cannot participate in results

            finish();
        } else {
            // A recreated activity takes the competition from the saved state, which skips the
            // network request below.
            if (savedInstanceState != null) {
                competitionId = savedInstanceState.getString("competitionId");
                competitionName = savedInstanceState.getString("competitionName");
            }

            if (competitionId == null) {
                // No competition known yet, fetch it

                if (findViewById(R.id.globalProgressBar) != null) {
                    findViewById(R.id.globalProgressBar).setVisibility(View.VISIBLE);
                }
                setSupportProgressBarIndeterminateVisibility(true);

                // Only the token is sent with the request; the progress indicators turned on above
                // are turned off in CompetitionsListener.
                GetCompetitionsFanscup getCompetitions = new GetCompetitionsFanscup(new CompetitionsListener(), token);
                AsyncTaskHelper.startMyTask(getCompetitions);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Either value may be null here when the request has not answered yet; onCreate then
        // fetches again.
        outState.putString("competitionId", competitionId);
        outState.putString("competitionName", competitionName);
    }

    /**
     * Supplies page count, titles and fragments to the pager and turns page selections into
     * analytics screen names.
     */
    private class ResultsFragmentProvider implements ViewPager.OnPageChangeListener, FragmentProvider {

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public String getTitle(int position) {
            String title = "";

            // Positions outside 0 to 2 leave the title empty.
            switch (position) {
                case 2:
                    title = getString(R.string.results).toUpperCase();
                    break;
                case 1:
                    title = getString(R.string.classification).toUpperCase();
                    break;
                case 0:
                    title = getString(R.string.calendar).toUpperCase();
                    break;
            }

            return title;
        }

        @Override
        public Fragment getFragment(int position) {
            FanscupFragment fragment = null;

            // Every call builds a new fragment and replaces the field, so the update methods act
            // on the newest one; setRetainInstance keeps that instance across configuration
            // changes. Other positions return null.
            switch (position) {
                case 2:
                    resultsMatchesFragment = new ResultsMatchesFragment();
                    resultsMatchesFragment.setRetainInstance(true);

                    updateResultsMatchesFragment();

                    fragment = resultsMatchesFragment;
                    break;
                case 1:
                    classificationFragment = new ClassificationFragment();
                    classificationFragment.setRetainInstance(true);

                    updateClassificationFragment();

                    fragment = classificationFragment;
                    break;
                case 0:
                    calendarFragment = new CalendarFragment();
                    calendarFragment.setRetainInstance(true);

                    updateCalendarFragment();

                    fragment = calendarFragment;
                    break;
            }

            return fragment;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageSelected(int position) {
            // Pages are tracked only when the session has a site id; positions outside 0 to 2 are
            // dropped.
            String siteId = getSession().getCurrentSiteId();
            if (siteId != null) {
                // Example: selecting position 1 tracks "<package
                // name>/ResultsActivity/ClassificationFragment".
                String name = getPackageName() + "/" + ResultsActivity.class.getSimpleName() + "/";

                switch (position) {
                    case 0:
                        name += CalendarFragment.class.getSimpleName();
                        break;
                    case 1:
                        name += ClassificationFragment.class.getSimpleName();
                        break;
                    case 2:
                        name += ResultsMatchesFragment.class.getSimpleName();
                        break;
                    default:
                        return;
                }

                trackActivityAsGoogleAnalyticsScreen(name);
            }
        }
    }

    /**
     * Receives the competitions list started in onCreate and either stores the first competition
     * or ends the activity.
     */
    private class CompetitionsListener implements Method.OnMethodResponseListener {

        @Override
        public void onMethodResponse(Method method, JSONObject jsonObject) {
            // Skips all UI work when the answer arrives after the activity began finishing.
            if (!isFinishing()) {
                if (findViewById(R.id.globalProgressBar) != null) {
                    findViewById(R.id.globalProgressBar).setVisibility(View.GONE);
                }
                setSupportProgressBarIndeterminateVisibility(false);

                int statusCode = ResponseParser.getStatusCode(jsonObject);

                // Status 1003 goes to invalidTokenGoToLogin and nothing from the body is used.
                if (statusCode == 1003) {
                    invalidTokenGoToLogin();
                } else {
                    // Only the first competition in the returned array is used. A null body, an
                    // empty array or a non-object first entry each end the activity, the last two
                    // with the no-competition toast.
                    JSONArray body = ResponseParser.getJSONArrayDataOrToastError(ResultsActivity.this, jsonObject);

                    if (body == null) {
                        finish();
                    } else if (body.length() == 0) {
                        Toast.makeText(ResultsActivity.this, R.string.no_competition, Toast.LENGTH_LONG).show();

                        finish();
                    } else {
                        JSONObject competition = body.optJSONObject(0);

                        if (competition == null) {
                            Toast.makeText(ResultsActivity.this, R.string.no_competition, Toast.LENGTH_LONG).show();
                            finish();
                        } else {
                            // A missing id and the literal text "null" are both treated as no
                            // match and end the activity; otherwise the id is kept and the
                            // classification page is loaded.
                            competitionId = competition.optString("competition_id", null);

                            if (competitionId == null) {
                                Toast.makeText(ResultsActivity.this, R.string.no_match, Toast.LENGTH_LONG).show();
                                finish();
                            } else if (competitionId.equals("null")) {
                                Toast.makeText(ResultsActivity.this, R.string.no_match, Toast.LENGTH_LONG).show();
                                finish();
                            } else {
                                competitionName = competition.optString("competition_name");

                                if (competitionName == null) {
                                    competitionName = "";
                                }

                                // If page 1 has no fragment yet this does nothing, and getFragment
                                // loads it when it creates one, since the id is now set.
                                updateClassificationFragment();
                            }
                        }
                    }
                }
            }
        }
    }
}
