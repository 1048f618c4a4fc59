/*
 * Screen for setting a new password along with a security question answer; it needs a logged-in
 * user, since onCreate reads that user's security questions. Input is checked locally, then
 * ChangePasswordThread sends the request off the UI thread and answers through a Handler with a
 * code: -1 for a connection failure, -2 for any other error, 0 with a ChangePasswordResponse
 * otherwise. On success it fetches the user's branding first if needed, then hands off to
 * attemptDownload, which fetches messages and opens MessageActivity. Back logs out, and pause and
 * resume drive the background logout timer in AppUtilities.
 */
package com.accenture.securemessenger;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.accenture.securemessenger.datamodel.Branding;
import com.accenture.securemessenger.datamodel.Cache;
import com.accenture.securemessenger.datamodel.ChangePasswordResponse;
import com.accenture.securemessenger.datamodel.Session;

import java.io.File;
import java.util.regex.Pattern;

public class ChangePasswordActivity extends Activity implements View.OnClickListener {

	private EditText passwordField;
	private EditText confirmPasswordField;
	private EditText securityAnswerField;
	private Spinner securityQuestions;
	private Button changePasswordButton;
	private ChangePasswordThread changePasswordThread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("Change Password", "Created");

		// Must run before the findViewById calls below: it sets the content view and requests the
		// custom title feature, which Android only accepts before setContentView.
		setupActivityTitleBar();

		passwordField = (EditText) findViewById(R.id.password);
		confirmPasswordField = (EditText) findViewById(R.id.confirmPassword);
		securityAnswerField = (EditText) findViewById(R.id.securityQuestionAnswer);
		securityQuestions = (Spinner) findViewById(R.id.securityQuestions);
		changePasswordButton = (Button) findViewById(R.id.submitButton);

