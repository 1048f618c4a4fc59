/*
 * Holds the change-password request. It has setters only, so its values leave the object only
 * through field-based serialization such as Gson.
 */
package com.accenture.securemessenger.datamodel;

/**
 * The new password with the chosen security question (1-based) and its answer.
 */
public class ChangePasswordRequest {
	private String authId;
	private String password;
	/**
	 * An int, so it is 0 when no question has been set.
	 */
	private int securityQuestionId;
	private String securityQuestionAnswer;

	public void setAuthId(String authId) {
		this.authId = authId;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public void setSecurityQuestionId(int securityQuestionId) {
		this.securityQuestionId = securityQuestionId;
	}
	public void setSecurityQuestionAnswer(String securityQuestionAnswer) {
		this.securityQuestionAnswer = securityQuestionAnswer;
	}
}
