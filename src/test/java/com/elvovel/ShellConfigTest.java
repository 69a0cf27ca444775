/*
 * Tests of the remote configuration: the country code and default constants in the seed pick the
 * ad networks and raise the update and block prompts. The first test launches the full shell with
 * an Argentine country code and checks the banner, interstitial and roba choices and the dialogs.
 * The second test feeds crafted replies straight into GetConstantsListener on one home screen and
 * checks, case by case, the chosen network, the value saved to preferences and whether one new
 * dialog showed.
 */
package com.elvovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;

import com.revmob.ads.banner.RevMobBanner;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Issue 6 item 1: the remote configuration (GetConstants, GetCountryCode) and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class ShellConfigTest {
	@Rule
	public StandIn standIn = new StandIn();

	private JSONObject constants() throws Exception {
		return standIn.server.seed().getJSONObject("constants").getJSONObject("default");
	}

	@Test
	public void theCountrysNetworksAreChosenAndTheUpdateAndBlockPromptsShow() throws Exception {
		// The seed's country code is what GetCountryCode answers, so AR drives every per-country
		// lookup below.
		standIn.server.seed().put("country_code", "AR");
		// The banner key is lowercase "ar" and still selects the RevMob banner, so the lookup
		// ignores case. AR's interstitial entry leads to AdGage, and its roba entry to DFP.
		constants().put("banners_countries", new JSONObject().put("ar", "1001"))
				.put("interstitial_countries", new JSONObject().put("BR", "1001").put("AR", "1002"))
				.put("roba_countries", new JSONObject().put("AR", "1005"))
				.put("android_version", 2)
				.put("block", new JSONObject().put("com.elvovel", new JSONObject()
						.put("msg", "This app has moved").put("link", "http://127.0.0.1/new").put("permanent", 1)));
		HomeActivity home = ShellFlow.launchHome();
		StandIn.await(() -> FanscupActivity.INTERSTITIAL_API_LOADED);
		StandIn.idle(100);

		assertEquals("AR", FanscupActivity.countryCode);
		ViewGroup bottom = (ViewGroup) home.findViewById(R.id.adViewBottom);
		assertEquals(View.VISIBLE, bottom.getVisibility());
		assertTrue(bottom.getChildAt(0) instanceof RevMobBanner);
		assertEquals(FanscupActivity.AdServer.DFP, FanscupActivity.robaServer);
		assertEquals(1, ShadowLog.getLogsForTag("[AdGageInterstitial]").size());

		// The update prompt's positive button opens the store page of the app's package.
		ShellFlow.press(ShellFlow.dialog(home.getString(R.string.new_version_available)), AlertDialog.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.elvovel", shadowOf(home).getNextStartedActivity().getDataString());
		AlertDialog block = ShellFlow.dialog("This app has moved");
		assertEquals(View.GONE, block.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		ShellFlow.press(block, AlertDialog.BUTTON_POSITIVE);
		assertEquals("http://127.0.0.1/new", shadowOf(home).getNextStartedActivity().getDataString());
	}

	@Test
	public void theCountrysEntryElseTheDefaultPicksTheNetworkAndOnlyANewerVersionPrompts() throws Exception {
		// The screen is built directly, without the launcher flow, so only the listener calls
		// below set the network.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		FanscupActivity.countryCode = "ES";
		// roba_default, roba_countries, android_version (the app's is 1), network, update prompt
		Object[][] cases = {
				{"1001", new JSONObject().put("es", "1003"), 2, FanscupActivity.AdServer.MOBILECORE, true},
				{"1002", new JSONObject().put("FR", "1001"), 1, FanscupActivity.AdServer.ADGAGE, false},
				{"1005", null, null, FanscupActivity.AdServer.DFP, false},
				{"7", new JSONObject(), 0, FanscupActivity.AdServer.ADMOB, false},
				{null, new JSONObject().put("ES", "1001"), 3, FanscupActivity.AdServer.REVMOB, true},
				{null, null, null, FanscupActivity.AdServer.ADMOB, false}};
		for (Object[] c : cases) {
			JSONObject type = new JSONObject().putOpt("roba_default", c[0]).putOpt("roba_countries", c[1]).putOpt("android_version", c[2]);
			// Counting the dialogs before each case lets the check below measure how many that one
			// reply raised.
			int dialogs = ShadowDialog.getShownDialogs().size();
			home.new GetConstantsListener().onMethodResponse(null,
					new JSONObject().put("status", new JSONObject().put("code", 200)).put("data", new JSONObject().put("type", type)));
			assertEquals(c[3], FanscupActivity.robaServer);
			// The chosen network must also be saved under "Server roba key" in the
			// PreferencesForDialogs preferences.
			assertEquals(c[3].toString(), home.getSharedPreferences("PreferencesForDialogs", 0).getString("Server roba key", null));
			assertEquals((boolean) c[4] ? 1 : 0, ShadowDialog.getShownDialogs().size() - dialogs);
		}
		// The last case raising a prompt is the fifth, so the latest dialog is the update notice.
		assertEquals(home.getString(R.string.new_version_available), ShellFlow.message(ShellFlow.latestDialog()));
	}
}
