/*
 * Shows a swipeable pager of photos or videos from one album, with like, comment, share, download
 * (photos only) and delete actions for the current item. A caller fills the static *Parameter
 * fields before starting it, onCreate consumes and clears them, and onSaveInstanceState parks the
 * live state in the *Transient fields for recreation. Page selection refreshes the labels, the
 * like colour and the options menu, and asks for the next album page when the last item is
 * reached. Network calls are Method objects run through AsyncTaskHelper, and their listeners
 * change the shared collection JSON and then the adapter and labels.
 */
package com.elvovel;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.elvovel.api.Method;
import com.elvovel.api.ResponseParser;
import com.elvovel.api.photos.DeletePhoto;
import com.elvovel.api.photos.DisLikePhotoFanscup;
import com.elvovel.api.photos.GetPhotoFanscup;
import com.elvovel.api.photos.GetPhotosAlbumFanscup;
import com.elvovel.api.photos.LikePhotoFanscup;
import com.elvovel.api.videos.DeleteVideo;
import com.elvovel.api.videos.DisLikeVideoFanscup;
import com.elvovel.api.videos.GetVideoFanscup;
import com.elvovel.api.videos.GetVideosAlbumFanscup;
import com.elvovel.api.videos.LikeVideoFanscup;
import com.elvovel.util.AsyncTaskHelper;
import com.elvovel.util.IntentAction;
import com.elvovel.widget.MultimediaCollectionPagerAdapter;
import com.elvovel.widget.MultimediaPhotoCollectionPagerAdapter;
import com.elvovel.widget.MultimediaVideoCollectionPagerAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own page-change listener so that swiping drives onPageSelected, and as the click
 * listener for the download, share and votes views.
 */
