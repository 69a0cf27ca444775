/*
 * Shows shouts on a Google map as markers whose icon is a callout image with the poster's avatar
 * drawn in its middle, and lets a logged-in user post a shout at their last known location.
 * onActivityCreated connects the location client, caps the zoom, installs the info window adapter,
 * builds the default icon, fetches the shouts and then opens the posting dialog if
 * showSendShoutWhenStarted(true) ran before it. GetShoutsListener adds one marker per shout and
 * requests each avatar, and the avatar callbacks count arrivals so the map can be cleared and
 * fetched one more time. A successful post also clears the map and fetches again. The listeners
 * and callbacks all share the shouts table, the counters and defaultBitmap.
 */
package com.elvovel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.elvovel.api.Method;
import com.elvovel.api.ResponseParser;
import com.elvovel.api.main.GetShoutsMap;
import com.elvovel.api.profile.InsertShoutInMap;
import com.elvovel.model.Shout;
import com.elvovel.model.Team;
import com.elvovel.util.AsyncTaskHelper;
import com.elvovel.widget.TeamSpinnerAdapter;

import es.projectfarm.android.graphics.BitmapDownloadManager;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONObject;

public class ShoutsMapFragment extends SupportMapFragment implements LocationListener {
	
	/**
	 * Marker id to its Shout, filled as markers are added and read by getInfoContents to fill the
	 * info window.
	 */
	private Hashtable<String, Shout> shouts = new Hashtable<String, Shout>();
	/**
	 * The posting dialog or null; sendShout checks it so that only one dialog is open, and the
	 * send button reads the body field through it.
	 */
	private AlertDialog insertShoutDialog = null;
	
	GoogleMap googleMap;
	GoogleApiClient mGoogleApiClient;
	
	int resultCode ;
	
	/**
	 * Number of shouts in the list last fetched, compared with currentShoutsCount to decide when
	 * the avatar reload happens.
	 */
	int shoutsCount =0;
	/**
	 * Avatars delivered plus shouts whose photo URL failed to parse; nothing in this class resets
	 * it.
	 */
	int currentShoutsCount =0;
	/**
	 * Set when the avatar reload starts, so it happens at most once in the fragment's life.
	 */
	boolean refetchDone =false;
	/** True while the markers are added: an avatar the cache hands over at once has its icon set already. */
	boolean addingMarkers = false;
	
	/**
	 * Callout with the bundled avatar, built in onActivityCreated; used for every marker until its
	 * avatar arrives, and in the info window when a download gives no bitmap.
	 */
	Bitmap defaultBitmap ;
	
	float multiplier =(1.0f ) ;//De iconos en el mapa
	
	float percent =0.88f;//De avatar agrandar o desagrandar
	
	/**
	 * Icon side in pixels is 66 times multiplier, so 66 by 66 at 1.0; the avatar inside is
	 * (int)(66 × 0.88) = 58 pixels.
	 */
	int totalWidth = (int) (66*multiplier);
	int totalHeight =(int) (66*multiplier);
	
	/**
	 * Only read once, at the end of onActivityCreated, so showSendShoutWhenStarted must be called
	 * before then to open the dialog at start.
	 */
	private boolean sendShout = false;
	
	/**
	 * item_id of the team picked in the dialog spinner; stays null until a selection event and is
	 * sent with the shout.
	 */
	private String teamId = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {	
		
	
		View v = super.onCreateView(inflater, container, savedInstanceState);	
			
        // An empty transparent layer stretched over the whole map view; the cast assumes the map
        // fragment's root view is a ViewGroup.
        FrameLayout frame = new FrameLayout(getActivity());
        frame.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        ((ViewGroup) v).addView(frame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        
		return v;				
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Built before the map check, so mGoogleApiClient is non-null even when the method returns
		// early; connect is only called below when Play services report SUCCESS.
		mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
        .addApi(LocationServices.API)
        .build();		
		
		googleMap = getMap();
		// Without Play services, or before the map is ready, there is no map to set up.
		if (googleMap == null) return;
		
		try{
			// Starts at latitude 3, longitude -38 with zoom 0, the widest view; if
			// CameraUpdateFactory throws, the error is logged and setup goes on.
			googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(3, -38), 0));
		}
		catch (Exception e) { //java.lang.NullPointerException: CameraUpdateFactory is not initialized

			Log.d("ShoutsMapFragment","java.lang.NullPointerException: CameraUpdateFactory is not initialized" );
		}
		
		resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
		
