/*
 * Runs one change-password request through the session off the UI thread and reports the result to
 * a Handler as a message code. Only one request is kept: getInstance interrupts a still-running
 * earlier instance and replaces it. The handler, callback, timeout task and timer are static, so
 * they belong to the newest request. Each run schedules a Timeout on a fresh Timer 35 seconds out,
 * and kill cancels it along with pending messages; callers get the thread from getInstance and
 * then call start.
 */
package com.accenture.securemessenger;

import android.os.Handler;
import android.util.Log;

import com.accenture.securemessenger.datamodel.ChangePasswordResponse;
import com.accenture.securemessenger.datamodel.Session;

import java.io.IOException;
import java.util.Timer;

public class ChangePasswordThread extends Thread {

	String authId, password, securityQuestionAnswer;
	int securityQuestionId;
	static Handler handler;
	static Handler.Callback callback;
	private long timeLimit = 35000; //35s
	private static ChangePasswordThread instance;
	public static Timeout timeout;
	private static Timer timer;
	
	private ChangePasswordThread(String authId, String password, int securityQuestionId, String securityQuestionAnswer, Handler handler, Handler.Callback callback)
	{
		this.authId = authId;
		this.password = password;
		this.securityQuestionId = securityQuestionId;
		this.securityQuestionAnswer = securityQuestionAnswer;
		// Overwrites the shared handler and callback, so from here on every instance reports to
		// this caller.
		ChangePasswordThread.handler = handler;
		ChangePasswordThread.callback = callback;
	}
	
	public static synchronized ChangePasswordThread getInstance(String authId, String password, int securityQuestionId, String securityQuestionAnswer, Handler handler, Handler.Callback callback) {
		if (instance != null && instance.isAlive()) {
			instance.interrupt();
			instance = new ChangePasswordThread(authId, password, securityQuestionId, securityQuestionAnswer, handler, callback);
		} else {
			instance = new ChangePasswordThread(authId, password, securityQuestionId, securityQuestionAnswer, handler, callback);
		}
		// Clears the previous request's pending messages and timer before the new one starts.
		kill();
		// A daemon, so an unfinished request does not keep the process alive.
		instance.setDaemon(true);
		return instance;
	}
	
	public static void kill() {
		if (handler != null)
			handler.removeCallbacksAndMessages(callback);
		if (timeout != null)
			timeout.cancel();
		if (timer != null) {
			// purge after cancel drops the cancelled tasks from the timer's queue.
			timer.cancel();
			timer.purge();
		}
	}

	public void run() {
		// The Timeout is given the handler and this thread before it is scheduled.
		timeout = Timeout.getInstance();
		Timeout.handler = handler;
		Timeout.owner = this;
		timer = new Timer();
		Log.i("ChangePasswordThread", "timeout = " + timeout);
		Log.i("ChangePasswordThread", "timer = " + timer);
		timer.schedule(timeout, timeLimit);
		try {
			// Result codes sent to the handler: 0 with the response as obj, -1 on IOException, and
			// -2 on any other exception.
			ChangePasswordResponse res = Session.getInstance().changePassword(authId, password, securityQuestionId, securityQuestionAnswer);
			// Thread.interrupted also clears the flag. An interrupted, superseded thread reports
			// nothing, on success or failure, as the handler is now the newer request's.
			if (!Thread.interrupted())
				handler.sendMessage(handler.obtainMessage(0, res));
		} catch (IOException e) {
			e.printStackTrace();
			if (!Thread.interrupted())
				handler.sendMessage(handler.obtainMessage(-1));
		} catch (Exception e) { // Because it didn't return something awaited
			e.printStackTrace();
			if (!Thread.interrupted())
				handler.sendMessage(handler.obtainMessage(-2));
		}
	}
	
	public Object clone() {
		return null;
	}

}
