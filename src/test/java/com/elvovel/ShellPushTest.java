/*
 * Drives push notifications end to end. A guest's launch must register the device token and the
 * team subscriptions on the server, and a rejected registration must be sent again on the next
 * launch. A push delivered to the manifest's receiver must post a notification whose tap intent
 * leads through InitActivity and Home to the news or the match. push() sends the system broadcast,
 * runs the receiver's service by hand and returns that intent, and opens() finds it again by the
 * notification's text, so older notifications can be checked after newer ones are posted.
 */
package com.elvovel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Issue 6 item 3: push registration, the guest's team subscriptions, and a push routed to the news or the match. */
@RunWith(RobolectricTestRunner.class)
public class ShellPushTest {
	@Rule
	public StandIn standIn = new StandIn();

	/** A push reaches the receiver the manifest declares; the service it starts posts a notification, whose intent is returned. */
	private static Intent push(String... extras) {
		Application app = ShellFlow.app();
		// As the system sends it: the app's package as category, for receivers holding its C2D_MESSAGE permission.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
		// extras are name, value pairs: i walks the names and i + 1 their values, so an odd count
		// throws ArrayIndexOutOfBoundsException on the last name.
		for (int i = 0; i < extras.length; i += 2) {
			push.putExtra(extras[i], extras[i + 1]);
		}
		// Checks that this action and category resolve first to GcmBroadcastReceiver, so the
		// broadcast below reaches the app's own receiver.
		assertEquals(GcmBroadcastReceiver.class.getName(), app.getPackageManager().queryBroadcastReceivers(push, 0).get(0).activityInfo.name);
		app.sendOrderedBroadcast(push, app.getPackageName() + ".permission.C2D_MESSAGE");
		// Idling the main looper delivers the broadcast; the service the receiver starts is only
		// recorded by Robolectric, not run.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		// onHandleIntent is called directly on a created service because a recorded start never
		// runs it.
		Robolectric.buildService(GcmIntentService.class, started).create().get().onHandleIntent(started);
		// extras[1] is the value of the first pair, which every caller here passes as message, the
		// text the notification shows.
		return opens(extras[1]);
	}

