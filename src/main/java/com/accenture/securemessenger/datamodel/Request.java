/*
 * Plain holder that pairs an auth id with a numeric message id through accessors.
 */
package com.accenture.securemessenger.datamodel;

public class Request {
	private String authId;
	private int msgId;
	public String getAuthId() {
		return authId;
	}
	public void setAuthId(String authId) {
		this.authId = authId;
	}
	public int getMsgId() {
		return msgId;
	}
	public void setMsgId(int msgId) {
		this.msgId = msgId;
	}

}