		if (resultCode == ConnectionResult.SUCCESS) {
			Log.d("ShoutsMapFragment","OK ConectionResult");
			mGoogleApiClient.connect();
			Log.d("ShoutsMapFragment","OK connect");
		} else {
			Log.d("ShoutsMapFragment","errorConectionResult");
		}
		
		googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			int maxZoomLevel = 15;
			@Override
			public void onCameraChange(CameraPosition position) {
				
				// Any camera move beyond zoom 15 is animated back to 15, so a pinch to 17 ends at
				// 15.
				if (position.zoom > maxZoomLevel){
					googleMap.animateCamera(CameraUpdateFactory.zoomTo(maxZoomLevel));
				}
			}
		});
		
		
        // Setting custom InfoWindowAdapter        
		googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
			
			@Override
			public View getInfoWindow(Marker marker) {
				// Returning null keeps the default window frame and makes the map call
				// getInfoContents for the inside.
				return null;
			}
			
			@Override
			public View getInfoContents(Marker marker) {
				 
				View v = getActivity().getLayoutInflater().inflate(R.layout.shouts_info_window, null);
				
				// Relies on the marker having been added by GetShoutsListener, which records every
				// marker id here.
				Shout s = shouts.get(marker.getId());
				
				TextView userNameView = (TextView) v.findViewById(R.id.shout_logged_user_name);
				userNameView.setText(s.user_name);
				
				TextView siteNameView = (TextView) v.findViewById(R.id.shout_site_name);
				siteNameView.setText(s.site_name);				
				
				TextView textView = (TextView) v.findViewById(R.id.shout_text);		
				textView.setText(s.shout_body);
				
				final ImageView imageView = (ImageView) v.findViewById(R.id.shout_image_avatar);
			
	
				// A new holder for each window shown: the placeholder avatar is set first and the
				// download callback replaces it only for the same URL and only once.
				ViewHolderCallout holder = new ViewHolderCallout();
				
				try {
					
					URL imageUrl = new URL(s.user_photo);
					
					holder.urlImage = imageUrl;
					holder.imageDownloaded = false;
					holder.imageView = imageView;
										
					holder.imageView.setImageResource(R.drawable.avatar);
						
					BitmapDownloadManager.getInstance().requestBitmap(imageUrl, true, holder.bitmapConsumer);	
					
				} catch (MalformedURLException e) {
					imageView.setImageResource(R.drawable.avatar);
				}			
												
				return v;
			}
		}); 
		
		Bitmap finalBitmap = null;
		Bitmap fotoResized = null;
		
		// The callout is scaled to 66 by 66 and the avatar to 58 by 58 (the callout width is used
		// for both sides), then the avatar is centred on it.
		Bitmap mMarkerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.shout_callout);
		mMarkerBitmap = scaleImageBitmap(mMarkerBitmap, totalWidth, totalHeight);			
		
		Bitmap avatarBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.avatar);
		fotoResized = scaleImageBitmap(avatarBitmap,(int)(mMarkerBitmap.getWidth()*percent),(int)(mMarkerBitmap.getWidth()*percent));
		finalBitmap = overlay(mMarkerBitmap, fotoResized);

		defaultBitmap = finalBitmap;
			
		// Runs each time the activity is created, so markers are loaded before any dialog opens.
		fetchShouts();
		if(sendShout) {
			sendShout();
		}		
	}	
		
	/**
	 * Shows the progress bar when attached, then starts GetShoutsMap on a background task with the
	 * session token; GetShoutsListener hides the bar and adds the markers.
	 */
	protected void fetchShouts() {
		Activity context = null;
		if(getActivity() != null){
			context = getActivity();
			context.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);					
		}	
		
			
		Method.OnMethodResponseListener listener = new GetShoutsListener();
		
		String token = Session.getInstance().getToken(getActivity());
		
		GetShoutsMap api = new GetShoutsMap(listener, token);	
		
		AsyncTaskHelper.startMyTask(api);
		
	}	
	
	 @Override
	 public void onLocationChanged(Location locValue) {
		 Log.d("ShoutsMapFragment", "onLocationChanged");
	 }
	 
	    
	/**
	 * Stops in this order: a user who is not really logged in gets the login dialog, an open
	 * dialog leaves nothing to do, and a user without teams gets a toast.
	 */
	protected void sendShout() {
		
		if(!Session.getInstance().isRealUserLoggedIn()){
			final FanscupActivity context = (FanscupActivity) getActivity();	 							
			context.showLoginDialog();
			return;
		}
				
		if (insertShoutDialog != null) {
			if (insertShoutDialog.isShowing()) {
				return;
			} else {
				// A dialog that was built but is no longer showing is dropped, so a fresh one is
				// built below.
				insertShoutDialog = null;
			}
		}

		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());  
		builder.setTitle(R.string.shouts_map);
		LayoutInflater inflater = getActivity().getLayoutInflater();
		final View insertShoutView  = inflater.inflate(R.layout.insert_shout, null);
		
		
		Spinner teamsSpinner = (Spinner) insertShoutView.findViewById(R.id.spinnerShoutTeams);		
		
		ArrayList<Team> teams = null;
		
		Session session = Session.getInstance();
		// With a favorite team the spinner offers only that team; otherwise it lists the profile's
		// favoriteTeams.
		if(session.hasFavoriteTeam()){
			teams = new ArrayList<Team>();
			teams.add(session.getFavoriteTeam());
		} else {
			teams = session.getUserProfile().favoriteTeams;
			
			if(null == teams){
				Activity activity = getActivity();
				if(null != activity){
					Toast.makeText(activity, activity.getString(R.string.should_follow_team), Toast.LENGTH_LONG).show();
				}
				return;
			}
		}
		
		final ArrayList<Team> list = teams;
		
		teamsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    @Override
		    public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
		    	
		    	
		    	// The spinner adapter gets the same list, so a spinner position indexes the
		    	// matching team here.
		    	Team team = list.get(position);
		    	teamId = team.item_id;

		    }

		    @Override
		    public void onNothingSelected(AdapterView<?> parent) {
		    }
		});
		
		TeamSpinnerAdapter adapter = new TeamSpinnerAdapter(getActivity(), teams);
		teamsSpinner.setAdapter(adapter);
		
		
      	  
      builder.setView(insertShoutView);
      
      
      	builder.setNegativeButton(R.string.cancel,  new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				insertShoutDialog = null;
				
			}
		});
      	
      	// On send, the body must be non-empty, then a token, a connected client and a last known
      	// location are all needed before InsertShoutInMap starts; each missing one ends with a log
      	// or toast.
      	builder.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (insertShoutDialog != null) {
						
					EditText editTextBody = (EditText) insertShoutDialog.findViewById(R.id.body);		
					String bodyText = editTextBody.getText().toString();

					if(bodyText == null) {
						insertShoutDialog = null;
						Toast.makeText(getActivity().getApplicationContext(), R.string.shout_field_is_empty, Toast.LENGTH_LONG).show();
						return;							
					} else if(bodyText.length() == 0) {
						// Clearing the reference lets the next sendShout build a new dialog
						// instead of returning early.
						insertShoutDialog = null;
						Toast.makeText(getActivity().getApplicationContext(), R.string.shout_field_is_empty, Toast.LENGTH_LONG).show();
						return;
					}		
					
					String token = Session.getInstance().getToken(getActivity());	
					if(token != null){
						if(mGoogleApiClient == null) {
							Log.d("ShoutsMapFragment", "mLocationClient is null");
						} else if (mGoogleApiClient.isConnected()) {		
							Location mCurrLocation = LocationServices.FusedLocationApi.getLastLocation(
					                mGoogleApiClient);
							if(mCurrLocation == null) {
								Log.d("ShoutsMapFragment", "CurrentLocation is null");				
								Toast.makeText(getActivity().getApplicationContext(), R.string.location_not_found, Toast.LENGTH_LONG).show();
							} else {
								// Cast to float: near longitude 100 a float step is about 7.6e-6
								// degrees, under a metre.
								float latitude = (float) mCurrLocation.getLatitude();
								float longitude = (float) mCurrLocation.getLongitude();
																
								Method.OnMethodResponseListener listener = new InsertShoutInMapListener();	
								
								final InsertShoutInMap aMethod = new InsertShoutInMap(listener, Session.getInstance().getToken(getActivity()), teamId, bodyText,latitude, longitude);
								AsyncTaskHelper.startMyTask(aMethod);
									
								// Moves the camera to where the shout was posted while the request
								// runs; InsertShoutInMapListener handles the reply.
								googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(new LatLng(latitude,longitude)).build()));							
							}
							
						} else {		
							Log.d("ShoutsMapFragment", "mLocationClient is not connected");					
							Activity activity = getActivity();
							if(activity != null && !activity.isFinishing()){
								Toast.makeText(getActivity(), getString(R.string.api_status_code_internal), Toast.LENGTH_LONG).show();
							}
						}
					}		
				}						
			}
		});
      	     
		insertShoutDialog = builder.create();
		insertShoutDialog.show(); 
	}
	
	public void showSendShoutWhenStarted(boolean show) {
		sendShout = show;      
	}
	
	private class InsertShoutInMapListener implements Method.OnMethodResponseListener {	
		/**
		 * Acts only while the activity is alive; status 200 clears the map and refetches so the
		 * new shout appears, 1003 calls invalidTokenGoToLogin, and other codes are only logged.
		 */
		public void onMethodResponse(Method method, JSONObject response) {
			Activity activity = getActivity();
			if(activity != null && !activity.isFinishing()){
				// Cleared in every case, so the next sendShout builds a new dialog.
				insertShoutDialog = null;
				
				int statusCode = ResponseParser.getStatusCode(response);
				
				String text = "InsertShout config send";
							
				if(HttpURLConnection.HTTP_OK != statusCode ) {			
					if (statusCode == 1003 ){						
						FanscupActivity context = (FanscupActivity) activity;
						context.invalidTokenGoToLogin();
					}				
					text += " failed with ERROR code: " + statusCode;
					Log.d("ShoutsMapFragment", text);
								
				} else {	
					text += " OK"; 
					Log.d("ShoutsMapFragment", text);
					googleMap.clear();
					fetchShouts();
				}
			}
		}	
	}
	
	
	private class GetShoutsListener implements Method.OnMethodResponseListener {	
		/**
		 * Hides the progress bar first; status 1003 calls invalidTokenGoToLogin, otherwise each
		 * parsed shout becomes one marker, and a null list adds nothing.
		 */
		public void onMethodResponse(Method method, JSONObject response) {
			if(getActivity() != null && !getActivity().isFinishing()){ //al salir en carga
				
				Log.d("ShoutsMapFragment", "getActivity OK" );
				getActivity().findViewById(R.id.progressBar).setVisibility(View.GONE);				
				Log.d("ShoutsMapFragment", "findView ProgressBar OK");
				if(getActivity().isFinishing()){
					Log.d("ShoutsMapFragment", "getActivity isfinishing" );
				} else {
				
					int statusCode = ResponseParser.getStatusCode(response);
					if(statusCode == 1003){
						final FanscupActivity activity = (FanscupActivity) getActivity();
						activity.invalidTokenGoToLogin();																
					} else {
						ArrayList<Shout> fetchedShouts = ResponseParser.getShoutsMapOrToastError(getActivity(), response);
						if(fetchedShouts != null){
							// Replaced by each fetch, so on the reload it becomes the new list
							// size while currentShoutsCount keeps counting.
							shoutsCount = fetchedShouts.size();	
							addingMarkers = true;
							for(int i = 0; i<fetchedShouts.size();i++){
								Shout shout = fetchedShouts.get(i);								
								
								ViewHolder holder = new ViewHolder();
								MarkerOptions markerOption = new MarkerOptions().title(shout.user_name).snippet(shout.shout_body).position(new LatLng(shout.lat, shout.lon));																
								
								try {
									URL imageUrl = new URL(shout.user_photo);									
									holder.urlImage = imageUrl;
									holder.imageDownloaded = false;
									holder.markerOptions = markerOption;
									// The default icon is set before the download request, so a
									// marker always has an icon even if no avatar comes.
									markerOption.icon(BitmapDescriptorFactory.fromBitmap(defaultBitmap));
									
									BitmapDownloadManager.getInstance().requestBitmap(imageUrl, true, holder.bitmapConsumer);		
								} catch (MalformedURLException e) {
									markerOption.icon(BitmapDescriptorFactory.fromBitmap(defaultBitmap));
									Log.d("ShoutsMapFragment", "MalformedURLException" );
									// No avatar callback comes for this shout: it counts as arrived.
									currentShoutsCount ++;
								}
								
								Marker marker = googleMap.addMarker(markerOption);
								
								// Remember the shout of each marker for its info window
								shouts.put(marker.getId(), shout);															
							}
							addingMarkers = false;
						} else {
							Log.d("ShoutsMapFragment", "itempsTemp=null" );
						}
					}
				}
			} else {
				Log.d("ShoutsMapFragment", "getActivity null of finishing" );
			}
		}			

		/**
		 * Links one avatar request to the MarkerOptions of one shout; imageDownloaded makes each
		 * holder count its arrival at most once.
		 */
		private class ViewHolder {
			URL urlImage = null;
			boolean imageDownloaded = false;
			MarkerOptions markerOptions;
			
			private BitmapDownloadManager.BitmapConsumer bitmapConsumer = new BitmapDownloadManager.BitmapConsumer() {

				@Override
				public void onBitmapAvailable(final URL url, final Bitmap bitmap) {

							if( getActivity() != null){
							
								// Ignores bitmaps delivered for another URL and repeated
								// deliveries for this holder.
								if( url.equals( urlImage ) && !imageDownloaded )
								{
									// Counted before the bitmap check, so a failed download still
									// counts toward the reload.
									currentShoutsCount ++;
									imageDownloaded = true;
									
								
									if ( bitmap  == null ){
										Log.d("ShoutsMapFragment", "bitmap null" );
										markerOptions.icon(BitmapDescriptorFactory.fromBitmap(defaultBitmap));
									}
									else
									{

										Bitmap finalBitmap = null;
										Bitmap fotoResized =null;
										
										// The same composition as defaultBitmap in
										// onActivityCreated, using the downloaded avatar in place
										// of the bundled one.
										Bitmap mMarkerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.shout_callout);
										mMarkerBitmap = scaleImageBitmap(mMarkerBitmap, totalWidth, totalHeight);																						
										
										fotoResized = scaleImageBitmap(bitmap,(int)(mMarkerBitmap.getWidth()*percent),(int)(mMarkerBitmap.getWidth()*percent));										
										finalBitmap = overlay(mMarkerBitmap, fotoResized);
										
										markerOptions.icon(BitmapDescriptorFactory.fromBitmap(finalBitmap));
									} //else
																		
									// Once every avatar has arrived, reload the markers once so they show them
									if ((currentShoutsCount >= shoutsCount) && !refetchDone && !addingMarkers){
										
										// Example: five shouts, one with a bad URL counts 1, four
										// callbacks bring it to 5, and the map is cleared and
										// fetched once; addingMarkers keeps callbacks fired inside
										// the marker loop from starting this.
										refetchDone = true;
										googleMap.clear();
										fetchShouts();							
									}																				
								} // if urlImage
							} //!= null
				} //bitmap avaible
			}; 
		}
	}
	
	/**
	 * Scales each axis on its own, so the aspect ratio is not kept: 120 by 80 to 58 by 58 uses
	 * factors 0.483 and 0.725; filtering is off.
	 */
	private Bitmap scaleImageBitmap(Bitmap mBitmap, float newWidth, float newHeigth) {
	
	    int width = mBitmap.getWidth();
	    int height = mBitmap.getHeight();
	    
	    // calculate the scale
	    float scaleWidth = newWidth / width;
	    float scaleHeight = newHeigth / height;
	    
	    // createa matrix for the manipulation
	    Matrix matrix = new Matrix();
	    // resize the bit map
	    matrix.postScale(scaleWidth, scaleHeight);

	    // recreate the new Bitmap
	    return Bitmap.createBitmap(mBitmap, 0, 0, width, height, matrix, false);
	}
	    
	/**
	 * The result has bmp1's size and config; bmp2 is centred and lifted one pixel, so 58 on 66
	 * lands at x 4, y 3.
	 */
	private Bitmap overlay(Bitmap bmp1, Bitmap bmp2) {
	    Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
	    Canvas canvas = new Canvas(bmOverlay);
	    canvas.drawBitmap(bmp1, new Matrix(), null);
	    canvas.drawBitmap(bmp2, (int)(bmp1.getWidth() * 0.5 - bmp2.getWidth() * 0.5), (int) (bmp1.getHeight() * 0.5 - bmp2.getHeight() * 0.5) - 1 , null);
	    return bmOverlay;
	} 
	
	/**
	 * Holds the avatar request for one info window, like ViewHolder does for markers but writing
	 * into an ImageView.
	 */
	private class ViewHolderCallout {
		
		ImageView imageView;
		URL urlImage = null;
		boolean imageDownloaded = false;
		
		private BitmapDownloadManager.BitmapConsumer bitmapConsumer = new BitmapDownloadManager.BitmapConsumer() {

			@Override
			public void onBitmapAvailable(final URL url, final Bitmap bitmap) {
						
						Activity activity = getActivity();
						// Skips the update once the activity is gone or finishing.
						if( activity != null && activity.getBaseContext() != null && !activity.isFinishing()){
							
							if( url.equals( urlImage ) && !imageDownloaded )
							{
								imageDownloaded = true;
								
								
								if ( bitmap  == null ){
									// With no bitmap the view gets defaultBitmap, the whole
									// callout icon rather than just the avatar.
									imageView.setImageBitmap(defaultBitmap);
									Log.d("ShoutsMapFragment", "bitmap null" );
								} else {
									imageView.setImageBitmap(bitmap);
								}																						
							}
							
						}
				
			}
		}; 
	}
	
	
}
