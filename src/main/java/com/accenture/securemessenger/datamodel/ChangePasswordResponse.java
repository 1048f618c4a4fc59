/*
 * Carries the status, error text and next auth id for both the change-password and the deactivate
 * answers. Gson fills it by field name, so field names must match the answer's keys.
 */
package com.accenture.securemessenger.datamodel;

/**
 * Filled by Gson from changepassword and by XmlParser from deactivateuser. XmlParser calls a
 * public setter for every declared field, so each field needs one and no other field may be added.
 */
public class ChangePasswordResponse {
	/**
	 * Stays 0 when the answer has no status.
	 */
	private int status;
	private String errorMessages;
	private String authId;

	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public String getErrorMessages() {
		return errorMessages;
	}
	public void setErrorMessages(String errorMessages) {
		this.errorMessages = errorMessages;
	}
	public String getAuthId() {
		return authId;
	}
	public void setAuthId(String authId) {
		this.authId = authId;
	}
}
