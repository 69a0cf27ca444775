/*
 * Tests of where the banner goes and how often an interstitial shows, driven by the seed's default
 * constants before the home screen is launched. Interstitials are counted from "onAdOpened" log
 * lines under the "Google Interstitial" tag. The static counter
 * FanscupActivity.actionsForShowInterstitial may already be above zero after launch, so the
 * expected count is worked out from its values before and after the tracked screens.
 */
package com.elvovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Issue 6 item 2: the banner where banner_pos says, an interstitial every interstitial_steps tracked screens, none when ad-free. */
@RunWith(RobolectricTestRunner.class)
public class ShellAdsTest {
	@Rule
	public StandIn standIn = new StandIn();

	/**
	 * Edits to this object must come before launch, because only the configuration fetched at
	 * start is read.
	 */
	private JSONObject constants() throws Exception {
		return standIn.server.seed().getJSONObject("constants").getJSONObject("default");
	}

	private static long interstitialsShown() {
		return ShadowLog.getLogsForTag("Google Interstitial").stream().filter(log -> log.msg.equals("onAdOpened")).count();
	}

	@Test
	public void theBannerGoesWhereBannerPosSaysAndAnInterstitialShowsEveryStepsScreens() throws Exception {
		// With banner_pos 0 the banner goes into the in-screen container and the bottom container
		// stays empty.
		constants().put("banner_pos", 0).put("interstitial_steps", 3);
		HomeActivity home = ShellFlow.launchHome();
		StandIn.await(() -> FanscupActivity.INTERSTITIAL_API_LOADED);
		StandIn.idle(100);
		ViewGroup inScreen = (ViewGroup) home.findViewById(R.id.adViewTeamPlayerProfiles);
		assertTrue(inScreen.getChildAt(0) instanceof AdView);
		assertEquals(View.VISIBLE, inScreen.getVisibility());
		assertEquals(0, ((ViewGroup) home.findViewById(R.id.adViewBottom)).getChildCount());

		// the first Home of the run shows one; then one every 3 screens the app tracks
		assertEquals(1, interstitialsShown());
		// The counter is read after launch because the start itself may already have raised it.
		int counted = FanscupActivity.actionsForShowInterstitial;
		for (int screen = 1; screen <= 6; screen++) {
			home.trackActivityAsGoogleAnalyticsScreen("screen " + screen);
			StandIn.idle(20);
		}
		int end = FanscupActivity.actionsForShowInterstitial;
		// Each tracked screen must raise the counter at least once.
		assertTrue(end >= counted + 6);
		// One interstitial shows per multiple of 3 that the counter passes. For example, counted 2
		// and end 8 give 1 + 8/3 - 2/3 = 1 + 2 - 0 = 3.
		assertEquals(1 + end / 3 - counted / 3, interstitialsShown());
	}

	@Test
	public void anAdFreeBuildShowsNoBannerAndNoInterstitial() throws Exception {
		// what each screen's onCreate sets when the build's this_app_is_add_free is 1
		ShellFlow.app().registerActivityLifecycleCallbacks(new ShellFlow.LifecycleCallbacks() {
			@Override
			public void onActivityPostCreated(Activity activity, Bundle savedInstanceState) {
				FanscupActivity.THIS_APP_IS_AD_FREE = true;
			}
		});
		// With steps set to 1, any tracked screen would show an interstitial if ads were on.
		constants().put("interstitial_steps", 1);
		HomeActivity home = ShellFlow.launchHome();
		StandIn.await(() -> FanscupActivity.INTERSTITIAL_API_LOADED);
		home.trackActivityAsGoogleAnalyticsScreen("screen");
		StandIn.idle(100);
		assertEquals(0, ((ViewGroup) home.findViewById(R.id.adViewBottom)).getChildCount());
		assertEquals(0, ((ViewGroup) home.findViewById(R.id.adViewTeamPlayerProfiles)).getChildCount());
		assertEquals(0, interstitialsShown());
	}
}
