/*
 * Declares one callback method, onFinished, taking no arguments and returning nothing.
 */
package com.accenture.securemessenger;

public interface AudioCompletionListener {

	public void onFinished();
}
