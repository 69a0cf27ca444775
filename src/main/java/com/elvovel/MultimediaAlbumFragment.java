/*
 * Browses photo or video albums for a team or a player through up to three levels: the album list,
 * an album opened from it, and a subalbum opened from that album. Each level lives on a stack.
 * Each stack entry owns a gallery adapter for its album row, a grid adapter for its items and the
 * CollectionInfo that holds them. Tapping an album pushes a level, back pops one, and
 * updateContent rebinds the shared views to whichever level is on top. Every server request is a
 * Method run through AsyncTaskHelper. Its listener keeps the level it was made for, and
 * updateTasksCount counts unanswered requests to drive the progress bar and to hold off taps.
 */
package com.elvovel;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvovel.api.Method;
import com.elvovel.api.ResponseParser;
import com.elvovel.api.photos.GetAlbumsPhotosFanscup;
import com.elvovel.api.photos.GetLastPhotosUploadedFanscup;
import com.elvovel.api.photos.GetPhotosAlbumFanscup;
import com.elvovel.api.photos.GetSubAlbumsPhotosFanscup;
import com.elvovel.api.player.GetPlayerPhotos;
import com.elvovel.api.player.GetPlayerPhotosAlbums;
import com.elvovel.api.player.GetPlayerVideos;
import com.elvovel.api.player.GetPlayerVideosAlbums;
import com.elvovel.api.videos.GetAlbumsVideosFanscup;
import com.elvovel.api.videos.GetLastVideosUploadedFanscup;
import com.elvovel.api.videos.GetSubAlbumsVideosFanscup;
import com.elvovel.api.videos.GetVideosAlbumFanscup;
import com.elvovel.util.AsyncTaskHelper;
import com.elvovel.widget.MultimediaAlbumGalleryAdapter;
import com.elvovel.widget.MultimediaCollectionAdapter;
import com.elvovel.widget.OnAdapterBoundsListener;

