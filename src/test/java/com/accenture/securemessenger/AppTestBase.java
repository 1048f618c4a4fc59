/*
 * Gives every Robolectric test a fresh MessageServer read from stubs/data, plus a saved server
 * list whose third, chosen entry points at it, so LoginActivity's onResume sends requests there.
 * The helpers drive the screens as a user would: enterLogin fills and taps the form, waitFor pumps
 * the main looper while background threads answer, and nextStarted reads which activity was
 * launched. After each test any logged-in session is logged out before the server stops, so
 * Session state does not carry into the next test.
 */
package com.accenture.securemessenger;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.accenture.securemessenger.datamodel.Cache;
import com.accenture.securemessenger.datamodel.ServerDetails;
import com.accenture.securemessenger.datamodel.Session;
import com.accenture.securemessenger.stub.MessageServer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the stand-in server, points the app's server settings at it, and drives the screens as a
 * user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static final String ANNA = "anna@example.com";
	protected static final String ANNA_PASSWORD = "Secret123";
	protected static final String BEN = "ben@example.com";
	protected static final String BEN_PASSWORD = "Welcome1";

	protected MessageServer server;

	@Before
	public void startServer() throws Exception {
		server = MessageServer.start(new File("stubs/data"));
		useServer(server.getURL());
	}

	@After
	public void stopServer() {
		if (Session.getInstance().getLoggedInUser() != null) {
			Session.getInstance().logout();
		}
		server.stop();
	}

	/** Saves the app's server list with the given address chosen, as the settings screen would. */
	static void useServer(String url) {
		// Cache needs a context before it can save; a bare Activity supplies one before any app
		// screen exists.
		Cache.setContext(Robolectric.buildActivity(Activity.class).create().get());
		ArrayList<ServerDetails> servers = new ArrayList<ServerDetails>();
		servers.add(new ServerDetails("Production", "https://service.example/MediaService/services/service"));
		servers.add(new ServerDetails("Staging", "https://staging.service.example/MediaService/services/service"));
		servers.add(new ServerDetails("Stand-in", url));
		Cache.saveServerList(servers);
		// The position and the URL are saved together, as LoginActivity's selection listener
		// stores them, so setupServerSelection picks this entry.
		Cache.saveServerPos(2);
		Cache.saveServerURL(url);
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls rather than blocks. Each pass runs the queued main-thread work, such as messages
		// posted through the login Handler, then sleeps 20 ms. The assertion fails the test once
		// 10000 ms pass without the condition holding.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Taps a button of the dialog on screen and lets its listener run. */
	static void answer(int button) {
		// performClick on a dialog button leaves the listener's work queued on the main looper;
		// idling runs it before the test checks the result.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the task held in the given static field, as its timer does once the delay has passed. */
	static void runTimerTask(Class<?> owner, String field) throws Exception {
		// Reads a static field by reflection and runs its TimerTask on the test thread, so a
		// timeout can be tested without waiting. The field must be static and hold a TimerTask, or
		// get(null) or the cast throws.
		Field task = owner.getDeclaredField(field);
		task.setAccessible(true);
		((TimerTask) task.get(null)).run();
	}

	static <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup takes the activity through create, start, postCreate, resume and visible, so
		// onResume's server setup has run before the test touches the screen.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The activity that the given one started next, or null. */
	static Intent nextStarted(Activity activity) {
		// Each call takes the recorded intent off the queue, so a second call returns the next one
		// or null.
		return shadowOf(activity).getNextStartedActivity();
	}

	static ActivityController<LoginActivity> launch() {
		return Robolectric.buildActivity(LoginActivity.class).setup();
	}

	static void enterLogin(LoginActivity login, String email, String password) {
		((EditText) login.findViewById(R.id.editText1)).setText(email);
		((EditText) login.findViewById(R.id.editText2)).setText(password);
		((Button) login.findViewById(R.id.loginButton)).performClick();
	}

	/** Logs in from the launcher and opens the screen that the login leads to. */
	static Intent loginFromLauncher(String email, String password) throws InterruptedException {
		final LoginActivity login = launch().get();
		enterLogin(login, email, password);
		final Intent[] next = new Intent[1];
		// The array keeps the intent the lambda saw, because a second nextStarted call would no
		// longer return it.
		waitFor(() -> (next[0] = nextStarted(login)) != null);
		assertNotNull(next[0]);
		return next[0];
	}

	static MessageActivity loginToMessages() throws InterruptedException {
		// Uses the ANNA account, whose login LoginTest shows leads straight to MessageActivity.
		return start(MessageActivity.class, loginFromLauncher(ANNA, ANNA_PASSWORD));
	}
}
