/*
 * Shows the user's followed teams as an expandable list in which each team opens into two checkbox
 * rows, and sends each checkbox change to the server. onCreate resolves a device token and a
 * device identifier, then starts GetTeamListFanscupFollow. Its listener hides the progress bar and
 * either closes the screen or attaches a NotificationsListAdapter over the returned list. Checkbox
 * clicks in the adapter edit the shared GoalNotificationConfig objects in place and call
 * sendGoalNotificationTeamConfig. The listener for that call only logs the result or redirects to
 * login, which reuses deviceToken and udidToken as set in onCreate.
 */
package com.elvovel;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvovel.api.Method;
import com.elvovel.api.ResponseParser;
import com.elvovel.api.match.GetTeamListFanscupFollow;
import com.elvovel.api.profile.SetTeamNotification;
import com.elvovel.model.GoalNotificationConfig;
import com.elvovel.util.AsyncTaskHelper;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONObject;

public class NotificationsTeamsActivity extends FanscupActivity {
	private ProgressBar progressBar;
	private ExpandableListView notificationTeamsView;
	private ArrayList<GoalNotificationConfig> notificationsList;
	/**
	 * Both identifiers are resolved once in onCreate and then sent with the list request and with
	 * every later config update.
	 */
	private String deviceToken;
	private String udidToken;
	private TelephonyManager tm;


  @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentViewWithNavigationDrawer(R.layout.notifications_teams, false);

		this.progressBar = (ProgressBar) findViewById(R.id.progressBar);
		this.notificationTeamsView = (ExpandableListView) findViewById(R.id.listTeamNotifications);

		// Each identifier falls back step by step: the session token or a fixed string, and for
		// the device id the telephony id, then ANDROID_ID, then the same fixed string, so neither
		// value is null when requests are built.
		deviceToken = Session.getInstance().getDeviceToken();
		tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		udidToken = tm.getDeviceId();

		if (deviceToken == null) {
			deviceToken = "dummyToken";
		}

		if (udidToken == null) {
			String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			if (android_id == null) {
				udidToken = "dummyToken";
			} else {
				udidToken = android_id;
			}
		}

