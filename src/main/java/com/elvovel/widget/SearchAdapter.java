/*
 * Renders team or player search results as list rows, each with a name, a thumbnail and a follow
 * toggle, and opens a profile screen when a row is tapped. The type string given to the
 * constructor decides which image view is shown, which favourite list in the session profile is
 * scanned, and which listener handles the server reply. Tapping the toggle starts InsertFollow or
 * RemoveFollow in the background when a session token exists. It also changes the session
 * profile's favourite lists at once, re-renders through notifyDataSetChanged and sends a local
 * broadcast. A successful team reply starts two SetTeamNotification requests, and the team
 * returned by session.getFavoriteTeam() shows a star instead of the toggle.
 */
package com.elvovel.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvovel.FanscupActivity;
import com.elvovel.R;
import com.elvovel.RoundedImageView;
import com.elvovel.Session;
import com.elvovel.TeamPlayerProfileActivity;
import com.elvovel.WizardAddPlayersActivity;
import com.elvovel.WizardAddTeamsActivity;
import com.elvovel.api.Method;
import com.elvovel.api.ResponseParser;
import com.elvovel.api.profile.InsertFollow;
import com.elvovel.api.profile.RemoveFollow;
import com.elvovel.api.profile.SetTeamNotification;
import com.elvovel.model.ModelItem;
import com.elvovel.model.Player;
import com.elvovel.model.SearchItem;
import com.elvovel.model.Team;
import com.elvovel.model.UserProfile;
import com.elvovel.util.AsyncTaskHelper;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONObject;

public class SearchAdapter extends ArrayAdapter<SearchItem>{

	/**
	 * Session singleton whose user profile holds the favourite team and player lists that each row
	 * reads and the follow toggles change.
	 */
	Session session = Session.getInstance();
	/**
	 * These typefaces are loaded from assets on the first getView call and reused for every later
	 * row.
	 */
	Typeface fontRobotoCondensedRegular;
	Typeface fontRobotoCondensedBold;
	Typeface fansicon;
	/**
	 * Holder of the row bound most recently; setFollowButton reads it, so getView must assign it
	 * before calling setFollowButton.
	 */
	ViewHolder viewHolder;
	/**
	 * Image choice and row taps compare this ignoring case, while the favourite scans and profile
	 * edits use exact equals, so those run only for "TEAM" or "PLAYER" written exactly.
	 */
	String type;
	
	private Context context;
	private int layoutResourceId;
	private ArrayList<SearchItem> searchItems;

	/**
	 * The same list is kept here and passed to super, so searchItems.get(position) returns the
	 * item the ArrayAdapter reports at that position.
	 */
	public SearchAdapter(Context _context, int _layoutResourceId, ArrayList<SearchItem> searchItems, String _type){
		super(_context, _layoutResourceId, searchItems);
		this.context = _context;
		this.searchItems = searchItems;
		this.layoutResourceId = _layoutResourceId;
		this.type = _type;
	}

