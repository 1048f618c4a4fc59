/*
 * Runs no checks. It resolves the app's launch intent, builds the login screen under Robolectric,
 * and prints its title, the server spinner entries with the selected one starred, the
 * RestServicePool URL, the two field hints, and the checkbox and button labels. It only fails if
 * the screen cannot be built or a view is missing.
 */
package com.accenture.securemessenger;

import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.accenture.securemessenger.webservice.RestServicePool;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start, outside the test run: runs the launcher activity under Robolectric against
 * the stand-in server and prints what the login screen shows.
 */
public class StartApp extends AppTestBase {

	@Test
	public void start() throws Exception {
		// The printed class name is whatever the manifest marks as launcher, while the screen
		// built below is always LoginActivity.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		LoginActivity login = start(LoginActivity.class, launch);
		Spinner servers = (Spinner) login.findViewById(R.id.serverSelection);

		System.out.println("== " + launch.getComponent().getClassName() + " ==");
		System.out.println("Title:    " + ((TextView) login.findViewById(R.id.titletext)).getText());
		for (int i = 0; i < servers.getCount(); i++) {
			System.out.println((i == servers.getSelectedItemPosition() ? "Server: * " : "Server:   ") + servers.getItemAtPosition(i));
		}
		System.out.println("Calls:    " + RestServicePool.URL);
		System.out.println("Field:    " + ((EditText) login.findViewById(R.id.editText1)).getHint());
		System.out.println("Field:    " + ((EditText) login.findViewById(R.id.editText2)).getHint());
		System.out.println("Box:      " + ((CheckBox) login.findViewById(R.id.checkBox1)).getText());
		System.out.println("Button:   " + ((Button) login.findViewById(R.id.loginButton)).getText());
	}
}
