/*
 * Shows a profile screen built from the launching intent's extras and lets the logged-in user
 * replace their own avatar. onCreate fills the header from a string array and optional picture
 * bytes, then builds five tabs that all receive the profile id. Changing the avatar runs as a
 * chain: a chooser dialog sets mode and starts the camera or gallery, onActivityResult settles
 * fileUri, upload sends the file in the background, and two response listeners confirm, reload the
 * profile and refresh the header. A news item click opens a detail fragment, and the share menu
 * item uses that item's link.
 */
package com.elvovel;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.elvovel.api.Method;
import com.elvovel.api.ResponseParser;
import com.elvovel.api.profile.ChangePhotoUser;
import com.elvovel.model.UserProfile;
import com.elvovel.util.AsyncTaskHelper;
import com.elvovel.util.IntentAction;
import com.squareup.picasso.Picasso;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as both the back-stack listener and the news item click listener, so opening and closing
 * a news detail is handled here instead of inside the tab fragments.
 */
@SuppressWarnings("deprecation")
public class ProfileActivity extends FanscupActivity implements FragmentManager.OnBackStackChangedListener, AdapterView.OnItemClickListener{
	private RoundedImageView avatar;
	/**
	 * Holds the int from the profileType extra and is compared with Type.getValue(); only OWN
	 * changes anything, through the feed tab's own flag.
	 */
	private int profileType;
	private String profileId;
	/**
	 * Read by position: 0 is the profile id, 1 the avatar path, 2 the username, 3 the display
	 * name. It stays null when the intent has no extras.
	 */
	private String[] profileData;
	private FragmentTabHost mTabHost;
	private Bitmap profilePicture;
	/**
	 * Set to 1 after choosing camera and 2 after choosing gallery, and 0 until a choice is made;
	 * upload rejects any other value.
	 */
	private int mode;

	/**
	 * The numeric values match the int sent in the profileType extra, which is why comparisons go
	 * through getValue.
	 */
	public enum Type {
		USER(0),
		TEAM(1),
		PLAYER(2),
		OWN(3);
	
