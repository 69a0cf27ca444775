package com.elvovel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Steps the multimedia tests share: the launcher as a new user, login, following started screens. */
final class MultimediaSteps {
	private MultimediaSteps() {
	}

	/** The home screen of the last launch, to pause and resume it. */
	static ActivityController<HomeActivity> home;

	/** A new user opens the app: the launcher creates a guest session and opens the home screen. */
	static HomeActivity launch() {
		Session.getInstance().logout(RuntimeEnvironment.getApplication());
		InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
		home = Robolectric.buildActivity(HomeActivity.class, started(init, HomeActivity.class.getName())).setup();
		return home.get();
	}

	/** Logs in through the login screen, as the login dialog's button does. */
	static void logIn(String user, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.login(user, password);
		StandIn.await(login::isFinishing);
	}

	/** Waits until the activity starts a screen of the type, then builds that screen from the intent. */
	static <T extends Activity> T follow(Activity from, Class<T> type) {
		return followed(from, type).get();
	}

	static <T extends Activity> ActivityController<T> followed(Activity from, Class<T> type) {
		return Robolectric.buildActivity(type, started(from, type.getName())).setup();
	}

	/** Waits for the next started intent whose component (or, without one, action) is the name. */
	static Intent started(Activity from, String name) {
		Intent[] found = new Intent[1];
		StandIn.await(() -> {
			for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
				String got = i.getComponent() != null ? i.getComponent().getClassName() : i.getAction();
				if (name.equals(got)) {
					found[0] = i;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/** Shows the page of the host's view pager and returns its fragment once its view exists. */
	static <T extends Fragment> T page(FragmentActivity host, int position) {
		return page(host, R.id.viewpager, position);
	}

	@SuppressWarnings("unchecked")
	static <T extends Fragment> T page(FragmentActivity host, int pagerId, int position) {
		ViewPager pager = (ViewPager) host.findViewById(pagerId);
		pager.setCurrentItem(position, false);
		Fragment[] page = new Fragment[1];
		StandIn.await(() -> (page[0] = host.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pagerId + ":" + position)) != null
				&& page[0].getView() != null);
		return (T) page[0];
	}

	static void click(AdapterView<?> list, int position) {
		StandIn.await(() -> list.getCount() > position);
		assertTrue(list.performItemClick(null, position, position));
		StandIn.idle(50);
	}

	/** The page of the pager that is shown. */
	static View shownPage(ViewPager pager) {
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i).getLeft() == pager.getScrollX())
				return pager.getChildAt(i);
		throw new AssertionError("no page shown");
	}

	/** The view showing the text, searched through the tree. */
	static View withText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = withText(((ViewGroup) view).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** A token for the user straight from the stand-in, for setting up its data. */
	static String token(String user, String password) throws Exception {
		return post("auth/login", "username=" + user + "&password=" + password, null).getJSONObject("data").getString("token");
	}

	/** Adds a photo to an album on the stand-in, as another user's upload would. */
	static String addPhoto(String token, String albumId, String title) throws Exception {
		String boundary = "b0undary";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		String[][] fields = { { "token", token }, { "album_id", albumId }, { "title", title } };
		for (String[] f : fields)
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"\r\n\r\n" + f[1] + "\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"image\"; filename=\"a.jpg\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9 });
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return post("photos/uploadPhotoFanscup", body, "multipart/form-data; boundary=" + boundary).getJSONObject("data").getString("photo_id");
	}

	private static JSONObject post(String path, Object body, String type) throws Exception {
		String base = RuntimeEnvironment.getApplication().getString(R.string.config_api_base_url);
		HttpURLConnection c = (HttpURLConnection) new URL(base + "/" + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", type != null ? type : "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(body instanceof ByteArrayOutputStream ? ((ByteArrayOutputStream) body).toByteArray() : body.toString().getBytes(StandardCharsets.UTF_8));
		}
		return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}
}
