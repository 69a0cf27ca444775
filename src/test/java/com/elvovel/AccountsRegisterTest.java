/*
 * Tests the registration form: a full sign-up from the login screen, the validation message for
 * each field, capitals in the address, and the account-exists answer with its recovery and login
 * choices. fill types the fixed name and surname and copies the e-mail and password into their
 * confirmation fields. It also taps a gender and sets the birth date, so a test changes only the
 * field it probes afterwards. Each test starts from freshInstall(true).
 */
package com.elvovel;

import static com.elvovel.AccountsFlow.click;
import static com.elvovel.AccountsFlow.next;
import static com.elvovel.AccountsFlow.session;
import static com.elvovel.AccountsFlow.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.DatePicker;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 7 job 5: registration, its checks and the "account exists" answer. */
@RunWith(RobolectricTestRunner.class)
public class AccountsRegisterTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Before
	public void freshInstall() throws Exception {
		AccountsFlow.freshInstall(true);
	}

	private static void fill(RegisterActivity register, String nick, String email, String password, int gender) {
		type(register, R.id.name, "Rita");
		type(register, R.id.surname, "Sol");
		type(register, R.id.nick, nick);
		type(register, R.id.email, email);
		type(register, R.id.email2, email);
		type(register, R.id.password1, password);
		type(register, R.id.password2, password);
		// Gender is chosen by clicking the given radio id. DatePicker months start at zero, so the
		// 4 below means May.
		register.findViewById(gender).performClick();
		((DatePicker) register.findViewById(R.id.birthday)).updateDate(1995, 4, 10);
	}

	private static RegisterActivity register() {
		// Opened directly, with the literal "Extra continue" flag set to false.
		return Robolectric.buildActivity(RegisterActivity.class, new Intent().putExtra("Extra continue", false)).setup().get();
	}

	@Test
	public void theGuestRegistersFromTheLoginScreenWithOneSignUpForADoubleTap() {
		HomeActivity home = AccountsFlow.launch(HomeActivity.class);
		AccountsFlow.drawer(home, R.string.login);
		LoginActivity login = next(home, LoginActivity.class);
		click(login, R.id.registerButton);
		RegisterActivity register = next(login, RegisterActivity.class);
		fill(register, "ritasol", "rita@example.com", "secret1", R.id.female);
		// Two taps in a row. No registration_error dialog may have been shown afterwards.
		click(register, R.id.register);
		click(register, R.id.register);
		AccountsFlow.press(R.string.registration_done, DialogInterface.BUTTON_POSITIVE);
		// Waits until the progress dialog is gone.
		StandIn.await(() -> !register.isActionProgressDialog());
		// Going back from register finishes login as well.
		AccountsFlow.back(register, login);
		assertTrue(login.isFinishing());
		assertTrue(session.isRealUserLoggedIn());
		assertEquals("ritasol", AccountsFlow.profile().userName);
		// The new user's first favourite team is 1.
		assertEquals("1", AccountsFlow.profile().favoriteTeams.get(0).item_id);
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			assertFalse(register.getString(R.string.registration_error).equals(shadowOf(dialog).getTitle()));
	}

	@Test
	public void eachFieldIsCheckedBeforeTheSignUp() {
		RegisterActivity register = register();
		// Each step gives the field's id name, the value to type and the expected dialog text.
		// Nicknames of 2 and 15 characters both fall outside 3 to 14, and "12345" has 5
		// characters, under the minimum of 6.
		String[][] steps = {
				{"name", "", register.getString(R.string.name_is_empty)},
				{"surname", "", register.getString(R.string.surname_is_empty)},
				{"nick", "", register.getString(R.string.nickname_is_empty)},
				{"nick", "ri", register.getString(R.string.nickname_length_should_be_between_int_and_int_characters, 3, 14)},
				{"nick", "ritasolritasolr", register.getString(R.string.nickname_length_should_be_between_int_and_int_characters, 3, 14)},
				{"email", "rita@example", register.getString(R.string.invalid_email)},
				{"email2", "rota@example.com", register.getString(R.string.emails_are_different)},
				{"password1", "12345", register.getString(R.string.password_length_should_be_between_int_and_int_characters, 6, 14)},
				{"password2", "secret2", register.getString(R.string.passwords_are_different)}};
		for (String[] step : steps) {
			// Refills a valid form each round, so only one field is wrong.
			fill(register, "ritasol", "rita@example.com", "secret1", R.id.male);
			// For the short password, the second password field gets the same value, so the length
			// message comes up rather than the mismatch.
			if (step[0].equals("password1"))
				type(register, R.id.password2, step[1]);
			// Finds the view id from the step's field name.
			type(register, register.getResources().getIdentifier(step[0], "id", register.getPackageName()), step[1]);
			click(register, R.id.register);
			AccountsFlow.press(step[2], DialogInterface.BUTTON_POSITIVE);
		}
		// Without a gender nothing is said and nothing is sent.
		fill(register, "ritasol", "rita@example.com", "secret1", R.id.male);
		((RadioGroup) register.findViewById(R.id.gender)).clearCheck();
		// With no gender checked, the click shows no dialog.
		click(register, R.id.register);
		// After the idle there is no progress dialog, and still one dialog per step (nine in all),
		// so the gender case added none.
		StandIn.idle(500);
		assertFalse(register.isActionProgressDialog());
		assertEquals(steps.length, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void anAddressWithCapitalsIsAccepted() {
		RegisterActivity register = register();
		// An address with capital letters must still register.
		fill(register, "ritasol", "Rita@Example.com", "secret1", R.id.female);
		click(register, R.id.register);
		AccountsFlow.press(R.string.registration_done, DialogInterface.BUTTON_POSITIVE);
		StandIn.await(register::isFinishing);
	}

	@Test
	public void anExistingAccountOffersRecoveryAndLogin() {
		RegisterActivity register = register();
		fill(register, "demo2", "demo@example.com", "secret1", R.id.male);
		click(register, R.id.register);
		AccountsFlow.dialog(R.string.api_status_code_1702);
		// The negative button asks for password recovery, which the mail_with_pass toast confirms.
		AccountsFlow.press(R.string.api_status_code_1702, DialogInterface.BUTTON_NEGATIVE);
		StandIn.await(() -> register.getString(R.string.mail_with_pass).equals(ShadowToast.getTextOfLatestToast()));
		// A second try shows the same dialog again; its positive button opens login.
		click(register, R.id.register);
		AccountsFlow.press(R.string.api_status_code_1702, DialogInterface.BUTTON_POSITIVE);
		LoginActivity login = next(register, LoginActivity.class);
		// Login arrives with the address filled in as the user name and with the register link
		// hidden.
		assertEquals("demo@example.com", ((TextView) login.findViewById(R.id.login_username)).getText().toString());
		assertFalse(login.findViewById(R.id.new_user_register).isShown());
		type(login, R.id.login_password, "demo123");
		click(login, R.id.login_login);
		StandIn.await(login::isFinishing);
		// Going back from login closes register as well.
		AccountsFlow.back(login, register);
		assertTrue(register.isFinishing());
		assertTrue(session.isRealUserLoggedIn());
	}
}
