/*
 * Serializable with a fixed serialVersionUID so lists saved by Cache stay readable; renaming or
 * retyping the fields changes the stored form.
 */
package com.accenture.securemessenger.datamodel;

import java.io.Serializable;

/**
 * One entry of the server list that Cache serializes.
 */
public class ServerDetails implements Serializable {
	private static final long serialVersionUID = 1L;
	private String name;
	private String URL;

	public ServerDetails(String name, String URL) {
		this.name = name;
		this.URL = URL;
	}
	public String getServerName() {
		return name;
	}
	public String getServerURL() {
		return URL;
	}
}
