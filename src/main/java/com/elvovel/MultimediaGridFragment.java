/*
 * Shows a grid of photos or videos for the current site and appends more pages as the grid reaches
 * its end. A stack of NavigationItem objects holds per-level state; onCreate pushes one ALBUM_LIST
 * item and requests its first load, and every later step works on the item at the top. Requests
 * run as asynchronous Method tasks whose listeners decrement updateTasksCount, fill that item's
 * CollectionInfo and MultimediaCollectionAdapter, and send the user to login on status 1003.
 * Tapping a cell passes the top item's CollectionInfo and the tapped index to
 * MultimediaDetailActivity through its static fields, but opens it only while no request is
 * pending.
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
import com.elvovel.api.photos.GetLastPhotosUploadedFanscup;
import com.elvovel.api.photos.GetPhotosAlbumFanscup;
import com.elvovel.api.videos.GetLastVideosUploadedFanscup;
import com.elvovel.api.videos.GetVideosAlbumFanscup;
import com.elvovel.util.AsyncTaskHelper;
import com.elvovel.widget.MultimediaAlbumGalleryAdapter;
import com.elvovel.widget.MultimediaCollectionAdapter;
import com.elvovel.widget.OnAdapterBoundsListener;

import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The module's grid fragment, grids can be show in two different modes:
 *
 * - PHOTOS (user or team's)
 * - VIDEOS (user or team's)
 */
public class MultimediaGridFragment extends FanscupFragment {

    /* Modes can be:
     * - PHOTOS (user and fans)
     * - VIDEOS (user and fans)
     */
    public enum MultimediaGridMode {
        PHOTOS, // team's
        VIDEOS, // team's
        /**
         * The user modes fall into the default branch of every switch in this class, so they load
         * nothing, track nothing and open no detail.
         */
        PHOTOS_USER, // user's
        VIDEOS_USER // user's
    }

    /* The navigation item types are:
     * - ALBUM LIST
     * - SUBALBUM
     * - ALBUM
	 */
    private enum NavigationItemType {
        /**
         * Only ALBUM_LIST is ever assigned in this class; any other type would take the album-page
         * branch of requestCurrentNavigationItemCollection.
         */
        ALBUM_LIST, ALBUM, SUBALBUM
    }

    /**
     * One navigation level: the loaded records and paging state in CollectionInfo, the adapter
     * bound to the grid, and the adapter's end-of-list callback that asks for the next page.
     */
    private class NavigationItem implements OnAdapterBoundsListener {
        NavigationItemType type;
        CollectionInfo collectionInfo;
        MultimediaCollectionAdapter collectionAdapter;
        MultimediaAlbumGalleryAdapter albumGalleryAdapter;

        public NavigationItem(Context context) {
            this.type = NavigationItemType.ALBUM_LIST;
            this.collectionInfo = new CollectionInfo();
            // The gallery adapter is switched to VIDEOS only in VIDEOS mode; every other mode
            // keeps its default.
            this.albumGalleryAdapter = new MultimediaAlbumGalleryAdapter();
            if (mode == MultimediaGridMode.VIDEOS) {
                this.albumGalleryAdapter.setMode(MultimediaAlbumGalleryAdapter.Mode.VIDEOS);
            }
            collectionAdapter = new MultimediaCollectionAdapter(context); // Create the adapter
            // The item listens to its own adapter, so showing the last cell calls onLastItemView
            // below.
            collectionAdapter.setOnAdapterBoundsListener(this); // Set a bounds listener
        }

        @Override
        public void onFirstItemView(BaseAdapter adapter) {}

