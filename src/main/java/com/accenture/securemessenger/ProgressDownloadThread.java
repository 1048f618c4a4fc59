/*
 * Fetches messages on a background thread in one of two modes chosen before start: all messages
 * through the session, or only new message IDs from the REST pool, skipping those the logged-in
 * user already holds. Failures are logged and swallowed. The handler gets an empty what 0 message
 * when the run ends, whatever the outcome.
 */
package com.accenture.securemessenger;

import android.os.Handler;
import android.util.Log;

import com.accenture.securemessenger.datamodel.Message;
import com.accenture.securemessenger.datamodel.Session;
import com.accenture.securemessenger.webservice.RestServicePool;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ProgressDownloadThread extends Thread {

	Handler handler;
	boolean allMessages;
	private RestServicePool rsp = new RestServicePool();
	ProgressDownloadThread(Handler handler){
		this.handler = handler;
	}
	
	/**
	 * Each starter sets the mode and then calls start, which a Thread allows only once, so one
	 * instance serves a single download; the field written before start is visible in run.
	 */
	public void startDownloadingAllMessages(){
		allMessages = true;
		this.start();
	}
	
	public void startDownloadingNewMessages(){
		allMessages = false;
		this.start();		
	}
	
	@Override
	public void run() {
		if(allMessages){
			downloadAllMessages();
		}else{
			downloadNewMessages();
		}
		
		handler.sendEmptyMessage(0);
	}


	private void downloadNewMessages(){
		
		//Download Message list
		List<Integer> messages=null;
		Log.i("Progress Download thread","Downloading Message List");
		try {
			messages = rsp.getNewMessageIds(Session.getInstance().getAuthId());
		} catch (Exception e1) {
			e1.printStackTrace();
		}	
	
		// Null covers a failed ID request as well as an empty reply.
		if(messages==null || messages.size()==0){
			Log.i("Session","No new Messages");
		}else{
			
			Log.i("Progress Download thread","Message List Size = " + messages.size());	
			
			Session.getInstance().setNewMessages(messages);
			int messageId;
			ArrayList<Message> messageList = Session.getInstance().getLoggedInUser().getMessages();
			
			// Walks the ID list as stored back in the session, not the local list directly.
			for (Iterator iterator = Session.getInstance().getNewMessgeIDs().iterator(); iterator.hasNext();) {
				messageId = (Integer) iterator.next();
			
				Log.i("Progress Download thread","Message Id = "+messageId);
				boolean willDownload = true;
				// Linear scan of held messages: with new IDs 4 and 7 and message 4 already held,
				// only 7 is downloaded.
				for (Message m : messageList) {
					if(m.getMessageID()==messageId){
						willDownload = false;
						break;
					}
				}
				
				if(willDownload){
					try {
						// A failed download is only printed, so the loop carries on with the next
						// ID.
						Session.getInstance().downloadMessage(messageId);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		
	}
	
	private void downloadAllMessages(){
		List<Message> messages = null;
		try {
			// The result only decides which log line is written.
			messages =  Session.getInstance().getMessages();
		} catch (Exception e) {
			Log.e("Error", "Downloading Messages", e);
			
		}

		if(messages==null||messages.size()==0){
			Log.i("Session","No new Messages");
		}else{
			Log.i("Session","Messages Downloaded");
		}
	}
}
