/*
 * Shows a user's photos or videos in a grid, chosen by the "gridMode" argument, and loads the
 * collection page by page through GetPhotosUserFanscup or GetVideosUserFanscup. A stack of
 * NavigationItem objects holds the collection state; only its top item is requested, bound to the
 * grid and opened in the detail screen. The first request starts in onCreate before any view
 * exists, and onCreateView binds the top item's adapter once the grid is inflated. Later pages are
 * requested when the adapter reports that its last item is shown, using the "last" cursor kept
 * from the previous response.
 */
package com.elvovel;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.elvovel.api.Method;
import com.elvovel.api.ResponseParser;
import com.elvovel.api.profile.GetPhotosUserFanscup;
import com.elvovel.api.profile.GetVideosUserFanscup;
import com.elvovel.util.AsyncTaskHelper;
import com.elvovel.widget.MultimediaAlbumGalleryAdapter;
import com.elvovel.widget.MultimediaCollectionAdapter;
import com.elvovel.widget.OnAdapterBoundsListener;

import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserMultimediaGridFragment extends FanscupFragment {
	private String mode = "modePhotos";
	private String userId;
	/**
	 * Number of requests in flight: it goes up when a request starts and down when it is answered,
	 * never below zero, and the next page is only requested while it is zero.
	 */
	private int updateTasksCount = 0;
	private Stack<NavigationItem> navigationStack = new Stack<NavigationItem>();
	/**
	 * Cursor from the latest response, shared by both listeners and sent with the next page
	 * request.
	 */
	private String lastItem = null;
	private ExpandableHeightGridView gridView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if ("modeVideos".equals(bundle.getString("gridMode"))) {
			mode = "modeVideos";
		}
		userId = bundle.getString("bundleKeyProfileId");
		// Clears the stack so the new root item is its only entry.
		while (!navigationStack.empty()) {
			navigationStack.pop();
		}
		NavigationItem navigationItem = new NavigationItem(getActivity());
		navigationStack.add(navigationItem);
		// The response fills the item's adapter whether or not the grid exists yet, so the data is
		// ready by the time onCreateView binds it.
		requestCurrentNavigationItemCollection();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		trackGoogleAnalyticsPageView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.multimedia_grid, null, false);
		gridView = (ExpandableHeightGridView) view.findViewById(R.id.grid);
		gridView.setOnItemClickListener(new CollectionItemClicked());
		updateContent();

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	private class CollectionItemClicked implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			startMultimediaDetailActivity(position);
		}
	}
	
	private void requestCurrentNavigationItemCollection() {
		if (!navigationStack.empty()) {
			NavigationItem navigationItem = navigationStack.peek();
			Session session = Session.getInstance();
			String token = session.getToken(getActivity());
			updateTasksCount++;
			UpdateCollectionListener listener = new UpdateCollectionListener();
			// The listener keeps the item that made the request, so the response updates that item
			// even if the top of the stack has changed since.
			listener.navigationItem = navigationItem;
			Method method = null;
			if (mode.equals("modePhotos")) {
				method = new GetPhotosUserFanscup(listener, token, userId, null);
			} else {
				method = new GetVideosUserFanscup(listener, token, userId, null);
			}
			AsyncTaskHelper.startMyTask(method);
		}
	}
	
	private void startMultimediaDetailActivity(int startAtIndex) {
		if (!navigationStack.empty()) {
			Context context = getActivity();
			if (context != null) {
				Intent intent = new Intent(context, MultimediaDetailActivity.class);
				if (mode == "modePhotos") {
					// The detail activity gets its mode, collection and start index through static
					// fields set just before it starts; the intent carries no extras.
					MultimediaDetailActivity.modeParameter = MultimediaDetailActivity.Mode.PHOTO;
				}
				else {
					MultimediaDetailActivity.modeParameter = MultimediaDetailActivity.Mode.VIDEO;
				}
				NavigationItem navigationItem = navigationStack.peek();
				MultimediaDetailActivity.collectionInfoParameter = navigationItem.collectionInfo;
				MultimediaDetailActivity.startAtIndexParameter = startAtIndex;
				// Started from the activity, so its request code reaches FanscupActivity as it is.
				getActivity().startActivityForResult(intent, FanscupActivity.REQUEST_LOGOUT);
			}
		}
	}
	
	private class UpdateCollectionListener implements Method.OnMethodResponseListener {
		
		NavigationItem navigationItem;

		@Override
		public void onMethodResponse(Method method, JSONObject response) {
			// The count is lowered before the context check, so responses that arrive after
			// detaching still free up later page requests.
			if (updateTasksCount > 0) {
				updateTasksCount--;
			}
			Context context = getActivity();
			if (context != null) {
				// Status 1003 sends the activity to invalidTokenGoToLogin instead of reading any
				// data.
				if (ResponseParser.getStatusCode(response) == 1003) {
					FanscupActivity activity = (FanscupActivity) context;
					activity.invalidTokenGoToLogin();
				} else {
					JSONObject data = ResponseParser.getJSONObjectDataOrToastError(context, response);
					if (data != null) {
						// The cursor is stored even when the response has no collection.
						lastItem = data.optString("last");
						JSONArray items = data.optJSONArray("collection");
						if (items != null) {
							// A first page of 20 items sets records to 20, fills the adapter and
							// marks page 1 as the last page loaded.
							navigationItem.collectionInfo.setRecords(items.length());
							navigationItem.collectionAdapter.setArray(items);
							navigationItem.collectionInfo.setCollection(
									navigationItem.collectionAdapter.getArray());
							navigationItem.collectionInfo.setCurrentLastPage(1);
						}
					}
				}
			}
		}
	}
	
	private class LastPageCollectionListener implements Method.OnMethodResponseListener {
		
		NavigationItem navigationItem;

		@Override
		public void onMethodResponse(Method method, JSONObject response) {
			if (updateTasksCount > 0) {
				updateTasksCount--;
			}
			Context context = getActivity();
			if (context != null) {
				if (ResponseParser.getStatusCode(response) == 1003) {
					FanscupActivity activity = (FanscupActivity) context;
					activity.invalidTokenGoToLogin();
				} else {
					JSONObject data = ResponseParser.getJSONObjectDataOrToastError(context, response);
					if (data != null) {
						lastItem = data.optString("last");
						// The items are appended even when the cursor is empty, as on the final page.
							int page = navigationItem.collectionInfo.getCurrentLastPage() + 1;
							navigationItem.collectionInfo.setCurrentLastPage(page);
							JSONArray collection = data.optJSONArray("collection");
							if (collection != null) {
									JSONArray old = navigationItem.collectionAdapter.getArray();
									int size = collection.length();
									for (int i = 0; i < size; i++) {
										// Each new item is put onto the array returned by
										// getArray, then the adapter is told to redraw.
										old.put(collection.optJSONObject(i));
									}
									navigationItem.collectionAdapter.notifyDataSetChanged();
							}
					}
				}
			}
		}
	}
	
	/**
	 * Collection state for one navigation level: the collection info, the grid adapter and a
	 * gallery adapter that is switched to video mode in video mode. It listens to its own grid
	 * adapter in order to request further pages.
	 */
	private class NavigationItem implements OnAdapterBoundsListener {
		
		CollectionInfo collectionInfo = new CollectionInfo(); 
		MultimediaCollectionAdapter collectionAdapter;
		MultimediaAlbumGalleryAdapter albumGalleryAdapter = new MultimediaAlbumGalleryAdapter();
		
		public NavigationItem(Context context) {
			if (mode == "modeVideos") {
				albumGalleryAdapter.setMode(MultimediaAlbumGalleryAdapter.Mode.VIDEOS);
			}
			collectionAdapter = new MultimediaCollectionAdapter(context);
			collectionAdapter.setOnAdapterBoundsListener(this);
		}

		@Override
		public void onFirstItemView(BaseAdapter adapter) {
		}

		@Override
		public void onLastItemView(BaseAdapter adapter) {
			// The cursor may come back as a literal "null", "false" or an empty string, and each
			// of these means no further page. Every other value is sent as the cursor for the next
			// request.
			// No request is sent while another one is in flight, so a page is appended once.
			if (updateTasksCount == 0 && lastItem != null && !lastItem.equalsIgnoreCase("null") &&
					!lastItem.equalsIgnoreCase("") && !lastItem.equalsIgnoreCase("false")) {
				Session session = Session.getInstance();
				String token = session.getToken(getActivity());
				updateTasksCount++;
				LastPageCollectionListener listener = new LastPageCollectionListener();
				// The response is routed back to this item, not to whatever item is on top of the
				// stack.
				listener.navigationItem = this;
				Method method = null;
				if (mode == "modePhotos") {
					method = new GetPhotosUserFanscup(listener, token, userId, lastItem);
				} else {
					method = new GetVideosUserFanscup(listener, token, userId, lastItem);
				}
				AsyncTaskHelper.startMyTask(method);
			}
		}
	}
	
	private void trackGoogleAnalyticsPageView() {
		if (! navigationStack.empty()) {
			if (mode == "modePhotos") {
				// Passes 131 in photo mode and 133 otherwise, and only while the stack has an
				// item.
				this.performAction(131);	
			} else {
				this.performAction(133);
			}
		}
	}
	
	/**
	 * Binds the top item's adapter to the grid. It does nothing before onCreateView has set
	 * gridView.
	 */
	public void updateContent() {
		if (! navigationStack.empty()) {
			NavigationItem navigationItem = navigationStack.peek();
			if (gridView != null) {
				gridView.setAdapter(navigationItem.collectionAdapter);
			}
		}
	}
}