        @Override
        public void onLastItemView(BaseAdapter adapter) {
            // A page is fetched only while the adapter holds fewer items than the record count:
            // with 20 shown of 45 records and page 1 as the last loaded, page 2 is requested.
            int adapterItems = collectionAdapter.getCount();
            if (adapterItems < collectionInfo.getRecords()) {
                Session session = Session.getInstance();
                String token = session.getToken(getActivity());
                String pageFanscupId = session.getCurrentSiteId();
                if (token != null || pageFanscupId != null) {
                    String collectionId = collectionInfo.getCollectionId();
                    if (collectionId != null) {
                        // Counted before the request starts, so startMultimediaDetailActivity
                        // refuses to open the detail until LastPageCollectionListener decrements
                        // it.
                        updateTasksCount++; // Increment the updates working
                        LastPageCollectionListener listener = new LastPageCollectionListener();
                        listener.navigationItem = this;
                        Method method;
                        switch (mode) {
                            case PHOTOS: // Photos
                                method = new GetPhotosAlbumFanscup(listener, token, collectionId, collectionInfo.getCurrentLastPage() + 1);
                                break;
                            case VIDEOS: // Videos
                                method = new GetVideosAlbumFanscup(listener, token, collectionId, null, collectionInfo.getCurrentLastPage() + 1);
                                break;
                            default: // Invalid mode
                                return;
                        }
                        // The response arrives in LastPageCollectionListener, which appends it
                        // only if it is still the next page.
                        AsyncTaskHelper.startMyTask(method);
                    }
                }
            }
        }
    }

    private ExpandableHeightGridView gridView;
    private MultimediaGridMode mode = MultimediaGridMode.PHOTOS; // Default mode
    /**
     * Requests started and not yet answered; listeners decrement it without going below zero, and
     * the detail screen opens only when it is zero.
     */
    private int updateTasksCount = 0; // Update or insert tasks
    /**
     * The top of the stack is the level shown; only onCreate pushes onto it in this class.
     */
    private Stack<NavigationItem> navigationStack = new Stack<>();

