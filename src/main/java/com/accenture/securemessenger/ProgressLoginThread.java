/*
 * Runs a login on a daemon thread, keeping one current instance in a static field; each new
 * request interrupts the one still running. The handler, callback, timeout task and timer are
 * static and shared, so a newer request replaces them for any older thread. run picks the new or
 * old login by the session's version and arms a 35-second timeout. It reports to the handler: 0 on
 * success, -1 on connection and general errors, -2 on a NullPointerException, and AppUtilities
 * codes for bad credentials or a locked account.
 */
package com.accenture.securemessenger;

import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.util.Log;

import com.accenture.securemessenger.datamodel.Session;
import com.accenture.securemessenger.webservice.RestServicePool;

import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.Timer;

public class ProgressLoginThread extends Thread {

	private static ProgressLoginThread instance;
	static Handler handler;
	String username,password,version;
	static Callback callback;
	public static Timeout timeout;
	private static Timer timer;
	private long timeLimit = 35000L;

	private ProgressLoginThread(String username, String password,
			String version, Handler handler, Callback callback) {
		this.username = username;
		this.password = password;
		this.version = version;
		ProgressLoginThread.handler = handler;
		ProgressLoginThread.callback = callback;
	}


	/**
	 * Both branches build a new thread; a live previous one is only interrupted, and its own
	 * Thread.interrupted checks keep it from posting results. kill runs after the constructor has
	 * stored the new handler and callback, so it clears queued work on the new handler.
	 */
	public static synchronized ProgressLoginThread getInstance(
			String username, String password, String version, Handler handler,
			Callback callback) {
		if (instance != null && instance.isAlive()) {
			instance.interrupt();
			instance = new ProgressLoginThread(username, password, version,
					handler, callback);
		} else {
			instance = new ProgressLoginThread(username, password, version,
					handler, callback);
		}
		kill();
		instance.setDaemon(true);
		return instance;
	}

	public static void kill() {
		// Android removes every callback and message when the token is null, so a null callback
		// clears the whole queue.
		if (handler != null)
			handler.removeCallbacksAndMessages(callback);

		if (timeout != null) {
			timeout.cancel();
		}

		if (timer != null) {
			timer.cancel();
			timer.purge();
		}

	}

	@Override
	public void run() {
		Log.i("Login","<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< URL = "+RestServicePool.URL);
		// Chooses by the session's version, not the version passed to this thread; only "1.0"
		// after trimming selects the new login.
		if (Session.getInstance().version().trim().equals("1.0")) {
			Log.i("Session", "New Login");
			newLogin();
		} else {
			Log.i("Session", "Old Login");
			 oldLogin();
		}
		Log.i("Session","<<<<<<<<<<<<<<<<<<<<<<<<<<<< Login Complete >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
	}

	private void oldLogin() {
		timeout = Timeout.getInstance();
		Timeout.handler  = handler;
		Timeout.owner = this;
		timer = new Timer();
		// timeLimit is 35000 ms, so the timeout task fires 35 seconds after scheduling unless kill
		// cancels it first.
		timer.schedule(timeout, timeLimit);
		try {
			Session.getInstance().login(this.username, this.password,
					this.version);
		} catch (ConnectException e) {

			// Thread.interrupted also clears the flag; a thread superseded through getInstance
			// stays silent.
			if (!Thread.interrupted())
				handler.sendMessage(handler.obtainMessage(-1));
			return;
		} catch (UnknownHostException e) {
			if (!Thread.interrupted())
				handler.sendMessage(handler.obtainMessage(-1));
			return;
		} catch (IOException e) {
			if (!Thread.interrupted())
				handler.sendMessage(handler.obtainMessage(-1));
			return;
		} catch(NullPointerException e){
			if(!Thread.interrupted()){
				handler.sendMessage(handler.obtainMessage(-2));
			}
			return;
		} catch (Exception e) {
			if (!Thread.interrupted())
				handler.sendMessage(handler.obtainMessage(-1));
			return;
		}
		
		// If login returns normally but the session is not authenticated, nothing is sent here.
		if (Session.getInstance().isAuthenticated() && !Thread.interrupted() ) {

			handler.sendEmptyMessage(0);
		}
		
	}

	private void newLogin() {
		timeout = Timeout.getInstance();
		Timeout.handler  = handler;
		Timeout.owner = this;
		timer = new Timer();
		timer.schedule(timeout, timeLimit);
		// ConnectException and UnknownHostException are IOException subtypes and must be caught
		// before it; all three report -1.
		try {
			Session.getInstance().newLogin(this.username, this.password,
					this.version);
		} catch (ConnectException e) {
			if (!Thread.interrupted())
				handler.sendMessage(handler.obtainMessage(-1));
			return;
		} catch (UnknownHostException e) {
			if (!Thread.interrupted())
				handler.sendMessage(handler.obtainMessage(-1));
			return;
		} catch (IOException e) {
			if (!Thread.interrupted())
				handler.sendMessage(handler.obtainMessage(-1));
			return;
		} catch (NullPointerException e){
			if(!Thread.interrupted())
				handler.sendMessage(handler.obtainMessage(-2));
			return;
		} catch (AppUtilities.InvalidPasswordException ex) {
			if (!Thread.interrupted()) {
				Message msg = new Message();
				msg.what = AppUtilities.INVALID_PASSWORD;
				try{
					// The exception message carries a number, so "3" gives arg1 3; anything that
					// is not an integer gives -1.
					msg.arg1 = Integer.parseInt(ex.getMessage());
				}catch(Exception e){
					msg.arg1 = -1;
				}
				Log.i("New Login","Message = "+ex.getMessage());
				handler.sendMessage(msg);
			}
			return;

		} catch (AppUtilities.InvalidUsernameException e) {
			if (!Thread.interrupted())
				handler.sendMessage(handler.obtainMessage(AppUtilities.INVALID_USERNAME));
			return;
		} catch (AppUtilities.AccountLockedException ex) {
			if (!Thread.interrupted()) {
				Message msg = new Message();
				msg.what = AppUtilities.ACCOUNT_LOCKED;
				msg.arg1 = Integer.parseInt(ex.getMessage());
				handler.sendMessage(msg);
			}
			return;
		} catch (Exception e) {
			if (!Thread.interrupted())
				handler.sendMessage(handler.obtainMessage(-1));
			return;
		}

		if (Session.getInstance().isAuthenticated() && !Thread.interrupted()) {
			handler.sendEmptyMessage(0);
		}
	}
	
	@Override
	public Object clone() {
		// Returns null, so cloning never yields a second login thread.
		return null;
	}

}
