/*
 * Write-only payload that pairs an auth id with the push token; no getters read the fields back.
 */
package com.accenture.securemessenger.datamodel;

/**
 * Sends the push registration id to the server.
 */
public class TokenRequest {
	private String authId;
	private String token;

	public void setAuthId(String authId) {
		this.authId = authId;
	}
	public void setToken(String token) {
		this.token = token;
	}
}
