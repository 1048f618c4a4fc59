/*
 * Runs the login screen. onCreate ties Cache and the Session to this activity, records the app
 * version and prefills a remembered email. onResume rebuilds the server spinner from Cache and
 * points RestServicePool.URL at the chosen entry. A click checks the email and password locally;
 * attemptLogin then shows a wait dialog and starts ProgressLoginThread, which is handed a Handler
 * and its callback. The callback picks the next screen or notice from the result code and the
 * logged-in User. Branding, when needed, is fetched before ChangePasswordActivity.attemptDownload
 * starts the message download.
 */
package com.accenture.securemessenger;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.accenture.securemessenger.datamodel.Cache;
import com.accenture.securemessenger.datamodel.ServerDetails;
import com.accenture.securemessenger.datamodel.Session;
import com.accenture.securemessenger.datamodel.User;
import com.accenture.securemessenger.webservice.RestServicePool;

import java.util.ArrayList;

/**
 * The app's start: the server choice, email, password and the "remember email" box. A first
 * login goes on to ChangePasswordActivity; any other gets branding if needed, then the messages,
 * then MessageActivity.
 */
public class LoginActivity extends Activity implements View.OnClickListener {

	private EditText emailField;
	private EditText passwordField;
	private CheckBox saveEmailBox;
	private Spinner serverSelection;
	/**
	 * Kept in step with the spinner's adapter: spinner position i is servers.get(i), which the
	 * selection listener relies on when it reads a URL.
	 */
	private ArrayList<ServerDetails> servers;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("Login", "Created");

