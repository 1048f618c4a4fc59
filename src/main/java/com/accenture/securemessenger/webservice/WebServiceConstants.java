/*
 * String keys naming web service calls and JSON fields, such as login, authId and msgIds. The
 * class has no state and no methods.
 */
package com.accenture.securemessenger.webservice;

/**
 * All members are compile-time constants, which javac inlines into the classes that use them, so
 * changing a value needs those classes recompiled.
 */
public final class WebServiceConstants {

	public static final String LOGIN = "login";
	public static final String FIRST_NAME = "firstName";
	public static final String LAST_NAME = "lastName";
	public static final String EMAIL = "email";
	public static final String PASSWORD = "password";
	public static final String GET_NEW_MESSAGES = "getNewMessages";
	public static final String AUTHID = "authId";
	public static final String GET_MESSAGE_BY_ID = "getMessageById";
	public static final String MESSAGE_NAME = "messageName";
	public static final String SENT_BY = "sentBy";
	public static final String MESSAGE_CONTENT = "messageContent";
	public static final String ACTION_TIME = "actionTime";
	public static final String AUDIO_LINK = "audioLink";
	public static final String VIDEO_LINK = "videoLink";
	public static final String DOC_LINK = "documents";
	public static final String SET_HAS_READ = "setHasRead";
	public static final String HAS_READ = "hasRead";
	public static final String DATE_CREATED = "dateCreated";
	public static final String ACTIVE = "active";
	public static final String MESSAGE_ID = "messageID";
	public static final String GET_HAS_READ = "getHasRead";
	public static final String SET_HAS_RECIEVED = "setHasRecieved";
	public static final String MSGIDS = "msgIds";
	public static final String UPDATE_TOKEN = "updateToken";
	public static final String TOKEN = "token";
	public static final String OS = "os";
	public static final String BADGE_NUMBER = "badgeNumber";
}
