/*
 * Covers how a session ends and what it keeps: the expiry timer, the background check when the app
 * is left, the shutdown broadcast, deactivation, parsing new-message ids, and encrypted storage of
 * messages read back by the load thread. assertLoggedOutToExpiredLogin is the shared check after
 * an expiry. It waits for the next started activity, expects the login screen, and builds it to
 * see the expiry alert.
 */
package com.accenture.securemessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.accenture.securemessenger.datamodel.Cache;
import com.accenture.securemessenger.datamodel.Message;
import com.accenture.securemessenger.datamodel.Session;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class SessionTest extends AppTestBase {

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static void assertLoggedOutToExpiredLogin() throws Exception {
		// A one-element array lets the lambda keep the started intent.
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
		assertFalse(Session.getInstance().isAuthenticated());
		assertEquals(LoginActivity.class.getName(), next[0].getComponent().getClassName());
		// Building the login screen from that intent is what shows the expiry alert.
		start(LoginActivity.class, next[0]);
		assertEquals("Your session has expired. Please log in again.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void expiryLogsOutAndTellsTheUser() throws Exception {
		loginToMessages();
		// What the 20-minute timer runs when it fires.
		runTimerTask(Session.class, "authTimer");
		assertLoggedOutToExpiredLogin();
	}

	@Test
	public void leavingTheAppLogsOutButMovingBetweenScreensDoesNot() throws Exception {
		ActivityController<MessageActivity> list = Robolectric.buildActivity(MessageActivity.class,
				loginFromLauncher(ANNA, ANNA_PASSWORD)).setup();
		list.pause();
		// After a pause, another screen starting keeps the app counted as in use, so the
		// background task keeps the session.
		start(SearchActivity.class, new Intent());
		runTimerTask(AppUtilities.class, "backgroundTask");
		assertTrue(Session.getInstance().isAuthenticated());

		// A pause with no screen started after it counts as leaving, and the next background run
		// logs out.
		list.pause();
		runTimerTask(AppUtilities.class, "backgroundTask");
		assertLoggedOutToExpiredLogin();
	}

	@Test
	public void newMessageIdsMayHaveSpacesOrBeNone() {
		// Ids may have spaces after commas, and empty brackets give an empty list.
		Session.getInstance().splitNewMessageString("[3, 7]");
		assertEquals(Arrays.asList(3, 7), Session.getInstance().getNewMessgeIDs());
		Session.getInstance().splitNewMessageString("[]");
		assertTrue(Session.getInstance().getNewMessgeIDs().isEmpty());
	}

	@Test
	public void shutdownLogsOut() throws Exception {
		// Sent before any login, the broadcast must not fail.
		app().sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		shadowOf(Looper.getMainLooper()).idle();
		loginToMessages();
		app().sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(Session.getInstance().getLoggedInUser());
		assertFalse(Session.getInstance().isAuthenticated());
	}

	@Test
	public void deactivationNeedsTheRightPasswordAndLeadsToAPasswordChange() throws Exception {
		launch();
		// A wrong password leaves the account unchanged and returns false. After a real
		// deactivation, logging in leads to the password change screen.
		assertFalse(Session.getInstance().deactivate(ANNA, "wrong", "1.0"));
		assertTrue(Session.getInstance().deactivate(ANNA, ANNA_PASSWORD, "1.0"));
		assertEquals(ChangePasswordActivity.class.getName(),
				loginFromLauncher(ANNA, ANNA_PASSWORD).getComponent().getClassName());
	}

	@Test
	@SuppressWarnings("deprecation")
	public void loginStoresTheMessagesEncryptedAndTheyReadBack() throws Exception {
		loginFromLauncher(ANNA, ANNA_PASSWORD);
		final File stored = new File(app().getFilesDir(), "messages");
		// The login's download starts the save thread; wait until it has finished writing, before
		// the list screen sorts the messages.
		waitFor(() -> stored.isFile() && Thread.getAllStackTraces().keySet().stream()
				.noneMatch(thread -> thread instanceof ProgressSaveThread));
		assertTrue(new File(app().getFilesDir(), "keys").isFile());
		byte[] first = Files.readAllBytes(stored.toPath());
		// ISO-8859-1 maps every byte to one character, so a subject stored as plain text would
		// show up as a substring.
		assertFalse(new String(first, StandardCharsets.ISO_8859_1).contains("Safety briefing"));
		// Saved again, the same list must not give the same bytes.
		Cache.saveMessages();
		// Two saves of the same list must give different bytes.
		assertFalse(Arrays.equals(first, Files.readAllBytes(stored.toPath())));

		ArrayList<Message> saved = Session.getInstance().getLoggedInUser().getMessages();
		// Emptying the list first means anything present after the load came from the file.
		Session.getInstance().getLoggedInUser().setMessages(new ArrayList<Message>());
		final List<Integer> progress = new ArrayList<Integer>();
		// The handler keeps arg2 of each progress message; the first report must be 10.
		Thread load = new ProgressLoadThread(new Handler(Looper.getMainLooper(), msg -> progress.add(msg.arg2)));
		load.start();
		load.join();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(10, (int) progress.get(0));
		ArrayList<Message> loaded = Session.getInstance().getLoggedInUser().getMessages();
		assertEquals(saved.size(), loaded.size());
		// Order, names and creation dates must survive the round trip.
		for (int i = 0; i < saved.size(); i++) {
			assertEquals(saved.get(i).getMessageName(), loaded.get(i).getMessageName());
			assertEquals(saved.get(i).getDateCreated(), loaded.get(i).getDateCreated());
		}
	}
}
