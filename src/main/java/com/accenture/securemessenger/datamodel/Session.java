/*
 * Keeps a single app-wide login state, built when the class loads and shared through getInstance.
 * login and newLogin ask RestServicePool for a User, mark the session authenticated and store the
 * email preference through Cache. setAuthId stores the server's auth id and starts a one-shot
 * countdown whose task calls logout and reopens the login screen. The message, receipt and
 * upload-token calls pass the stored authId to the same pool. logout resets the user, ids and
 * message lists and deletes the files in the session store.
 */
package com.accenture.securemessenger.datamodel;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.accenture.securemessenger.AppUtilities;
import com.accenture.securemessenger.DownloadView;
import com.accenture.securemessenger.LoginActivity;
import com.accenture.securemessenger.webservice.RestServicePool;
import com.google.android.c2dm.C2DMessaging;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A session is only valid for 20 Minutes after logging
 */
public class Session
{
	/**
	 * Minutes; setAuthId turns this into milliseconds, so 20 gives 1000*60*20 = 1,200,000 ms.
	 */
	private static final long SESSION_TIME_MINS = 20;
	private static Session theSession = new Session();
	private boolean authenticated;
	private boolean saveEmail;
	private User loggedInUser = null;
	private String token;
	private Date timeLoggedIn;
	private String authId;
	private Message currentMessage;
	/**
	 * Needed by the expiry task to start LoginActivity and by registerC2DM, so it must be set
	 * before either runs.
	 */
	private Context context;
	/**
	 * Filled by splitNewMessageString or replaced by setNewMessages; logout clears this list in
	 * place.
	 */
	private List<Integer> newMessgeIDs;
	private boolean appOpen;
	
	public void setContext(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}
	public void setAppOpen(boolean appOpen) {
		this.appOpen = appOpen;
	}

	public boolean isAppOpen() {
		return appOpen;
	}

	/**
	 * Every server call in this class goes through this one pool, created in the constructor.
	 */
	private RestServicePool rsp;
	
	public void setNewMessgeIDs(List<Integer> newMessgeIDs) {
		this.newMessgeIDs = newMessgeIDs;
	}

	public List<Integer> getNewMessgeIDs() {
		return newMessgeIDs;
	}

	@Override
	public Object clone()
	{
		// Non-cloneable to maintain singleton.
		return null;
	}
	
	public String getAuthId()
	{
		return authId;
	}

	// Timer that logs the user out once the auth id expires
	private static Timer timer;

	private static TimerTask authTimer;

	/** 
	 * Set the authid so it can be used throughout the session
	 * @param authId
	 */
	public void setAuthId(String authId)
	{
		this.authId = authId;
	
		// Cancelling the earlier timer first means only the countdown for the latest auth id can
		// log the user out; each call restarts the full period.
		if(null!=timer){
			timer.cancel();
			timer = null;
		}
		timer = new Timer();
		authTimer = new TimerTask() {
			
			// Runs on the Timer's own background thread, not on the thread that called setAuthId.
			@Override
			public void run() {
				// Authentication expired. Log user out.
				Session.this.logout();
				System.out.println("AuthID Expired. Logging user out");
                Intent i = new Intent(Session.this.context, LoginActivity.class);
                // CLEAR_TOP closes activities above an existing LoginActivity, and the "Expired"
                // extra tells the login screen why it was opened.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("Expired", true);
                Session.this.context.startActivity(i);
			}
		};
		// It fires once, SESSION_TIME_MINS after the call, and does not repeat.
		timer.schedule(authTimer, 1000*60*SESSION_TIME_MINS);
	}

	/**
	 * Singleton
	 */
	private Session() {
		setNewMessgeIDs(new ArrayList<Integer>());
		rsp = new RestServicePool();
	}

	public static Session getInstance()
	{
		return theSession;
	}

	/**
	 * Method for authenticating the user. Sets the loggedInUser if successful
	 * @param username
	 * @param password
	 */
	public void login(String username, String password,String version) throws Exception, IOException, NullPointerException {
		// A null user leaves every field unchanged and throws nothing; the auth id is not set
		// here.
		User user = rsp.login(username,password,version);
		if (user != null){
			authenticated = true;
			timeLoggedIn = new Date();
			setLoggedInUser(user);
			saveEmail(username);
			Cache.saveNeedsBranding(user.isOwnBranding());
		}
	}

