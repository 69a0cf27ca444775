package com.elvovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 6 item 5: the drawer's share row and the share prompt (GetInteractionPhrase) send the app's link. */
@RunWith(RobolectricTestRunner.class)
public class ShellShareTest {
	@Rule
	public StandIn standIn = new StandIn();

	private static Intent awaitShare() {
		return ShellFlow.awaitStarted(i -> Intent.ACTION_SEND.equals(i.getAction()));
	}

	@Test
	public void theSharePromptComesAfterTimesScreensAndTheShareRowSendsTheSameLink() throws Exception {
		standIn.server.seed().getJSONObject("interaction_phrase").put("times", "1");
		HomeActivity home = ShellFlow.launchHome();
		StandIn.await(() -> FanscupActivity.viralization != null);
		// the count starts at the launcher: the prompt comes on the third screen shown after the phrase arrived
		ShellFlow.leaveAndComeBack(home);
		ShellFlow.leaveAndComeBack(home);
		assertNull(ShellFlow.dialog("Share the app with your friends!"));
		ShellFlow.leaveAndComeBack(home);
		AlertDialog prompt = ShellFlow.dialog("Share the app with your friends!");
		ShellFlow.press(prompt, AlertDialog.BUTTON_POSITIVE);
		assertEquals("http://127.0.0.1/app", awaitShare().getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(home.getSharedPreferences("PreferencesForDialogs", 0).getLong("Last viralizator time", 0) > 0);

		ShellFlow.drawerRow(home, 8, R.string.share_this_app);
		Intent share = awaitShare();
		assertEquals("text/plain", share.getType());
		assertEquals("http://127.0.0.1/app", share.getStringExtra(Intent.EXTRA_TEXT));
	}
}
