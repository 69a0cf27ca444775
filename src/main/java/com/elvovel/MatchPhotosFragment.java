/*
 * Shows one photo album in a grid and keeps it in step with the server. update starts a page-1
 * request for an album, and scrolling to the grid's last item asks for the page after
 * collectionInfo's current last page. Each request carries its own listener holding the album it
 * was for, and a reply is dropped once collectionInfo points at another album. Both kinds of
 * request share the progress bar, the header counts, and collectionInfo together with the
 * adapter's JSON array. Views may be missing when a reply arrives, so replies store state in
 * fields that onCreateView applies again.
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
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvovel.api.Method;
import com.elvovel.api.ResponseParser;
import com.elvovel.api.photos.GetPhotosAlbumFanscup;
import com.elvovel.util.AsyncTaskHelper;
import com.elvovel.widget.MultimediaCollectionAdapter;
import com.elvovel.widget.OnAdapterBoundsListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class MatchPhotosFragment extends FanscupFragment {

	/**
	 * Returns true only when a request was started; it refuses while an earlier update is pending,
	 * for a null album or without a session token, and in those cases changes no state.
	 */
	public boolean update(String albumId, String pageFanscupId) {
		if (updating) {
			return false;
		} else if (albumId == null) {
			return false;
		}
		Session session = Session.getInstance();
		String token = session.getToken(getActivity());
		if (token == null) {
			return false;
		}
		// Cleared only by UpdatePhotosListener, so further calls return false until that reply
		// arrives.
		updating = true;
		this.token = token;
		this.pageFanscupId = pageFanscupId;
		// The album of the photos shown now is kept before it is overwritten, so the reply can
		// tell a change of album from a refresh.
		String shownAlbumId = collectionInfo.getCollectionId();
		// Set before the request so that a reply for an earlier album fails the album check in
		// both listeners.
		collectionInfo.setCollectionId(albumId);
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}
		UpdatePhotosListener updatePhotosListener = new UpdatePhotosListener();
		updatePhotosListener.requestAlbumId = albumId;
		updatePhotosListener.shownAlbumId = shownAlbumId;
		// Always asks for page 1; later pages are requested by PhotosAdapterBoundsListener.
		GetPhotosAlbumFanscup getPhotosAlbum = new GetPhotosAlbumFanscup(updatePhotosListener, token, albumId, pageFanscupId, 1);
		AsyncTaskHelper.startMyTask(getPhotosAlbum);
		return true;
	}

	/**
	 * Stays 0 until a reply with data has been applied.
	 */
	public long getLastUpdatedTimeMillis() {
		return lastUpdatedTimeMillis;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The adapter lives as long as the fragment, so the photo list survives onCreateView
		// running again after the view is destroyed.
		collectionAdapter = new MultimediaCollectionAdapter(getActivity());
		collectionAdapter.setOnAdapterBoundsListener(new PhotosAdapterBoundsListener());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.match_photos, null, false);
		Context context = getActivity();
		nameTextView = (TextView) view.findViewById(R.id.name);
		// Header text comes from fields that the listeners set, so a recreated view shows the last
		// reply's name and count.
		nameTextView.setText(name);
		recordsTextView = (TextView) view.findViewById(R.id.records);
		int records = collectionInfo.getRecords();
		recordsTextView.setText(Integer.toString(records));
		photosTextView = (TextView) view.findViewById(R.id.photos);
		// The count picks the plural form of the label, such as one photo against five photos; the
		// number itself is shown in recordsTextView, so an empty string is passed as the format
		// argument.
		photosTextView.setText(context.getResources().getQuantityString(R.plurals.photos, records, ""));
		gridView = (GridView) view.findViewById(R.id.grid);
		gridView.setAdapter(collectionAdapter);
		gridView.setOnItemClickListener(new CollectionItemClicked());
		gridView.setEmptyView(view.findViewById(R.id.empty));
		progressBar = (ProgressBar) view.findViewById(R.id.progress);
		// A request may still be running when the view is rebuilt, so the bar is shown again here;
		// the listener that finishes last hides it.
		if (updating || updatingLastPage) {
			progressBar.setVisibility(View.VISIBLE);
		}
		return view;
	}

	private boolean updating = false;
	/**
	 * Set while a next-page request runs; each listener hides the shared progress bar only when
	 * the other flag is clear.
	 */
	private boolean updatingLastPage = false;
	private GridView gridView;
	private ProgressBar progressBar;
	private long lastUpdatedTimeMillis = 0;

	private MultimediaCollectionAdapter collectionAdapter;

	private TextView recordsTextView;

	private TextView photosTextView;

	private TextView nameTextView;

	private String token = null;
	private String siteId = null;
	private String pageFanscupId = null;

	private String name = null;

	/**
	 * Holds the album id, record count, last loaded page and photo array; the same object is
	 * handed to MultimediaDetailActivity on a click.
	 */
	private CollectionInfo collectionInfo = new CollectionInfo();

	private class CollectionItemClicked implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Context context = getActivity();
			if (context == null) {
				return;
			} else if (gridView == null) {
				return;
			}
			Intent intent = new Intent(context, MultimediaDetailActivity.class);
			// The extra is added only for a value that is neither empty nor the text "null".
			if (pageFanscupId != null && !pageFanscupId.equalsIgnoreCase("") && !pageFanscupId.equalsIgnoreCase("null")) {
				intent.putExtra("Page Fanscup ID", pageFanscupId);
			}
			// The detail screen receives mode, collection and start index through static fields,
			// and the collection is the same object this fragment keeps updating.
			MultimediaDetailActivity.modeParameter = MultimediaDetailActivity.Mode.PHOTO;
			MultimediaDetailActivity.collectionInfoParameter = collectionInfo;
			MultimediaDetailActivity.startAtIndexParameter = position;
			startActivityForResult(intent, FanscupActivity.REQUEST_LOGOUT);
		}
	}

	private class PhotosAdapterBoundsListener implements OnAdapterBoundsListener {

		@Override
		public void onFirstItemView(BaseAdapter adapter) {
			return;
		}

		@Override
		public void onLastItemView(BaseAdapter adapter) {
			// No more pages are fetched once the adapter holds as many items as records reports,
			// or while update has not yet stored a token.
			int itemCount = collectionAdapter.getCount();
			int records = collectionInfo.getRecords();
			if ((itemCount >= records) || (token == null && siteId == null)) {
				return;
			}
			String albumId = collectionInfo.getCollectionId();
			if (albumId == null) {
				return;
			}
			// A repeated bound event before the reply can request the same page again;
			// LastPagePhotosListener appends only the first reply for that page.
			updatingLastPage = true;
			if (progressBar != null) {
				progressBar.setVisibility(View.VISIBLE);
			}
			LastPagePhotosListener lastPagePhotosListener = new LastPagePhotosListener();
			lastPagePhotosListener.requestAlbumId = albumId;
			GetPhotosAlbumFanscup getPhotosAlbum = new GetPhotosAlbumFanscup(lastPagePhotosListener, token, albumId, pageFanscupId, collectionInfo.getCurrentLastPage() + 1);
			AsyncTaskHelper.startMyTask(getPhotosAlbum);
		}
	}

	private class LastPagePhotosListener implements Method.OnMethodResponseListener {
		String requestAlbumId;

		@Override
		public void onMethodResponse(Method method, JSONObject response) {
			// Cleared before the album check, so a reply for an old album still ends the loading
			// state.
			updatingLastPage = false;
			String albumId = collectionInfo.getCollectionId();
			if (!requestAlbumId.equals(albumId)) {
				return;
			}
			Context context = getActivity();
			if (context != null) {
				// Status 1003 is passed to the activity's invalidTokenGoToLogin instead of being
				// read as data.
				if (ResponseParser.getStatusCode(response) == 1003) {
					FanscupActivity activity = (FanscupActivity) context;
					activity.invalidTokenGoToLogin();
				} else {
					JSONObject data = ResponseParser.getJSONObjectDataOrToastError(context, response);
					if (data != null) {
						lastUpdatedTimeMillis = System.currentTimeMillis();
						if (progressBar != null && !updating) {
							progressBar.setVisibility(View.GONE);
						}
						// A missing records value reads as 0, and with 0 records onLastItemView
						// fetches no further pages.
						int records = data.optInt("records", 0);
						collectionInfo.setRecords(records);
						if (recordsTextView != null) {
							recordsTextView.setText(Integer.toString(records));
						}
						if (photosTextView != null && context != null) {
							photosTextView.setText(context.getResources().getQuantityString(R.plurals.photos, records, ""));
						}
						GetPhotosAlbumFanscup getPhotosAlbum = (GetPhotosAlbumFanscup) method;
						int page = getPhotosAlbum.getPage();
						// only append the page that directly follows the last loaded one
						if (page == collectionInfo.getCurrentLastPage() + 1) {
							collectionInfo.setCurrentLastPage(page);
							JSONArray collection = data.optJSONArray("collection");
							if (collection != null) {
								JSONArray photos = collectionAdapter.getArray();
								int collectionLength = collection.length();
								for (int i = 0; i < collectionLength; i++) {
									photos.put(collection.optJSONObject(i));
								}
								collectionAdapter.notifyDataSetChanged();
							}
						}
					}
				}
			}
		}
	}

	private class UpdatePhotosListener implements Method.OnMethodResponseListener {
		String requestAlbumId;
		String shownAlbumId;

		@Override
		public void onMethodResponse(Method method, JSONObject response) {
			// Cleared before the album check, so a reply for an old album still lets update run
			// again.
			updating = false;
			String albumId = collectionInfo.getCollectionId();
			if (!requestAlbumId.equals(albumId)) {
				return;
			}
			Context context = getActivity();
			if (context != null) {
				int status = ResponseParser.getStatusCode(response);
				if (status == 1003) {
					FanscupActivity activity = (FanscupActivity) context;
					activity.invalidTokenGoToLogin();
				} else {
					JSONObject data = ResponseParser.getJSONObjectDataOrToastError(context, response);
					if (data != null) {
						lastUpdatedTimeMillis = System.currentTimeMillis();
						if (progressBar != null && !updatingLastPage) {
							progressBar.setVisibility(View.GONE);
						}
						// optString gives the text "null" for a JSON null, which is turned back
						// into no name.
						name = data.optString("album_name");
						if (name.equals("null")) {
							name = null;
						}
						if (nameTextView != null) {
							nameTextView.setText(name);
						}
						int records = data.optInt("records", 0);
						collectionInfo.setRecords(records);
						if (recordsTextView != null) {
							recordsTextView.setText(Integer.toString(records));
						}
						if (photosTextView != null && context != null) {
							photosTextView.setText(context.getResources().getQuantityString(R.plurals.photos, records, ""));
						}
						JSONArray collection = data.optJSONArray("collection");
						// Without a collection the header is updated but the grid keeps its old
						// items.
						if (collection == null) {
							return;
						}
						JSONArray photos = collectionAdapter.getArray();
						int photosLength = photos.length();
						// With nothing shown yet, no grid, or another album shown, the reply
						// replaces the list and paging restarts at page 1.
						if (photosLength == 0 || gridView == null || !requestAlbumId.equals(shownAlbumId)) {
							collectionAdapter.setArray(collection);
							collectionInfo.setCollection(collectionAdapter.getArray());
							// Paging restarts at page 1 here; the merge path below leaves
							// currentLastPage as it was.
							collectionInfo.setCurrentLastPage(1);
							lastUpdatedTimeMillis = System.currentTimeMillis();
							return;
						}
						int collectionLength = collection.length();
						// An empty page leaves the shown list unchanged.
						if (collectionLength == 0) {
							lastUpdatedTimeMillis = System.currentTimeMillis();
							return;
						}
						JSONObject lastPhoto = collection.optJSONObject(collectionLength - 1);
						int lastPhotoId = lastPhoto.optInt("photo_id", -1);
						// Without an id on the last new photo there is nothing to anchor the merge
						// on, so the old list stays.
						if (lastPhotoId == -1) {
							lastUpdatedTimeMillis = System.currentTimeMillis();
							return;
						}
						// Only the first min(new, old) old items are searched; for example, 20 new
						// and 8 old photos search 8.
						int samePhotoCount = collectionLength < photosLength ? collectionLength : photosLength;
						int i;
						int removedCount = 0;
						int bound = collectionLength - 1;
						// The first match wins, so removedCount and bound both become its index;
						// with no match, bound stays at the last index of the new page.
						for (i = 0; i < samePhotoCount; i++) {
							JSONObject photo = photos.optJSONObject(i);
							if (photo == null) {
								continue;
							}
							int photoId = photo.optInt("photo_id", -1);
							if (lastPhotoId == photoId) {
								removedCount = i;
								bound = i;
								break;
							}
						}
						// Entries of the old list are skipped while they are still covered by the
						// new page, and the rest are appended after it. Example: 20 new photos
						// whose last one is old item 17 give removedCount 17, so old item 17 is
						// skipped and 18 onward are kept. Without the anchor the new page replaces
						// the first 20 old items.
						for (i = removedCount; i < photosLength; i++) {
							if (removedCount > bound) {
								collection.put(photos.optJSONObject(i));
							} else {
								removedCount++;
							}
						}
						// The merged array, new page first, becomes the adapter's array and is
						// shared again with collectionInfo.
						collectionAdapter.setArray(collection);
						collectionInfo.setCollection(collectionAdapter.getArray());
						lastUpdatedTimeMillis = System.currentTimeMillis();
						collectionAdapter.notifyDataSetChanged();

					}
				}
			}
		}
	}
}
