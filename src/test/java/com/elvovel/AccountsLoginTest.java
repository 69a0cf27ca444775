/*
 * Covers login with user name and password, the login-required prompt, the path taken when the
 * server rejects the token, and password recovery. Each test starts from freshInstall(true).
 * Helpers fill in and submit the login form, and wait until the latest toast equals a given string
 * resource, because the toast follows the server's answer.
 */
package com.elvovel;

import static com.elvovel.AccountsFlow.click;
import static com.elvovel.AccountsFlow.next;
import static com.elvovel.AccountsFlow.session;
import static com.elvovel.AccountsFlow.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 7 jobs 2 and 3: logging in with username and password, and recovering the password. */
@RunWith(RobolectricTestRunner.class)
public class AccountsLoginTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Before
	public void freshInstall() throws Exception {
		// No test here calls loggedIn; a test that needs a user logs in through the screen or sets
		// the session itself.
		AccountsFlow.freshInstall(true);
	}

	private static void logIn(LoginActivity login, String user, String password) {
		type(login, R.id.login_username, user);
		type(login, R.id.login_password, password);
		click(login, R.id.login_login);
	}

	private static void toast(int text) {
		// Only the latest toast is compared, so a matching toast that was followed by another one
		// does not end the wait.
		StandIn.await(() -> RuntimeEnvironment.getApplication().getString(text).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void theGuestLogsInFromTheDrawer() {
		HomeActivity home = AccountsFlow.launch(HomeActivity.class);
		AccountsFlow.drawer(home, R.string.login);
		LoginActivity login = next(home, LoginActivity.class);
		logIn(login, "demo", "demo123");
		StandIn.await(login::isFinishing);
		assertTrue(session.isRealUserLoggedIn());
		assertEquals("demo", session.getUserProfile().userName);
		// After login, demo's favourite team is 1.
		assertEquals("1", session.getFavoriteTeam().item_id);
	}

	@Test
	public void anEmptyFieldIsRefusedAndAWrongPasswordShowsTheServersError() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// An empty user name and then an empty password each give their own toast.
		logIn(login, "", "demo123");
		toast(R.string.user_field_is_empty);
		logIn(login, "demo", "");
		toast(R.string.password_field_is_empty);
		// An e-mail address is accepted in the user field; the wrong password brings the text for
		// server status 1101, and the screen stays open with no real user.
		logIn(login, "demo@example.com", "wrong");
		toast(R.string.api_status_code_1101);
		assertFalse(login.isFinishing());
		assertFalse(session.isRealUserLoggedIn());
	}

	@Test
	public void theLoginRequiredDialogOpensLogin() {
		HomeActivity home = AccountsFlow.launch(HomeActivity.class);
		// As a guest, the camera button opens the upload chooser, and its first option asks for a
		// login.
		click(home, R.id.action_button_camera);
		ListView options = (ListView) AccountsFlow.dialog(R.string.upload).findViewById(R.id.list_multimedia);
		options.performItemClick(options.getAdapter().getView(0, null, options), 0, 0);
		AccountsFlow.press(R.string.login_required, DialogInterface.BUTTON_POSITIVE);
		// The login screen reached this way shows the register button.
		assertTrue(next(home, LoginActivity.class).findViewById(R.id.registerButton).isShown());
	}

	@Test
	public void anInvalidTokenOpensLoginThatKeepsTheUserTillLoggedInAgain() {
		// A session the server no longer knows.
		session.setToken("expired");
		// Marks the session as a real one that holds a token the server rejects.
		session.setUsername("demo");
		session.setPhantomSession(false);
		NotificationsTeamsActivity notifications = Robolectric.buildActivity(NotificationsTeamsActivity.class).setup().get();
		// The notifications screen's request meets the bad token and starts login.
		LoginActivity login = next(notifications, LoginActivity.class);
		AccountsFlow.press(R.string.external_logout, DialogInterface.BUTTON_POSITIVE);
		// Pressing back on login brings the external logout dialog up again instead of closing, so
		// the user stays on login until logged in again.
		login.onBackPressed();
		AccountsFlow.dialog(R.string.external_logout);
		assertFalse(login.isFinishing());
		// The new-user register link is hidden on this path.
		assertFalse(login.findViewById(R.id.new_user_register).isShown());
		logIn(login, "demo", "demo123");
		StandIn.await(login::isFinishing);
		assertTrue(session.isRealUserLoggedIn());
	}

	@Test
	public void recoveryMailsAKnownAddressAndRefusesAnUnknownOne() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Three addresses in turn. "" must give email_field_is_empty, an address starting with
		// "demo" gives mail_with_pass, and any other gives mail_doesnt_exist.
		for (String address : new String[] {"", "nobody@example.com", "demo@example.com"}) {
			click(login, R.id.forgotten_password);
			AlertDialog dialog = AccountsFlow.dialog(R.string.recover_pass);
			((EditText) dialog.findViewById(R.id.email)).setText(address);
			AccountsFlow.press(R.string.recover_pass, DialogInterface.BUTTON_POSITIVE);
			toast(address.isEmpty() ? R.string.email_field_is_empty : address.startsWith("demo") ? R.string.mail_with_pass : R.string.mail_doesnt_exist);
			// Clears the recorded dialogs so the next round's lookup finds the newly shown
			// recovery dialog.
			ShadowAlertDialog.reset();
		}
	}
}