	public void newLogin(String username, String password,String version) throws Exception, IOException, NullPointerException {
		User user = rsp.newLogin(username,password,version);
		// A null user throws a bare Exception; each status is tested against both of its
		// constants, and a status outside the success and three error pairs returns with no change
		// and no exception.
		if (user == null){
			throw new Exception();
		}else{
			Log.i("New Login", "Status = " + user.getStatus());
			if(user.getStatus() == AppUtilities.LOGIN_SUCCESSFUL){
				authenticated = true;
				timeLoggedIn = new Date();
				setLoggedInUser(user);
				saveEmail(username);
				Cache.saveNeedsBranding(user.isOwnBranding());
			}else{
				if(user.getStatus() == AppUtilities.INVALID_PASSWORD || user.getStatus() == AppUtilities.INVALID_PASSWORD_){
					// invalid password error
					throw new AppUtilities.InvalidPasswordException(user.getErrorMessage());
				}else if(user.getStatus() == AppUtilities.INVALID_USERNAME || user.getStatus() == AppUtilities.INVALID_USERNAME_){
					// invalid username error
					throw new AppUtilities.InvalidUsernameException();
				}else if(user.getStatus() == AppUtilities.ACCOUNT_LOCKED || user.getStatus() == AppUtilities.ACCOUNT_LOCKED_){
					// account locked error
					throw new AppUtilities.AccountLockedException(user.getErrorMessage());
				}
			}
		}
	}

	/**
	 * Uses the flag from setSaveEmail, so that must be called before login: when true the username
	 * and preference are cached, otherwise the stored email is blanked and the preference saved as
	 * false.
	 */
	private void saveEmail(String username) throws FileNotFoundException, IOException {
		if (saveEmail){
			Cache.saveLastUsersEmail(username);
			Cache.saveEmailPreference(true);
		}
		else {
			Cache.saveLastUsersEmail("");
			Cache.saveEmailPreference(false);
		}
	}

	public void setHasRead(int messageID) throws Exception
	{
		rsp.setHasRead(authId, messageID);
	}

	public void setHasReceived(int messageID) throws Exception 
	{
		rsp.setHasReceived(authId, messageID);
	}

	public void setHasReceivedMultiple(List<Integer> msgIds) throws Exception 
	{
		rsp.setHasReceivedMultiple(authId, msgIds);
	}

	public boolean isAuthenticated() {
		return authenticated;
	}

	public void setAuthenticated(boolean authenticated) {
		this.authenticated = authenticated;
	}

	public void logout()
	{
		setAuthenticated(false);
		// If logout is run from the expiry task itself, cancel lets that task finish and nothing
		// more is scheduled.
		timer.cancel();
		// The list is emptied before the user is dropped, so any other holder of the same list
		// sees it empty too.
		loggedInUser.getMessages().clear();
		loggedInUser = null;
		authId = "";
		currentMessage = null;
		newMessgeIDs.clear();
		deleteSessionStore();
	}

	/**
	 * Deletes only the entries directly inside the session folder; each failure is logged and the
	 * loop goes on.
	 */
	private void deleteSessionStore() {
		File sessionFolder =  AppUtilities.getSessionStore();
		if(sessionFolder.exists()){
			File[] files = sessionFolder.listFiles();
			for(File file: files){
				if(!file.delete()){
					Log.e("Session","Failed to delete file:"+file.getName());
				}else{
					Log.i("Session","Deleted file:"+file.getName());
				}
			}
		}
	}

	public boolean isSaveEmail() {
		return saveEmail;
	}

	public void setSaveEmail(boolean saveEmail) {
		this.saveEmail = saveEmail;
	}

	public User getLoggedInUser() {
		return loggedInUser;
	}

