/*
 * Filled from the login answer by field name. Only authId, active, ownBranding and messages have
 * setters, which update the logged-in user later, as LoginActivity does with setOwnBranding after
 * a failed branding download.
 */
package com.accenture.securemessenger.datamodel;

import java.util.ArrayList;
import java.util.List;

/**
 * The login answer: the status of the attempt and, on success, the user's auth id, state and
 * security questions. The message list is never null.
 */
public class User {
	private String authId;
	private int status;
	private String errorMessage;
	/**
	 * False sends LoginActivity's success case to ChangePasswordActivity rather than to the
	 * messages.
	 */
	private boolean active;
	private boolean ownBranding;
	private List<String> securityQuestions;
	/**
	 * Starts as an empty list; Gson builds the object through its no-argument constructor, so an
	 * answer that lacks messages still leaves the empty list.
	 */
	private ArrayList<Message> messages = new ArrayList<Message>();

	public String getAuthId() {
		return authId;
	}
	public void setAuthId(String authId) {
		this.authId = authId;
	}
	public int getStatus() {
		return status;
	}
	public String getErrorMessage() {
		return errorMessage;
	}
	public boolean isActive() {
		return active;
	}
	public void setActive(boolean active) {
		this.active = active;
	}
	public boolean isOwnBranding() {
		return ownBranding;
	}
	public void setOwnBranding(boolean ownBranding) {
		this.ownBranding = ownBranding;
	}
	public List<String> getSecurityQuestions() {
		return securityQuestions;
	}
	public ArrayList<Message> getMessages() {
		return messages;
	}
	public void setMessages(ArrayList<Message> messages) {
		this.messages = messages;
	}
}
