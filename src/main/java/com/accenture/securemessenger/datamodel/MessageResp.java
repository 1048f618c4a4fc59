/*
 * Has getters only, so it is filled from the answer by field name; messages stays null when the
 * answer has none.
 */
package com.accenture.securemessenger.datamodel;

import java.util.ArrayList;

/**
 * The getmessages answer: the next auth id and all the user's messages.
 */
public class MessageResp {
	private String authId;
	private ArrayList<Message> messages;

	public String getAuthId() {
		return authId;
	}
	public ArrayList<Message> getMessages() {
		return messages;
	}
}