	/** The intent that a tap on the shown notification with this text opens. */
	private static Intent opens(String message) {
		List<Notification> shown = shadowOf((NotificationManager) ShellFlow.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		for (Notification notification : shown) {
			if (message.equals(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())) {
				Intent[] opens = shadowOf(notification.contentIntent).getSavedIntents();
				// A PendingIntent can hold several intents; the last one is the activity on top,
				// and it must be InitActivity so the push goes through the launcher's routing.
				assertEquals(InitActivity.class.getName(), opens[opens.length - 1].getComponent().getClassName());
				return opens[opens.length - 1];
			}
		}
		throw new AssertionError("no notification shows " + message);
	}

	@Test
	public void aGuestIsRegisteredForPushAndSubscribedToTheDefaultTeam() throws Exception {
		ShellFlow.launchHome();
		// The test expects the registration and udid ids in InitActivity's preferences.
		SharedPreferences gcm = ShellFlow.app().getSharedPreferences("InitActivity", 0);
		// Registration runs in the background, so the test polls until registration_id is
		// non-empty.
		StandIn.await(() -> !gcm.getString("registration_id", "").isEmpty());
		String regid = gcm.getString("registration_id", null);
		assertEquals(regid, Session.getInstance().getDeviceToken());
		// Each setTeamNotificacionFanscup call on the server sets only one kind, news (noticia) or
		// match (partido), so the test polls until the device has its os and both kinds on for
		// team 1.
		StandIn.await(() -> {
			JSONObject device = standIn.server.device(gcm.getString("udid", null));
			return device != null && device.has("os") && device.optJSONObject("teams") != null
					&& device.optJSONObject("teams").optJSONObject("1") != null
					&& "1".equals(device.optJSONObject("teams").optJSONObject("1").optString("noticia"))
					&& "1".equals(device.optJSONObject("teams").optJSONObject("1").optString("partido"));
		});
		JSONObject device = standIn.server.device(gcm.getString("udid", null));
		assertEquals(regid, device.getString("device_token"));
		assertEquals("android", device.getString("os"));
		// Exactly one team is subscribed: the guest's default team.
		assertEquals(1, device.getJSONObject("teams").length());
	}

	@Test
	public void aRejectedPushRegistrationIsSentAgainOnTheNextStart() throws Exception {
		// The next registration request gets status 500.
		standIn.server.answerNext("profile/registerTokenAppDeviceFanscupNew", 500);
		ShellFlow.launchHome();
		SharedPreferences gcm = ShellFlow.app().getSharedPreferences("InitActivity", 0);
		// A stored udid with an empty registration_id shows the device id was kept but the
		// rejected registration was not.
		StandIn.await(() -> !gcm.getString("udid", "").isEmpty() && gcm.getString("registration_id", "").isEmpty());
		// The server sets os only when it handles a registration, so finding os after the second
		// launch proves the registration was sent again.
		ShellFlow.launchHome();
		StandIn.await(() -> {
			JSONObject device = standIn.server.device(gcm.getString("udid", null));
			return device != null && device.has("os");
		});
	}

	@Test
	public void aNewsPushOpensTheNewsThroughInitAndHome() throws Exception {
		// push() returns the notification's intent; opening it runs InitActivity, which goes on to
		// Home and from there to the news screen.
		ShellFlow.open(push("message", "Rojo FC signs a striker", "section", "noticia", "new_id", "601", "page_fanscup_id", "1"));
		ShellFlow.follow(HomeActivity.class);
		Intent news = ShellFlow.awaitStarted(NewFromFeedActivity.class);
		assertEquals("1", news.getStringExtra("pageFanscupId New From Feed"));
		// The news id travels in the static dataParameter field of NewFromFeedActivity, which is
		// already set when the start is recorded.
		assertEquals("601", NewFromFeedActivity.dataParameter.getString("news_id"));
		assertEquals(NewFromFeedActivity.dataParameter.getString("news_url"), news.getStringExtra("share link url"));
		ShellFlow.open(news);
	}

	@Test
	public void anOlderNotificationStillOpensItsOwnPush() throws Exception {
		push("message", "Rojo FC signs a striker", "section", "noticia", "new_id", "601", "page_fanscup_id", "1");
		// A second notification is posted; each keeps its own intent and extras, so the first tap
		// still carries the news section and id.
		push("message", "Kick-off", "section", "partido", "match_id", "505", "page_fanscup_id", "4", "page_fanscup_id2", "1");
		Intent news = opens("Rojo FC signs a striker");
		assertEquals("noticia", news.getStringExtra("Section extra"));
		assertEquals("601", news.getStringExtra("ID extra"));
		assertEquals("505", opens("Kick-off").getStringExtra("ID extra"));
	}

	@Test
	public void aMatchPushOpensTheMatchUnderTheFollowedTeamOrTheOneChosen() throws Exception {
		ShellFlow.logIn("demo", "demo123"); // follows teams 1 and 2
		// The match's teams are 4 and 1 and the user follows only 1 of them, so the match opens
		// under team 1 without asking.
		ShellFlow.open(push("message", "Kick-off", "section", "partido", "match_id", "505", "page_fanscup_id", "4", "page_fanscup_id2", "1"));
		ShellFlow.follow(HomeActivity.class);
		Intent match = ShellFlow.awaitStarted(MatchActivity.class);
		assertEquals("505", match.getStringExtra("matchId"));
		assertEquals("1", match.getStringExtra("pageId"));

		// Now both teams, 1 and 2, are followed, so Home asks which one to use before opening the
		// match.
		ShellFlow.open(push("message", "Goal!", "section", "partido", "match_id", "501", "page_fanscup_id", "1", "page_fanscup_id2", "2"));
		ShellFlow.follow(HomeActivity.class);
		AlertDialog choose = ShellFlow.dialog(ShellFlow.app().getString(R.string.select_your_team));
		assertEquals("Azul CF", choose.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		// The negative button is the second team, Azul CF, so the match opens with pageId 2.
		ShellFlow.press(choose, AlertDialog.BUTTON_NEGATIVE);
		match = ShellFlow.awaitStarted(MatchActivity.class);
		assertEquals("501", match.getStringExtra("matchId"));
		assertEquals("2", match.getStringExtra("pageId"));
	}
}