import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultimediaAlbumFragment extends FanscupFragment implements HomeActivity.OnBackPressedDelegateForHome, TeamPlayerProfileActivity.OnBackPressedDelegate {
	/**
	 * Player modes send playerId with their list requests and team modes send pageId; the photo or
	 * video half picks which request classes and text resources are used.
	 */
	public static enum Mode { PHOTOS_TEAM, VIDEOS_TEAM, PHOTOS_PLAYER, VIDEOS_PLAYER };
	
	/**
	 * Depth of a level on the stack; AlbumItemClicked never pushes anything below SUBALBUM.
	 */
	private static enum NavigationItemType { ALBUM_LIST, ALBUM, SUBALBUM };
	
	/**
	 * One level of navigation. It keeps its own adapters and CollectionInfo, so popping back shows
	 * the earlier level's data without fetching it again. It also pages in more items when the
	 * grid reaches its end.
	 */
	private class NavigationItem implements OnAdapterBoundsListener {
		NavigationItemType type;
		String albumName;
		int subalbumRecords;
		
		CollectionInfo collectionInfo;
		MultimediaAlbumGalleryAdapter albumGalleryAdapter;
		MultimediaCollectionAdapter collectionAdapter;
		
		/**
		 * Builds a root level; AlbumItemClicked changes type and sets a collection id for deeper
		 * levels. It reads the fragment's current mode, which is why setMode rebuilds the stack.
		 */
		public NavigationItem(Context context) {
			this.type = NavigationItemType.ALBUM_LIST;
			this.albumName = null; // Set later
			this.subalbumRecords = 0;

			this.collectionInfo = new CollectionInfo();
			this.albumGalleryAdapter = new MultimediaAlbumGalleryAdapter();
			if (mode == Mode.VIDEOS_TEAM || mode == Mode.VIDEOS_PLAYER) {
				this.albumGalleryAdapter.setMode(MultimediaAlbumGalleryAdapter.Mode.VIDEOS);
			}
			this.collectionAdapter = new MultimediaCollectionAdapter(context);
			this.collectionAdapter.setOnAdapterBoundsListener(this);

			// Set the top name
			switch (mode) {
			case PHOTOS_TEAM:
			case PHOTOS_PLAYER:
				this.albumName = context.getString(R.string.photo_gallery);
				break;
			case VIDEOS_TEAM:
			case VIDEOS_PLAYER:
				this.albumName = context.getString(R.string.video_gallery);
				break;
			}
		}
		
		@Override
		public void onFirstItemView(BaseAdapter adapter) {
		}

		@Override
		public void onLastItemView(BaseAdapter adapter) {
			int itemCount = this.collectionAdapter.getCount();
			if (itemCount < this.collectionInfo.getRecords()) {
				Session session = Session.getInstance();
				String token = session.getToken(getActivity());
				if (token != null || pageId != null) {
					String albumId = this.collectionInfo.getCollectionId();
					if (albumId != null) {
						// The counter goes up before the task starts, so the progress bar stays up
						// until the last outstanding response comes in.
						updateTasksCount++;
						if (progressBar != null) {
							progressBar.setVisibility(View.VISIBLE);
						}
						
						// The listener is tied to this level, so the page lands here even if the
						// user has moved to another level by then.
						LastPageCollectionListener listener = new LastPageCollectionListener();
						listener.navigationItem = this;

						Method m;
						switch (mode) {
						case PHOTOS_TEAM:
						case PHOTOS_PLAYER:
							m = new GetPhotosAlbumFanscup(listener, token, albumId, pageId, this.collectionInfo.getCurrentLastPage() + 1);
							break;
						case VIDEOS_TEAM:
						case VIDEOS_PLAYER:
							m = new GetVideosAlbumFanscup(listener, token, albumId, pageId, this.collectionInfo.getCurrentLastPage() + 1);
							break;
						default:
							return;
						}
						AsyncTaskHelper.startMyTask(m);
					}
				}
			}
		}
	}
	
	/**
	 * Handles album-row responses. It stores the count and albums in its own level, then touches
	 * the shared views only if that level is still on top.
	 */
	private class AlbumListener implements Method.OnMethodResponseListener {
		NavigationItem navigationItem;

		@Override
		public void onMethodResponse(Method m, JSONObject response) {
			// The guarded decrement keeps the counter at zero or above.
			if (updateTasksCount > 0) {
				updateTasksCount--;
			}
			if (progressBar != null && updateTasksCount == 0) {
				progressBar.setVisibility(View.GONE);
			}
			Context context = getActivity();
			if (context != null) {
				int statusCode = ResponseParser.getStatusCode(response);
				// A status code of 1003 is passed to the activity's invalidTokenGoToLogin instead
				// of being parsed as data.
				if (statusCode == 1003) {
					FanscupActivity fanscup_activity = (FanscupActivity) context;
					fanscup_activity.invalidTokenGoToLogin();
				}
				else {
					JSONObject data = ResponseParser.getJSONObjectDataOrToastError(context, response);
					if (data != null) {
						// A missing "records" key counts as 0, and a count of 0 blanks both album
						// labels.
						navigationItem.subalbumRecords = data.optInt("records", 0);
						JSONArray collection = data.optJSONArray("collection");
						navigationItem.albumGalleryAdapter.setArray(collection);
						int collectionLength = 0;
						if (collection != null) {
							collectionLength = collection.length();
						}

						if (!navigationStack.empty()) {
							NavigationItem currentNavigationItem = navigationStack.peek();
							// This is an identity check: a response for a level that was popped or
							// covered must not overwrite labels that belong to the visible level.
							if (navigationItem == currentNavigationItem) {
								Animation animation = AnimationUtils.loadAnimation(context, R.anim.alpha);
								if (gallery != null) {
									// With zero or one album the gallery is hidden. With two or
									// more it fades in through R.anim.alpha.
									if (collectionLength > 1) {
										gallery.startAnimation(animation);
									}
									else {
										gallery.setVisibility(View.GONE);
									}
								}
								if (subalbumsTextView != null) {
									if (navigationItem.subalbumRecords > 0) {
										subalbumsTextView.setText(Integer.toString(navigationItem.subalbumRecords));
									}
									else {
										subalbumsTextView.setText(null);
									}
								}
								if (albumsTextView != null) {
									if (navigationItem.subalbumRecords > 0 && context != null) {
										albumsTextView.setText(context.getResources().getQuantityString(R.plurals.albums, navigationItem.subalbumRecords, ""));
									}
									else {
										albumsTextView.setText(null);
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Handles the first page of a level's items. It replaces the grid array, stores the total and
	 * sets the last page to 1, so the paging in onLastItemView starts at page 2.
	 */
	private class UpdateCollectionListener implements Method.OnMethodResponseListener {
		NavigationItem navigationItem;
		
		@Override
		public void onMethodResponse(Method m, JSONObject response) {
			if (updateTasksCount > 0) {
				updateTasksCount--;
			}
			// The empty-grid message comes back only when no request is outstanding. The request
			// methods clear it while loading, so "no items" does not show during a fetch.
			if (updateTasksCount == 0) {
				if (progressBar != null) {
					progressBar.setVisibility(View.GONE);
				}
				
		        if (gridView != null) {
		        	TextView emptyTextView = (TextView)gridView.getEmptyView();
		        	switch (mode) {
		        	case PHOTOS_TEAM:
		        	case PHOTOS_PLAYER:
		        		emptyTextView.setText(R.string.no_photos);
		        		break;
		        	case VIDEOS_TEAM:
		        	case VIDEOS_PLAYER:
		        		emptyTextView.setText(R.string.no_videos);
		        		break;
		        	}
				}
			}
			
			Context context = getActivity();
			if (context != null && !getActivity().isFinishing()) {
				int statusCode = ResponseParser.getStatusCode(response);
				if (statusCode == 1003) {
					FanscupActivity fanscup_activity = (FanscupActivity) context;
					fanscup_activity.invalidTokenGoToLogin();
				}
				else {
					JSONObject data = ResponseParser.getJSONObjectDataOrToastError(context, response);
					if (data != null) {
						int records = data.optInt("records", 0);
						navigationItem.collectionInfo.setRecords(records);
						navigationItem.collectionAdapter.setArray(data.optJSONArray("collection"));
						// CollectionInfo keeps the adapter's own array. Pages that
						// LastPageCollectionListener appends to it are therefore also seen by
						// onResume and by the detail activity.
						navigationItem.collectionInfo.setCollection(navigationItem.collectionAdapter.getArray());
						navigationItem.collectionInfo.setCurrentLastPage(1);

						if (!navigationStack.empty()) {
							NavigationItem currentNavigationItem = navigationStack.peek();
							if (navigationItem == currentNavigationItem) {
								if (recordsTextView != null) {
									if (records > 0) {
										recordsTextView.setText(Integer.toString(records));
									}
									else {
										recordsTextView.setText(null);
									}
								}
								if (itemsTextView != null) {
									if (records > 0) {
										switch (mode) {
										case VIDEOS_TEAM:
										case VIDEOS_PLAYER:
											itemsTextView.setText(context.getResources().getQuantityString(R.plurals.videos, records, ""));
											break;
										case PHOTOS_TEAM:
										case PHOTOS_PLAYER:
										default:
											itemsTextView.setText(context.getResources().getQuantityString(R.plurals.photos, records, ""));
											break;
										}
									}
									else {
										itemsTextView.setText(null);
									}
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Appends a later page of items to the level's existing array.
	 */
	private class LastPageCollectionListener implements Method.OnMethodResponseListener {
		NavigationItem navigationItem;
		
		@Override
		public void onMethodResponse(Method m, JSONObject response) {
			if (updateTasksCount > 0) {
				updateTasksCount--;
			}
			if (progressBar != null && updateTasksCount == 0) {
				progressBar.setVisibility(View.GONE);
			}
			
			Context context = getActivity();
			if (context != null && !getActivity().isFinishing()) {
				int statusCode = ResponseParser.getStatusCode(response);
				if (statusCode == 1003) {
					FanscupActivity fanscup_activity = (FanscupActivity) context;
					fanscup_activity.invalidTokenGoToLogin();
				}
				else {
					JSONObject data = ResponseParser.getJSONObjectDataOrToastError(context, response);
					if (data != null) {
						int page;
						// The page number comes from the request object that produced this
						// response. Any other request type ends handling here.
						if (m instanceof GetPhotosAlbumFanscup) {
							GetPhotosAlbumFanscup getPhotosAlbumFanscup = (GetPhotosAlbumFanscup)m;
							page = getPhotosAlbumFanscup.getPage();
						}
						else if (m instanceof GetVideosAlbumFanscup) {
							GetVideosAlbumFanscup getVideosAlbumFanscup = (GetVideosAlbumFanscup)m;
							page = getVideosAlbumFanscup.getPage();
						}
						else {
							return;
						}
						// Only page N+1 is accepted, where N is the last page stored. Example:
						// with N at 2, a page 3 response is appended and N becomes 3. A repeated
						// page 3 response then fails the check and is dropped, so no items are
						// appended twice.
						if (page == this.navigationItem.collectionInfo.getCurrentLastPage() + 1) { // Sanity check
							this.navigationItem.collectionInfo.setCurrentLastPage(page);
							JSONArray receivedCollection = data.optJSONArray("collection");
							if (receivedCollection != null) {
								JSONArray collection = this.navigationItem.collectionAdapter.getArray();
								int receivedCollectionLength = receivedCollection.length();
								for (int i = 0; i < receivedCollectionLength; i++) {
									// The items go into the same JSONArray the adapter and
									// CollectionInfo hold; notifyDataSetChanged then redraws the
									// grid.
									collection.put(receivedCollection.optJSONObject(i));
								}
								this.navigationItem.collectionAdapter.notifyDataSetChanged();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Opens a tapped album as a new level. The tap is ignored while any request is outstanding,
	 * and it only acts with 1 or 2 levels on the stack, which caps the depth at three.
	 */
	private class AlbumItemClicked implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> a, View v, int position, long id) {
			if (updateTasksCount <= 0) {
				Context context = getActivity();
				if (context != null) {
					int navigationStackSize = navigationStack.size();
					if (navigationStackSize != 0 && navigationStackSize < 3) {
						NavigationItem currentNavigationItem = navigationStack.peek();
						int count = currentNavigationItem.albumGalleryAdapter.getCount();
						if (position < count) {
							JSONObject album = (JSONObject)currentNavigationItem.albumGalleryAdapter.getItem(position);
							if (album != null) {
								 // The album's page id replaces the fragment's pageId for every
								 // later request, including requests made after going back. If the
								 // key is missing, the session's current site id is used.
								 try {
									 pageId = album.getString("page_fanscup_id");
								 } catch (JSONException e) {
									 pageId = Session.getInstance().getCurrentSiteId();
									 e.printStackTrace();
								 }
								 
								 // Null, empty and the literal text "null" all count as no page
								 // id.
								 if(pageId == null || pageId.equalsIgnoreCase("") || pageId.equalsIgnoreCase("null"))
									 pageId = Session.getInstance().getCurrentSiteId();
								 
								String albumId = album.optString("album_id");
								// An album whose id is the text "null" does not open a level.
								if (!albumId.equals("null")) {
									NavigationItem navigationItem = new NavigationItem(context);
									
									// The stack size before the push sets the type: 1 gives ALBUM
									// and 2 gives SUBALBUM.
									switch (navigationStackSize) {
									case 1:
										navigationItem.type = NavigationItemType.ALBUM;
										break;
									case 2:
										navigationItem.type = NavigationItemType.SUBALBUM;
										break;
									}

									navigationItem.collectionInfo.setCollectionId(albumId);
									
									// Album name
									String albumName = album.optString("album_name");
									if (!albumName.equals("null")) {
										navigationItem.albumName = albumName;
									}
									
									// The push must come first, because the performAction call,
									// updateContent and both request methods all act on the top of
									// the stack.
									navigationStack.push(navigationItem);
									trackGoogleAnalyticsPageView();
									updateContent();
									requestCurrentNavigationItemAlbums();
									requestCurrentNavigationItemCollection();
								}
							}
						}
					}
				}
			}
		}
	}
	
	private class CollectionItemClicked implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> a, View v, int position, long id) {
			// The grid position becomes the start index in the detail view.
			startMultimediaDetailActivity(position);
		}
	}
	
	private Mode mode = Mode.PHOTOS_TEAM;
	/**
	 * Requests started but not yet answered. Each request method adds one and each listener
	 * removes one. At zero the progress bar hides, and album taps and the detail launch wait for
	 * zero.
	 */
	private int updateTasksCount = 0;
	
	/**
	 * Only player modes send this. onCreate already starts requests, so it has to be set before
	 * onCreate for those first requests to carry it.
	 */
	private String playerId = null;
	
	private TextView nameTextView;
	private ProgressBar progressBar;
	private TextView subalbumsTextView;
	private TextView albumsTextView;
	private TextView recordsTextView;
	private TextView itemsTextView;
	private Gallery gallery;
	private GridView gridView;

	/**
	 * Whenever it is non-empty, the bottom entry is a root ALBUM_LIST level. onCreate and setMode
	 * push roots, taps push deeper levels, and back never pops below one. The top entry is the
	 * level shown.
	 */
	private Stack<NavigationItem> navigationStack = new Stack<NavigationItem>();

	/**
	 * Page id sent with team requests. onCreate, onActivityCreated and album taps fill it from the
	 * session's current site id when it is missing.
	 */
	private String pageId = null;

	public void setPlayerId(String playerId) {
		this.playerId = playerId;
	}

	/**
	 * A new mode throws away every level and builds a fresh root, because each level's adapters
	 * and requests follow the old mode. Before onCreate the stack is empty, so only the field
	 * changes and onCreate builds the root. Setting the same mode does nothing.
	 */
	public void setMode(Mode mode) {
		if (this.mode != mode) {
			this.mode = mode;

			// Change the no items found message
	        if (this.gridView != null) {
	        	TextView emptyTextView = (TextView)this.gridView.getEmptyView();
	        	switch (mode) {
	        	case PHOTOS_TEAM:
	        	case PHOTOS_PLAYER:
	        		emptyTextView.setText(R.string.no_photos);
	        		break;
	        	case VIDEOS_TEAM:
	        	case VIDEOS_PLAYER:
	        		emptyTextView.setText(R.string.no_videos);
	        		break;
	        	}
			}
	        
	        // Reset to initial state
			if (!this.navigationStack.empty()) {
				// Responses still pending for the dropped levels still reduce the counter. Their
				// levels are no longer on top, though, so they leave the shared views alone.
				while (!this.navigationStack.empty()) {
					this.navigationStack.pop();
				}
				NavigationItem navigationItem = new NavigationItem(getActivity());
				this.navigationStack.add(navigationItem);
				// A view that already exists is pointed at the new level's adapters.
				updateContent();
				this.requestCurrentNavigationItemAlbums();
				this.requestCurrentNavigationItemCollection();
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The first requests go out before onActivityCreated, so the page id is filled here too.
		if (this.pageId == null || this.pageId.equalsIgnoreCase("null") || this.pageId.equalsIgnoreCase(""))
			this.pageId = Session.getInstance().getCurrentSiteId();
		NavigationItem navigationItem = new NavigationItem(getActivity());
		this.navigationStack.add(navigationItem);
		this.requestCurrentNavigationItemAlbums();
		this.requestCurrentNavigationItemCollection();
	}

	@Override
	public void onStart() {
		super.onStart();
		trackGoogleAnalyticsPageView();
	}
	 
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    
	    if (this.pageId == null || this.pageId.equalsIgnoreCase("null") || this.pageId.equalsIgnoreCase(""))
	    	this.pageId = Session.getInstance().getCurrentSiteId();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout is inflated with no parent and is not attached; the fragment machinery adds
		// the returned view.
		View view = inflater.inflate(R.layout.multimedia_album, null, false);

		this.nameTextView = (TextView)view.findViewById(R.id.name);
		this.progressBar = (ProgressBar)view.findViewById(R.id.progress);
		this.subalbumsTextView = (TextView)view.findViewById(R.id.subalbums);
		this.albumsTextView = (TextView)view.findViewById(R.id.albums);
		this.recordsTextView = (TextView)view.findViewById(R.id.records);
		this.itemsTextView = (TextView)view.findViewById(R.id.items);
		this.gallery = (Gallery)view.findViewById(R.id.gallery);
		// Gallery taps go one level deeper, and grid taps open the detail activity.
		this.gallery.setOnItemClickListener(new AlbumItemClicked());
		this.gridView = (GridView)view.findViewById(R.id.grid);
		this.gridView.setOnItemClickListener(new CollectionItemClicked());

        // No items found message
		TextView emptyTextView = (TextView)view.findViewById(R.id.empty);
		this.gridView.setEmptyView(emptyTextView);
		
		// Binds the top level's adapters and labels to the new views. This is also needed when the
		// view is rebuilt while a deeper level is on top.
		updateContent();

        // Check if we need to show progress bar
		if (this.updateTasksCount > 0) {
			this.progressBar.setVisibility(View.VISIBLE);
		}
		
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!this.navigationStack.empty()) {
			NavigationItem navigationItem = this.navigationStack.peek();
			navigationItem.albumGalleryAdapter.notifyDataSetChanged();
			navigationItem.collectionAdapter.setArray(navigationItem.collectionInfo.getCollection());
		}
	}
	
	@Override
	public boolean onBackPressedForHomeActivity() {
		return this.onBackPressed();
	}
	
	@Override
	public boolean onBackPressed() {
		boolean backPressedUsed = true;
		int navigationStackSize = this.navigationStack.size();
		if (navigationStackSize <= 1) {
			backPressedUsed = false;
		}
		else {
			if (navigationStackSize == 2) {
				switch (mode) {
				case PHOTOS_TEAM:
					performAction(132);
					break;
				case VIDEOS_TEAM:
					performAction(134);
					break;
				case PHOTOS_PLAYER:
					performAction(136);
					break;
				case VIDEOS_PLAYER:
					performAction(138);
					break;
				}
			}
			else {
				switch (mode) {
				case PHOTOS_TEAM:
					performAction(131);
					break;
				case VIDEOS_TEAM:
					performAction(133);
					break;
				case PHOTOS_PLAYER:
					performAction(135);
					break;
				case VIDEOS_PLAYER:
					performAction(137);
					break;
				}
			}
				
			this.navigationStack.pop();
			updateContent();
		}
		
		return backPressedUsed;
	}

	/**
	 * Fetches the album row for the top level. For the root this is the album list, by pageId for
	 * teams and by playerId for players. For an ALBUM it is the subalbums, by collection id.
	 * SUBALBUM levels request nothing, so their gallery stays empty, and updateContent hides it.
	 */
	private void requestCurrentNavigationItemAlbums() {
		if (!this.navigationStack.empty()) {
			NavigationItem navigationItem = this.navigationStack.peek();
			if (navigationItem.type == NavigationItemType.ALBUM_LIST) {
				Session session = Session.getInstance();
				String token = session.getToken(getActivity());
				// A request goes out when there is a token or a pageId; the token may be null in
				// the request.
				if (token != null || pageId != null) {
					updateTasksCount++;
					if (this.progressBar != null) {
						this.progressBar.setVisibility(View.VISIBLE);
					}
					
					AlbumListener listener = new AlbumListener();
					listener.navigationItem = navigationItem;
					
					Method m;
					switch (mode) {
					case PHOTOS_TEAM:
						m = new GetAlbumsPhotosFanscup(listener, token, pageId);
						break;
					case PHOTOS_PLAYER:
						m = new GetPlayerPhotosAlbums(listener, token, playerId);
						break;
					case VIDEOS_TEAM:
						m = new GetAlbumsVideosFanscup(listener, token, pageId);
						break;
					case VIDEOS_PLAYER:
						m = new GetPlayerVideosAlbums(listener, token, playerId);
						break;
					default:
						return;
					}
					AsyncTaskHelper.startMyTask(m);
				}
			}
			else if (navigationItem.type == NavigationItemType.ALBUM) {
				Session session = Session.getInstance();
				String token = session.getToken(getActivity());
				if (token != null || pageId != null) {
					String albumId = navigationItem.collectionInfo.getCollectionId();
					if (albumId != null) {
						updateTasksCount++;
						if (this.progressBar != null) {
							this.progressBar.setVisibility(View.VISIBLE);
						}
						
						AlbumListener listener = new AlbumListener();
						listener.navigationItem = navigationItem;
						
						Method m;
						switch (mode) {
						case PHOTOS_TEAM:
						case PHOTOS_PLAYER:
							m = new GetSubAlbumsPhotosFanscup(listener, token, albumId, false, pageId);
							break;
						case VIDEOS_TEAM:
						case VIDEOS_PLAYER:
							m = new GetSubAlbumsVideosFanscup(listener, token, albumId, pageId);
							break;
						default:
							return;
						}
						AsyncTaskHelper.startMyTask(m);
					}
				}
			}
		}
	}
	
	/**
	 * Fetches the first page of items for the top level. For a team root this means the latest
	 * uploads, with 100 as the argument for photos; for a player root, the player's photos or
	 * videos. Deeper levels get page 1 of their album by collection id, which is set only by
	 * AlbumItemClicked.
	 */
	private void requestCurrentNavigationItemCollection() {
		if (!this.navigationStack.empty()) {
			NavigationItem navigationItem = this.navigationStack.peek();
			Session session = Session.getInstance();
			String token = session.getToken(getActivity());
			if (token != null || pageId != null) {
				if (navigationItem.type == NavigationItemType.ALBUM_LIST) {
					updateTasksCount++;
					if (this.progressBar != null) {
						this.progressBar.setVisibility(View.VISIBLE);
					}
					
			        if (gridView != null) {
			        	TextView emptyTextView = (TextView)this.gridView.getEmptyView();
		        		// The empty message is cleared so the grid stays blank while loading;
		        		// UpdateCollectionListener puts it back once the counter reaches zero.
		        		emptyTextView.setText(null);
					}
					
					UpdateCollectionListener listener = new UpdateCollectionListener();
					listener.navigationItem = navigationItem;
					
					Method m;
					switch (mode) {
					case PHOTOS_TEAM:
						m = new GetLastPhotosUploadedFanscup(listener, token, 100);
						break;
					case PHOTOS_PLAYER:
						m = new GetPlayerPhotos(listener, token, playerId);
						break;
					case VIDEOS_TEAM:
						m = new GetLastVideosUploadedFanscup(listener, token);
						break;
					case VIDEOS_PLAYER:
						m = new GetPlayerVideos(listener, token, playerId);
						break;
					default:
						return;
					}
					AsyncTaskHelper.startMyTask(m);
				}
				else {
					String albumId = navigationItem.collectionInfo.getCollectionId();
					if (albumId != null) {
						updateTasksCount++;
						if (this.progressBar != null) {
							this.progressBar.setVisibility(View.VISIBLE);
						}
						
				        if (gridView != null) {
				        	TextView emptyTextView = (TextView)this.gridView.getEmptyView();
			        		emptyTextView.setText(null);
						}
						
						UpdateCollectionListener listener = new UpdateCollectionListener();
						listener.navigationItem = navigationItem;
						
						Method m;
						switch (mode) {
						case PHOTOS_TEAM:
						case PHOTOS_PLAYER:
							m = new GetPhotosAlbumFanscup(listener, token, albumId, pageId, 1);
							break;
						case VIDEOS_TEAM:
						case VIDEOS_PLAYER:
							m = new GetVideosAlbumFanscup(listener, token, albumId, pageId, 1);
							break;
						default:
							return;
						}
						AsyncTaskHelper.startMyTask(m);
					}
				}
			}
		}
	}
	
	/**
	 * Passes mode, the top level's CollectionInfo and the start index to MultimediaDetailActivity
	 * through its static fields, and pageId through an extra. The activity only starts when no
	 * request is outstanding. If one is, the tap ends there, although the static fields are
	 * already set.
	 */
	private void startMultimediaDetailActivity(int startAtIndex) {
		if (!this.navigationStack.empty()) {
			Context context = getActivity();
			if (context != null && !getActivity().isFinishing()) {
				Intent intent = new Intent(context, MultimediaDetailActivity.class);
				
				if(pageId != null){
				intent.putExtra("Page Fanscup ID", this.pageId);
				}
				
				switch (mode) {
				case PHOTOS_TEAM:
				case PHOTOS_PLAYER:
					MultimediaDetailActivity.modeParameter = MultimediaDetailActivity.Mode.PHOTO;
					break;
				case VIDEOS_TEAM:
				case VIDEOS_PLAYER:
					MultimediaDetailActivity.modeParameter = MultimediaDetailActivity.Mode.VIDEO;
					break;
				default:
					return;
				}
				NavigationItem navigationItem = this.navigationStack.peek();
				MultimediaDetailActivity.collectionInfoParameter = navigationItem.collectionInfo;
				
				MultimediaDetailActivity.startAtIndexParameter = startAtIndex;
				
				
				if (updateTasksCount == 0) {
					// The activity is started for a result with FanscupActivity.REQUEST_LOGOUT as
					// the request code.
					startActivityForResult(intent, FanscupActivity.REQUEST_LOGOUT);
				}
			}
		}
	}
	
	/**
	 * Calls performAction with a code chosen by mode and by whether the top level is the root
	 * list; ALBUM and SUBALBUM share codes. It runs from onStart and after each album push.
	 */
	private void trackGoogleAnalyticsPageView() {
		if (!this.navigationStack.empty()) {
			NavigationItem navigationItem = this.navigationStack.peek();
			if (navigationItem.type == NavigationItemType.ALBUM_LIST) {
				switch (mode) {
				case PHOTOS_TEAM:
					performAction(132);
					break;
				case VIDEOS_TEAM:
					performAction(134);
					break;
				case PHOTOS_PLAYER:
					performAction(136);
					break;
				case VIDEOS_PLAYER:
					performAction(138);
					break;
				}
			}
			else {
				switch (mode) {
				case PHOTOS_TEAM:
					performAction(131);
					break;
				case VIDEOS_TEAM:
					performAction(133);
					break;
				case PHOTOS_PLAYER:
					performAction(135);
					break;
				case VIDEOS_PLAYER:
					performAction(137);
					break;
				}
			}
		}
	}
	
	/**
	 * Rewrites every shared view from the top level: the name, subalbum and item counts, gallery
	 * visibility and both adapters. Views that are still null are skipped, so it can run before
	 * onCreateView. It runs after each push, pop, mode reset and view creation.
	 */
	public void updateContent() {
		if (!this.navigationStack.empty()) {
			Context context = getActivity();
			NavigationItem navigationItem = this.navigationStack.peek();
			if (this.nameTextView != null) {
				this.nameTextView.setText(navigationItem.albumName);
			}
			if (this.subalbumsTextView != null) {
				if (navigationItem.subalbumRecords > 0) {
					this.subalbumsTextView.setText(Integer.toString(navigationItem.subalbumRecords));
				}
				else {
					this.subalbumsTextView.setText(null);
				}
			}
			if (this.albumsTextView != null) {
				if (navigationItem.subalbumRecords > 0 && context != null) {
					this.albumsTextView.setText(context.getResources().getQuantityString(R.plurals.albums, navigationItem.subalbumRecords));
				}
				else {
					this.albumsTextView.setText(null);
				}
			}
			// The count stays 0 until UpdateCollectionListener stores a total, so labels are blank
			// while a level is loading.
			int records = navigationItem.collectionInfo.getRecords();
			if (this.recordsTextView != null) {
				if (records > 0) {
					this.recordsTextView.setText(Integer.toString(records));
				}
				else {
					this.recordsTextView.setText(null);
				}
			}
			if (this.itemsTextView != null) {
				if (records > 0) {
					switch (mode) {
					case PHOTOS_TEAM:
					case PHOTOS_PLAYER:
						this.itemsTextView.setText(context.getResources().getQuantityString(R.plurals.photos, records, ""));
						break;
					case VIDEOS_TEAM:
					case VIDEOS_PLAYER:
						this.itemsTextView.setText(context.getResources().getQuantityString(R.plurals.videos, records, ""));
						break;
					}
				}
				else {
					this.itemsTextView.setText(null);
				}
			}
			if (this.gallery != null) {
				// The gallery is hidden only for SUBALBUM, since its album row is never fetched
				// and nothing can be opened from it.
				if (navigationItem.type != NavigationItemType.SUBALBUM) {
					this.gallery.setVisibility(View.VISIBLE);
				}
				else {
					this.gallery.setVisibility(View.GONE);
				}
				// Swapping adapters instead of data leaves each level's items in its own adapter,
				// so showing a level again needs no request.
				this.gallery.setAdapter(navigationItem.albumGalleryAdapter);
				Animation animation = AnimationUtils.loadAnimation(context, R.anim.alpha);
				this.gallery.startAnimation(animation);
			}
			if (this.gridView != null) {
				// The grid shows the top level's collection adapter, which paging appends to in
				// place.
				this.gridView.setAdapter(navigationItem.collectionAdapter);
			}
		}
	}
}
