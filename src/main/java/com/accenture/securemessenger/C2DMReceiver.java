/*
 * Handles Google C2DM push events on top of the library's base receiver: the registration ID is
 * handed to the session, and each push becomes a system notification. When the user is logged in,
 * each push also sends an empty message to the shared static handler, so whichever screen set that
 * handler can react. The notification opens the message screen when logged in and the login screen
 * otherwise, and every push reuses one notification ID, so a new notice replaces the last one
 * instead of stacking.
 */
package com.accenture.securemessenger;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.accenture.securemessenger.datamodel.Session;
import com.google.android.c2dm.C2DMBaseReceiver;

public class C2DMReceiver extends C2DMBaseReceiver {
	public C2DMReceiver() {
		super("dummy@google.com");
	}

	@Override
	public void onRegistered(Context context, String registrationId)
			throws Exception {
		Log.e("C2DM", "Registration ID arrived:");
		Log.e("C2DM", registrationId);
		Session.getInstance().saveC2DMRegistrationID(registrationId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.e("C2DM", "Push Message Arrived:");
		Bundle extras = intent.getExtras();

		if (extras != null) {
			Log.e("C2DM", extras.toString());
			// A push without a payload reads as "null" and gets the general notice below.
			String extrasString = String.valueOf(extras.get("payload"));
			Log.e("C2DM", extrasString);
			try {

				// A payload such as "PushMessage:Hello" loses the 11-letter prefix plus one
				// separator character through substring(12), showing "Hello". A payload of exactly
				// "PushMessage" throws here and is only logged, so it gets no notification.
				if (extrasString.startsWith("PushMessage")) {
					createNotification(extrasString.substring(12));
					if(Session.getInstance().isAuthenticated()) {
						// If no screen has set the static handler, this throws and the catch below
						// logs it after the notification has already been posted.
						Message msg = handler.obtainMessage();
						handler.sendMessage(msg);
					}
				} else {
					createNotification("You have received a new message");
					if(Session.getInstance().isAuthenticated()) {
						Message msg = handler.obtainMessage();
						handler.sendMessage(msg);
					}
				}

			} catch (Exception e) {
				Log.e("C2DM","Error receiving push" + e.toString());
			}
		}
	}

	@Override
	public void onError(Context context, String errorId) {
		Log.e("C2DM", "Error occured!!!");
	}

	private void createNotification(String pushText) {
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		int icon = R.drawable.notificationicon;
		CharSequence tickerText = "New Message";
		long when = System.currentTimeMillis();

		Notification notification = new Notification(icon, tickerText, when);

		Context app = getApplicationContext();
		CharSequence notificationTitle = getString(R.string.app_name);
		CharSequence notificationText = pushText;

		// Default lights, auto-cancel so a tap clears it, and a sound from the app's raw resources
		// addressed through an android.resource URI.
		notification.defaults |= Notification.DEFAULT_LIGHTS;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		
		Uri soundUri = Uri.parse("android.resource://" + getPackageName()+"/" + R.raw.surelyknown);
		notification.sound = soundUri;

		Intent notificationIntent = null;
		//Check if we are logged in
		if(Session.getInstance().isAuthenticated()) {
			notificationIntent = new Intent(this, MessageActivity.class);
		} else { //We are not logged in
			notificationIntent = new Intent(this, LoginActivity.class);
		}
		
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);

		notification.setLatestEventInfo(app, notificationTitle,
				notificationText, contentIntent);

		mNotificationManager.notify(notificationID, notification);
	}

	/**
	 * Assigned from outside this class; onMessage only uses it while the session is authenticated.
	 */
	public  static Handler handler;
	public static int notificationID = 957740773;
}