		// The team list is requested once per creation; the reply is handled in
		// GetGoalNotificationTeamsListener.
		GetTeamListFanscupFollow getGoalNotiTeamsList = new GetTeamListFanscupFollow(new GetGoalNotificationTeamsListener(), session.getToken(this), deviceToken, udidToken );
		AsyncTaskHelper.startMyTask(getGoalNotiTeamsList);
	}


	/**
	 * sendNotification carries 0 or 1, and isNews picks the flag: false for the match row (child
	 * 0), true for the info row (child 1). Nothing waits for the reply or undoes the checkbox if
	 * the call fails.
	 */
	private void sendGoalNotificationTeamConfig(String pageFanscupId, int sendNotification, boolean isNews){
		SetTeamNotification setGoalNotificationTeamConfig = new SetTeamNotification(new SetGoalNotificationTeamListener(),
				Session.getInstance().getToken(getBaseContext()), deviceToken, udidToken, pageFanscupId, sendNotification, isNews);
		AsyncTaskHelper.startMyTask(setGoalNotificationTeamConfig);
	}


	private class SetGoalNotificationTeamListener implements Method.OnMethodResponseListener {
		@Override
		public void onMethodResponse(Method method, JSONObject response){
			// Replies that arrive after the activity started finishing are ignored.
			if (!isFinishing()){
				int statusCode = ResponseParser.getStatusCode(response);
				// Only 200 counts as success and 1003 triggers invalidTokenGoToLogin; any other
				// code is just logged, and the local model keeps the value the user chose.
				if (statusCode != 200){
					if (statusCode == 1003){
						invalidTokenGoToLogin();
					}else{
						Log.d("NotificationsTeamsActivity", "Notification config send failed with ERROR code: " + statusCode);
					}
				}else {
					Log.d("NotificationsTeamsActivity", "Notification config send OK");
				}
			}
		}
	}


	private class GetGoalNotificationTeamsListener implements Method.OnMethodResponseListener {
		@Override
		public void onMethodResponse(Method method, JSONObject response){
			// Hidden before the isFinishing check, so the spinner disappears for every reply.
			progressBar.setVisibility(View.GONE);

			if (!isFinishing()){
				if (ResponseParser.getStatusCode(response) == 1003){
					invalidTokenGoToLogin();
				}else{
					// A null list closes the screen. Otherwise the adapter wraps this same list
					// object, so checkbox edits change notificationsList directly.
					notificationsList = ResponseParser.getTeamListOrToastError(getBaseContext(), response);
					if (notificationsList == null){
						finish();
					}else{
						notificationTeamsView.setAdapter(new NotificationsListAdapter(getBaseContext(), notificationsList));
					}
				}
			}
		}
	}

  /**
   * One group per team and exactly two children per group, built from notificationTypes.
   */
  private class NotificationsListAdapter extends BaseExpandableListAdapter {
		private Context context;
		private ArrayList<GoalNotificationConfig> list;
		private ArrayList<String> notificationTypes = new ArrayList<>();
		private Typeface font;
		private Typeface fontRobotoCondensedRegular;

		public NotificationsListAdapter(Context context, ArrayList<GoalNotificationConfig> list) {
			this.context = context;
			this.list = list;
			if (this.font == null){
				font = Typeface.createFromAsset(context.getAssets(), "fonts/fansicon.ttf");
			}
			if (this.fontRobotoCondensedRegular == null){
				fontRobotoCondensedRegular = Typeface.createFromAsset(context.getAssets(), "fonts/RobotoCondensed-Regular.ttf");
			}
			// The insertion order fixes child positions: 0 is match notifications and 1 is info
			// notifications, which getChildView and the click handler depend on.
			this.notificationTypes.add(context.getString(R.string.match_notifications));
			this.notificationTypes.add(context.getString(R.string.info_notifications));
		}

		@Override
		public int getGroupCount() {
			return list.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return notificationTypes.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return list.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return notificationTypes.get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return 0;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}


		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

			final GoalNotificationConfig header = (GoalNotificationConfig)getGroup(groupPosition);
			if (convertView == null) {
				LayoutInflater infalInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = infalInflater.inflate(R.layout.notifications_list_header, null);
			}

			ImageView shield = (ImageView) convertView.findViewById(R.id.shield);

			// A null, empty or literal "null" image string uses the bundled shield, and Picasso
			// falls back to the same drawable if loading fails.
			if (header.img == null || header.img.equalsIgnoreCase("") || header.img.equalsIgnoreCase("null")){
				shield.setImageResource(R.drawable.shield);
			}else{
				Picasso.with(context).load(header.img).error(R.drawable.shield).into(shield);
			}

			if (header.nombre != null){
				TextView teamName = (TextView) convertView.findViewById(R.id.name);
				teamName.setText(header.nombre.toUpperCase());
				teamName.setTypeface(fontRobotoCondensedRegular);
			}

			TextView lblListHeaderIndicator = (TextView) convertView.findViewById(R.id.listIndicator);
			lblListHeaderIndicator.setTypeface(this.font);

			// The indicator glyph comes from the icon font set just above and switches with the
			// expansion state.
			if (isExpanded){
				lblListHeaderIndicator.setText("\ue819");
			}else{
				lblListHeaderIndicator.setText("\ue816");
			}

			return convertView;
		}



		@Override
		public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

			final GoalNotificationConfig selectedTeam = list.get(groupPosition);

			if (convertView == null) {
				LayoutInflater infalInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = infalInflater.inflate(R.layout.notifications_list_child_item, null);
			}

			final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkNotification);
			checkBox.setText(this.notificationTypes.get(childPosition));
			// Cleared first because convertView may be a recycled row from another team. It is
			// then checked only when partido (row 0) or noticia (row 1) equals 1.
			checkBox.setChecked(false);
			if (childPosition == 0 && selectedTeam.partido == 1){
				checkBox.setChecked(true);
			}else if (childPosition == 1 && selectedTeam.noticia == 1){
				checkBox.setChecked(true);
			}


			LinearLayout divider = (LinearLayout) convertView.findViewById(R.id.dividerChildFromParent);
			// With three teams, the last child of groups 0 and 1 shows dividerChildFromParent.
			// Every child of group 2 hides it and shows dividerChildFromLastParent instead.
			if (isLastChild && groupPosition < getGroupCount() - 1) {
				divider.setVisibility(View.VISIBLE);
			}else{
				divider.setVisibility(View.GONE);
			}

			LinearLayout lastDivider = (LinearLayout) convertView.findViewById(R.id.dividerChildFromLastParent);
			if (groupPosition < getGroupCount() - 1) {
				lastDivider.setVisibility(View.GONE);
			}else{
				lastDivider.setVisibility(View.VISIBLE);
			}

			// A new listener is attached on every bind so it captures this row's positions and
			// team. isChecked is read after the click has toggled the box, so an unchecked box
			// means the user turned it off. For example, unchecking the info row sets noticia to 0
			// and sends (item_id, 0, true).
			checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!checkBox.isChecked()){
						if (childPosition == 0){
							selectedTeam.partido = 0;
							sendGoalNotificationTeamConfig(selectedTeam.item_id, 0, false);
						}else if (childPosition == 1){
							selectedTeam.noticia = 0;
							sendGoalNotificationTeamConfig(selectedTeam.item_id, 0, true);
						}
					}else{
						if (childPosition == 0){
							selectedTeam.partido = 1;
							sendGoalNotificationTeamConfig(selectedTeam.item_id, 1, false);
						}else if (childPosition == 1){
							selectedTeam.noticia = 1;
							sendGoalNotificationTeamConfig(selectedTeam.item_id, 1, true);
						}
					}
					list.set(groupPosition, selectedTeam);
				}
			});
			return convertView;
		}

		/**
		 * Child rows are not selectable as list items; the interaction goes through the checkbox's
		 * own click listener.
		 */
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}
	}
}
