/*
 * Loads a profile's news feed into a list one page at a time through GetNewsUserFanscup, with
 * "last" cursors linking the pages. A null cursor marks a first-page load: the request shows the
 * progress bar, and the response replaces the adapter's data and shows the empty view. Any other
 * cursor appends to the data already loaded. The updating flag allows only one request at a time,
 * and item clicks are passed on to the hosting activity, which must implement OnItemClickListener.
 */
package com.elvovel;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.elvovel.api.Method;
import com.elvovel.api.ResponseParser;
import com.elvovel.api.profile.GetNewsUserFanscup;
import com.elvovel.util.AsyncTaskHelper;
import com.elvovel.widget.NewsAdapter;
import com.elvovel.widget.OnAdapterBoundsListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserNewsFragment extends FanscupFragment {

	//properties
	private boolean updating = false;
	//instances
	private CollectionInfo collectionInfo = new CollectionInfo();
	private NewsAdapter newsAdapter = new NewsAdapter();
	private AdapterView.OnItemClickListener onItemClickListener = null;
	private String lastItem = null;
	private String profileId;
	private ProgressBar progressBar;
	private ListView listView;
	private View listFooterView;
	
	public CollectionInfo getCollectionInfo() {
		return collectionInfo;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.news_list, container, false);
		listFooterView = inflater.inflate(R.layout.list_footer_progress, null);
		listView = (ListView) view.findViewById(R.id.list);
		// The footer is added before setAdapter and then removed again, because on older Android
		// versions ListView only accepts footers later if one was present when the adapter was
		// set.
		listView.addFooterView(listFooterView, null, false);
		listView.setEmptyView(view.findViewById(R.id.empty));
		listView.setAdapter(newsAdapter);
		listView.removeFooterView(listFooterView);
		listView.setFooterDividersEnabled(false);
		listView.setOnItemClickListener(itemClickListener);
		progressBar = (ProgressBar)view.findViewById(R.id.progress);
		// If a request is still in flight when the view is rebuilt, the progress bar is shown and
		// the empty view is hidden again.
		if (updating) {
			progressBar.setVisibility(View.VISIBLE);
			listView.getEmptyView().setVisibility(View.GONE);
		}
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle bundle = getArguments();
		// The profile id is read here, before onResume starts the first request that uses it.
		profileId = bundle.getString("bundleKeyProfileId");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (newsAdapter.getCount() == 0) {
			// An empty adapter restarts from the first page.
			lastItem = null;
			loadNewsPage();
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
        // the callback interfaces. If not, it throws an exception
        try {
            onItemClickListener = (AdapterView.OnItemClickListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnItemClickListener");
        }
		newsAdapter.setOnAdapterBoundsListener(newsAdapterBoundsListener);
	}
	
	private boolean loadNewsPage() {
		boolean result = false;
		if (!updating) {
			Session session = Session.getInstance();
			String token = session.getToken(getActivity());
			String siteId = session.getCurrentSiteId();
			// A request goes out when either a token or a current site id is present; only the
			// token is sent with it.
			if (token != null || siteId != null) {
				updating = true;
				if (lastItem == null) {
					if (progressBar != null) {
						progressBar.setVisibility(View.VISIBLE);
					}
					if (listView != null) {
						listView.getEmptyView().setVisibility(View.GONE);
					}
				}
				GetNewsUserFanscup getNews = new GetNewsUserFanscup(new ListListener(), token, 
						profileId, lastItem);
				AsyncTaskHelper.startMyTask(getNews);
				// The scroll action is performed each time a request is started.
				this.performAction(FanscupFragment.ACTION_SCROLL);
				result = true;
			}
		}
		return result;
	}
	
	private class ListListener implements Method.OnMethodResponseListener {

		@Override
		public void onMethodResponse(Method method, JSONObject response) {
			// The flag is cleared before the context check, so a response that arrives after
			// detaching still allows later requests.
			updating = false;
			Context context = getActivity();
			if (context != null) {
				if (ResponseParser.getStatusCode(response) == 1003) {
					FanscupActivity activity = (FanscupActivity) context;
					activity.invalidTokenGoToLogin();
				} else {
					// A null cursor means this answers the first-page request, so the progress bar
					// is hidden and the empty view is shown; the list only displays it while the
					// adapter has no rows.
					if (lastItem == null) {
						if (progressBar != null) {
							progressBar.setVisibility(View.GONE);
						}
						if (listView != null) {
							listView.getEmptyView().setVisibility(View.VISIBLE);
						}
					}
					JSONObject data = ResponseParser.getJSONObjectDataOrToastError(context, response);
					if (data != null) {
						JSONArray items = data.optJSONArray("collection");
						if (items != null) {
							// Records holds the size of the latest page only: 10 items, then 5
							// more, leave it at 5.
							collectionInfo.setRecords(items.length());
							if (lastItem == null) {
								newsAdapter.setArray(items);
								collectionInfo.setCollection(newsAdapter.getArray());
							} else {
								JSONArray old = newsAdapter.getArray();
								int size = items.length();
								for (int i = 0; i < size; i++) {
									old.put(items.optJSONObject(i));
								}
								newsAdapter.notifyDataSetChanged();
							}
							// The cursor only moves on when a collection was returned, so a
							// response without one leaves the old cursor in place for the next
							// request.
							lastItem = data.optString("last");
						}
					}
				}
			}
		}
	}
	
	private OnAdapterBoundsListener newsAdapterBoundsListener = new OnAdapterBoundsListener() {
		@Override
		public void onFirstItemView(BaseAdapter adapter) {
		}

		@Override
		public void onLastItemView(BaseAdapter adapter) {
			int records = collectionInfo.getRecords();
			// The footer is added at most once, because the footer count must be zero first.
			if (newsAdapter.getCount() < records && listView != null && 
					listView.getFooterViewsCount() == 0) {
				listView.addFooterView(listFooterView);
			}
			// The literal strings "null" and "false" and the empty string all mean there is no
			// further page.
			if (lastItem != null && !lastItem.equalsIgnoreCase("null") && 
					!lastItem.equalsIgnoreCase("") && !lastItem.equalsIgnoreCase("false")) {
				loadNewsPage();
			}
		}
	};
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(parent, view, position, id);
            }
		}
	};
}
