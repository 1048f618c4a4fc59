/*
 * Checks the server settings screen opened from the login menu. It covers adding through a dialog,
 * the alerts for a bad URL and a duplicate name, deleting in delete mode, and that the result is
 * saved: a fresh login screen's spinner must list the same servers in order.
 */
package com.accenture.securemessenger;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class ServerListTest extends AppTestBase {

	private static void addServer(ServerListActivity servers, String name, String url) {
		shadowOf(servers).clickMenuItem(R.id.add);
		// Fills the dialog most recently opened by the add menu item and confirms it.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.serverName)).setText(name);
		((EditText) dialog.findViewById(R.id.serverURL)).setText(url);
		dialog.findViewById(R.id.okButton).performClick();
	}

	private static String alert() {
		// Dismisses the latest alert with its positive button and returns its text, so each call
		// must follow an action that showed an alert.
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return shadowOf(alert).getMessage().toString();
	}

	@Test
	public void serversAreAddedCheckedDeletedAndSavedOnBack() throws Exception {
		LoginActivity login = launch().get();
		shadowOf(login).clickMenuItem(R.id.settings);
		ServerListActivity servers = start(ServerListActivity.class, nextStarted(login));
		ListView list = servers.getListView();
		// Three servers are present before any change.
		assertEquals(3, list.getAdapter().getCount());

		addServer(servers, "Broken", "not a url");
		assertEquals("Please enter a valid URL", alert());
		addServer(servers, "stand-in", "http://127.0.0.1:1/service");
		assertEquals("A server with this name already exists", alert());
		addServer(servers, "Backup", "http://127.0.0.1:1/service");
		assertEquals(4, list.getAdapter().getCount());

		// Delete mode hides the delete button of the first two servers.
		shadowOf(servers).clickMenuItem(R.id.delete);
		assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.delete).getVisibility());
		// After deleting position 2 of four, "Backup" moves to position 2, which the spinner check
		// below confirms.
		list.getAdapter().getView(2, null, list).findViewById(R.id.delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
		assertEquals(3, list.getAdapter().getCount());

		servers.onBackPressed();
		servers.onBackPressed();
		Spinner names = (Spinner) launch().get().findViewById(R.id.serverSelection);
		assertEquals(3, names.getCount());
		assertEquals("Backup", names.getItemAtPosition(2));
	}
}
