/*
 * Checks the scratch-code flow for logged-in users. Home shows a promotion once, a four-character
 * code keeps the code dialog open with a toast, and this month's code wins. A second try then
 * shows the already-played dialog with next month's code, and for another user any other code
 * loses.
 */
package com.elvovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import java.util.Calendar;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Issue 6 item 4: the scratch code ("rasca y gana") from the drawer, and its promotion on Home. */
@RunWith(RobolectricTestRunner.class)
public class ShellRascaTest {
	@Rule
	public StandIn standIn = new StandIn();

	/**
	 * Builds the code the way the server's getRascaGana does: two-digit month, two-digit year,
	 * then FANS, eight characters; Calendar.add rolls the year, so one month ahead from December
	 * gives January with the next year's digits.
	 */
	private static String code(int monthsAhead) {
		Calendar month = Calendar.getInstance();
		month.add(Calendar.MONTH, monthsAhead);
		return String.format("%1$tm%1$ty", month) + "FANS";
	}

	/** Opens the code dialog from the drawer; it hints this month's code. */
	private static AlertDialog codeDialog(HomeActivity home) {
		ShellFlow.drawerRow(home, 7, R.string.rasca_y_gana);
		AlertDialog dialog = ShellFlow.latestDialog();
		// The code dialog's message ends with this month's code as a hint.
		assertTrue(ShellFlow.message(dialog).endsWith(code(0)));
		return dialog;
	}

	private static void type(AlertDialog dialog, String code) {
		((EditText) dialog.findViewById(R.id.code)).setText(code);
		ShellFlow.press(dialog, AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void thePromotionShowsOnceAndTheMonthsCodeWinsThenItIsAlreadyPlayed() throws Exception {
		ShellFlow.logIn("demo", "demo123");
		HomeActivity home = ShellFlow.launchHome();
		String promotion = home.getString(R.string.new_rasca_y_gana_promotion);
		StandIn.await(() -> ShellFlow.latestDialog() != null && ShellFlow.message(ShellFlow.latestDialog()).equals(promotion));
		ShellFlow.press(ShellFlow.latestDialog(), AlertDialog.BUTTON_POSITIVE);
		// Pressing the promotion's positive button stores false under this key, which keeps the
		// promotion from showing again.
		assertFalse(home.getSharedPreferences("PreferencesForDialogs", 0).getBoolean("Show pop up rasca y gana", true));

		AlertDialog dialog = codeDialog(home);
		type(dialog, "0125");
		// A four-character code keeps the dialog open and a toast asks for eight characters.
		assertTrue(dialog.isShowing());
		assertEquals(home.getString(R.string.code_8_characters), ShadowToast.getTextOfLatestToast());
		// The right code closes the dialog; the result dialog comes only after the server's reply,
		// hence the wait.
		type(dialog, code(0));
		assertFalse(dialog.isShowing());
		StandIn.await(() -> ShellFlow.message(ShellFlow.latestDialog()).equals(home.getString(R.string.good_luck)));

		// After a play, the same drawer row opens a dialog titled already_participate instead of
		// the code dialog.
		ShellFlow.drawerRow(home, 7, R.string.rasca_y_gana);
		AlertDialog played = ShellFlow.latestDialog();
		assertEquals(home.getString(R.string.already_participate), shadowOf(played).getTitle().toString());
		Calendar next = Calendar.getInstance();
		next.add(Calendar.MONTH, 1);
		// The message names next month in English between spaces and ends with next month's code.
		assertTrue(ShellFlow.message(played).contains(" " + next.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH) + " "));
		assertTrue(ShellFlow.message(played).endsWith(code(1)));
	}

	@Test
	public void anotherCodeLoses() throws Exception {
		// A different user is needed because the server lets each user play only once.
		ShellFlow.logIn("ana", "ana123");
		HomeActivity home = ShellFlow.launchHome();
		// 1299FANS has eight characters, so it passes the length check, but it differs from the
		// hinted code, so the server scores it as a loss.
		type(codeDialog(home), "1299FANS");
		StandIn.await(() -> ShellFlow.message(ShellFlow.latestDialog()).equals(home.getString(R.string.bad_luck)));
	}
}