public class MultimediaDetailActivity extends FanscupActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

	public static enum Mode {
		PHOTO, VIDEO
	}

	/**
	 * Replaced in onCreate by modeParameter or modeTransient; every switch in this class branches
	 * on it.
	 */
	private Mode mode = Mode.PHOTO;

	/**
	 * Inputs set by the caller before the activity starts; onCreate reads the mode, collection and
	 * start index, and resets startAtIndexParameter to 0 and collectionInfoParameter to null so a
	 * later launch cannot reuse them.
	 */
	public static Mode modeParameter;
	public static CollectionInfo collectionInfoParameter;
	public static int startAtIndexParameter = 0;
	/**
	 * Index in the caller's feed; -1 means no caller is waiting, and updateLikesFeed then sends no
	 * broadcast. onCreate moves it into likePosition and resets it, so a later launch from another
	 * screen does not reuse it.
	 */
	public static int likePositionParameter = -1;
	private int likePosition = -1;

	/**
	 * Hold state across a recreation: written in onSaveInstanceState and cleared in onCreate when
	 * a saved bundle is present, because the collection is kept in static fields instead of the
	 * Bundle.
	 */
	private static Mode modeTransient;
	private static CollectionInfo collectionInfoTransient;
	private static int currentIndexTransient = 0;

	private CollectionInfo myCollectionInfo;
	/**
	 * Read from the "Page Fanscup ID" extra; used in like permission checks, like and album
	 * requests, and the photo comments intent.
	 */
	private String pageFanscupId;

	private TextView titleTextView;
	private ViewGroup toolbarViewGroup;
	private ViewGroup upperToolbarViewGroup;

	private TextView votesTextView;
	private TextView commentsTextView;
	private ImageButton downloadImageButton;
	private TextView shareTextView;

	private TextView numLikesTextView;
	private TextView numCommentsTextView;

	private ViewPager pager;
	private MultimediaCollectionPagerAdapter pagerAdapter;

	/**
	 * Static and reset in onCreate; counts page selections between banner refreshes.
	 */
	private static int counter;

	/**
	 * Appends the next album page to the shown collection when its response arrives.
	 */
	private class LastPageCollectionListener implements Method.OnMethodResponseListener {

		@Override
		public void onMethodResponse(Method method, JSONObject response) {
			// Callbacks can arrive after the activity has begun finishing; its views are not
			// touched then.
			if (!isFinishing()) {
				int statusCode = ResponseParser.getStatusCode(response);
				// Status 1003 is handled by invalidTokenGoToLogin rather than by the generic error
				// toast.
				if (statusCode == 1003) {
					invalidTokenGoToLogin();
				} else {
					JSONObject responseData = ResponseParser.getJSONObjectDataOrToastError(MultimediaDetailActivity.this,
					        response);
					if (responseData != null) {
						int requestedPageNumber;
						if (method instanceof GetPhotosAlbumFanscup) {
							GetPhotosAlbumFanscup getPhotosAlbum = (GetPhotosAlbumFanscup) method;
							requestedPageNumber = getPhotosAlbum.getPage();
						} else if (method instanceof GetVideosAlbumFanscup) {
							GetVideosAlbumFanscup getVideosAlbum = (GetVideosAlbumFanscup) method;
							requestedPageNumber = getVideosAlbum.getPage();
						} else {
							// Only album requests carry a page number; any other method is
							// ignored.
							return;
						}
						// Accepts only the page right after the current last one, so repeated or
						// late responses are dropped; for example, with last page 2 a response for
						// page 3 is appended and the last page becomes 3, and a second response
						// for page 3 then fails this check.
						if (requestedPageNumber == myCollectionInfo.getCurrentLastPage() + 1) {
							myCollectionInfo.setCurrentLastPage(requestedPageNumber);
							JSONArray receivedCollection = responseData.optJSONArray("collection");
							if (receivedCollection != null) {
								JSONArray collection = pagerAdapter.getCollection();
								int receivedCollectionLength = receivedCollection.length();
								for (int i = 0; i < receivedCollectionLength; ++i) {
									// Items are appended to the adapter's array in place, and
									// notifyDataSetChanged then lets the pager show the added
									// pages.
									collection.put(receivedCollection.optJSONObject(i));
								}
								pagerAdapter.notifyDataSetChanged();
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Refreshes the vote and comment counts of a single item after the comments screen returns
	 * with result 1.
	 */
	private class GetItemListener implements Method.OnMethodResponseListener {
		/**
		 * Set by requestItemAtIndex before the request starts; tells which slot and which id keys
		 * to update.
		 */
		int position;
		Mode mode;

		@Override
		public void onMethodResponse(Method method, JSONObject response) {
			if (!isFinishing()) {
				int statusCode = ResponseParser.getStatusCode(response);
				if (statusCode == 1003) {
					invalidTokenGoToLogin();
				} else {
					JSONObject responseData = ResponseParser.getJSONObjectDataOrToastError(MultimediaDetailActivity.this,
					        response);
					if (responseData != null) {
						JSONArray collection = myCollectionInfo.getCollection();
						if (collection != null) {
							// The position may be out of range or point to another item by now, so
							// the received id is checked against the stored one before anything is
							// overwritten.
							JSONObject itemInCollection = collection.optJSONObject(position);
							if (itemInCollection != null) {
								switch (mode) {
								case PHOTO:
									String receivedId = responseData.optString("photo_id");
									Object savedId = itemInCollection.opt("photo_id");

									if (receivedId.equals(savedId)) {
										int numVotes = responseData.optInt("photo_num_votes");
										int numComments = responseData.optInt("photo_num_comments");
										// Photo comment totals include subcomments; for example 4
										// comments and 2 subcomments show as 6.
										numComments += responseData.optInt("photo_num_subcomments");
										try {
											itemInCollection.put("photo_num_votes", numVotes);
											itemInCollection.put("photo_num_comments", numComments);
											// The labels are rewritten only if the user is still
											// on that item; otherwise the new counts are shown by
											// onPageSelected when the item is reached.
											if (position == pager.getCurrentItem()) {
												numLikesTextView.setText(Integer.toString(numVotes) + " " + getString(R.string.like));
												numCommentsTextView.setText(Integer.toString(numComments) + " " + getString(R.string.comments));
											}
										} catch (JSONException e) {
										}
									}
									break;
								case VIDEO:
									// Videos read the video keys, and subcomments are not added.
									receivedId = responseData.optString("video_id");
									savedId = itemInCollection.opt("video_id");
									if (receivedId.equals(savedId)) {
										int numVotes = responseData.optInt("video_num_votes");
										int numComments = responseData.optInt("video_num_comments");
										try {
											itemInCollection.put("video_num_votes", numVotes);
											itemInCollection.put("video_num_comments", numComments);
											if (position == pager.getCurrentItem()) {
												numLikesTextView.setText(Integer.toString(numVotes) + " " + getString(R.string.like));
												numCommentsTextView.setText(Integer.toString(numComments) + " " + getString(R.string.comments));
											}
										} catch (JSONException e) {
										}
									}
									break;
								}
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Toggles the like on the current item. A logged-in user may vote when gold, when no favourite
	 * team is set, or when the favourite team's item_id equals pageFanscupId (ignoring case);
	 * others get the participation dialog.
	 */
	public void like() {
		if (!isFinishing()) {
			Session session = Session.getInstance();

			if (!session.isRealUserLoggedIn()) {
				showLoginDialog();
			} else if (session.isGold() || (!session.hasFavoriteTeam())
			        || ((session.hasFavoriteTeam()) && (session.getFavoriteTeam().item_id.equalsIgnoreCase(pageFanscupId)))) {
				int position = pager.getCurrentItem();
				// The item's likeit flag picks the request: 0 sends a like, any other value a
				// dislike.
				JSONObject likedItem = pagerAdapter.getCollection().optJSONObject(position);

				if (likedItem != null) {
					boolean canExecute = true;
					Method method = null;
					LikeListener likeListener = new LikeListener();
					// Remembers the item index so LikeListener updates the item that was liked
					// even if the user swipes before the reply.
					likeListener.position = position;
					String token = session.getToken(MultimediaDetailActivity.this.getBaseContext());
					switch (mode) {
					case PHOTO: {
						String photoId = likedItem.optString("photo_id");
						// optString gives the text "null" for a JSON null id, so no request is
						// built for such an item.
						if (photoId.equals("null")) {
							canExecute = false;
						} else if (likedItem.optInt("likeit") == 0) {
							method = new LikePhotoFanscup(likeListener, token, photoId, pageFanscupId);
						} else {
							method = new DisLikePhotoFanscup(likeListener, token, photoId, pageFanscupId);
						}
						break;
					}
					case VIDEO: {
						String videoId = likedItem.optString("video_id");
						if (videoId.equals("null")) {
							canExecute = false;
						} else if (likedItem.optInt("likeit") == 0) {
							method = new LikeVideoFanscup(likeListener, token, videoId, pageFanscupId);
						} else {
							method = new DisLikeVideoFanscup(likeListener, token, videoId, pageFanscupId);
						}
						break;
					}
					}
					if (canExecute) {
						// The request's result is handled by LikeListener, which flips likeit and
						// the vote count locally.
						AsyncTaskHelper.startMyTask(method);
					}
				}
			} else {
				showParticipationDialog();
			}
		}
	}

	public void share() {
		int position = pager.getCurrentItem();
		JSONObject item = pagerAdapter.getCollection().optJSONObject(position);
		// Shares the gallery URL of the current item; the key depends on the mode.
		IntentAction.shareLink(this, mode == Mode.PHOTO ? item.optString("photo_url_gallery") : item.optString("video_url_gallery"));
	}

	/**
	 * Offers deletion only when the current item's author name is non-empty and equals the
	 * logged-in username; anyone not logged in gets the login dialog instead.
	 */
	public void showDeleteDialog() {
		int position = pager.getCurrentItem();
		JSONObject item = pagerAdapter.getCollection().optJSONObject(position);
		if (item != null) {
			String authorName = null;
			switch (mode) {
			case PHOTO: {
				authorName = item.optString("photo_author_name");
				break;
			}
			case VIDEO: {
				authorName = item.optString("video_author_name");
				break;
			}
			}
			// optString gives "null" for a JSON null author, which must not count as a real name.
			if (authorName != null && !authorName.equals("null") && authorName.length() != 0) {
				Session session = getSession();
				if (!session.isRealUserLoggedIn()) {
					showLoginDialog();
				} else if (authorName.equals(session.getUsername())) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.delete);

					// Read once when the dialog is built; a null token makes the Delete button do
					// nothing.
					final String token = session.getToken(MultimediaDetailActivity.this.getBaseContext());
					switch (mode) {
					case PHOTO:
						builder.setMessage(R.string.delete_this_photo_question);
						break;
					case VIDEO:
						builder.setMessage(R.string.delete_this_video_question);
						break;
					}

					builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					});
					builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							if (token != null) {
								DeleteItemListener deleteItemListener = new DeleteItemListener();
								Method method = null;
								JSONObject itemToDelete = null;

								// The item is read again when Delete is pressed, so the request
								// uses the item showing at that moment.
								int position = pager.getCurrentItem();
								itemToDelete = pagerAdapter.getCollection().optJSONObject(position);
								if (itemToDelete != null) {
									switch (mode) {
									case PHOTO: {
										String photoId = itemToDelete.optString("photo_id");
										if (!photoId.equals("null")) {
											method = new DeletePhoto(deleteItemListener, token, photoId);
										}
										break;
									}
									case VIDEO: {
										String videoId = itemToDelete.optString("video_id");
										if (!videoId.equals("null")) {
											method = new DeleteVideo(deleteItemListener, token, videoId);
										}
										break;
									}
									}
									if (method != null) {
										// The progress dialog stays up until DeleteItemListener
										// hides it when the response arrives.
										showActionProgressDialog(getString(R.string.please_wait_ellipsis));
										AsyncTaskHelper.startMyTask(method);
									}
								}
							}
						}
					});
					builder.create().show();
				}
			}
		}
	}

	/**
	 * Shows or hides both toolbars together and saves the choice under "toolbarHidden" in
	 * preferences named after this class, which onCreate reads for photo mode.
	 */
	public void switchToolbarVisibility() {
		SharedPreferences prefs = getSharedPreferences(getClass().getSimpleName(), MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		if (toolbarViewGroup.getVisibility() != View.VISIBLE) {
			toolbarViewGroup.setVisibility(View.VISIBLE);
			upperToolbarViewGroup.setVisibility(View.VISIBLE);
			editor.putBoolean("toolbarHidden", false);
		} else {
			toolbarViewGroup.setVisibility(View.GONE);
			upperToolbarViewGroup.setVisibility(View.GONE);
			editor.putBoolean("toolbarHidden", true);
		}
		// commit writes the preference at once, so the choice is kept even if the activity closes
		// right after.
		editor.commit();
	}

	/**
	 * Overload taking a View, usable as a click handler bound by view.
	 */
	public void switchToolbarVisibility(View view) {
		switchToolbarVisibility();
	}

	/**
	 * Enables Delete only when the current item's author name equals the session username;
	 * onPageSelected calls supportInvalidateOptionsMenu so this runs again for each page.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.multimedia_detail_options, menu);

		MenuItem deleteMenuItem = menu.findItem(R.id.delete);
		Session session = getSession();
		String userName = session.getUsername();
		deleteMenuItem.setEnabled(false);
		if (userName != null) {
			// pager stays null when onCreate finished early, and then Delete stays disabled.
			if (pager != null) {
				int position = pager.getCurrentItem();
				JSONObject itemInCollection = myCollectionInfo.getCollection().optJSONObject(position);
				if (itemInCollection != null) {
					switch (mode) {
					case PHOTO:
						if (userName.equals(itemInCollection.optString("photo_author_name"))) {
							deleteMenuItem.setEnabled(true);
						}
						break;
					case VIDEO:
						if (userName.equals(itemInCollection.optString("video_author_name"))) {
							deleteMenuItem.setEnabled(true);
						}
						break;
					}
				}
			}
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean wasConsumed = true;
		if (item.getItemId() == R.id.delete) {
			showDeleteDialog();
		} else {
			wasConsumed = super.onOptionsItemSelected(item);
		}
		return wasConsumed;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	/**
	 * Updates the title, counts and like colour for the new page, and may load more items or
	 * refresh the banner.
	 */
	@Override
	public void onPageSelected(int position) {
		titleTextView.setText(pagerAdapter.getTitle(position));
		numLikesTextView.setText(Integer.toString(pagerAdapter.getVotesCount(position)) + " " + getString(R.string.like));
		numCommentsTextView.setText(Integer.toString(pagerAdapter.getCommentsCount(position)) + " " + getString(R.string.comments));

		// check if i am at last page and need to request next one
		if (position == pagerAdapter.getCount() - 1) {
			requestLastPage();
		}

		checkLikeIt(position);

		// The banner is refreshed every PHOTO_PAGES_STEPS selections; for example with 5 it
		// refreshes on the 5th, 10th, ... selection, and a value of 0 never refreshes.
		counter++;
		if (counter == PHOTO_PAGES_STEPS && PHOTO_PAGES_STEPS != 0) {
			refreshBanner();
			counter = 0;
		}
		trackActivityAsGoogleAnalyticsScreen();
		// Rebuilds the options menu so Delete is enabled for this item's author.
		supportInvalidateOptionsMenu();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	/**
	 * Opens the URI in any app that handles ACTION_VIEW; a null URI is ignored.
	 */
	protected void startActionViewActivity(Uri toUri) {
		if (toUri != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW, toUri);
			startActivity(intent);
		}
	}

	/**
	 * Request code 1 is the comments screen started by CommentsClicked.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1:
			int currentItem = pager.getCurrentItem();
			// Result 1 refetches the current item so its counts change; the labels are then
			// refreshed from the local data either way.
			if (resultCode == 1) {
				requestItemAtIndex(currentItem);
			}
			onPageSelected(currentItem);
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Builds the screen from the parameters or the saved state, and finishes at once when there is
	 * no collection or it is empty.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/fansicon.ttf");

		// Restarts the banner refresh count, which is static and would otherwise carry over from
		// an earlier instance.
		counter = 0;

		int startAt;

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			pageFanscupId = extras.getString("Page Fanscup ID");
		}

		// A null bundle means a new launch, so the static parameters are read; otherwise the
		// transient fields from onSaveInstanceState are used.
		if (savedInstanceState == null) {
			mode = modeParameter;
			startAt = startAtIndexParameter;
			startAtIndexParameter = 0;
			likePosition = likePositionParameter;
			likePositionParameter = -1;

			if (collectionInfoParameter != null) {
				myCollectionInfo = collectionInfoParameter;
				collectionInfoParameter = null;
			} else {
				// Without a collection there is nothing to show, and the return skips building the
				// UI.
				finish();
				return;
			}

		} else {
			mode = modeTransient;
			if (collectionInfoTransient != null) {
				myCollectionInfo = collectionInfoTransient;
				collectionInfoTransient = null;
			} else {
				finish();
				return;
			}
			startAt = currentIndexTransient;
			currentIndexTransient = 0;
		}

		switch (mode) {
		case PHOTO:
			pagerAdapter = new MultimediaPhotoCollectionPagerAdapter();
			pagerAdapter.setOnItemClickListener(new CollectionItemClicked());
			break;
		case VIDEO:
			pagerAdapter = new MultimediaVideoCollectionPagerAdapter();
			pagerAdapter.setOnItemClickListener(new CollectionItemClicked());
			break;
		}
		// The adapter is given the collection held by myCollectionInfo; later updates change the
		// items of this array or swap it through setCollection.
		pagerAdapter.setCollection(myCollectionInfo.getCollection());
		int collectionLength = pagerAdapter.getCount();
		// An empty collection closes the activity; no layout is set, so the view fields stay null.
		if (collectionLength == 0) {
			finish();
		} else {
			setContentView(R.layout.multimedia_detail);
			titleTextView = (TextView) findViewById(R.id.title_multimedia);
			toolbarViewGroup = (ViewGroup) findViewById(R.id.toolbar);
			upperToolbarViewGroup = (ViewGroup) findViewById(R.id.upper_toolbar);

			CommentsClicked commentsClickedListener = new CommentsClicked();
			votesTextView = (TextView) findViewById(R.id.votes);
			votesTextView.setTypeface(tf);
			votesTextView.setText("\ue80f");
			votesTextView.setOnClickListener(this);
			// Colours the votes icon for the start item before the pager exists; checkLikeIt only
			// reads the collection.
			checkLikeIt(startAt);
			commentsTextView = (TextView) findViewById(R.id.comments);
			commentsTextView.setTypeface(tf);
			commentsTextView.setText("\ue801");
			commentsTextView.setOnClickListener(commentsClickedListener);
			downloadImageButton = (ImageButton) findViewById(R.id.download_multimedia);
			// Only photos can be downloaded; the download button is hidden for videos.
			if (mode == Mode.PHOTO) {
				downloadImageButton.setOnClickListener(this);
			} else {
				downloadImageButton.setVisibility(View.GONE);
			}
			shareTextView = (TextView) findViewById(R.id.share_multimedia);
			shareTextView.setTypeface(tf);
			shareTextView.setText("\ue80c");
			shareTextView.setOnClickListener(this);
			numCommentsTextView = (TextView) findViewById(R.id.number_comments);
			numCommentsTextView.setOnClickListener(commentsClickedListener);
			numLikesTextView = (TextView) findViewById(R.id.number_likes);
			numLikesTextView.setOnClickListener(commentsClickedListener);

			pager = (ViewPager) findViewById(R.id.pager);
			pager.addOnPageChangeListener(this);
			pager.setAdapter(pagerAdapter);

			// Clamps an out-of-range start index to the first item; for example startAt 7 with 5
			// items becomes 0.
			if (startAt >= pagerAdapter.getCount() || startAt < 0) {
				startAt = 0;
			}

			// Video mode always shows the toolbars; photo mode restores a saved hidden state by
			// toggling once.
			if (mode == Mode.VIDEO) {
				toolbarViewGroup.setVisibility(View.VISIBLE);
				upperToolbarViewGroup.setVisibility(View.VISIBLE);
			} else {
				SharedPreferences prefs = getSharedPreferences(getClass().getSimpleName(), MODE_PRIVATE);
				if (prefs.getBoolean("toolbarHidden", false)) {
					switchToolbarVisibility();
				}
			}

			// Jumping without smooth scroll triggers onPageSelected when the index differs from
			// the current one.
			pager.setCurrentItem(startAt, false);

			// Selecting index 0 while it is already current raises no page-selected callback, so
			// labels, like colour and paging are initialised by calling it directly.
			if (startAt == 0) {
				onPageSelected(0);
			}

			initAdBanner("Multimedia Banner Ad", R.id.adViewMultimedia);
		}
	}

	/**
	 * Parks the mode, the collection and the current index in static fields; onCreate reads and
	 * clears them on recreation.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		modeTransient = mode;
		collectionInfoTransient = myCollectionInfo;
		currentIndexTransient = pager.getCurrentItem();
	}

	/**
	 * Reports the screen under the package and class name with a /photo or /video suffix, so the
	 * two modes are counted apart.
	 */
	@Override
	protected void trackActivityAsGoogleAnalyticsScreen() {
		String name = getPackageName() + "/" + getClass().getSimpleName();
		switch (mode) {
		case PHOTO:
			name += "/photo";
			break;
		case VIDEO:
			name += "/video";
			break;
		}
		trackActivityAsGoogleAnalyticsScreen(name);
	}

	/**
	 * Colours the votes icon red when the item's likeit is 1 and white when it is 0; other values
	 * leave the colour unchanged.
	 */
	private void checkLikeIt(int position) {
		JSONArray collectionArray = myCollectionInfo.getCollection();
		if (collectionArray != null) {
			try {
				// getJSONObject and getInt throw on a missing index or key; the exception is
				// caught and printed and the colour is left as is.
				JSONObject multimediaObject = collectionArray.getJSONObject(position);
				int likeit = 0;
				if (multimediaObject != null)
					likeit = multimediaObject.getInt("likeit");

				if (likeit == 0)
					votesTextView.setTextColor(getResources().getColor(R.color.white));
				if (likeit == 1)
					votesTextView.setTextColor(getResources().getColor(R.color.red));

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Asks for the page after the current last page and returns whether a request was started; a
	 * last page of 0 or less means no paging.
	 */
	private boolean requestLastPage() {
		boolean requested = false;
		int lastPage = myCollectionInfo.getCurrentLastPage();
		if (lastPage > 0) {
			String albumId = myCollectionInfo.getCollectionId();
			if (albumId != null) {
				Session session = getSession();
				String token = session.getToken(MultimediaDetailActivity.this.getBaseContext());
				String siteId = session.getCurrentSiteId();
				if (token != null || siteId != null) {
					Method method;
					switch (mode) {
					case PHOTO:
						// The page number is last page + 1, which is the only value
						// LastPageCollectionListener accepts.
						method = new GetPhotosAlbumFanscup(new LastPageCollectionListener(), token, albumId, pageFanscupId, lastPage + 1);
						break;
					case VIDEO:
						method = new GetVideosAlbumFanscup(new LastPageCollectionListener(), token, albumId, pageFanscupId, lastPage + 1);
						break;
					default:
						return requested;
					}
					AsyncTaskHelper.startMyTask(method);
					requested = true;
				}
			}
		}
		return requested;
	}

	/**
	 * Refetches a single item so GetItemListener can refresh its vote and comment counts; returns
	 * whether a request was started.
	 */
	private boolean requestItemAtIndex(int position) {
		boolean requested = false;
		JSONArray collectionArray = myCollectionInfo.getCollection();
		if (collectionArray != null) {
			JSONObject itemObject = collectionArray.optJSONObject(position);
			if (itemObject != null) {
				Session session = getSession();
				String token = session.getToken(MultimediaDetailActivity.this.getBaseContext());
				String siteId = session.getCurrentSiteId();
				if (token != null || siteId != null) {
					Method method;
					GetItemListener getItemListener = new GetItemListener();
					getItemListener.position = position;
					switch (mode) {
					case PHOTO: {
						getItemListener.mode = Mode.PHOTO;
						String photoId = itemObject.optString("photo_id");
						// Empty ids and the text "null" from a JSON null id do not start a
						// request.
						if (photoId.equals("null") || photoId.length() == 0) {
							return requested;
						}
						method = new GetPhotoFanscup(getItemListener, token, photoId, null);
						break;
					}
					case VIDEO: {
						getItemListener.mode = Mode.VIDEO;
						String videoId = itemObject.optString("video_id");
						if (videoId.equals("null") || videoId.length() == 0) {
							return requested;
						}
						method = new GetVideoFanscup(getItemListener, token, videoId);
						break;
					}
					default:
						return requested;
					}
					AsyncTaskHelper.startMyTask(method);
					requested = true;
				}
			}
		}
		return requested;
	}

	/**
	 * Sends a local broadcast with the new like state and likePosition, so a screen that
	 * listens for this action can update that entry in its list.
	 */
	private void updateLikesFeed(boolean likeit) {
		if (likePosition != -1) {
			Intent intent = new Intent("event-user-likes-or-dislikes-element");
			intent.putExtra("Like It", likeit);
			intent.putExtra("Num like", likePosition);
			LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);
		}
	}

	/**
	 * Saves a photo to a folder under the public DCIM directory; params[0] is the image URL and
	 * params[1] is put into the file name.
	 */
	private class ImageDownloader extends AsyncTask<String, Void, Void> {
		/** Set once the file is written, so onPostExecute can tell success from failure. */
		private boolean saved = false;

		@Override
		protected Void doInBackground(String... params) {
			try {
				URL requestUrl = new URL(params[0]);
				// The file name is built from the photo id, so saving the same photo again writes
				// the same file.
				String fileName = "Fanscup" + params[1] + ".jpeg";

				InputStream input = requestUrl.openStream();
				File fileDir = getAlbumStorageDir("Fanscup");
				try {
					File outputFile = new File(fileDir, fileName);
					OutputStream output = new FileOutputStream(outputFile);
					try {
						int read;
						byte data[] = new byte[2048];
						// Copies in 2048-byte chunks until read returns -1 at end of stream.
						while ((read = input.read(data, 0, data.length)) >= 0) {
							output.write(data, 0, read);
						}
					} finally {
						output.close();
					}
				} finally {
					input.close();
				}

				// Asks the media scanner to index the new JPEG so gallery apps list it.
				MediaScannerConnection.scanFile(getBaseContext(), new String[] { fileDir.getPath() + "/" + fileName }, new String[] { "image/jpeg" }, null);
				saved = true;
			} catch (Exception e) {
				Log.d("MultimediaDetailActivit", "ERROR IN SD CARD");
			}
			return null;
		}

		/**
		 * Builds the album folder inside the public DCIM directory and creates it if needed;
		 * mkdirs returns false both on failure and when the folder already exists.
		 */
		public File getAlbumStorageDir(String albumName) {
			File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), albumName);
			if (!file.mkdirs()) {
				Log.d("MultimediaDetail", "Directory not created");
			}
			file.mkdirs();
			return file;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Shown on the UI thread when the background work returns; a failed download or
			// write shows the error message instead.
			Toast.makeText(getBaseContext(), saved ? R.string.image_saved : R.string.api_status_code_internal, Toast.LENGTH_LONG).show();
			super.onPostExecute(result);
		}

	}

	/**
	 * Handles a delete response by removing the item from the collection and moving the pager to a
	 * remaining item, or closing when none are left.
	 */
	private class DeleteItemListener implements Method.OnMethodResponseListener {

		@Override
		public void onMethodResponse(Method method, JSONObject response) {
			if (!isFinishing()) {
				// The progress dialog shown by showDeleteDialog is closed whatever the status.
				hideActionProgressDialog();

				int statusCode = ResponseParser.getStatusCode(response);
				// Any status other than 200 is an error; 1003 goes to login and others are shown
				// as a toast.
				if (statusCode != 200) {
					if (statusCode == 1003) {
						invalidTokenGoToLogin();
					} else {
						Toast.makeText(MultimediaDetailActivity.this, ResponseParser.getStatusCodeString(MultimediaDetailActivity.this, statusCode),
						        Toast.LENGTH_LONG).show();
					}
				} else {
					if (myCollectionInfo != null) {
						JSONArray collection = myCollectionInfo.getCollection();
						if (collection != null) {
							int collectionLength = collection.length();
							// A new array is built with every item except those with the deleted
							// id, and then replaces the collection in myCollectionInfo and later
							// in the adapter.
							JSONArray editedCollection = new JSONArray();
							if (method instanceof DeletePhoto) {
								DeletePhoto deletePhoto = (DeletePhoto) method;

								String photoId = deletePhoto.getPhotoId();
								for (int i = 0; i < collectionLength; ++i) {
									JSONObject anItem = collection.optJSONObject(i);
									if (anItem != null) {
										if (!photoId.equals(anItem.optString("photo_id"))) {
											editedCollection.put(anItem);
										}
									}
								}
								myCollectionInfo.setCollection(editedCollection);

								int editedCollectionLength = editedCollection.length();
								if (editedCollectionLength == 0) {
									finish();
								} else {
									int position = pager.getCurrentItem();
									// Chooses the page to show: an index past the end clamps to
									// the last item, a later index moves one back, and index 0
									// moves to 1; for example, 5 items with index 2 deleted leave
									// 4, and the pager moves to 1.
									if (editedCollectionLength > 1) {
										if (position >= editedCollectionLength) {
											pager.setCurrentItem(editedCollectionLength - 1);
										} else if (position > 0) {
											pager.setCurrentItem(position - 1);
										} else {
											pager.setCurrentItem(1);
										}
									} else {
										if (position == 0) {
											pager.setCurrentItem(1);
										} else {
											pager.setCurrentItem(0);
										}
									}
									// The adapter gets the new array only after the pager has been
									// moved.
									pagerAdapter.setCollection(editedCollection);
									pagerAdapter.notifyDataSetChanged();
									// Without the first item, the item moved to at index 1 is at
									// index 0.
									if (position == 0) {
										pager.setCurrentItem(0, false);
									}
								}
							} else if (method instanceof DeleteVideo) {
								DeleteVideo deleteVideo = (DeleteVideo) method;

								String videoId = deleteVideo.getVideoId();
								for (int i = 0; i < collectionLength; ++i) {
									JSONObject anItem = collection.optJSONObject(i);
									if (anItem != null) {
										if (!videoId.equals(anItem.optString("video_id"))) {
											editedCollection.put(anItem);
										}
									}
								}
								// Videos follow the same steps as photos, matching on video_id.
								myCollectionInfo.setCollection(editedCollection);

								int editedCollectionLength = editedCollection.length();
								if (editedCollectionLength == 0) {
									finish();
								} else {
									int position = pager.getCurrentItem();
									if (editedCollectionLength > 1) {
										if (position >= editedCollectionLength) {
											pager.setCurrentItem(editedCollectionLength - 1);
										} else if (position > 0) {
											pager.setCurrentItem(position - 1);
										} else {
											pager.setCurrentItem(1);
										}
									} else {
										if (position == 0) {
											pager.setCurrentItem(1);
										} else {
											pager.setCurrentItem(0);
										}
									}
									pagerAdapter.setCollection(editedCollection);
									pagerAdapter.notifyDataSetChanged();
									if (position == 0) {
										pager.setCurrentItem(0, false);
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
	 * Applies a successful like or dislike to the local item: flips likeit, changes the vote
	 * count, recolours the icon and tells the feed.
	 */
	private class LikeListener implements Method.OnMethodResponseListener {
		int position = 0;

		@Override
		public void onMethodResponse(Method method, JSONObject response) {
			if (!isFinishing()) {
				int statusCode = ResponseParser.getStatusCode(response);
				if (statusCode != 200) {
					if (statusCode == 1003) {
						invalidTokenGoToLogin();
					} else {
						Toast.makeText(MultimediaDetailActivity.this, ResponseParser.getStatusCodeString(MultimediaDetailActivity.this, statusCode),
						        Toast.LENGTH_LONG).show();
					}
				} else {
					// The collection may have shrunk since the request was sent, so the stored
					// position is checked again.
					if (position < pagerAdapter.getCount()) {
						JSONArray collectionArray = pagerAdapter.getCollection();
						JSONObject multimediaObject = collectionArray.optJSONObject(position);
						if (multimediaObject != null) {
							int likeit = 0, numlikes = 0;
							// Missing keys leave likeit and numlikes at 0, so such an item is
							// treated as not liked with no votes.
							try {
								likeit = multimediaObject.getInt("likeit");
								switch (mode) {
								case PHOTO:
									numlikes = multimediaObject.getInt("photo_num_votes");
									break;
								case VIDEO:
									numlikes = multimediaObject.getInt("video_num_votes");
									break;
								}
							} catch (Exception e) {
							}

							// Liking sets likeit to 1 and adds a vote; for example 7 votes become
							// 8 and the icon turns red.
							if (likeit == 0) {

								try {
									multimediaObject.put("likeit", 1);
									numlikes++;
								} catch (JSONException e) {
								}
								votesTextView.setTextColor(getResources().getColor(R.color.red));
								updateLikesFeed(true);

							} else {
								try {
									multimediaObject.put("likeit", 0);
									// Unliking removes a vote but never goes below 0.
									if (numlikes > 0)
										numlikes--;
								} catch (JSONException e) {
								}
								votesTextView.setTextColor(getResources().getColor(R.color.white));
								updateLikesFeed(false);
							}

							try {
								switch (mode) {
								case PHOTO:
									multimediaObject.put("photo_num_votes", numlikes);
									break;
								case VIDEO:
									multimediaObject.put("video_num_votes", numlikes);
									break;
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

							// Sets the count label directly; it reflects the liked position, which
							// is the current page unless the user swiped away.
							numLikesTextView.setText(Integer.toString(numlikes) + " " + getString(R.string.like));

							pagerAdapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * Opens the comments screen for the current item with request code 1, so onActivityResult can
	 * refetch the counts when it returns.
	 */
	private class CommentsClicked implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Intent commentsActivity = new Intent(MultimediaDetailActivity.this, MultimediaCommentsActivity.class);
			JSONObject multimediaItem = pagerAdapter.getCollection().optJSONObject(pager.getCurrentItem());
			String thumbnail = null;
			if (multimediaItem != null) {
				String itemId, itemTitle;
				switch (mode) {
				case PHOTO:
					itemId = multimediaItem.optString("photo_id");
					if (itemId.equals("null") || itemId.length() == 0) {
						return;
					} else {
						commentsActivity.putExtra("photoId", itemId);
						
						// Only photo comments receive the page id.
						commentsActivity.putExtra("pageFanscupId", pageFanscupId);
						
						itemTitle = multimediaItem.optString("photo_title");
					}
					break;
				case VIDEO:
					itemId = multimediaItem.optString("video_id");
					if (itemId.equals("null") || itemId.length() == 0) {
						return;
					} else {
						commentsActivity.putExtra("videoId", itemId);
						itemTitle = multimediaItem.optString("video_title");
					}
					break;
				default:
					return;
				}
				// The title and thumbnail extras are added only when they hold real text, not
				// empty or "null".
				if (!itemTitle.equals("null") && itemTitle.length() > 0) {
					commentsActivity.putExtra("title", itemTitle);
				}
				thumbnail = multimediaItem.optString("thumbnail");
				if (!thumbnail.equals("null") && thumbnail.length() > 0) {
					commentsActivity.putExtra("thumbnail", thumbnail);
				} else {
					// Items without a thumbnail use the original photo URL as the preview.
					thumbnail = multimediaItem.optString("photo_original");
					if (!thumbnail.equals("null") && thumbnail.length() > 0) {
						commentsActivity.putExtra("thumbnail", thumbnail);
					}
				}
				startActivityForResult(commentsActivity, 1);
			}
		}
	}

	/**
	 * Finds the clicked control by identity against the stored views.
	 */
	@Override
	public void onClick(View button) {
		JSONObject multimediaItem = pagerAdapter.getCollection().optJSONObject(pager.getCurrentItem());

		if (button == downloadImageButton) {
			String originalUrl = multimediaItem.optString("photo_original");
			String photoId = multimediaItem.optString("photo_id");
			// Downloads the original photo in the background; the photo id becomes part of the
			// saved file name.
			AsyncTaskHelper.startMyTaskString(new ImageDownloader(), originalUrl, photoId);
		} else if (button == shareTextView) {
			share();
		} else if (button == votesTextView) {
			like();
		}
	}

	/**
	 * Handles taps on a pager page: photos toggle the toolbars, videos open video_url in an
	 * external viewer.
	 */
	private class CollectionItemClicked implements MultimediaCollectionPagerAdapter.OnItemClickListener {
		@Override
		public void onItemClick(int position) {
			if (MultimediaDetailActivity.this.mode == Mode.PHOTO) {
				switchToolbarVisibility();
			} else {
				Uri myUri = Uri.parse(pagerAdapter.getCollection().optJSONObject(position).optString("video_url"));
				startActionViewActivity(myUri);
			}
		}
	}

}
