/*
 * TimerTask singleton that, when run, sends a message with what set to -1 to the static handler,
 * but only while the static owner thread is alive.
 */
package com.accenture.securemessenger;

import android.os.Handler;

import java.util.TimerTask;

public class Timeout extends TimerTask {

	static Handler handler;
	static Thread owner;

	static Timeout instance;

	/**
	 * Cancels any previous instance and returns a new one, since a TimerTask cannot be scheduled
	 * twice.
	 */
	public static synchronized Timeout getInstance() {
		if (instance == null) {
			instance = new Timeout();
		} else {
			instance.cancel();
			instance = new Timeout();
		}
		return instance;
	}

	private Timeout() {

	}

	@Override
	public void run() {

		if (owner != null && owner.isAlive()) {
			handler.sendMessage(handler.obtainMessage(-1));
		}
	}

	@Override
	public Object clone() {
		// do nothing deliberately
		return null;
	}


}
