/*
 * Lets a signed-in user upload a photo or video into an album of one of their followed teams. The
 * launching intent's "mode" extra picks one of four sources, and onResume keeps starting the
 * matching camera or gallery activity while fileUri is null. onActivityResult turns the returned
 * media into fileUri and finishes the activity on any cancel or failure. Meanwhile the team
 * spinner drives requestAlbums and the album spinner drives requestSubAlbums, with AlbumListener
 * filling whichever list answered. The upload button checks the title, the chosen target album and
 * fileUri, then starts the upload, whose UploadListener shows a completion dialog.
 */
package com.elvovel;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.elvovel.api.Method;
import com.elvovel.api.ResponseParser;
import com.elvovel.api.photos.GetAlbumsPhotosFanscup;
import com.elvovel.api.photos.GetSubAlbumsPhotosFanscup;
import com.elvovel.api.photos.UploadPhotoFanscup;
import com.elvovel.api.videos.GetAlbumsVideosFanscup;
import com.elvovel.api.videos.GetSubAlbumsVideosFanscup;
import com.elvovel.api.videos.UploadVideoFanscup;
import com.elvovel.model.Team;
import com.elvovel.util.AsyncTaskHelper;
import com.elvovel.widget.MultimediaAlbumUploadAdapter;
import com.elvovel.widget.TeamSpinnerAdapter;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UploadActivity extends FanscupActivity implements AdapterView.OnItemSelectedListener {
	
	/**
	 * Request codes use the same numbers as the mode values handled in onResume, so mode 1
	 * launches with request code 1, mode 2 with 2, and so on.
	 */
	private static final int CAPTURE_IMAGE_ACTIVITY_RESULT_CODE = 1;
	private static final int PICK_IMAGE_ACTIVITY_RESULT_CODE = 2;
	private static final int CAPTURE_VIDEO_ACTIVITY_RESULT_CODE = 3;
	private static final int PICK_VIDEO_ACTIVITY_RESULT_CODE = 4;
	
	// Modes: 1 = capture image, 2 = pick image, 3 = capture video, 4 = pick video
    private int mode;
	/**
	 * For camera capture this is set before the camera starts; for the other modes
	 * onActivityResult sets it. While it is null, onResume relaunches the source activity, and it
	 * is saved across recreation so a chosen file is not requested again.
	 */
	private Uri fileUri = null;
	/**
	 * A null value makes onCreate fetch the album list; a non-null value makes it fetch that
	 * album's sub-albums instead.
	 */
	private String albumId = null;
	/**
	 * Passed to every album query and to the upload; onCreate defaults it to the first team in the
	 * favorite list.
	 */
	private String teamId = null;
	
	private Typeface mFont;
	
	private EditText titleEditText;
	
	private Spinner spinnerAlbums;
	private Spinner spinnerSubAlbums;
	private Spinner spinnerTeams;
	
	private LinearLayout layoutSubAlbums;
	
	private TeamSpinnerAdapter teamsAdapter;
	/**
	 * Created with the activity so the spinners can be bound in onCreate before any album data has
	 * arrived.
	 */
	private MultimediaAlbumUploadAdapter albumUploadAdapter = new MultimediaAlbumUploadAdapter();
	private MultimediaAlbumUploadAdapter subalbumUploadAdapter = new MultimediaAlbumUploadAdapter();
	
	public void startImageCaptureActivityForResult() {
		// The camera is told to write into a file on external storage, so if storage is not
		// mounted the capture cannot start and the activity ends.
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Toast.makeText(this, R.string.unable_to_start_the_task, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		
		File mediaStorageDir = Environment.getExternalStorageDirectory();
		try {
			File dir = new File(mediaStorageDir, getPackageName());
			dir.mkdirs();
			// The same file name is reused for every capture, so any existing file from an earlier
			// capture is removed first; if it cannot be deleted, the task is abandoned.
			File file = new File(dir, "last_upload.jpg");
			if(file.isFile()) {
				if(!file.delete()) {
					Toast.makeText(this, R.string.unable_to_start_the_task, Toast.LENGTH_LONG).show();
					finish();
					return;
				}
			}
			// fileUri is stored before the camera returns, which is why onActivityResult only has
			// to check the result code for this request.
			fileUri = Uri.fromFile(file);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
			intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
			startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_RESULT_CODE);
		} catch (Exception ex) {
			Toast.makeText(this, R.string.unable_to_start_the_task, Toast.LENGTH_LONG).show();
			finish();
		}
	}
	
	public void startPickImageStoredActivityForResult() {
		// Picks from the media store's image collection; onActivityResult resolves the returned
		// content URI to a file path.
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		try {
			startActivityForResult(intent, PICK_IMAGE_ACTIVITY_RESULT_CODE);
		} catch (Exception e) {
			Toast.makeText(this, R.string.unable_to_start_the_task, Toast.LENGTH_LONG).show();
			finish();
		}
	}
	
	public void startVideoCaptureActivityForResult() {
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        try {
        	startActivityForResult(intent, CAPTURE_VIDEO_ACTIVITY_RESULT_CODE);
        } catch (Exception e) {
        	Toast.makeText(this, R.string.unable_to_start_the_task, Toast.LENGTH_LONG).show();
        	finish();
        }
	}
	
	public void startPickVideoStoredActivityForResult() {
		// Any video type may be chosen, and onActivityResult keeps the returned URI as it is
		// instead of resolving it to a path.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("video/*");
		try {
			startActivityForResult(intent, PICK_VIDEO_ACTIVITY_RESULT_CODE);
		} catch (Exception e) {
			Toast.makeText(this, R.string.unable_to_start_the_task, Toast.LENGTH_LONG).show();
		}
	}
		
	/**
	 * Takes a View so it can serve as a click handler; it only delegates to the private upload.
	 */
	public void upload(View view) {
		upload();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.upload);
		
		if(mFont == null) {
			mFont = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf");
        }
		
		titleEditText = (EditText)findViewById(R.id.title);
		titleEditText.clearFocus();
		titleEditText.setTypeface(mFont);
		
        spinnerAlbums = (Spinner)findViewById(R.id.spinnerAlbum);
        spinnerAlbums.setAdapter(albumUploadAdapter);
        spinnerAlbums.setOnItemSelectedListener(this);
        
        spinnerSubAlbums = (Spinner)findViewById(R.id.spinnerSubAlbum);
        spinnerSubAlbums.setAdapter(subalbumUploadAdapter);
        spinnerSubAlbums.setOnItemSelectedListener(this);
        
        spinnerTeams = (Spinner)findViewById(R.id.spinnerTeam);
        spinnerTeams.setOnItemSelectedListener(this);
        
        layoutSubAlbums = (LinearLayout)findViewById(R.id.layoutSubAlums);
        layoutSubAlbums.setVisibility(View.GONE);
        
        ArrayList <Team> favoriteTeams = null;
		// If the session has a single favorite team, that team is the only choice; otherwise the
		// profile's favorite teams are offered, and a null or empty list means the user follows no
		// team, so the activity ends.
		if(session.hasFavoriteTeam()) {
			favoriteTeams = new ArrayList <Team>();
			favoriteTeams.add(session.getFavoriteTeam());
		} else if((favoriteTeams = session.getUserProfile().favoriteTeams) == null || favoriteTeams.isEmpty()) {
			Toast.makeText(this, getString(R.string.should_follow_team), Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		teamsAdapter = new TeamSpinnerAdapter(this, favoriteTeams);
        spinnerTeams.setAdapter(teamsAdapter);
        
		// On a first launch, mode comes from the intent extras and the activity ends if there are
		// none; after recreation, mode, fileUri, albumId and teamId are read back from the saved
		// state.
		if(savedInstanceState == null) {
			Bundle extras = getIntent().getExtras();
			if (extras == null) {
				finish();
				return;
			}
			mode = extras.getInt("mode");
		} else {
			mode = savedInstanceState.getInt("mode");
			fileUri = savedInstanceState.getParcelable("fileUri");
			albumId = savedInstanceState.getString("albumId");
			teamId = savedInstanceState.getString("teamId");
		}
		
		// For example, when the session has a favorite team, the list holds exactly that team, so
		// its item_id becomes teamId.
		if(teamId == null && favoriteTeams != null) {
			Team favoriteTeam = favoriteTeams.get(0);
			teamId = favoriteTeam.item_id;
		}
        
		// A restored album skips the album query and reloads only its sub-albums.
		if(albumId == null) {
			requestAlbums();
		} else {
			requestSubAlbums();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match the ones onCreate reads back.
		outState.putInt("mode", mode);
		outState.putParcelable("fileUri", fileUri);
		outState.putString("albumId", albumId);
		outState.putString("teamId", teamId);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// onResume runs after this method, so a non-null fileUri set here stops the source
		// activity from being launched again.
		switch (requestCode) {
		case CAPTURE_IMAGE_ACTIVITY_RESULT_CODE:
			if(resultCode != RESULT_OK) {
				finish();
				return;
			}
			break;
		case PICK_IMAGE_ACTIVITY_RESULT_CODE:
		// A picked image and a captured video both come back as a content URI, which is resolved
		// to a file path through the media store DATA column.
		case CAPTURE_VIDEO_ACTIVITY_RESULT_CODE:
			if(resultCode == RESULT_OK) {
				if(intent == null) {
					Toast.makeText(this, R.string.api_status_code_internal, Toast.LENGTH_LONG).show();
					finish();
					return;
				}
				
				Uri uri = intent.getData();
				if(uri == null) {
					Toast.makeText(this, R.string.api_status_code_internal, Toast.LENGTH_LONG).show();
					finish();
					return;
				}
				
				String[] filePathColumn = new String[1];
				// The image or video DATA column is chosen to match the kind of media the request
				// returned.
				if(requestCode == PICK_IMAGE_ACTIVITY_RESULT_CODE) {
					filePathColumn[0] = MediaStore.Images.Media.DATA;
				} else {
					filePathColumn[0] = MediaStore.Video.Media.DATA;
				}
				Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
				String picturePath = null;
				// No cursor, no row or no DATA column leave the path null.
				if(cursor != null) {
					try {
						int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
						if(cursor.moveToFirst() && columnIndex != -1) {
							picturePath = cursor.getString(columnIndex);
						}
					} finally {
						cursor.close();
					}
				}
				
				if(picturePath == null) {
					Toast.makeText(this, R.string.api_status_code_internal, Toast.LENGTH_LONG).show();
					finish();
					return;
				}
				
				fileUri = Uri.parse("file://" + picturePath);
			} else {
				finish();
				return;
			}
			break;
			
		case PICK_VIDEO_ACTIVITY_RESULT_CODE:
			if(resultCode == RESULT_OK) {
				if(intent == null) {
					Toast.makeText(this, R.string.api_status_code_internal, Toast.LENGTH_LONG).show();
					finish();
					return;
				}
				
				// A picked video's content URI is kept as returned, without a path lookup.
				fileUri = intent.getData();
				if(fileUri == null) {
					Toast.makeText(this, R.string.api_status_code_internal, Toast.LENGTH_LONG).show();
					finish();
					return;
				}
			} else {
				finish();
				return;
			}
			break;
			
		default:
			// Request codes this activity did not issue are passed on to the superclass.
			super.onActivityResult(requestCode, resultCode, intent);
			return;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Once media has been chosen or restored, returning to the activity does not launch the
		// source again; an unknown mode ends the activity.
		if(fileUri == null) {
			switch(mode) {
			case 1:
				startImageCaptureActivityForResult();
				break;
			case 2:
				startPickImageStoredActivityForResult();
				break;
			case 3:
				startVideoCaptureActivityForResult();
				break;
			case 4:
				startPickVideoStoredActivityForResult();
				break;
			default:
				finish();
				return;
				
			}
		}
	}
	
	private void upload() {
		// Guests, and any attempt made while the progress dialog is already showing, get the login
		// dialog instead of an upload.
		if(!session.isRealUserLoggedIn() || isActionProgressDialog()) {
			showLoginDialog();
			return;
		}
		
		String title = titleEditText.getText().toString();
		if(title.length() == 0) {
			Toast.makeText(this, R.string.provide_a_title, Toast.LENGTH_LONG).show();
			return;
		}
		
		JSONObject item;
		// A non-empty sub-album list means the selected sub-album is the target; otherwise the
		// selected top-level album is used.
		if(!subalbumUploadAdapter.isEmpty()) {
			int position = spinnerSubAlbums.getSelectedItemPosition();
			item = (JSONObject)subalbumUploadAdapter.getItem(position);
		} else {
			int position = spinnerAlbums.getSelectedItemPosition();
			item = (JSONObject)albumUploadAdapter.getItem(position);
		}
		if(item == null) {
			Toast.makeText(this, R.string.api_status_code_internal, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		
		// The upload cannot proceed without an album id, so a missing id ends the activity.
		String selectedAlbumId = item.optString("album_id");
		if(selectedAlbumId == "null" || selectedAlbumId.length() == 0) {
			Toast.makeText(this, R.string.api_status_code_internal, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		
		// The name is used only in the completion message, so a missing name falls back to a
		// placeholder.
		String selectedAlbumName = item.optString("album_name");
		if(selectedAlbumName == "null" || selectedAlbumName.length() == 0) {
			selectedAlbumName = getString(R.string.no_name);
		}
		
		if(fileUri == null) {
			Toast.makeText(this, R.string.api_status_code_internal, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		
		// The dialog is shown before the asynchronous call starts, and UploadListener hides it
		// when the response arrives.
		showActionProgressDialog(getString(R.string.please_wait_ellipsis));
		
		switch(mode) {
		case 1:
		case 2:
			// Photo modes send the file at fileUri's path, whether it came from the camera's
			// output file or from a resolved gallery path.
			File file = new File(fileUri.getPath());
			UploadListener uploadPhotosListener = new UploadListener();
			uploadPhotosListener.albumName = selectedAlbumName;
			UploadPhotoFanscup uploadPhoto = new UploadPhotoFanscup(uploadPhotosListener, getSession().getToken(getBaseContext()), file, title, selectedAlbumId, teamId);
			AsyncTaskHelper.startMyTask(uploadPhoto);
			break;
		case 3:
		case 4:
			break;
		default:
			Toast.makeText(this, R.string.api_status_code_internal, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
	}
	
	/**
	 * Shows both progress indicators, then starts the photo or video album query for teamId
	 * according to mode; AlbumListener hides the indicators when the query answers. An unknown
	 * mode ends the activity and returns false.
	 */
	private boolean requestAlbums() {
		if(findViewById(R.id.globalProgressBar) != null) {
			findViewById(R.id.globalProgressBar).setVisibility(View.VISIBLE);
		}
		setSupportProgressBarIndeterminateVisibility(true);
		
		Session session = getSession();
		switch(mode)
		{
		case 1:
		case 2:
			GetAlbumsPhotosFanscup getAlbumsPhotos = new GetAlbumsPhotosFanscup(new AlbumListener(), session.getToken(getBaseContext()), teamId);
			AsyncTaskHelper.startMyTask(getAlbumsPhotos);
			break;
		case 3:
		case 4:
			GetAlbumsVideosFanscup getAlbumsVideos = new GetAlbumsVideosFanscup(new AlbumListener(), session.getToken(getBaseContext()), teamId);
			AsyncTaskHelper.startMyTask(getAlbumsVideos);
			break;
		default:
			finish();
			return false;
		}
		
		return true;
	}	
	
	/**
	 * Serves both album and sub-album queries and tells them apart by the type of the Method that
	 * answered.
	 */
	private class AlbumListener implements Method.OnMethodResponseListener {
		@Override
		public void onMethodResponse(Method method, JSONObject response) {
			// Responses that arrive after the activity has started finishing are ignored.
			if(isFinishing()) return;
			
			if(findViewById(R.id.globalProgressBar) != null) {
				findViewById(R.id.globalProgressBar).setVisibility(View.GONE);
			}
			setSupportProgressBarIndeterminateVisibility(false);
			
			// 1003: invalid token
			if(ResponseParser.getStatusCode(response) == 1003) {
				invalidTokenGoToLogin();
				return;
			}
			
			// A null result means the error has already been shown as a toast.
			JSONObject data = ResponseParser.getJSONObjectDataOrToastError(UploadActivity.this, response);
			if(data == null) {
				return;
			}
			
			if(method instanceof GetSubAlbumsPhotosFanscup || method instanceof GetSubAlbumsVideosFanscup) {
				JSONArray subAlbums = data.optJSONArray("collection");
				if(subAlbums == null) {
					// A missing collection is treated as empty, which hides the sub-album row and
					// clears the sub-album list.
					subAlbums = new JSONArray();
				}
				if(subAlbums.length() > 0) {
					layoutSubAlbums.setVisibility(View.VISIBLE);
				} else {
					layoutSubAlbums.setVisibility(View.GONE);
				}
				subalbumUploadAdapter.setArray(subAlbums);
				spinnerSubAlbums.setAdapter(subalbumUploadAdapter);
			} else {
				JSONArray albumsArray = data.optJSONArray("collection");
				albumUploadAdapter.setArray(albumsArray);
				spinnerAlbums.setAdapter(albumUploadAdapter);
				layoutSubAlbums.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Returns false without any request when no album is selected; otherwise it works like
	 * requestAlbums, using albumId and teamId.
	 */
	private boolean requestSubAlbums() {
		if(albumId == null) {
			return false;
		}
		
		if(findViewById(R.id.globalProgressBar) != null) {
			findViewById(R.id.globalProgressBar).setVisibility(View.VISIBLE);
		}
		setSupportProgressBarIndeterminateVisibility(true);
		
		Session session = getSession();
		AlbumListener albumListener = new AlbumListener();
		switch(mode)
		{
		case 1:
		case 2:
			GetSubAlbumsPhotosFanscup getSubAlbumsPhotos = new GetSubAlbumsPhotosFanscup(albumListener, session.getToken(getBaseContext()), albumId, false, teamId);
			AsyncTaskHelper.startMyTask(getSubAlbumsPhotos);
			break;
		case 3:
		case 4:
			GetSubAlbumsVideosFanscup getSubAlbumsVideos = new GetSubAlbumsVideosFanscup(albumListener, session.getToken(getBaseContext()), albumId, teamId);
			AsyncTaskHelper.startMyTask(getSubAlbumsVideos);
			break;
		default:
			finish();
			return false;
		}
		
		return true;
	}
	
	@Override
	public void onItemSelected(AdapterView <?> parent, View view, int position, long id) {
		// A valid album id clears the sub-album list before the new query, so until the response
		// arrives, upload targets the album itself rather than a sub-album of the previously
		// chosen album.
		if(parent == spinnerAlbums) {
			JSONObject item = (JSONObject)albumUploadAdapter.getItem(position);
			if(item != null) {
				albumId = item.optString("album_id");
				if(!albumId.equals("null") && albumId.length() != 0) {
					subalbumUploadAdapter.setArray(null);
					requestSubAlbums();
				} else {
					// Ids that are empty or "null" are cleared back to null.
					albumId = null;
				}
			}
		} else if(parent == spinnerTeams) {
			Team team = teamsAdapter.getItem(position);
			teamId = team.item_id;
			
			albumId = null;
			requestAlbums();
		}
	}

	@Override
	public void onNothingSelected(AdapterView <?> parent) {
		
	}
	
	private class UploadListener implements Method.OnMethodResponseListener {
		/**
		 * Set by upload before the request starts, and shown in the completion message.
		 */
		String albumName = null;
		
		@Override
		public void onMethodResponse(Method method, JSONObject response) {
			if(isFinishing()) return;

			hideActionProgressDialog();
		
			// This is called only so that an error toast is shown; the returned data is not used.
			ResponseParser.getJSONObjectDataOrToastError(UploadActivity.this, response);
			
			// 200: success, 1003: invalid token
			switch(ResponseParser.getStatusCode(response)) {
			case 200:
				break;
			case 1003:
				invalidTokenGoToLogin();
				return;
			default:
				finish();
				return;
			}
			
			// Result 1 tells the launching activity that the upload succeeded.
			setResult(1);

			if(albumName == null) {
				albumName = getString(R.string.no_name);
			}

			// Picks the video or photo wording for the completion message.
			boolean isVideo = method instanceof UploadVideoFanscup;
			showUploadCompleteAlertDialog(isVideo, albumName);
		}
	}
	
	private void showUploadCompleteAlertDialog(boolean video, String albumName) {
		// No dialog is shown once the activity is finishing.
		if(isFinishing()) return;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.upload);    	

		if(!video) {
			builder.setMessage(String.format(getString(R.string.photo_uploaded_string), albumName));
		} else {
			builder.setMessage(String.format(getString(R.string.video_uploaded_string), albumName));
		}

		// Closing the dialog with OK ends the activity, returning to the caller with the result
		// already set.
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
}