	@SuppressLint("NewApi")
	@Override	        
	public View getView(int position, View convertView, ViewGroup parent) {
		if(fontRobotoCondensedRegular == null){
			fontRobotoCondensedRegular = Typeface.createFromAsset(context.getAssets(),"fonts/RobotoCondensed-Regular.ttf");
		}
		if(fontRobotoCondensedBold == null){
			fontRobotoCondensedBold = Typeface.createFromAsset(context.getAssets(),"fonts/RobotoCondensed-Bold.ttf");			
		}
		if(fansicon == null){
			fansicon = Typeface.createFromAsset(context.getAssets(),"fonts/fansicon.ttf");
		}
		
		final SearchItem search = searchItems.get(position);
		// A fresh holder is built on each call but is replaced by the tagged one when a row is
		// recycled.
		viewHolder = new ViewHolder();
		
		// Only newly inflated rows look up child views and set fonts, colour and icon text;
		// recycled rows get them back through setTag and getTag.
		if(convertView==null){
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(layoutResourceId, null);

			viewHolder.playerImageView = (RoundedImageView) convertView.findViewById(R.id.player_image);
			viewHolder.teamImageView = (ImageView) convertView.findViewById(R.id.team_image);
			viewHolder.name = (TextView)convertView.findViewById(R.id.search_name);
			viewHolder.name.setTypeface(fontRobotoCondensedRegular);
			viewHolder.followLayout = (LinearLayout) convertView.findViewById(R.id.followLayout);
			viewHolder.followText = (TextView)convertView.findViewById(R.id.follow);
			
			viewHolder.favoriteStar = (TextView) convertView.findViewById(R.id.favoritestar);
			viewHolder.favoriteStar.setTypeface(fansicon);
			viewHolder.favoriteStar.setText("\uE82A");
			viewHolder.favoriteStar.setText("\uE82A");
			viewHolder.favoriteStar.setTextColor(getContext().getResources().getColor(R.color.fab_material_yellow_500));
			
			viewHolder.tickOrPlusIcon = (ImageView) convertView.findViewById(R.id.tickOrPlus);
			viewHolder.followText.setTypeface(fontRobotoCondensedBold);
			
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		
		// Reset on every bind because a recycled row may still show the star from an earlier
		// favourite-team row; setFollowButton switches back to the star when needed.
		viewHolder.followLayout.setVisibility(View.VISIBLE);
		viewHolder.favoriteStar.setVisibility(View.GONE);
		
		// Set the name
		String name = search.nombre;
		// nombre must be non-null here; the literal text "null" is shown as an empty name.
		if(name.equals("null")){
			viewHolder.name.setText(null);
		}else{
			viewHolder.name.setText(name.toUpperCase());
		}

		// Pick up the thumbnail
		viewHolder.thumbnailURL = search.img;
		
		// Picasso loads the URL with the default drawable as placeholder and error image, while an
		// empty, null or "null" URL sets the default directly; a type other than PLAYER or TEAM
		// leaves both image views as the recycled row had them.
		if(type.equalsIgnoreCase("PLAYER")){
			viewHolder.playerImageView.setVisibility(View.VISIBLE);
			viewHolder.teamImageView.setVisibility(View.GONE);
			if (viewHolder.thumbnailURL != null && !viewHolder.thumbnailURL.equalsIgnoreCase("") && !viewHolder.thumbnailURL.equalsIgnoreCase("null")){
				Picasso.with(context).load(viewHolder.thumbnailURL).error(R.drawable.user).placeholder(R.drawable.user).into(viewHolder.playerImageView);
			} else {
				// Set default user image
				viewHolder.playerImageView.setImageResource(R.drawable.user);
			}
		}else if (type.equalsIgnoreCase("TEAM")){
			viewHolder.playerImageView.setVisibility(View.GONE);
			viewHolder.teamImageView.setVisibility(View.VISIBLE);
			if (viewHolder.thumbnailURL != null && !viewHolder.thumbnailURL.equalsIgnoreCase("") && !viewHolder.thumbnailURL.equalsIgnoreCase("null")){
				Picasso.with(context).load(viewHolder.thumbnailURL).error(R.drawable.shield).placeholder(R.drawable.shield).into(viewHolder.teamImageView);
			} else {
				// Set default shield
				viewHolder.teamImageView.setImageResource(R.drawable.shield);
			}
		}

		// Reset, then scan: the row counts as followed when any favourite's item_id matches the
		// item's ignoring case, so "T12" matches "t12".
		viewHolder.isFollowing = false;
		if(type.equals("TEAM") && session.getUserProfile().favoriteTeams != null){
			int size = session.getUserProfile().favoriteTeams.size();
			for(int i = 0; i < size; i++){
				Team team = session.getUserProfile().favoriteTeams.get(i);
				if(team.item_id.equalsIgnoreCase(search.item_id)){
					viewHolder.isFollowing = true;
				}
			}
		}
		if(type.equals("PLAYER") && session.getUserProfile().favoritePlayers != null){
			int size = session.getUserProfile().favoritePlayers.size();
			for(int i = 0; i < size; i++){
				Player player = session.getUserProfile().favoritePlayers.get(i);
				if(player.item_id.equalsIgnoreCase(search.item_id)){
					viewHolder.isFollowing = true;
				}
			}
		}
		// Must follow the scans above, since setFollowButton picks its state from
		// viewHolder.isFollowing.
		setFollowButton(search);
		
		// Row taps are not wired inside the two wizard screens; the exact class comparison means
		// subclasses of those activities still get the listener.
		if(context.getClass() != WizardAddTeamsActivity.class && context.getClass() != WizardAddPlayersActivity.class){
			convertView.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
										
					// Both branches open the profile screen with the same extras, differing only
					// in the team flag; a context that is not a FanscupActivity throws
					// ClassCastException, which is caught, so nothing opens.
					if(type.equalsIgnoreCase("TEAM")){
						Intent intent = new Intent(context, TeamPlayerProfileActivity.class);
						intent.putExtra(TeamPlayerProfileActivity.EXTRA_PROFILE_IS_TEAM, true);
						intent.putExtra(TeamPlayerProfileActivity.EXTRA_SITE_NAME,search.nombre);
						intent.putExtra(TeamPlayerProfileActivity.EXTRA_SITE_ID,search.item_id);
						intent.putExtra(TeamPlayerProfileActivity.EXTRA_SITE_URL,search.img);
						try{
							((FanscupActivity)context).startActivityForResult(intent, FanscupActivity.REQUEST_LOGOUT);
						}catch(ClassCastException e){	}
					}
					else if(type.equalsIgnoreCase("PLAYER")){
						Intent intent = new Intent(context, TeamPlayerProfileActivity.class);
						intent.putExtra(TeamPlayerProfileActivity.EXTRA_PROFILE_IS_TEAM, false);
						intent.putExtra(TeamPlayerProfileActivity.EXTRA_SITE_NAME,search.nombre);
						intent.putExtra(TeamPlayerProfileActivity.EXTRA_SITE_ID,search.item_id);
						intent.putExtra(TeamPlayerProfileActivity.EXTRA_SITE_URL,search.img);
						try{
							((FanscupActivity)context).startActivityForResult(intent, FanscupActivity.REQUEST_LOGOUT);
						}catch(ClassCastException e){	}
					}
				}
			});
		}
		return convertView;
	}

	/**
	 * Chooses one of three looks for the current row: star for the favourite team, "follow" when
	 * not followed, "following" otherwise, and attaches the matching click handler.
	 */
	private void setFollowButton(final SearchItem search) {
		
		// This check returns early, so the favourite team never shows a toggle even when it is
		// also in favoriteTeams.
		boolean hasFavoriteTeam = session.hasFavoriteTeam();
		if(hasFavoriteTeam){
			Team favoriteTeam = session.getFavoriteTeam();
			if(search.item_id.equalsIgnoreCase(favoriteTeam.item_id)){
				viewHolder.followLayout.setVisibility(View.GONE);
				viewHolder.favoriteStar.setVisibility(View.VISIBLE);
				return;
			}
		}
				
		if(!viewHolder.isFollowing){

			// Not-followed look; tapping adds the follow.
			viewHolder.followText.setText(context.getString(R.string.follow));
			viewHolder.tickOrPlusIcon.setImageResource(R.drawable.ic_buttons_following);
			viewHolder.followLayout.setBackgroundResource(R.drawable.follow_button);
			viewHolder.followText.setTextColor(Color.parseColor("#83ad37"));

			viewHolder.followLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					// The server call runs only with a non-null token, but the local profile below
					// is updated either way. Teams pass 1 to FollowTeamListener so a successful
					// reply sends notification config with that value; players only report errors.
					if (session.getToken(context)!=null){
						ArrayList<ModelItem> items = new ArrayList<ModelItem>();
						items.add(search);
						Method.OnMethodResponseListener listener = null;
						if(type.equalsIgnoreCase("TEAM")){
							listener = new FollowTeamListener(search.item_id,1);
						}else{
							listener = new FollowPlayerListener();
						}
						InsertFollow insertFollowPlayersTask = new InsertFollow(listener,session.getToken(context),type,items);
						AsyncTaskHelper.startMyTask(insertFollowPlayersTask);						
					}
					// The local change happens at once, before the server replies, and is not
					// undone when the reply is an error.
					viewHolder.isFollowing = true;
					if(type.equals("PLAYER") ){
						Player playerToAdd = new Player(search.nombre, search.item_id, search.img);
						UserProfile profile = session.getUserProfile();
						// Created on first follow so add never meets a null list.
						if(profile.favoritePlayers == null)
							profile.favoritePlayers = new ArrayList<Player>();
						profile.favoritePlayers.add(playerToAdd);
						session.setUserProfile(profile);
					}
					if(type.equals("TEAM") ){
						Team teamToAdd = new Team(search.nombre, search.item_id, search.img);
						UserProfile profile = session.getUserProfile();
						if(profile.favoriteTeams == null)
							profile.favoriteTeams = new ArrayList<Team>();
						profile.favoriteTeams.add(teamToAdd);
						session.setUserProfile(profile);
					}

					// Re-runs getView, which rescans the profile lists and draws this row as
					// following.
					notifyDataSetChanged();

					LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(context);
					// Receivers registered for this action on LocalBroadcastManager learn that the
					// favourites changed.
					mgr.sendBroadcast(new Intent("Favourite teams or players changed"));
				}
			});
		}else{

			
			// Followed look; tapping removes the follow.
			viewHolder.followText.setText(context.getString(R.string.following));
			viewHolder.tickOrPlusIcon.setImageResource(R.drawable.ic_buttons_follow);
			viewHolder.followLayout.setBackgroundResource(R.drawable.following_button);
			viewHolder.followText.setTextColor(Color.parseColor("#80000000"));

			viewHolder.followLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (session.getToken(context)!=null){
						Method.OnMethodResponseListener listener = null;
						if(type.equalsIgnoreCase("TEAM")){
							// Passing 0 makes a successful reply send notification config with
							// that value.
							listener = new FollowTeamListener(search.item_id,0);
						}else{
							listener = new FollowPlayerListener();
						}
						RemoveFollow removeFollow = new RemoveFollow(listener,session.getToken(context),type,search.item_id);
						AsyncTaskHelper.startMyTask(removeFollow);						
					}


					viewHolder.isFollowing = false;
					if(type.equals("PLAYER") ){
						// List.remove(Object) drops the first element for which equals returns
						// true, so whether this new Player matches depends on Player's equals;
						// favoritePlayers is non-null when this handler is attached, since the row
						// was marked followed from it.
						Player playerToRemove = new Player(search.nombre, search.item_id, search.img);
						UserProfile profile =  session.getUserProfile();
						profile.favoritePlayers.remove(playerToRemove);
						session.setUserProfile(profile);
					}
					if(type.equals("TEAM") ){
						Team teamToRemove = new Team(search.nombre, search.item_id, search.img);
						UserProfile profile =  session.getUserProfile();
						profile.favoriteTeams.remove(teamToRemove);
						session.setUserProfile(profile);
					}
					
					notifyDataSetChanged();

					LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(context);
					mgr.sendBroadcast(new Intent("Favourite teams or players changed"));
				}
			});
		}
	}

	/**
	 * Handles a team follow or unfollow reply; it carries the team id and the 0 or 1 flag so that
	 * a 200 status can broadcast "event-teams-changed" and push the notification config.
	 */
	private class FollowTeamListener implements Method.OnMethodResponseListener{

		private String pageFanscupId;
		private int sendNotification;

		public FollowTeamListener(String pageFanscupId, int sendNotification) {
			super();
			this.pageFanscupId = pageFanscupId;
			this.sendNotification = sendNotification;
		}
		@Override
		public void onMethodResponse(Method method, JSONObject response) {
			int statusCode = ResponseParser.getStatusCode(response);
			// Any status other than 200 is shown as a long toast with the text ResponseParser maps
			// it to.
			if(context != null){
				if(statusCode!=200){
					Toast.makeText(context, ResponseParser.getStatusCodeString(context, statusCode), Toast.LENGTH_LONG).show();
				}
				else
				{
					LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(context);
					mgr.sendBroadcast(new Intent("event-teams-changed"));
					sendGoalNotificationTeamConfig(pageFanscupId, sendNotification);
				}
			}
		}
	}

	/**
	 * For players only errors are shown, as a centred toast; success needs nothing more because
	 * the profile was already changed locally.
	 */
	private class FollowPlayerListener implements Method.OnMethodResponseListener{

		@Override
		public void onMethodResponse(Method method, JSONObject response) {
			int statusCode = ResponseParser.getStatusCode(response);
			if(context != null){
				if(statusCode!=200){
					Toast toasty = Toast.makeText(context, ResponseParser.getStatusCodeString(context, statusCode), Toast.LENGTH_LONG);
					toasty.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					toasty.show();
				}
			}
		}
	}
	
	/**
	 * Cached child views of a row plus its follow state, stored as the row view's tag.
	 */
	private class ViewHolder{
		String thumbnailURL = null;
		RoundedImageView playerImageView;
		ImageView teamImageView;
		TextView name;
		boolean isFollowing;
		LinearLayout followLayout;
		TextView followText;
		TextView favoriteStar;
		ImageView tickOrPlusIcon;
	}
	
	
	/**
	 * The device token comes from the session, else a fixed string; the device id comes from
	 * TelephonyManager, else Settings.Secure.ANDROID_ID, else the same fixed string. Two
	 * SetTeamNotification tasks are then started for the same team and flag, differing only in the
	 * last boolean argument.
	 */
	private void sendGoalNotificationTeamConfig(String pageFanscupId, int sendNotification) {
		String token = Session.getInstance().getDeviceToken();
		String udidToken = null;
		TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tManager!=null)
			udidToken = tManager.getDeviceId();
		if (token==null) token = "dummyToken";
		if (udidToken==null){
			String androidId = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
			if (androidId!=null)
				udidToken = androidId;
			else
				udidToken = "dummyToken";
		}
		
		// The two tasks run independently and each reports through its own listener.
		SetTeamNotification setTeamNotificationTask = new SetTeamNotification(new SetGoalNotificationTeamListener() , Session.getInstance().getToken(context),token,udidToken, pageFanscupId, sendNotification,false); 
		AsyncTaskHelper.startMyTask(setTeamNotificationTask);						
		SetTeamNotification setTeamNewNotificationTask = new SetTeamNotification(new SetGoalNotificationTeamListener() , Session.getInstance().getToken(context),token,udidToken, pageFanscupId, sendNotification,true); 
		AsyncTaskHelper.startMyTask(setTeamNewNotificationTask);						
	}


	/**
	 * Logs the outcome of a notification config request without changing any state.
	 */
	private class SetGoalNotificationTeamListener implements Method.OnMethodResponseListener{

		@Override
		public void onMethodResponse(Method method, JSONObject response) {
			int statusCode = ResponseParser.getStatusCode(response);			
			if(statusCode!=200){
				Log.d("SearchAdapter", "Notification config send failed with ERROR code: "+statusCode);
			}
			else
			{
				Log.d("SearchAdapter", "Notification config send OK");
			}
		}
	}

}
