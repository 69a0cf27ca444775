package com.elvovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.elvovel.model.Shout;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Issue 8, job 10: the shouts map. */
@RunWith(RobolectricTestRunner.class)
public class NewsShoutsTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Before
	public void freshStart() throws Exception {
		NewsFlow.fresh();
	}

	/**
	 * The map can be shown before googleMap is ready; callers need it non-null before they read
	 * markers.
	 */
	private static ShoutsMapFragment map() {
		ShoutsMapActivity screen = (ShoutsMapActivity) NewsFlow.drawer(NewsFlow.launch(), R.string.shouts_map);
		StandIn.await(() -> screen.shoutsMapFragment.googleMap != null);
		return screen.shoutsMapFragment;
	}

	/** "user / team / text" of each marker, as its info window shows it when tapped. */
	private static List<String> infoWindows(GoogleMap map) throws Exception {
		// The adapter has no public getter, so reflection is the only way to read it.
		Field field = GoogleMap.class.getDeclaredField("infoWindowAdapter");
		field.setAccessible(true);
		GoogleMap.InfoWindowAdapter adapter = (GoogleMap.InfoWindowAdapter) field.get(map);
		List<String> windows = new ArrayList<>();
		for (Marker marker : map.getMarkers()) {
			// getInfoContents builds the same view a tap on the marker would show.
			View window = adapter.getInfoContents(marker);
			windows.add(text(window, R.id.shout_logged_user_name) + " / " + text(window, R.id.shout_site_name) + " / " + text(window, R.id.shout_text));
		}
		return windows;
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The seed's user of the given name, whose avatar file the shouts' photo URLs are made from. */
	private JSONObject user(String name) throws Exception {
		JSONArray users = standIn.server.seed().getJSONArray("users");
		for (int i = 0; i < users.length(); i++)
			if (users.getJSONObject(i).getString("username").equals(name))
				return users.getJSONObject(i);
		// A missing name fails the test at once instead of leaving a null for the caller to edit.
		throw new AssertionError("no user " + name);
	}

	/** Once every avatar request is answered, the map draws its markers again (new ones) to show the avatars. */
	private static void markersDrawnAgain(ShoutsMapFragment map) {
		// Comparing the first marker's id with m0 is how the wait tells a redrawn set of markers
		// from the first one; the count of 2 matches the seed's shouts.
		StandIn.await(() -> map.googleMap.getMarkers().size() == 2 && !map.googleMap.getMarkers().get(0).getId().equals("m0"));
	}

	@Test
	public void theMarkersAreDrawnAgainWithTheAvatarsAlsoWhenAShoutHasNoPhotoUrl() throws Exception {
		// With no default avatar and no avatar for ana, one shout has no photo URL at all.
		standIn.server.seed().getJSONObject("settings").put("default_avatar", "");
		user("ana").put("avatar", "");
		// An avatar this process has not loaded yet, so it arrives after the markers are drawn.
		user("goldfan").put("avatar", "yellow.png?no-photo-url");
		markersDrawnAgain(map());
	}

	@Test
	public void theMarkersAreDrawnAgainAlsoWhenTheLastAvatarFailsToLoad() throws Exception {
		// Both avatars point to the same file, so the last avatar request to finish is a failed
		// load.
		user("ana").put("avatar", "missing.png");
		user("goldfan").put("avatar", "missing.png");
		markersDrawnAgain(map());
	}

	@Test
	public void theMapScreenTurnedHoldsOneMap() {
		// The normal start runs first; the map screen is then built straight from an intent rather
		// than through the drawer.
		NewsFlow.launch();
		ActivityController<ShoutsMapActivity> screen = Robolectric.buildActivity(ShoutsMapActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ShoutsMapActivity.class)).setup();
		ShoutsMapFragment map = screen.get().shoutsMapFragment;
		StandIn.await(() -> map.googleMap.getMarkers().size() == 2);

		// recreate() rebuilds the activity as a configuration change does; the checks need exactly
		// one map fragment, and it must be the one the activity's field holds.
		ShoutsMapActivity turned = screen.recreate().get();
		List<Fragment> maps = new ArrayList<>();
		for (Fragment f : turned.getSupportFragmentManager().getFragments())
			if (f instanceof ShoutsMapFragment)
				maps.add(f);
		assertEquals(1, maps.size());
		assertSame(maps.get(0), turned.shoutsMapFragment);
	}

	@Test
	public void theMapShowsAMarkerPerShoutAndAGuestWhoShoutsIsAskedToLogIn() throws Exception {
		ShoutsMapFragment map = map();
		StandIn.await(() -> map.googleMap.getMarkers().size() == 2);
		List<String> windows = infoWindows(map.googleMap);
		assertTrue(windows.toString(), windows.contains("ana / Rojo FC / Vamos Rojo!"));
		assertTrue(windows.toString(), windows.contains("goldfan / Azul CF / Azul forever"));

		// A guest's tap on the shout button must raise the login dialog rather than the shout
		// form.
		map.getActivity().findViewById(R.id.action_button_shouts).performClick();
		String title = RuntimeEnvironment.getApplication().getString(R.string.login_required);
		assertEquals(title, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void aFanShoutsFromWhereTheDeviceIsForTheTeamChosen() throws Exception {
		NewsFlow.loggedIn("demo", "demo123");
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(43.2627);
		here.setLongitude(-2.9253);
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The shadow LocationManager reports this GPS fix as the last known location, so the new
		// shout should be placed there.
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		ShoutsMapFragment map = map();
		StandIn.await(() -> map.googleMap.getMarkers().size() == 2);

		map.getActivity().findViewById(R.id.action_button_shouts).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		Spinner teams = (Spinner) dialog.findViewById(R.id.spinnerShoutTeams);
		// The teams spinner fills after the dialog opens; the idle lets it load the fan's single
		// team.
		StandIn.idle(100);
		assertEquals(1, teams.getCount());
		teams.setSelection(0);
		((EditText) dialog.findViewById(R.id.body)).setText("Up the reds");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// A third marker means the posted shout came back and was drawn.
		StandIn.await(() -> map.googleMap.getMarkers().size() == 3);
		assertTrue(infoWindows(map.googleMap).contains("demo / Rojo FC / Up the reds"));
		// The fragment keeps its shouts in a private map, so reflection reads the longitude stored
		// with the new shout, matched by its body text.
		Field shouts = ShoutsMapFragment.class.getDeclaredField("shouts");
		shouts.setAccessible(true);
		for (Object shout : ((java.util.Map<?, ?>) shouts.get(map)).values())
			if (((Shout) shout).shout_body.equals("Up the reds"))
				assertEquals(-2.9253, ((Shout) shout).lon, 0.001);
	}
}
