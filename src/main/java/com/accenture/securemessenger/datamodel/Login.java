/*
 * Credential payload filled through setters and read only by its fields; os is a plain int code
 * set by the caller.
 */
package com.accenture.securemessenger.datamodel;

/**
 * Credentials sent to the login, newlogin and deactivateuser calls.
 */
public class Login {
	private String username;
	private String password;
	private String version;
	private int os;

	public void setUsername(String username) {
		this.username = username;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public void setOs(int os) {
		this.os = os;
	}
}