	public void setLoggedInUser(User loggedInUser) {
		this.loggedInUser = loggedInUser;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public Date getTimeLoggedIn() {
		return timeLoggedIn;
	}

	public void setTimeLoggedIn(Date timeLoggedIn) {
		this.timeLoggedIn = timeLoggedIn;
	}

	public void setCurrentMessage(Message currentMessage) {
		this.currentMessage = currentMessage;
	}

	public Message getCurrentMessage() {
		return currentMessage;
	}

	public Message downloadMessage(int messageID) throws Exception {
		// Returns null both when not authenticated and when the server returns no message.
		if (authenticated){
			Log.i("Session", "Downloading Message: "+messageID);
			Message message = rsp.getMessage(authId, messageID);
			if (message != null) 
			{
				// Message has been received
				setHasReceived(message.getMessageID());
				getLoggedInUser().getMessages().add(message);
				
				return message;
			}
			return null;
		}
		else
			return null;
	}

	public List<Message> getMessages() throws Exception {
		if (authenticated){
			// Each message's audio, video and document links are checked; a failing one is set to
			// null. Example: valid audio and invalid video leaves only audio, so hasAttachment is
			// true.
			List<Message> messages = rsp.getMessages(authId);
			if (messages != null) {
				ArrayList<Integer> msgIds = new ArrayList<Integer>();
				for(Message msg:messages){
					msgIds.add(msg.getMessageID());
					//validating attachment names
					if(!AppUtilities.isFileFormatValid(AppUtilities.AUDIO, msg.getAudioLink())){
						msg.setAudioLink(null);
					}
					if(!AppUtilities.isFileFormatValid(AppUtilities.VIDEO, msg.getVideoLink())){
						msg.setVideoLink(null);
					}

					if(!AppUtilities.isFileFormatValid(AppUtilities.DOCUMENT, msg.getDocuments())){
						msg.setDocuments(null);
					}
					if (msg.getDocuments()==null && msg.getVideoLink()==null && msg.getAudioLink()==null) {
						msg.setHasAttachment(false);
					} else {
						msg.setHasAttachment(true);
					}
				}
				// One receipt call covers all fetched ids, then the fetched list replaces the
				// user's messages.
				setHasReceivedMultiple(msgIds);
				getLoggedInUser().setMessages((ArrayList<Message>) messages);
				return messages;
			}
			else
				return null;
		}
		else
			return null;
	}
	
	

	public void splitNewMessageString(String newMessageString)
	{
		// "[3,7,12]" and "[3, 7, 12]" give 3, 7 and 12. Each ID is trimmed, and "[]" leaves one
		// empty string, which adds nothing.
		String[] splitNew = newMessageString.replace("[", "").replace("]", "").trim().split(",");
		
		// Cleared before parsing, so a non-numeric entry throws NumberFormatException partway and
		// keeps only the ids added before it.
		getNewMessgeIDs().clear();
		for(String messageID: splitNew)
		{
			if(messageID.trim().length() > 0)
				getNewMessgeIDs().add(Integer.parseInt(messageID.trim()));
		}
		
		Log.i("Session", getNewMessgeIDs().size() + " New Messages");
	}

	public void setNewMessages(List<Integer> ids) {
		setNewMessgeIDs(ids);
	}

	public void saveC2DMRegistrationID(String registrationID) throws Exception {
		// The server is updated first; if updateToken throws, nothing is cached. Cache write
		// failures are only printed.
		rsp.updateToken(authId, registrationID);
		try {
			Cache.saveRegistrationID(registrationID);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void registerC2DM() throws Exception {
		String storedRegID = null;
		boolean hasRegID = false;

		// A cached id is re-sent to the server instead of registering again. Registration happens
		// when no id could be read, either from a missing file or any other read error.
		try {
			storedRegID = Cache.getRegistrationID();

		} catch (FileNotFoundException e) {
			Log.e("Session", "No registration Exists");
			hasRegID = false;
		} catch (Exception e) {
			e.printStackTrace();
		}

		if(storedRegID != null) {
			hasRegID = true;
			saveC2DMRegistrationID(storedRegID);
		}

		if (!hasRegID) {
			Log.e("Session", "Registering C2DM");
			C2DMessaging.register(context, "sender@messenger.example");
		}
	}
	
	public void downloadFile(String attachmentType, DownloadView downloadView)
	{
		// Uses currentMessage, which must be set through setCurrentMessage beforehand.
		rsp.downloadFile(attachmentType, currentMessage.getMessageID(), downloadView);
	}

	public void stopDownloading() {
		rsp.stopDownloading();
	}

	/**
	 * Takes the auth id as an argument instead of using the stored authId.
	 */
	public ChangePasswordResponse changePassword(String authId, String newPassword, int securityQuestion, String securityAnswer) throws Exception {
		return rsp.changePassword(authId, newPassword, securityQuestion, securityAnswer);
	}

	public void downloadBranding(String size, Runnable taskCompletes, Runnable taskFails) {
		// The branding details are fetched first, then the images are requested with the two
		// callbacks.
		Branding branding = rsp.downloadBrandingDetails(authId, size);
		rsp.downloadBrandingImages(branding, taskCompletes, taskFails);
	}

	public boolean deactivate(String uid, String pwd, String version) throws Exception {
		return rsp.deactivate(uid,pwd,version);
	}
	

	public String version() {
		return rsp.version();
	}

}
