/*
 * Static helpers shared by the app's screens: finding the current message's attachment link by
 * type, locating files in two private app directories, checking email and attachment name formats,
 * and testing whether any activity can take an intent. The directory helpers all go through
 * Session.getInstance().getContext(), so the session needs its context before they are used. It
 * also runs the background logout, where screens report pause and resume through
 * setApplicationInBackground and a single pending timer task logs out if the app is still hidden
 * when it fires.
 */
package com.accenture.securemessenger;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.accenture.securemessenger.datamodel.Branding;
import com.accenture.securemessenger.datamodel.Session;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppUtilities {


	private static String version;
	public static final int INVALID_PASSWORD_ = 901;	
	public static final int INVALID_USERNAME_ = 902 ;
	public static final int ACCOUNT_LOCKED_ = 903 ;
	public static final int INVALID_PASSWORD = 1001;
	public static final int INVALID_USERNAME = 1002;
	public static final int ACCOUNT_LOCKED = 1003;
	public static final int LOGIN_SUCCESSFUL = 200;
	
	public final static String BRANDING_STORE = "branding";
	public final static String SESSION_STORE = "session";
	public static final String AUDIO = "audio" ;
	public static final String VIDEO = "video" ;
	public static final String DOCUMENT = "doc" ;
	
	/**
	 * Maps a type constant to the matching link on Session's current message and compares with
	 * equals, unlike isFileFormatValid. An unknown type gives the placeholder "Invalid.file"
	 * instead of null, and a null type throws.
	 */
	public static String getFileName(String fileType){
		
		String path = null;
		if(fileType.equals(AUDIO))
				path =  Session.getInstance().getCurrentMessage().getAudioLink() ;
		else if(fileType.equals(VIDEO))
		 path =   Session.getInstance().getCurrentMessage().getVideoLink() ;
		else if(fileType.equals(DOCUMENT))
			path =   Session.getInstance().getCurrentMessage().getDocuments() ;
		else
			path = "Invalid.file";
			
		
		return path;
	}
	
	public static File getSessionStore()
	{
		// getDir creates the directory if it does not exist yet, private to this app, so callers
		// can build paths under it without checking first; the branding store below works the same
		// way.
		return Session.getInstance().getContext().getDir(SESSION_STORE, Context.MODE_PRIVATE);
	}
	
	public static File getBrandingStore()
	{
		return Session.getInstance().getContext().getDir(BRANDING_STORE, Context.MODE_PRIVATE);
	}
	
	/**
	 * Only the two store names are recognised, and any other folder name returns null. The
	 * returned File is just a path; the file itself need not exist.
	 */
	public static File getFile(String folder,String fileName)
	{
		File folderParh=null;
		
		if(folder.equals(SESSION_STORE))
			
			folderParh = getSessionStore();
		else if(folder.equals(BRANDING_STORE))
		
			folderParh = getBrandingStore();
	
		
		if(folderParh!=null)
		return new File(folderParh,fileName);
		else
			return null;
	}
	
	
	/**
	 * Any folder name other than SESSION_STORE is looked up in the branding store for the
	 * directory check.
	 */
	public static boolean fileExists(String folderName,String fileName)
	{
		boolean responseToreturn = false;
		File folder ;
		
		if(folderName.equals(SESSION_STORE))
			
			folder = getSessionStore();
		else
		
			folder = getBrandingStore();
		
		if(folder.exists()){
			
			File file = getFile(folderName, fileName);
			responseToreturn = file.exists();
			
		}
		
		
		return responseToreturn;
	}

	/**
	 * matches() needs the whole string to fit: word characters, dots or hyphens, then @, then one
	 * or more dotted labels, then a last label of 2 to 4 letters, case-insensitive. A last label
	 * of five or more letters fails.
	 */
	public static boolean isEmailFormatValid(String valueToChack)
	{
		boolean responseToreturn = false;
		String emailRegex ="^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
		  
		CharSequence inputStr = valueToChack;
		Pattern pattern = Pattern.compile(emailRegex,
		        Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(inputStr);
		if (matcher.matches())
		{
			responseToreturn = true;
		}

		return responseToreturn ;
	}
	
	/**
	 * fileType is compared with ==, so callers must pass the AUDIO, VIDEO or DOCUMENT constant
	 * itself. Documents must be PDFs; any other type always gives false.
	 */
	public static boolean isFileFormatValid(String fileType, String fileName)
	{
	    
		boolean responseToreturn = false;
		// Only the lowercased ending is checked, so "Track.MP3" counts as audio, and no dot is
		// required before the extension.
		String fileExtention = fileName.toLowerCase();
		if(fileType == AUDIO)
		{
			
			if(fileExtention.endsWith("mp3")||fileExtention.endsWith("aac"))
			{
				responseToreturn = true;
			}
		}
		else if (fileType == VIDEO)
		{

			if(fileExtention.endsWith("mp4"))
			{
				responseToreturn = true;
			}
		}
		else if (fileType == DOCUMENT)
		{
			responseToreturn = fileExtention.endsWith("pdf");
		}
	

		return responseToreturn ;
	}
	
	/**
	 * True only when neither the logo nor the title bar file is in the branding store; if either
	 * one is present, no branding is needed.
	 */
	public static boolean doesNeedBranding() {
		return (!AppUtilities.fileExists(BRANDING_STORE,Branding.LOGO) && !AppUtilities.fileExists(BRANDING_STORE,Branding.TITLE_BAR));
	}
	
	/**
	 * Checks if an intent is available. Can be used for e.g. checking
	 * if the calls device offers sending of mails etc.
	 * 
	 * @param messageType Options:
	 * 
	 * Intent.ACTION_SEND - for sending e-mail 
	 * 
	 * 
	 * @return Boolean does Intent exist
	 */
	public static boolean isIntentAvailable(Context context, String messageType) {
		
		// MATCH_DEFAULT_ONLY limits the query to activities that accept the default category,
		// which an implicit startActivity would reach. True means at least one is installed for
		// this bare action.
		final PackageManager packageManager = context.getPackageManager();
	    final Intent intent = new Intent(messageType);
	    
	    List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
	     
	    return list.size() > 0;
	}
	
	public static boolean isIntentReciverAvailable(Context context, Intent intent) {
		
		final PackageManager packageManager = context.getPackageManager();
	    
	    List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
	     
	    return list.size() > 0;
	}
	
	/**
	 * Returns the given date unchanged.
	 * 
	 * @param dateFromPicker Date from date picker
	 * @return the same date
	 */
	public static Date getCorrectDate( Date dateFromPicker ) {
		
		return dateFromPicker;
	}

	public static String getVesion() {
		return version;
	}

	public static void setVersion(String version) {
		AppUtilities.version = version;
	}

	/**
	 * Read by the timer task when it fires, not when it is scheduled, so the latest value wins.
	 */
	static private boolean applicationInBackground ;

	/**
	 * How long the app may stay hidden before the logout: 5 minutes, long enough to look at an
	 * attachment in another app and come back.
	 */
	public static final long BACKGROUND_LOGOUT_DELAY = 1000*60*5;
	private static Timer backgroundTimer;
	private static TimerTask backgroundTask;
	
	/**
	 * Screens call this with true from onPause and false from onResume. Every call replaces the
	 * pending task with one due after BACKGROUND_LOGOUT_DELAY, and a task scheduled while the flag
	 * is false does nothing unless the flag is true again by then.
	 */
	public static void setApplicationInBackground(boolean applicationInBackground) {
		AppUtilities.applicationInBackground = applicationInBackground;
		TimerTask task = new TimerTask() {
			
			@Override
			public void run() {
				if(AppUtilities.applicationInBackground){
					Session.getInstance().logout();
					Intent i = new Intent(Session.getInstance().getContext(), LoginActivity.class );
					// CLEAR_TOP drops screens above an existing login screen, and the Expired
					// extra is set to true for that screen.
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.putExtra("Expired", true);
					Session.getInstance().getContext().startActivity(i);
					
				}
			}
		};
		// Only the newest call's task may run, so an older one cannot fire while the flag is
		// briefly set between two of the app's screens. Each task gets a fresh Timer, so one that
		// fails cannot stop later ones.
		if (backgroundTimer != null) {
			backgroundTimer.cancel();
		}
		// A daemon timer, so its thread does not keep the process alive.
		backgroundTimer = new Timer(true);
		backgroundTask = task;
		backgroundTimer.schedule(task, BACKGROUND_LOGOUT_DELAY);
	}
	
	/**
	 * With the no-argument constructor msg stays null and getMessage falls back to the superclass,
	 * which gives null because no message was set. The two exceptions below handle messages the
	 * same way.
	 */
	public static class InvalidPasswordException extends Exception {
		
		String msg = null ;
		public InvalidPasswordException() {		
		}
		public InvalidPasswordException(String string) {
			super(string);
			this.msg = string ;
		}
		public String getMessage()
		{
			if(msg != null){
				return msg ;
			}
			else
				return super.getMessage() ;
		}
	}
	public static class InvalidUsernameException extends Exception {
		
		String msg = null ;
		public InvalidUsernameException() {		
		}
		public InvalidUsernameException(String string) {
			super(string);
			this.msg = string ;
		}
		public String getMessage()
		{
			if(msg != null){
				return msg ;
			}
			else
				return super.getMessage() ;
		}
	}
	public static class AccountLockedException extends Exception {
		
		String msg = null ;
		public AccountLockedException() {		
		}
		public AccountLockedException(String string) {
			super(string);
			this.msg = string ;
		}
		public String getMessage()
		{
			if(msg != null){
				return msg ;
			}
			else
				return super.getMessage() ;
		}
	}

	public static final String CHANGE_PASSWORD_URL = "https://portal.example/m/ChangePassword.aspx";

}
