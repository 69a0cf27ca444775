/*
 * Shows a match's event list. update() starts one asynchronous GetEvents request with the session
 * token and site id, and EventsListener fills the shared MatchEventsAdapter when the response
 * arrives. The updating flag blocks further requests until that response comes back. The view
 * fields are null until onCreateView runs, so every UI touch is guarded, and onCreateView restores
 * the loading state for a request started earlier. setMatchStarted and setMatchFinished must be
 * called before the response is handled, because they decide which marker rows are added.
 */
package com.elvovel;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.elvovel.api.Method;
import com.elvovel.api.ResponseParser;
import com.elvovel.api.match.GetEvents;
import com.elvovel.util.AsyncTaskHelper;
import com.elvovel.widget.MatchEventsAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class MatchEventsFragment extends FanscupFragment {

  private ListView listView;
  private ProgressBar progressBar;

  /**
   * Set when a request starts and cleared only in EventsListener; while it is true, update returns
   * false, so at most one GetEvents request from this fragment is pending.
   */
  private boolean updating = false;
  /**
   * Stays 0 until the first response that carries a data object.
   */
  private long lastUpdatedTimeMillis = 0;

  private boolean matchStarted = false;
  private boolean matchFinished = false;

  /**
   * Created with the fragment, not the view, so its rows outlive view recreation and onCreateView
   * only rebinds it.
   */
  private MatchEventsAdapter eventsAdapter = new MatchEventsAdapter();

  public boolean update(String matchId) {
    if (updating || matchId == null) {
      return false;
    }

    Session session = Session.getInstance();

    String token = session.getToken(getActivity());
    String siteId = session.getCurrentSiteId();
    // A request is refused only when both values are null; either one alone is enough to proceed.
    if (token == null && siteId == null) {
      return false;
    }

    updating = true;

    // The spinner appears only while the list has no rows, so refreshing a filled list keeps its
    // rows on screen without a spinner.
    if (eventsAdapter.getCount() == 0) {
      if (progressBar != null) {
        progressBar.setVisibility(View.VISIBLE);
      }

      if (listView != null) {
        listView.getEmptyView().setVisibility(View.GONE);
      }
    }

    GetEvents getEvents = new GetEvents(
      new EventsListener(),
      token,
      siteId,
      matchId);

    AsyncTaskHelper.startMyTask(getEvents);

    return true;
  }

  public long getLastUpdatedTimeMillis() {
    return lastUpdatedTimeMillis;
  }

  public void setMatchStarted(boolean matchStarted) {
    this.matchStarted = matchStarted;
  }

  public void setMatchFinished(boolean matchFinished) {
    this.matchFinished = matchFinished;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.match_events, container, false);

    listView = (ListView) v.findViewById(R.id.list);
    listView.setEmptyView(v.findViewById(R.id.empty));
    listView.setAdapter(eventsAdapter);

    progressBar = (ProgressBar) v.findViewById(R.id.progress);

    // A request started before this view existed shows its spinner here.
    if (updating && eventsAdapter.getCount() == 0) {
      progressBar.setVisibility(View.VISIBLE);
      listView.getEmptyView().setVisibility(View.GONE);
    }

    return v;
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  private class EventsListener implements Method.OnMethodResponseListener {
    @Override
    public void onMethodResponse(Method method, JSONObject response) {
      // Cleared before anything else, so a new update can start whatever this response turns out
      // to be.
      updating = false;

      if (progressBar != null) {
        progressBar.setVisibility(View.GONE);
      }

      if (listView != null) {
        listView.getEmptyView().setVisibility(View.VISIBLE);
      }

      int code = ResponseParser.getStatusCode(response);

      Activity activity = getActivity();
      // Status 1003 sends the host activity to login, only while it is attached and not finishing;
      // the cast requires the host to be a FanscupActivity.
      if (code == 1003) {
        if (activity != null && !activity.isFinishing()) {
          FanscupActivity fanscupActivity = (FanscupActivity)activity;
          fanscupActivity.invalidTokenGoToLogin();
        }
      } else {
        JSONObject jsonObjectData = ResponseParser.getJSONObjectDataOrToastError(getActivity(), response);
        if (jsonObjectData != null) {
          JSONArray jSONArrayData = jsonObjectData.optJSONArray("collection");

          int l = 0;
          if (jSONArrayData != null) {
            l = jSONArrayData.length();
          }

          JSONArray copy = null;

          // With no start and no events, copy stays null and the adapter gets null. Started,
          // finished, 0 events gives [-2 marker, -1 marker]; 3 events, not finished gives [e0, e1,
          // e2, -1 marker].
          if (matchStarted || l > 0) {
            copy = new JSONArray();

            {
              if (matchFinished) {
                JSONObject append = new JSONObject();
                try {
                  append.put("event_action_id", -2);
                } catch (org.json.JSONException e1) {
                }

                copy.put(append);
              }
            }

            if (jSONArrayData != null) {
              for(int i = 0; i < l; i++) {
                // Entries that are not JSON objects are dropped, so copy can hold fewer events
                // than l.
                JSONObject event = jSONArrayData.optJSONObject(i);

                if (event != null) {
                  copy.put(event);
                }
              }
            }

            {
              JSONObject append = new JSONObject();
              try {
                append.put("event_action_id", -1);
              } catch (org.json.JSONException e1) {
              }

              copy.put(append);
            }
          }

          eventsAdapter.setArray(copy);

          lastUpdatedTimeMillis = System.currentTimeMillis();
        }
      }
    }
  }

}