		// declaring private variable for getting values
		private final int value;
		Type(int value) {
			this.value = value;
		}
		public int getValue() {
			return value;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Typeface fontRobotoCondensedBold = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Bold.ttf");
		@SuppressWarnings("unused")
		Typeface fontRobotoCondensedRegular = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf");
		Typeface fansicon = Typeface.createFromAsset(getAssets(), "fonts/fansicon.ttf");

		setContentViewWithNavigationDrawer(R.layout.profile, false);
		
		getSupportActionBar().setTitle(getString(R.string.profile));

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			profileType = extras.getInt("profileType");
			profileData = extras.getStringArray("profileData");
			
			// Optional bytes. When present they are decoded and shown, and the URL in
			// profileData[1] is never loaded.
			byte[] bitmapdata = extras.getByteArray("profilePicture");
			if (bitmapdata != null) profilePicture = BitmapFactory.decodeByteArray(bitmapdata, 0, bitmapdata.length);

			avatar = (RoundedImageView) findViewById(R.id.profile_avatar);
			if (profilePicture != null) {
				avatar.setImageBitmap(profilePicture);
			} else {
				String avatarPath = profileData[1];
				// An empty path or the literal text null counts as no avatar, so the layout's
				// default image stays.
				if (avatarPath != null && !avatarPath.equalsIgnoreCase("") && !avatarPath.equalsIgnoreCase("null")) {
					Picasso.with(getBaseContext()).load(avatarPath).error(R.drawable.user).placeholder(R.drawable.user).into(avatar);
				}
			}

			TextView profileNickName = (TextView)findViewById(R.id.profile_nickname);
			profileNickName.setTypeface(fontRobotoCondensedBold);
			profileNickName.setText(profileData[2].toUpperCase());
			
			TextView profileName = (TextView)findViewById(R.id.profile_name);
			profileName.setTypeface(fontRobotoCondensedBold);
			profileName.setText(profileData[3]);

			// Check for loged account -> if the same and can change the avatar image
			final TextView changeAvatarIcon = (TextView)findViewById(R.id.changeAvatarIcon);
			changeAvatarIcon.setTypeface(fansicon);
			// Sets a glyph from the fansicon font, which is why the typeface is applied first.
			changeAvatarIcon.setText("\ue844");
			changeAvatarIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					changeAvatar();
				}
			});
			UserProfile userProfile = Session.getInstance().getUserProfile();
			// The camera icon shows only when the logged-in username matches the viewed one,
			// ignoring case. The avatar tap listener is always attached, so changeAvatar repeats
			// the same check.
			if (userProfile != null && profileData != null && profileData[2] != null && userProfile.userName != null && userProfile.userName.equalsIgnoreCase(profileData[2])) {
				changeAvatarIcon.setVisibility(View.VISIBLE);
			} else {
				changeAvatarIcon.setVisibility(View.GONE);	
			}
		
			// Without extras profileId stays null, and every tab then receives a null id.
			profileId = profileData[0];
			avatar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					changeAvatar();					
				}
			});
		}

		setupTabs();
		getSupportFragmentManager().addOnBackStackChangedListener(this);
	}
	
	//change avatar with camera or gallery
	private void changeAvatar() {
		UserProfile userProfile = Session.getInstance().getUserProfile();
		// Repeats the ownership check from onCreate, so tapping someone else's avatar does
		// nothing.
		if (userProfile != null && userProfile.userName != null && userProfile.userName.equalsIgnoreCase(profileData[2])) {
			String[] listOptions = new String[] {
					getString(R.string.image_from_camera), 
					getString(R.string.image_from_gallery)};

			showMultimediaOptionsList(listOptions);
		}		
	}
	
    /**
     * Returns the username at index 2 of profileData, the same value used for the ownership
     * checks.
     */
    public String getActualViewingUsername() {
    	return profileData[2];
    }

	private void setupTabs() {
     mTabHost = (FragmentTabHost) findViewById(R.id.tabhost);
     mTabHost.setup(this, getSupportFragmentManager(), R.id.tabFrameLayout);

     Bundle bundleFeed = new Bundle();
     // The own flag is true only when profileType is 3, the OWN value.
     bundleFeed.putBoolean("own", profileType == Type.OWN.getValue());
     bundleFeed.putString("profileId", profileId);
     mTabHost.addTab(mTabHost.newTabSpec("menubar_feed").setIndicator("", getResources().getDrawable(R.drawable.menubar_feed)),
             FeedListFragment.class, bundleFeed);

     Bundle bundlePhotos = new Bundle();
     // The photos and videos tabs share one fragment class, and the gridMode string picks what it
     // lists.
     bundlePhotos.putString("bundleKeyProfileId", profileId);
     bundlePhotos.putString("gridMode", "modePhotos");
    mTabHost.addTab(mTabHost.newTabSpec("menubar_photos").setIndicator("", getResources().getDrawable(R.drawable.menubar_photos)),
            UserMultimediaGridFragment.class, bundlePhotos);

     Bundle bundleVideos = new Bundle();
     bundleVideos.putString("bundleKeyProfileId", profileId);
     bundleVideos.putString("gridMode", "modeVideos");
    mTabHost.addTab(mTabHost.newTabSpec("menubar_videos").setIndicator("", getResources().getDrawable(R.drawable.menubar_videos)),
            UserMultimediaGridFragment.class, bundleVideos);

     Bundle bundleNews = new Bundle();
     bundleNews.putString("bundleKeyProfileId", profileId);
     mTabHost.addTab(mTabHost.newTabSpec("menubar_news").setIndicator("", getResources().getDrawable(R.drawable.menubar_news)),
            UserNewsFragment.class, bundleNews);

     Bundle bundleAbout = new Bundle();
     bundleAbout.putString("bundleKeyProfileId", profileId);
     mTabHost.addTab(mTabHost.newTabSpec("menubar_about").setIndicator("", getResources().getDrawable(R.drawable.menubar_about)),
             AboutFragment.class, bundleAbout);

     // Coloured once before the listener is set, so the tab that opens first is already
     // highlighted.
     setTabsColor();
     mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
         @Override
         public void onTabChanged(String tabId) {
        	 
        	 setTabsColor();
        	 
             FragmentManager fm = getSupportFragmentManager();
             // Pops the top back-stack entry, such as a news detail added by onItemClick, before
             // the new tab is shown.
             fm.popBackStack(); 
             FragmentTransaction ft = fm.beginTransaction();
           
             FeedListFragment fragmentFeedListFragment = new FeedListFragment();
                  
             // Only the feed tab gets a replacement FeedListFragment, created without the own and
             // profileId arguments given to the tab. For other tabs the transaction commits empty
             // and the tab host shows their fragments.
             if (tabId.equalsIgnoreCase("menubar_feed")) {
          		ft.replace(R.id.tabFrameLayout, fragmentFeedListFragment,"FeedListFragment");
          		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
             	ft.addToBackStack(null);
             } 

             ft.commit();
         }

     });			

	}
	
    private void setTabsColor(){
        // Paints every tab white, then the current one in the selected colour. For example, with
        // five tabs and tab 2 current, tabs 0, 1, 3 and 4 stay white.
        for(int i=0;i<mTabHost.getTabWidget().getChildCount();i++) {
        	mTabHost.getTabWidget().getChildAt(i).setBackgroundColor(Color.parseColor("#FFFFFFFF")); // unselected
        }
        mTabHost.getTabWidget().getChildAt(mTabHost.getCurrentTab()).setBackgroundColor(Color.parseColor("#FF83AD37")); // selected
    }        
	
	@Override
	public void onAttachFragment(Fragment fragment) {
	    super.onAttachFragment(fragment);

	    // Matches the exact class only, so a subclass instance would not be stored.
	    if (fragment.getClass().equals(UserNewsFragment.class)) {
	        listFragment = (UserNewsFragment)fragment;
	    }	    
	}
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		//start news detail fragment
		FragmentManager fm = getSupportFragmentManager();
		// Removes any earlier detail first, so at most one news detail sits on the stack.
		fm.popBackStack();

		NewsDetailFragment fragment = new NewsDetailFragment();
		fragment.setRetainInstance(true);
		fragment.setCollectionInfo(listFragment.getCollectionInfo());
		// The collection and position are given before the fragment is added, so it has its data
		// when it is attached.
		fragment.showItem(position);

		FragmentTransaction ft = fm.beginTransaction();
		// Uses add rather than replace, so the news list stays underneath and shows again when the
		// detail is popped.
		ft.add(R.id.tabFrameLayout, fragment, "NewsDetailFragment");
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.addToBackStack(null);
		ft.commit();
		
		try {
			// Reads news_url from the same position in the collection's JSON array. On a JSON
			// error the previous URL stays in currentNewUrl.
			String url = listFragment.getCollectionInfo().getCollection().getJSONObject(position).getString("news_url");
			setCurrentNewUrl(url);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onBackStackChanged() {
		final FragmentManager fm = getSupportFragmentManager();
		int backCount = fm.getBackStackEntryCount();

		// A count of zero means the detail has closed, and the news list fragment, once the news
		// tab has been opened, is told to perform action 31.
		if (backCount == 0 && listFragment != null) {
			listFragment.performAction(FanscupFragment.ACTION_SCROLL);
		}
	}

	private UserNewsFragment listFragment;	
	/**
	 * Stays empty until a news item is opened, and is then the link the share item sends.
	 */
	private String currentNewUrl = "";
	/**
	 * Set when the camera starts or when the gallery result arrives, and read by upload to build
	 * the File it sends.
	 */
	private Uri fileUri = null;
	
    private void setCurrentNewUrl(String url) {
    	currentNewUrl = url;
    }

	public String getProfileUserId() {
		return profileData[0];
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.news_options, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue;
		// Sharing happens only while a NewsDetailFragment is found by its tag. Otherwise a toast
		// asks for a selection, and the item still counts as handled.
		if (item.getItemId() == R.id.news_share) {
			NewsDetailFragment newsDetailFragment = (NewsDetailFragment) getSupportFragmentManager().findFragmentByTag("NewsDetailFragment");
			if (newsDetailFragment != null) IntentAction.shareLink(this, currentNewUrl);
			else Toast.makeText(this, "Select an item", Toast.LENGTH_SHORT).show();
			retValue = true;
		} else {
			retValue = super.onOptionsItemSelected(item);
		}

		return retValue;
	}
	
	public void startImageCaptureActivityForResult() {
		// The camera output file lives on external storage, so the capture is refused when that
		// storage is not mounted.
		String state = Environment.getExternalStorageState();
		if (!state.equals(Environment.MEDIA_MOUNTED)) {
			Toast.makeText(this, R.string.unable_to_start_the_task, Toast.LENGTH_LONG).show();
			return;
		}
		
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		File sdCard = Environment.getExternalStorageDirectory();
		try {
			File dir = new File(sdCard, getPackageName());
			dir.mkdirs();

			// Reuses one fixed file name. An old file is deleted first so a cancelled capture
			// can't leave a stale image behind, and a failed delete aborts the capture.
			File file = new File(dir, "last_upload.jpg");
			if (file.isFile()) {
				if (file.delete() == false) {
					Toast.makeText(this, R.string.unable_to_start_the_task, Toast.LENGTH_LONG).show();
					return;
				}
			}
			fileUri = Uri.fromFile(file);
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
			takePictureIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
			// Request code 1 is matched by the camera case in onActivityResult.
			startActivityForResult(takePictureIntent, 1);
		} catch (Exception e) {
			Toast.makeText(this, R.string.unable_to_start_the_task, Toast.LENGTH_LONG).show();
		}
	}

	public void startPickImageStoredActivityForResult() {
		Intent pickPhoto = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		try {
			// Request code 2 is matched by the gallery case in onActivityResult.
			startActivityForResult(pickPhoto, 2);
		} catch (Exception e) {
			Toast.makeText(ProfileActivity.this, R.string.unable_to_start_the_task, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		switch (requestCode) {
		case 1: // camera
			// The camera returns no data here, because the image was already written to fileUri.
			if (resultCode == RESULT_OK) upload();
			break;
		case 2: // gallery
			if (resultCode == RESULT_OK) {

				if (imageReturnedIntent == null) {
					Toast.makeText(this, R.string.api_status_code_internal, Toast.LENGTH_LONG).show();
					break;
				}
				Uri selectedImage = imageReturnedIntent.getData();
				if (selectedImage == null) {
					Toast.makeText(this, R.string.api_status_code_internal, Toast.LENGTH_LONG).show();
					break;
				}
				
				// Asks the media store for the DATA column, a file-system path, because upload
				// needs a File rather than a content Uri.
				String[] projection = { MediaStore.Images.Media.DATA };

				// A provider without that column, or no row or cursor at all, leaves the path null.
				Cursor cursor = getContentResolver().query(selectedImage, projection, null, null, null);
				String imgPath = null;
				if (cursor != null) {
					int column_index = cursor.getColumnIndex(projection[0]);
					if (cursor.moveToFirst() && column_index >= 0) imgPath = cursor.getString(column_index);
					cursor.close();
				}
				
				if (imgPath == null) {
					Toast.makeText(this, R.string.api_status_code_internal, Toast.LENGTH_LONG).show();
					break;
				}
				fileUri = Uri.parse("file://" + imgPath);				
				upload();				
			}
			break;
		default:
			// Any other request code goes to the superclass.
			super.onActivityResult(requestCode, resultCode, imageReturnedIntent);	
			break;
		}
	}

	private void showMultimediaOptionsList(String[] items) { 
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = getLayoutInflater();
		View convertView = inflater.inflate(R.layout.add_multimedia_list, null);
		builder.setView(convertView);
		builder.setTitle(getString(R.string.change_photo_user));
		builder.setInverseBackgroundForced(true);
		final AlertDialog alertDialog = builder.create();
		
		ListView lv = (ListView) convertView.findViewById(R.id.list_multimedia);
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items);
		lv.setAdapter(adapter);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// The position follows the order of listOptions, camera first and gallery second.
				// mode is set before the activity starts so upload knows the source.
				if (pos == 0) { //Photo
					mode = 1; 
					startImageCaptureActivityForResult();
				}
				if (pos == 1) { //Photo from gallery 
					mode = 2; 
					startPickImageStoredActivityForResult(); 
				}
				alertDialog.dismiss();
			}
		});

		alertDialog.show();
	}
	
	private void upload() {		
		// Proceeds only when a real user is logged in and no action progress dialog is already
		// showing; in either other case the login dialog is shown and nothing is sent.
		if (!session.isRealUserLoggedIn() || isActionProgressDialog()) {
			showLoginDialog();
			return;
		}
						
		if (fileUri == null) {
			Toast.makeText(this, R.string.api_status_code_internal, Toast.LENGTH_LONG).show();
			return;
		}

		// This dialog stays up until UploadListener hides it.
		showActionProgressDialog(getString(R.string.please_wait_ellipsis)); //upload action
		
		File file;
		Method.OnMethodResponseListener listener;
		Method method;
		// Camera and gallery uploads build the same request; mode only rejects an unset choice.
		switch (mode) {
			case 1:
			case 2:
				file = new File(fileUri.getPath());
				listener = new UploadListener();

				Session session = getSession();
				method = new ChangePhotoUser(	listener, 
												session.getToken(getBaseContext()), 
												file, 
												session.getUserProfile().userId,
												session.getUsername());
				break;
			default:
				Toast.makeText(this, R.string.api_status_code_internal, Toast.LENGTH_LONG).show();
				return;
		}

		// The request runs off the main thread, and UploadListener receives its result.
		AsyncTaskHelper.startMyTask(method); //backgroud task
	}
	
	private class UploadListener implements Method.OnMethodResponseListener {
		@Override
		public void onMethodResponse(Method method,	JSONObject result) {

			// If the activity is finishing, the response is dropped and the progress dialog is
			// left untouched.
			if (isFinishing()) return;

			hideActionProgressDialog();

			// Toasts any error carried in the result; the status code is then read on its own to
			// choose the follow-up.
			ResponseParser.getJSONObjectDataOrToastError(ProfileActivity.this, result);
			int statusCode = ResponseParser.getStatusCode(result);
			switch (statusCode) {
				case 200:
					// Result code 1 tells the calling activity that the photo changed.
					ProfileActivity.this.setResult(1);

					showUploadCompleteAlertDialog();
					break;
				case 1003: //Invalid access token
					invalidTokenGoToLogin();
					break;
			}
		}
	}
	
	private class RefreshAvatarListener implements Method.OnMethodResponseListener {
		@Override
		public void onMethodResponse(Method method, JSONObject result) {
			
			if (isFinishing()) return;
	
			int statusCode = ResponseParser.getStatusCode(result);
			switch (statusCode) {
				case 1003: //Invalid access token
					invalidTokenGoToLogin();
					break;
				default:
					UserProfile userProfile = ResponseParser.getUserProfileOrToastError(ProfileActivity.this, result);
					if (userProfile == null) return;
					
					// The session avatar, profileData[1] and the stored profile are all updated,
					// so later reads of any of them agree.
					session.setUserAvatar(userProfile.userPathPhoto);
					//refresh
					profileData[1] = userProfile.userPathPhoto;
					session.setUserProfile(userProfile);

					String avatarPath = userProfile.userPathPhoto;
					if (avatarPath != null && !avatarPath.equalsIgnoreCase("") && !avatarPath.equalsIgnoreCase("null")) {
						Picasso.with(getBaseContext()).load(avatarPath).error(R.drawable.user).placeholder(R.drawable.user).into(avatar);
					}
					
					// The local broadcast lets other screens that listen for this action refresh
					// their avatar too.
					LocalBroadcastManager.getInstance(ProfileActivity.this).sendBroadcast(new Intent("event-avatar-changed"));
	                
					break;
			}
		}
	}

	/**
	 * The confirmation shows only while the activity is not finishing, but the profile reload with
	 * RefreshAvatarListener is always requested, so the header avatar updates either way.
	 */
	private void showUploadCompleteAlertDialog() {
		if (!isFinishing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.change_photo_user);
			builder.setMessage(getString(R.string.photo_successsfully_uploaded));
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			AlertDialog dialog = builder.create();
	
			dialog.show();
		}
		
		
		//reload the user profile
		getProfileData(new RefreshAvatarListener());
	}
	
}