		// The order of the user's questions decides the ids computed in submitButtonPressed.
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this,
				R.layout.multiline_spinner_dropdown_item,
				Session.getInstance().getLoggedInUser().getSecurityQuestions());

		securityQuestions.setAdapter(spinnerAdapter);

		changePasswordButton.setOnClickListener(this);
	}

	@Override
	public void onBackPressed() {
		// Back ends the session and opens the login screen, then closes this one.
		super.onBackPressed();
		Session.getInstance().logout();
		Intent i = new Intent(this, LoginActivity.class);
		startActivity(i);
		finish();
	}

	private void setupActivityTitleBar() {
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.change_password);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title);

		// The title bar image is read from the branding store and set as the header background
		// only when branding is flagged.
		if (Cache.getNeedsBranding()) {
			RelativeLayout title = (RelativeLayout) findViewById(R.id.header);
			Bitmap myBitmap = BitmapFactory.decodeFile(AppUtilities
					.getBrandingStore().getAbsolutePath()
					+ File.separator + Branding.TITLE_BAR);

			BitmapDrawable bmd = new BitmapDrawable(myBitmap);
			title.setBackgroundDrawable(bmd);
		}

		TextView mainTitle = (TextView) findViewById(R.id.titletext);
		mainTitle.setText(R.string.change_password);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.submitButton:

			submitButtonPressed();
			break;

		default:
			break;
		}
	}

	private void submitButtonPressed() {
		String password = passwordField.getText().toString();
		String confirmPassword = confirmPasswordField.getText().toString();
		// Spinner positions start at 0 and question ids at 1, so the first question gives id 1.
		int securityQuestionId = securityQuestions.getSelectedItemPosition() + 1;
		String securityQuestionAnswer = securityAnswerField.getText()
				.toString();

		// Checks run in order and only the first failure is shown. A pattern failure or a mismatch
		// also clears all three fields.
		if (password == null || password.equals("")) {
			Toast.makeText(this, R.string.password_empty, Toast.LENGTH_SHORT)
					.show();
		} else if (confirmPassword == null || confirmPassword.equals("")) {
			Toast.makeText(this, R.string.confirmpassword_empty,
					Toast.LENGTH_SHORT).show();
		} else if (!Pattern.matches("((?=.*\\d)(?=.*[a-z])(?=.*[A-Z]).{8,25})",
				password)) {
			// Reached unless the password has 8 to 25 characters with a digit, a lowercase and an
			// uppercase letter. For example "Passw0rd" passes, while "password1" lands here for
			// lack of an uppercase letter.
			Toast.makeText(this, R.string.pattern_misatch, Toast.LENGTH_LONG)
					.show();
			passwordField.setText("");
			confirmPasswordField.setText("");
			securityAnswerField.setText("");
		} else if (securityQuestionAnswer == null
				|| securityQuestionAnswer.equals("")) {
			Toast.makeText(this, R.string.securityanswer_empty,
					Toast.LENGTH_LONG).show();
		} else if (password.equals(confirmPassword)) {
			// The answer is only checked for being non-empty before the request is sent.
			attemptChnagePassword(password, securityQuestionId,
					securityQuestionAnswer);
		} else {
			Toast.makeText(this, R.string.password_changepassword_mismatch,
					Toast.LENGTH_SHORT).show();
			passwordField.setText("");
			confirmPasswordField.setText("");
			securityAnswerField.setText("");
		}
	}

	private void attemptChnagePassword(String password,
			int securityQuestionId, String securityQuestionAnswer) {

		// A non-cancelable wait dialog, dismissed first in the callback whatever the outcome.
		final Dialog dialog = new Dialog(this, R.style.SK_Dialog);
		dialog.setContentView(R.layout.login_dialog);
		dialog.setTitle(R.string.changepassworddialog_title);
		dialog.setCancelable(false);
		((TextView) dialog.findViewById(R.id.login_text))
				.setText(R.string.logindialog_wait);

		dialog.show();

		final Handler.Callback callback = new Handler.Callback() {

			public boolean handleMessage(Message msg) {

				dialog.dismiss();
				Log.i("Login", "msg = " + msg.what);

				// Code -1 comes from an IOException in the thread.
				if (msg.what == -1) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							ChangePasswordActivity.this);
					builder.setMessage(R.string.changepassword_failedconnection)
							.setCancelable(false)
							.setPositiveButton(
									R.string.logindialog_failedcancel,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.cancel();
										}
									});
					AlertDialog alert = builder.create();
					alert.show();
				} else if (msg.what == -2) // Malformed data from server
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(
							ChangePasswordActivity.this);
					builder.setMessage(R.string.changepassworddialog_invaliddata)
							.setCancelable(false)
							.setPositiveButton(
									R.string.logindialog_failedcancel,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.cancel();
										}
									});
					AlertDialog alert = builder.create();
					alert.show();
				} else {
					// Code 0 carries the server response in obj. Status 200 counts as success, and
					// any other status shows the response's error messages.
					ChangePasswordResponse res = (ChangePasswordResponse) msg.obj;

					if (res.getStatus() == 200) // Successfull change password
					{

						Toast.makeText(ChangePasswordActivity.this,
								R.string.passwordchange_successful,
								Toast.LENGTH_LONG).show();

						// Branding is fetched first only for users with their own branding whose
						// logo and title bar files are both absent. Either way the flow ends in
						// attemptDownload.
						if (Session.getInstance().getLoggedInUser()
								.isOwnBranding()
								&& AppUtilities.doesNeedBranding()) { // User has own
							// branding, and not downloaded!
							downloadBranding();
						} else {
							attemptDownload(ChangePasswordActivity.this);
						}
					} else {

						AlertDialog.Builder builder = new AlertDialog.Builder(
								ChangePasswordActivity.this);
						builder.setMessage(res.getErrorMessages())
								.setCancelable(false)
								.setPositiveButton(
										R.string.logindialog_failedcancel,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.cancel();
											}
										});
						AlertDialog alert = builder.create();
						alert.show();

					}

				}

				// Cancels this request's timeout timer and pending messages once any result has
				// been handled.
				ChangePasswordThread.kill();

				return false;
			}

		};

		// Created on the UI thread, so the callback runs there although the thread sends from its
		// own.
		Handler handler = new Handler(callback);

		// getInstance interrupts any earlier request still running, so only this one reports back;
		// it does not start the thread itself.
		changePasswordThread = ChangePasswordThread.getInstance(Session
				.getInstance().getAuthId(), password, securityQuestionId,
				securityQuestionAnswer, handler, callback);
		changePasswordThread.start();

	}

	private void downloadBranding() {

		final Dialog dialog = new Dialog(this, R.style.SK_Dialog);
		dialog.setContentView(R.layout.login_dialog);
		dialog.setTitle("Downloading Branding");
		dialog.setCancelable(false);
		((TextView) dialog.findViewById(R.id.login_text))
				.setText(R.string.logindialog_wait);

		dialog.show();

		Runnable onComplete = new Runnable() {
			public void run() {
				dialog.dismiss();
				ImageView i = (ImageView) findViewById(R.id.imageView1);
				Bitmap myBitmap = BitmapFactory.decodeFile(AppUtilities
						.getBrandingStore().getAbsolutePath()
						+ File.separator + Branding.LOGO);
				i.setImageBitmap(myBitmap);

				// The branded button loses its default background and gets 10 pixels of padding on
				// each side.
				changePasswordButton.setBackgroundDrawable(null);

				changePasswordButton.setPadding(10, 10, 10, 10);

				// After the logo is shown, the flow goes on as on the unbranded path.
				attemptDownload(ChangePasswordActivity.this);

			}
		};

		Runnable onFail = new Runnable() {
			public void run() {
				// Clears both branding flags so later screens do not try to load files that were
				// never downloaded, then goes on to those screens.
				Cache.saveNeedsBranding(false);
				Session.getInstance().getLoggedInUser().setOwnBranding(false);
				dialog.dismiss();
				attemptDownload(ChangePasswordActivity.this);
			}
		};

		// The size code picks the image variant for this screen's density.
		Session.getInstance().downloadBranding(brandingSize(this), onComplete, onFail);
	}

	/**
	 * The branding image size for the screen's density.
	 */
	static String brandingSize(Activity activity) {
		// Densities from low to medium (120 to 160 dpi) give "s", and above medium up to high
		// (240) give "m". Anything else, including values below low, gives "l", so 240 gives "m"
		// and 320 gives "l".
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int density = metrics.densityDpi;
		String size;

		if (density >= DisplayMetrics.DENSITY_LOW
				&& density <= DisplayMetrics.DENSITY_MEDIUM)
			size = "s"; // small icons
		else if (density > DisplayMetrics.DENSITY_MEDIUM
				&& density <= DisplayMetrics.DENSITY_HIGH)
			size = "m";
		else
			size = "l";

		return size;
	}

	/**
	 * Also used by LoginActivity, whose active users take the same path after login.
	 */
	static void attemptDownload(final Activity activity) {
		// Must be called on a thread with a Looper, in practice the UI thread, since the Handler
		// below binds to it.
		final Dialog downloadDialog = new Dialog(activity, R.style.SK_Dialog);
		downloadDialog.setContentView(R.layout.login_dialog);
		downloadDialog.setTitle(R.string.downloaddialog_title);
		downloadDialog.setCancelable(false);
		((TextView) downloadDialog.findViewById(R.id.login_text))
				.setText(R.string.logindialog_wait);

		downloadDialog.show();

		Handler handler = new Handler(new Handler.Callback() {
			public boolean handleMessage(Message message) {

				// Any message from the download thread, whatever its code, counts as finished: the
				// dialog closes, MessageActivity opens and the calling screen is closed.
				downloadDialog.dismiss();

				Intent i = new Intent(activity,
						MessageActivity.class);
				activity.startActivity(i);
				activity.finish();

				// The downloaded messages go to the encrypted store; its progress needs no screen.
				new ProgressSaveThread(new Handler(Looper.getMainLooper())).start();

				// C2DM registration runs on its own thread so the handler returns at once, and a
				// failure is only logged.
				Thread t = new Thread() {
					public void run() {
						try {
							Session.getInstance().registerC2DM();
						} catch (Exception e) {
							Log.e("Error", e.getMessage(), e);
						}
					}
				};
				t.start();

				return false;
			}
		});

		ProgressDownloadThread t = new ProgressDownloadThread(handler);
		// A daemon, so the download does not keep the process alive.
		t.setDaemon(true);
		t.startDownloadingAllMessages();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Replaces any pending logout with a task that will find the flag false.
		AppUtilities.setApplicationInBackground(false);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Starts the countdown to logout while this screen is hidden.
		AppUtilities.setApplicationInBackground(true);
	}

}