		// The session's files, timers and logout screen use this activity as their context.
		Cache.setContext(this);
		Session.getInstance().setContext(this);
		// A missing package info is only logged, so the screen still opens without a version being
		// set here.
		try {
			AppUtilities.setVersion(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (NameNotFoundException e) {
			Log.e("Login", "No version", e);
		}

		// requestWindowFeature must run before setContentView and setFeatureInt after it, or the
		// custom title layout is not applied.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.main);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		((TextView) findViewById(R.id.titletext)).setText(R.string.app_name);

		emailField = (EditText) findViewById(R.id.editText1);
		passwordField = (EditText) findViewById(R.id.editText2);
		saveEmailBox = (CheckBox) findViewById(R.id.checkBox1);
		serverSelection = (Spinner) findViewById(R.id.serverSelection);
		((Button) findViewById(R.id.loginButton)).setOnClickListener(this);

		// Nothing is prefilled until an email preference has been saved.
		try {
			if (Cache.getEmailPreference()) {
				saveEmailBox.setChecked(true);
				emailField.setText(Cache.getLastUsersEmail());
			}
		} catch (Exception e) {
			Log.i("Login", "No saved email");
		}

		// An intent carrying Expired=true, as LoginTest.expiredSessionIsTold builds, shows the
		// expiry notice over the empty form; without the extra the default false shows nothing.
		if (getIntent().getBooleanExtra("Expired", false)) {
			showDialog(getString(R.string.logindialog_session_expired));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// ServerListActivity may have changed the list.
		setupServerSelection();
		AppUtilities.setApplicationInBackground(false);
	}

	/**
	 * Loads the saved server list. On first run it seeds the two built-in servers and saves them
	 * so later loads find a list. The spinner shows the names in list order, and the chosen
	 * entry's URL becomes RestServicePool.URL both now and on every later selection.
	 */
	private void setupServerSelection() {
		servers = Cache.getServerList();
		if (servers == null) {
			servers = new ArrayList<ServerDetails>();
			servers.add(new ServerDetails(getString(R.string.server_one_name), getString(R.string.server_one_url)));
			servers.add(new ServerDetails(getString(R.string.server_two_name), getString(R.string.server_two_url)));
			Cache.saveServerList(servers);
		}
		ArrayList<String> names = new ArrayList<String>();
		for (ServerDetails server : servers) {
			names.add(server.getServerName());
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, names);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		serverSelection.setAdapter(adapter);

		// A deleted server can leave the saved position past the end of the list.
		int pos = Cache.getServerPos() < servers.size() ? Cache.getServerPos() : 0;
		// Example: a saved position of 2 with a two-entry list gives 2 < 2 false, so entry 0 is
		// shown and its URL used.
		serverSelection.setSelection(pos);
		// The listener is attached only after setSelection, so this line is what sets the address
		// for the restored position without waiting for a selection event.
		RestServicePool.URL = servers.get(pos).getServerURL();

		// Each selection saves both the position and the URL, so the next onResume restores the
		// same entry; LoginTest.choosingAServerSetsTheAddress checks both.
		serverSelection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Cache.saveServerPos(position);
				Cache.saveServerURL(servers.get(position).getServerURL());
				RestServicePool.URL = servers.get(position).getServerURL();
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.login_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.settings) {
			startActivity(new Intent(this, ServerListActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View view) {
		// The email is trimmed but the password is taken as typed, so leading or trailing spaces
		// count as part of the password.
		String email = emailField.getText().toString().trim();
		String password = passwordField.getText().toString();

		// Refused input is never sent.
		if (!AppUtilities.isEmailFormatValid(email)) {
			Toast.makeText(this, R.string.login_incorrect_email, Toast.LENGTH_SHORT).show();
		} else if (password.equals("")) {
			Toast.makeText(this, R.string.login_incorrect_password, Toast.LENGTH_SHORT).show();
		} else {
			attemptLogin(email, password);
		}
	}

	/**
	 * Records the remember-email choice on the Session before sending. It then shows a wait dialog
	 * the user cannot cancel and starts ProgressLoginThread with the credentials, the app version,
	 * a Handler and its callback. The dialog stays up until the callback runs.
	 */
	private void attemptLogin(String email, String password) {
		Session.getInstance().setSaveEmail(saveEmailBox.isChecked());

		final Dialog dialog = new Dialog(this, R.style.SK_Dialog);
		dialog.setContentView(R.layout.login_dialog);
		dialog.setTitle(R.string.logindialog_title);
		dialog.setCancelable(false);
		((TextView) dialog.findViewById(R.id.login_text)).setText(R.string.logindialog_wait);
		dialog.show();

		final Handler.Callback callback = new Handler.Callback() {

			// Handles one login result. The wait dialog is dismissed first so the next dialog or
			// screen is not covered. Returning false lets the Handler's own handleMessage run too,
			// which for a plain Handler does nothing.
			public boolean handleMessage(Message msg) {

				dialog.dismiss();
				Log.i("Login", "msg = " + msg.what);

				// -1: no connection or the timeout, -2: the login failed (no user came back),
				// 1001-1003: refused.
				switch (msg.what) {
				// Success with an inactive user means a new password must be set first. An active
				// user fetches branding only when it has its own and AppUtilities still needs it;
				// otherwise the message download starts at once.
				case 0:
					User user = Session.getInstance().getLoggedInUser();
					if (!user.isActive()) {
						startActivity(new Intent(LoginActivity.this, ChangePasswordActivity.class));
						// Closes this screen behind ChangePasswordActivity; back from there logs
						// out and opens a fresh LoginActivity, as ChangePasswordTest.backLogsOut
						// checks.
						finish();
					} else if (user.isOwnBranding() && AppUtilities.doesNeedBranding()) {
						downloadBranding();
					} else {
						ChangePasswordActivity.attemptDownload(LoginActivity.this);
					}
					break;
				case -1:
					showDialog(getString(R.string.logindialog_failedconnection));
					break;
				case -2:
					showDialog(getString(R.string.logindialog_faileduser));
					break;
				// The remaining attempts are appended only when arg1 is not negative. LoginTest
				// expects 'Attempts left: 2', then 1, before the third wrong try locks the
				// account.
				case AppUtilities.INVALID_PASSWORD:
					String text = getString(R.string.logindialog_failedpassword);
					if (msg.arg1 >= 0) {
						text = text + " " + getString(R.string.logindialog_failedattemptleft, msg.arg1);
					}
					showDialog(text);
					break;
				case AppUtilities.INVALID_USERNAME:
					showDialog(getString(R.string.logindialog_failedusername));
					break;
				// arg1 carries the wait the lock notice shows, 15 in LoginTest's 'Try again after
				// 15 minutes.'.
				case AppUtilities.ACCOUNT_LOCKED:
					showDialog(getString(R.string.logindialog_tryafter, msg.arg1));
					break;
				// Any other code only closes the wait dialog, with no notice and no screen change.
				default:
					break;
				}

				// Reached for every result code, success included, after the screen change or
				// notice has been started.
				ProgressLoginThread.kill();
				return false;
			}
		};

		// Created on the UI thread that runs onClick, so messages sent through it are handled on
		// that thread.
		Handler handler = new Handler(callback);
		ProgressLoginThread.getInstance(email, password, AppUtilities.getVesion(), handler, callback).start();
	}

	/**
	 * A one-button notice that back and outside taps cannot dismiss; the button only closes it. It
	 * takes a String, so it does not clash with Activity's showDialog(int).
	 */
	private void showDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(R.string.logindialog_failedcancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		builder.create().show();
	}

	/**
	 * Shows a wait dialog that cannot be cancelled while the Session fetches branding sized by
	 * ChangePasswordActivity.brandingSize. Both outcomes close the dialog and go on to
	 * attemptDownload, so a branding result never ends the login.
	 */
	private void downloadBranding() {
		final Dialog dialog = new Dialog(this, R.style.SK_Dialog);
		dialog.setContentView(R.layout.login_dialog);
		dialog.setTitle("Downloading Branding");
		dialog.setCancelable(false);
		((TextView) dialog.findViewById(R.id.login_text)).setText(R.string.logindialog_wait);
		dialog.show();

		Runnable onComplete = new Runnable() {
			public void run() {
				dialog.dismiss();
				ChangePasswordActivity.attemptDownload(LoginActivity.this);
			}
		};

		// Without branding the messages are still downloaded.
		Runnable onFail = new Runnable() {
			public void run() {
				// Both branding flags are cleared before continuing;
				// ChangePasswordTest.failedBrandingStillLeadsToTheMessages checks that the user's
				// ownBranding is false afterwards.
				Cache.saveNeedsBranding(false);
				Session.getInstance().getLoggedInUser().setOwnBranding(false);
				dialog.dismiss();
				ChangePasswordActivity.attemptDownload(LoginActivity.this);
			}
		};

		Session.getInstance().downloadBranding(ChangePasswordActivity.brandingSize(this), onComplete, onFail);
	}
}
