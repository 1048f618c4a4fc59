/*
 * Drives LoginActivity against the MessageServer: a good login, local refusals, each server
 * refusal shown as a dialog, a stopped server, an older server version, the remembered email, the
 * server choice and the expiry notice. Most refusal tests go through refusal, which waits until a
 * new alert dialog replaces the one seen before the tap and returns its text.
 */
package com.accenture.securemessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.accenture.securemessenger.datamodel.Session;
import com.accenture.securemessenger.webservice.RestServicePool;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {

	/** Logs in and returns the message of the dialog that the answer shows. */
	private String refusal(String email, String password) throws Exception {
		// Comparing with the dialog from before the tap, not with null, keeps a dialog left over
		// from an earlier login in the same test from ending the wait too soon.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		LoginActivity login = launch().get();
		enterLogin(login, email, password);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void rightLoginReachesTheMessageList() throws Exception {
		Intent next = loginFromLauncher(ANNA, ANNA_PASSWORD);
		assertEquals(MessageActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(Session.getInstance().isAuthenticated());
		// The login answer's messages are held on the logged-in user; the data has 5 for this
		// account, and the list adapter must show the same count.
		assertEquals(5, Session.getInstance().getLoggedInUser().getMessages().size());

		MessageActivity list = start(MessageActivity.class, next);
		assertEquals(5, list.getListAdapter().getCount());
	}

	@Test
	public void malformedInputIsRefusedBeforeAnyRequest() {
		LoginActivity login = launch().get();
		enterLogin(login, "anna@", ANNA_PASSWORD);
		assertEquals("Please enter a valid email address", ShadowToast.getTextOfLatestToast());
		enterLogin(login, ANNA, "");
		assertEquals("Please enter your password", ShadowToast.getTextOfLatestToast());
		// No dialog at all means neither refusal opened the login's wait dialog, so no request was
		// sent.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void wrongPasswordsCountDownThenLockTheAccount() throws Exception {
		// The server counts the attempts across new screens: 2, then 1, and the third wrong try
		// locks the account, after which even the right password gets the lock notice.
		assertEquals("Wrong password. Attempts left: 2", refusal(ANNA, "wrong"));
		assertEquals("Wrong password. Attempts left: 1", refusal(ANNA, "wrong"));
		assertEquals("Your account is locked. Try again after 15 minutes.", refusal(ANNA, "wrong"));
		assertEquals("Your account is locked. Try again after 15 minutes.", refusal(ANNA, ANNA_PASSWORD));
	}

	@Test
	public void unknownUserIsRefused() throws Exception {
		assertEquals("Unknown user", refusal("nobody@example.com", "Secret123"));
	}

	@Test
	public void noServerShowsTheConnectionFailure() throws Exception {
		// With the server stopped the request cannot connect, which LoginActivity reports with its
		// connection-failure notice.
		server.stop();
		assertEquals("Could not connect to the server", refusal(ANNA, ANNA_PASSWORD));
	}

	@Test
	public void oldServerVersionUsesTheOldLogin() throws Exception {
		// Against an older server version a wrong password gets the general login-failed text
		// instead of a countdown, while the right password still reaches the messages.
		server.setVersion("0.9");
		assertEquals("Login failed. Check your email and password.", refusal(ANNA, "wrong"));
		assertEquals(MessageActivity.class.getName(),
				loginFromLauncher(ANNA, ANNA_PASSWORD).getComponent().getClassName());
	}

	@Test
	public void rememberedEmailIsPrefilled() throws Exception {
		LoginActivity login = launch().get();
		((CheckBox) login.findViewById(R.id.checkBox1)).setChecked(true);
		enterLogin(login, ANNA, ANNA_PASSWORD);
		waitFor(() -> nextStarted(login) != null);
		// The email preference is kept in Cache across the logout, so the next screen can prefill
		// it.
		Session.getInstance().logout();

		LoginActivity again = launch().get();
		assertEquals(ANNA, ((EditText) again.findViewById(R.id.editText1)).getText().toString());
		assertTrue(((CheckBox) again.findViewById(R.id.checkBox1)).isChecked());
	}

	@Test
	public void choosingAServerSetsTheAddress() throws Exception {
		LoginActivity login = launch().get();
		assertEquals(server.getURL(), RestServicePool.URL);
		((Spinner) login.findViewById(R.id.serverSelection)).setSelection(1);
		// The selection listener does not run at once, so the test waits for the address to
		// change.
		waitFor(() -> RestServicePool.URL.startsWith("https://staging."));

		// A new screen restores position 1 from Cache, which shows the choice was saved and not
		// only applied.
		LoginActivity again = launch().get();
		assertEquals(1, ((Spinner) again.findViewById(R.id.serverSelection)).getSelectedItemPosition());
	}

	@Test
	public void expiredSessionIsTold() {
		Intent expired = new Intent().putExtra("Expired", true);
		// start fully sets up the screen, so onCreate has already shown the notice by the time the
		// dialog is read.
		start(LoginActivity.class, expired);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Your session has expired. Please log in again.", shadowOf(dialog).getMessage().toString());
	}
}
