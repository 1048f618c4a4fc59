/*
 * Follows the first-login path with the BEN account, whose login leads to ChangePasswordActivity
 * instead of the message list. Each test fills the password, confirmation and answer fields and
 * taps submit. It then checks the server's record of the account, the branding files in
 * BRANDING_STORE and the message list's look, or the toast or dialog shown on refusal. One test
 * restarts the server on an edited copy of the data so the branding download fails.
 */
package com.accenture.securemessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.accenture.securemessenger.datamodel.Session;
import com.accenture.securemessenger.stub.MessageServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ChangePasswordTest extends AppTestBase {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Fails early if the login leads anywhere but ChangePasswordActivity, then starts that screen
	 * with the same intent.
	 */
	private ChangePasswordActivity firstLogin() throws Exception {
		Intent next = loginFromLauncher(BEN, BEN_PASSWORD);
		assertEquals(ChangePasswordActivity.class.getName(), next.getComponent().getClassName());
		return start(ChangePasswordActivity.class, next);
	}

	private static void submit(ChangePasswordActivity screen, String password, String confirm, String answer) {
		((EditText) screen.findViewById(R.id.password)).setText(password);
		((EditText) screen.findViewById(R.id.confirmPassword)).setText(confirm);
		((EditText) screen.findViewById(R.id.securityQuestionAnswer)).setText(answer);
		screen.findViewById(R.id.submitButton).performClick();
	}

	@Test
	public void firstLoginChangesThePasswordThenGetsBrandingAndMessages() throws Exception {
		final ChangePasswordActivity screen = firstLogin();
		Spinner questions = (Spinner) screen.findViewById(R.id.securityQuestions);
		assertEquals("Your first school?", questions.getItemAtPosition(0));

		submit(screen, "NewPass12", "NewPass12", "Hill Road");
		// The next screen is recorded only after activation, branding and messages have finished,
		// so by then the account is active and both image files must exist.
		waitFor(() -> nextStarted(screen) != null);
		assertTrue(server.isActive(BEN));
		assertTrue(AppUtilities.fileExists(AppUtilities.BRANDING_STORE, "logo.png"));
		assertTrue(AppUtilities.fileExists(AppUtilities.BRANDING_STORE, "title.png"));

		MessageActivity list = start(MessageActivity.class, new Intent());
		// The header's BitmapDrawable background shows the downloaded branding in use; the row at
		// adapter position 1 must carry the expected label and the branded text colour.
		assertTrue(list.findViewById(R.id.header).getBackground() instanceof BitmapDrawable);
		ListView rows = list.getListView();
		TextView name = (TextView) rows.getAdapter().getView(1, null, rows).findViewById(R.id.label);
		assertEquals("Getting started", name.getText().toString());
		assertEquals(0xFF1E6BB8, name.getCurrentTextColor());
	}

	@Test
	public void failedBrandingStillLeadsToTheMessages() throws Exception {
		// A server whose logo address can't be fetched: a space is not allowed in a URL.
		String json = new String(Files.readAllBytes(Paths.get("stubs/data/data.json")), StandardCharsets.UTF_8);
		// Puts 'no ' before every quoted text that starts with logo_, and writes the result to the
		// temporary folder, so only this test's server sees the change.
		Files.write(folder.newFile("data.json").toPath(), json.replace("\"logo_", "\"no logo_").getBytes(StandardCharsets.UTF_8));
		server.stop();
		server = MessageServer.start(folder.getRoot());
		// The restarted server has a new address, so the saved server list must be rewritten
		// before the login screen reads it.
		useServer(server.getURL());

		final ChangePasswordActivity screen = firstLogin();
		submit(screen, "NewPass12", "NewPass12", "Hill Road");
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = nextStarted(screen)) != null);
		// Despite the failed download, the flow ends at MessageActivity, with no logo file written
		// and the user's ownBranding cleared.
		assertEquals(MessageActivity.class.getName(), next[0].getComponent().getClassName());
		assertFalse(AppUtilities.fileExists(AppUtilities.BRANDING_STORE, "logo.png"));
		assertFalse(Session.getInstance().getLoggedInUser().isOwnBranding());
	}

	@Test
	public void eachFormRuleIsCheckedBeforeSending() throws Exception {
		ChangePasswordActivity screen = firstLogin();
		// Kept to compare at the end: the same latest dialog means no server answer appeared, so
		// every refusal below happened locally.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// Each submission breaks exactly one rule, so each toast shows which check fired; the
		// mismatch comes last, with otherwise valid fields.
		submit(screen, "", "NewPass12", "Hill Road");
		assertEquals("Please enter a password", ShadowToast.getTextOfLatestToast());
		submit(screen, "NewPass12", "", "Hill Road");
		assertEquals("Please confirm the password", ShadowToast.getTextOfLatestToast());
		// A lowercase password of valid length is still refused, so the rule covers more than
		// length.
		submit(screen, "newpass12", "newpass12", "Hill Road");
		// Only the start of the message is compared, because the text goes on past the length
		// rule.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The password needs 8 to 25 characters"));
		submit(screen, "NewPass12", "NewPass12", "");
		assertEquals("Please answer the security question", ShadowToast.getTextOfLatestToast());
		submit(screen, "NewPass12", "NewPass13", "Hill Road");
		assertEquals("The passwords do not match", ShadowToast.getTextOfLatestToast());
		assertFalse(server.isActive(BEN));
		assertTrue(before == ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void serverRefusalIsShown() throws Exception {
		ChangePasswordActivity screen = firstLogin();
		// Reusing the current password passes every local check, so this refusal comes from the
		// server and is shown as a dialog.
		submit(screen, BEN_PASSWORD, BEN_PASSWORD, "Hill Road");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("The new password must differ from the old one",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(server.isActive(BEN));
	}

	@Test
	public void backLogsOut() throws Exception {
		ChangePasswordActivity screen = firstLogin();
		// Back on this screen ends the session completely and opens a new LoginActivity.
		screen.onBackPressed();
		assertFalse(Session.getInstance().isAuthenticated());
		assertNull(Session.getInstance().getLoggedInUser());
		assertEquals(LoginActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
	}
}
