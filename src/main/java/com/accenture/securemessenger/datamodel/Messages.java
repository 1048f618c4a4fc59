/*
 * One shape for both directions: setters build a request, getters read the answer, and msgIds is
 * null until set or filled.
 */
package com.accenture.securemessenger.datamodel;

import java.util.List;

/**
 * An auth id with a list of message ids, both as request and as answer.
 */
public class Messages {
	private String authId;
	private List<Integer> msgIds;

	public String getAuthId() {
		return authId;
	}
	public void setAuthId(String authId) {
		this.authId = authId;
	}
	public List<Integer> getMsgIds() {
		return msgIds;
	}
	public void setMsgIds(List<Integer> msgIds) {
		this.msgIds = msgIds;
	}
}
