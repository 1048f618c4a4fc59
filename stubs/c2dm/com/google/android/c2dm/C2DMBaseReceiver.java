/*
 * Stand-in for the push client library (com.google.android.c2dm), which no package registry
 * serves. Only what the app calls is here; the push service itself is not rebuilt.
 */
package com.google.android.c2dm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Takes the push service's intents: a registration result goes to onRegistered or onError, a
 * message to onMessage.
 */
public abstract class C2DMBaseReceiver extends IntentService {
	public static final String REGISTRATION_CALLBACK_INTENT = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String C2DM_INTENT = "com.google.android.c2dm.intent.RECEIVE";

	public C2DMBaseReceiver(String senderId) {
		super(senderId);
	}

	protected abstract void onMessage(Context context, Intent intent);

	public abstract void onError(Context context, String errorId);

	public abstract void onRegistered(Context context, String registrationId) throws Exception;

	@Override
	protected void onHandleIntent(Intent intent) {
		if (REGISTRATION_CALLBACK_INTENT.equals(intent.getAction())) {
			String registrationId = intent.getStringExtra("registration_id");
			if (registrationId != null) {
				try {
					onRegistered(this, registrationId);
				} catch (Exception e) {
					Log.e("C2DM", "Registration failed", e);
				}
			} else {
				onError(this, intent.getStringExtra("error"));
			}
		} else if (C2DM_INTENT.equals(intent.getAction())) {
			onMessage(this, intent);
		}
	}
}
