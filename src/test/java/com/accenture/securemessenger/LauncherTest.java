/*
 * Checks that the package's launch intent opens LoginActivity, and that the screen shows the app
 * title and preselects the server entry saved by AppTestBase.
 */
package com.accenture.securemessenger;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LauncherTest extends AppTestBase {

	@Test
	public void launcherStartsTheLoginScreen() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.accenture.securemessenger");
		assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());

		LoginActivity login = start(LoginActivity.class, launch);
		assertEquals("Secure Messenger", ((TextView) login.findViewById(R.id.titletext)).getText().toString());
		// The expected name is the one useServer saved at position 2.
		assertEquals("Stand-in", ((Spinner) login.findViewById(R.id.serverSelection)).getSelectedItem());
	}
}