    /**
     * When above zero, caps the first load to this many cells and replaces the record count with
     * it, so no further pages are requested once the adapter holds that many; zero leaves both
     * uncapped.
     */
    public int maxLastItems = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The first load starts here, before any view exists; updateContent binds this item's
        // adapter once onCreateView has built the grid.
        NavigationItem navigationItem = new NavigationItem(getActivity());
        navigationStack.add(navigationItem);
        requestCurrentNavigationItemCollection();
    }

    @Override
    public void onStart() {
        super.onStart();
        trackGoogleAnalyticsPageView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the returned root is handed to the fragment as its view.
        View root = inflater.inflate(R.layout.multimedia_grid, null, false);
        // Show the grid view
        this.gridView = (ExpandableHeightGridView) root.findViewById(R.id.grid);
        gridView.setOnItemClickListener(new CollectionItemClicked());

        // Update the content shown
        updateContent();

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void requestCurrentNavigationItemCollection() {
        if (!navigationStack.empty()) {
            NavigationItem navigationItem = navigationStack.peek();
            Session session = Session.getInstance();
            String token = session.getToken(getActivity());
            String pageFanscupId = session.getCurrentSiteId();
            if (token != null || pageFanscupId != null) {
                // The album-list level loads its recent items in one request; any other level
                // loads page 1 of its album by collection id.
                if (navigationItem.type == NavigationItemType.ALBUM_LIST) {
                    updateTasksCount++; // Increment the updates working
                    UpdateCollectionListener listener = new UpdateCollectionListener();
                    listener.navigationItem = navigationItem;
                    Method method;
                    switch (mode) {
                        case PHOTOS: // Photos
                            method = new GetLastPhotosUploadedFanscup(listener, token, 100);
                            break;
                        case VIDEOS: // Videos
                            method = new GetLastVideosUploadedFanscup(listener, token);
                            break;
                        default: // Invalid mode
                            return; // Invalid mode
                    }
                    AsyncTaskHelper.startMyTask(method);
                } else {
                    // Get the collection id of the current navigation item
                    String collectionId = navigationItem.collectionInfo.getCollectionId();
                    if (collectionId != null) {
                        updateTasksCount++; // Increment the updates working
                        UpdateCollectionListener listener = new UpdateCollectionListener();
                        listener.navigationItem = navigationItem;
                        Method method;
                        switch (mode) {
                            case PHOTOS: // Photos
                                // Always page 1 here; later pages come only from onLastItemView.
                                method = new GetPhotosAlbumFanscup(listener, token, collectionId, 1); // Page only 1
                                break;
                            case VIDEOS: // Videos
                                method = new GetVideosAlbumFanscup(listener, token, collectionId, null, 1); // Page only 1
                                break;
                            default: // Invalid mode
                                return; // Invalid mode
                        }
                        AsyncTaskHelper.startMyTask(method);
                    }
                }
            }
        }
    }

    /**
     * This listener is used when the request for the last page is done, a listener like this
     * is needed in order to process the results
     */
    private class LastPageCollectionListener implements Method.OnMethodResponseListener {

        NavigationItem navigationItem;

        @Override
        public void onMethodResponse(Method method, JSONObject response) {

            // Decremented first, so the counter drops even when the fragment is detached or the
            // response is rejected below.
            if (updateTasksCount > 0) {
                updateTasksCount--;
            }
            Context context = getActivity();
            // getActivity returns null once the fragment is detached, and then the response is
            // dropped without touching any view.
            if (context != null) { // Fragment attached to activity
                int statusCode = ResponseParser.getStatusCode(response);
                if (statusCode == 1003) {
                    // The host activity is cast to FanscupActivity to reach its login redirect.
                    FanscupActivity activity = (FanscupActivity) context;
                    activity.invalidTokenGoToLogin();
                } else {
                    JSONObject data = ResponseParser.getJSONObjectDataOrToastError(context, response);
                    if (data != null) {
                        // Validate the response page is the next one
                        int responsePage;
                        // The page number is taken from the request object that produced this
                        // response.
                        if (method instanceof GetPhotosAlbumFanscup) {
                            GetPhotosAlbumFanscup albumMethod = (GetPhotosAlbumFanscup) method;
                            responsePage = albumMethod.getPage();
                        } else if (method instanceof GetVideosAlbumFanscup) {
                            GetVideosAlbumFanscup albumMethod = (GetVideosAlbumFanscup) method;
                            responsePage = albumMethod.getPage();
                        } else { // Invalid method class
                            return;
                        }
                        // Only the page right after the last stored one is appended: if page 2
                        // arrives while 2 is already the last page, it is dropped so items are not
                        // repeated.
                        if (responsePage == (navigationItem.collectionInfo.getCurrentLastPage() + 1)) {
                            navigationItem.collectionInfo.setCurrentLastPage(responsePage); // Update the current last page
                            // Update the array with this new page collection
                            JSONArray newCollection = data.optJSONArray("collection");
                            if (newCollection != null) {
                                // New items are put into the array getArray returns, and the
                                // adapter is then notified so the grid redraws.
                                JSONArray collection = navigationItem.collectionAdapter.getArray();
                                int length = newCollection.length();
                                for (int i = 0; i < length; i++) {
                                    collection.put(newCollection.optJSONObject(i));
                                }
                                // Notify the adapter, the gridView will be updated
                                navigationItem.collectionAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * This listener is used when the request for the gallery items is done, a listener like this
     * is needed in order to process the results
     */
    private class UpdateCollectionListener implements Method.OnMethodResponseListener {

        NavigationItem navigationItem;

        @Override
        public void onMethodResponse(Method method, JSONObject response) {

            if (updateTasksCount > 0) {
                updateTasksCount--;
            }
            Context context = getActivity();
            if (context != null) { // Fragment attached to activity
                int statusCode = ResponseParser.getStatusCode(response);
                if (statusCode == 1003) {
                    FanscupActivity activity = (FanscupActivity) context;
                    activity.invalidTokenGoToLogin();
                } else {
                    JSONObject data = ResponseParser.getJSONObjectDataOrToastError(context, response);
                    if (data != null) {
                        // Set the records count to the collection info
                        int records = data.optInt("records", 0);
                        if (maxLastItems > 0) {
                            records = maxLastItems;
                        }
                        navigationItem.collectionInfo.setRecords(records);

                        if (maxLastItems > 0) {
                            // Cap the recents items
                            JSONArray limitedJSON = new JSONArray();
                            JSONArray jsonArray = data.optJSONArray("collection");
                            // A reply without a collection array leaves the grid empty.
                            int len = jsonArray != null ? jsonArray.length() : 0;
                            // With maxLastItems 6 and 20 received items, the grid shows 6 while
                            // CollectionInfo keeps all 20.
                            if (len > maxLastItems) {
                                len = maxLastItems;
                            }

                            for (int i = 0; i < len; i++)
                            {
                                try {
                                    limitedJSON.put(jsonArray.get(i));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            // Here supply the limited json array
                            navigationItem.collectionAdapter.setArray(limitedJSON);
                            // CollectionInfo gets the full uncapped array, which is what the
                            // detail screen later receives.
                            navigationItem.collectionInfo.setCollection(jsonArray);
                        }
                        else {
                            //	Update the collection array from 1 to the last page received
                            navigationItem.collectionAdapter.setArray(data.optJSONArray("collection"));
                            // Without a cap, CollectionInfo holds the same array the adapter
                            // returns.
                            navigationItem.collectionInfo.setCollection(navigationItem.collectionAdapter.getArray());
                        }
                        // Resets paging so the next onLastItemView asks for page 2.
                        navigationItem.collectionInfo.setCurrentLastPage(1); // Set the recently updated last page

                        if (navigationStack.empty()) {
                            return;
                        }

                        // Make sure the updated navigation item is still the current one
                        NavigationItem navigationItemLast = navigationStack.peek();
                        if (navigationItem != navigationItemLast) {
                            return;
                        }
                    }
                }
            }
        }
    }

    private class CollectionItemClicked implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The grid position is passed unchanged as the starting index in the detail screen.
            startMultimediaDetailActivity(position);
        }
    }

    private void startMultimediaDetailActivity(int startAtIndex) {
        if (!navigationStack.empty()) {
            Context context = getActivity();
            if (context != null) {
                Intent intent = new Intent(context, MultimediaDetailActivity.class);
                switch (mode) {
                    case PHOTOS: // Photos
                        // The detail screen reads its mode, collection and index from static
                        // fields, so they are set before the intent is started.
                        MultimediaDetailActivity.modeParameter = MultimediaDetailActivity.Mode.PHOTO;
                        break;
                    case VIDEOS: // Videos
                        MultimediaDetailActivity.modeParameter = MultimediaDetailActivity.Mode.VIDEO;
                        break;
                    default: // Invalid mode
                        return;
                }
                NavigationItem navigationItem = navigationStack.peek();
                // This CollectionInfo can hold more items than the grid shows when maxLastItems
                // caps the grid.
                MultimediaDetailActivity.collectionInfoParameter = navigationItem.collectionInfo; // Set to the collection info the collection item one
                MultimediaDetailActivity.startAtIndexParameter = startAtIndex;
                if (this.updateTasksCount == 0) { // Do not open the detail while a collection page is being requested
                    startActivityForResult(intent, FanscupActivity.REQUEST_LOGOUT);
                }
            }
        }
    }

    private void trackGoogleAnalyticsPageView() {
        if (navigationStack.empty()) {
            return;
        }
        NavigationItem navigationItem = navigationStack.peek();
        if (navigationItem.type == NavigationItemType.ALBUM_LIST) {
            // The album-list level reports the recent-items action and any other level the album
            // action, per mode.
            switch (mode) {
                case PHOTOS: // Photos
                    performAction(132); // Last photos page view
                    break;
                case VIDEOS: // Videos
                    performAction(134); // Last videos page view
                    break;
                default: // Invalid mode
                    break;
            }
        } else {
            switch (mode) {
                case PHOTOS: // Photos
                    performAction(131); // Photo album page view
                    break;
                case VIDEOS: // Videos
                    performAction(133); // Video album page view
                    break;
                default: // Invalid mode
                    break;
            }
        }
    }

    /**
     * Does nothing when the stack is empty or before onCreateView has set gridView; otherwise it
     * binds the top item's adapter.
     */
    public void updateContent() {
        if (!navigationStack.empty()) {
            NavigationItem navigationItem = navigationStack.peek();
            // Update the gallery view
            if (gridView != null) {
                gridView.setAdapter(navigationItem.collectionAdapter);
            }
        }
    }
}
