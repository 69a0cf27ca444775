package com.elvovel;

import android.support.v4.app.Fragment;
import android.content.Intent;
import com.elvovel.api.profile.GetMatchesFollows;
import com.elvovel.util.AsyncTaskHelper;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MatchesScratchTest {
	@Rule public StandIn standIn = new StandIn();

	@Test
	public void scratch() {
		try { MatchesFlow.launchAs("goldfan", "gold123"); } catch (Throwable t) { System.out.println("XX launch failed " + t + " toast=" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + " token=" + Session.getInstance().getToken(RuntimeEnvironment.getApplication()) + " prof=" + Session.getInstance().getUserProfile()); return; }
		JSONObject[] reply = new JSONObject[1];
		AsyncTaskHelper.startMyTask(new GetMatchesFollows((m, r) -> reply[0] = r, Session.getInstance().getToken(RuntimeEnvironment.getApplication()), "5"));
		StandIn.await(() -> reply[0] != null);
		System.out.println("XX " + reply[0]);
		Intent profile = new Intent(RuntimeEnvironment.getApplication(), TeamPlayerProfileActivity.class)
				.putExtra(TeamPlayerProfileActivity.EXTRA_PROFILE_IS_TEAM, true)
				.putExtra(TeamPlayerProfileActivity.EXTRA_SITE_ID, "5")
				.putExtra(TeamPlayerProfileActivity.EXTRA_SITE_NAME, "Blanco SC");
		TeamPlayerProfileActivity team = (TeamPlayerProfileActivity) MatchesFlow.open(profile);
		StandIn.idle(3000);
		for (Fragment f : team.getSupportFragmentManager().getFragments())
			System.out.println("XX frag " + f + " view=" + (f != null ? f.getView() : null));
	}
}
