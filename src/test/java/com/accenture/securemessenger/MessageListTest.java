/*
 * Exercises the message list reached after login. It covers ordering, row clicks, the
 * pull-to-refresh gesture and menu refresh, filtering on the search screen, logout confirmation,
 * and push and registration intents handled by C2DMReceiver. Tests that add a message to the
 * server before a refresh expect six rows, one more than after login, and seven after a second
 * one.
 */
package com.accenture.securemessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.accenture.securemessenger.datamodel.Cache;
import com.accenture.securemessenger.datamodel.Message;
import com.accenture.securemessenger.datamodel.Session;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MessageListTest extends AppTestBase {

	private static String firstName(MessageActivity list) {
		// Adapter item 0 is the newest message, since the list is sorted newest first.
		return ((Message) list.getListAdapter().getItem(0)).getMessageName();
	}

	private static String headerText(MessageActivity list) {
		// The header view with id text shows the pull-to-refresh state.
		return ((TextView) list.getListView().findViewById(R.id.text)).getText().toString();
	}

	private static void touch(ListView view, int action, float y) {
		long now = SystemClock.uptimeMillis();
		// Only y varies and x stays at 10, so a down at 5 followed by a move to 900 forms a long
		// downward drag.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, y, 0));
	}

	@Test
	public void messagesComeNewestFirstAndATapOpensOne() throws Exception {
		MessageActivity list = loginToMessages();
		List<Message> shown = Session.getInstance().getLoggedInUser().getMessages();
		assertEquals("Safety briefing", shown.get(0).getMessageName());
		for (int i = 1; i < shown.size(); i++) {
			// Strict ordering: two messages with equal creation dates would fail this check.
			assertTrue(shown.get(i - 1).getDateCreated().after(shown.get(i).getDateCreated()));
		}
		ListView rows = list.getListView();
		assertEquals("Already Responded", ((TextView) rows.getAdapter().getView(5, null, rows)
				.findViewById(R.id.respondBy)).getText().toString());

		// Position 1 opens adapter item 0 because the list view puts its header at position 0.
		rows.performItemClick(rows.getChildAt(1), 1, 1);
		assertEquals("Safety briefing", Session.getInstance().getCurrentMessage().getMessageName());
		assertEquals(MessageDetailActivity.class.getName(), nextStarted(list).getComponent().getClassName());
	}

	@Test
	public void pullingTheListDownFetchesNewMessages() throws Exception {
		final MessageActivity list = loginToMessages();
		server.addMessage(ANNA, "Canteen menu", "<p>Soup of the day</p>");

		touch(list.getListView(), MotionEvent.ACTION_DOWN, 5);
		touch(list.getListView(), MotionEvent.ACTION_MOVE, 900);
		// A drag long enough turns the header into the release prompt, and lifting the finger
		// starts loading.
		assertEquals("Release to refresh…", headerText(list));
		touch(list.getListView(), MotionEvent.ACTION_UP, 900);
		assertEquals("Loading…", headerText(list));

		// The count rises before the list is sorted: wait for the new message on top and the
		// refresh finished.
		waitFor(() -> firstName(list).equals("Canteen menu") && headerText(list).equals("Pull to refresh…"));
		assertEquals(6, list.getListAdapter().getCount());
	}

	@Test
	public void menuRefreshFetchesNewMessages() throws Exception {
		final MessageActivity list = loginToMessages();
		server.addMessage(ANNA, "Canteen menu", "<p>Soup of the day</p>");
		// The menu item fetches the same way without the gesture.
		shadowOf(list).clickMenuItem(R.id.refresh);
		waitFor(() -> firstName(list).equals("Canteen menu"));
		assertEquals(6, list.getListAdapter().getCount());
	}

	@Test
	public void searchFiltersByTabAndClears() throws Exception {
		MessageActivity list = loginToMessages();
		shadowOf(list).clickMenuItem(R.id.search);
		// The search screen is built from the intent the menu item started.
		SearchActivity search = start(SearchActivity.class, nextStarted(list));
		EditText text = (EditText) search.findViewById(R.id.searchText);

		text.setText("Tour");
		assertEquals(2, search.getListAdapter().getCount());
		// The subject tab narrows "Tour" to the one message with it in its name, and the message
		// tab below brings back both matches.
		search.findViewById(R.id.subjectButton).performClick();
		assertEquals(1, search.getListAdapter().getCount());
		assertEquals("Site tour", ((Message) search.getListAdapter().getItem(0)).getMessageName());
		search.findViewById(R.id.messageButton).performClick();
		assertEquals(2, search.getListAdapter().getCount());
		text.setText("town hall");
		assertEquals(1, search.getListAdapter().getCount());

		search.findViewById(R.id.allButton).performClick();
		ListView rows = search.getListView();
		// Position 1 opens the one remaining match.
		rows.performItemClick(null, 1, 1);
		assertEquals("Town hall recording", Session.getInstance().getCurrentMessage().getMessageName());
		assertEquals(MessageDetailActivity.class.getName(), nextStarted(search).getComponent().getClassName());

		search.findViewById(R.id.clearButton).performClick();
		assertEquals("", text.getText().toString());
		// Clearing empties both the field and the results; an empty query lists nothing.
		assertEquals(0, search.getListAdapter().getCount());
	}

	@Test
	public void logoutAsksFirstFromTheMenuAndTheBackKey() throws Exception {
		MessageActivity list = loginToMessages();
		shadowOf(list).clickMenuItem(R.id.logout);
		// Declining keeps the session and the screen.
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(Session.getInstance().isAuthenticated());
		assertFalse(list.isFinishing());

		list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The back key, down then up, asks the same question rather than leaving at once.
		list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(list.isFinishing());
		// Confirming logs out, finishes the list, and starts the login screen.
		answer(AlertDialog.BUTTON_POSITIVE);
		assertFalse(Session.getInstance().isAuthenticated());
		assertTrue(list.isFinishing());
		assertEquals(LoginActivity.class.getName(), nextStarted(list).getComponent().getClassName());
	}

	@Test
	public void pushWhileLoggedInNotifiesAndRefreshesTheList() throws Exception {
		final MessageActivity list = loginToMessages();
		server.addMessage(ANNA, "Canteen menu", "<p>Soup of the day</p>");
		// The payload's text after "PushMessage:" becomes the notification text.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("payload", "PushMessage:Canteen menu");
		// startCommand hands the intent to the IntentService, which handles it off the main
		// thread.
		Robolectric.buildService(C2DMReceiver.class, push).create().startCommand(0, 1);

		waitFor(() -> list.getListAdapter().getCount() == 6);
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notice = shadowOf(manager).getNotification(C2DMReceiver.notificationID);
		assertEquals("Canteen menu", shadowOf(notice).getContentText().toString());

		server.addMessage(ANNA, "Parking", "<p>Level 2 is closed</p>");
		// An intent without a payload gives the generic text. The same notification id is reused,
		// so it replaces the first notice.
		Intent bare = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "push");
		Robolectric.buildService(C2DMReceiver.class, bare).create().startCommand(0, 1);
		waitFor(() -> list.getListAdapter().getCount() == 7);
		notice = shadowOf(manager).getNotification(C2DMReceiver.notificationID);
		assertEquals("You have received a new message", shadowOf(notice).getContentText().toString());
	}

	@Test
	public void registrationReachesTheServerAndTheCache() throws Exception {
		loginToMessages();
		final Application app = RuntimeEnvironment.getApplication();
		final Intent[] register = new Intent[1];
		// A one-element array lets the lambda keep the started intent for the checks below.
		waitFor(() -> (register[0] = shadowOf(app).getNextStartedService()) != null);
		assertEquals("com.google.android.c2dm.intent.REGISTER", register[0].getAction());

		Intent registration = new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "device-42");
		Robolectric.buildService(C2DMReceiver.class, registration).create().startCommand(0, 1);
		// The registration id is sent to the server for the test user and also stored in the
		// cache.
		waitFor(() -> "device-42".equals(server.getToken(ANNA)));
		assertEquals("device-42", Cache.getRegistrationID());
	}
}
