/*
 * Broadcast receiver that, on every broadcast it receives, logs out the session's user if one is
 * logged in and otherwise only writes a log line. It keeps no state of its own and does all its
 * work through the Session singleton.
 */
package com.accenture.securemessenger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.accenture.securemessenger.datamodel.Session;

public class DeviceShutDownHandler extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if(Session.getInstance().getLoggedInUser()!=null){
		Log.i("ShutDown Handler", "............................... Secure Messenger ==> Logging out.......................................................");
			Session.getInstance().logout();
		}
		else
			Log.i("ShutDown Handler", "................................... Secure Messenger ==> No User Logged In.................................................");
	}

}
