/*
 * Single-method callback: implementers update themselves whenever refresh is called, with no
 * arguments.
 */
package com.accenture.securemessenger;

public interface ListActivityChangeListener {
	public void refresh();
}
