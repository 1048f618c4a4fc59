/*
 * Stand-in for the push client library (com.google.android.c2dm), which no package registry
 * serves. Only what the app calls is here; the push service itself is not rebuilt.
 */
package com.google.android.c2dm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Asks the push service for a registration id; the answer comes back as a REGISTRATION intent.
 */
public class C2DMessaging {
	public static final String REQUEST_REGISTRATION_INTENT = "com.google.android.c2dm.intent.REGISTER";
	/** The package of the push service, which takes the request. */
	public static final String PUSH_SERVICE_PACKAGE = "com.google.android.gsf";

	public static void register(Context context, String sender) {
		Intent registrationIntent = new Intent(REQUEST_REGISTRATION_INTENT);
		registrationIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		registrationIntent.putExtra("sender", sender);
		registrationIntent.setPackage(PUSH_SERVICE_PACKAGE);
		context.startService(registrationIntent);
	}
}
