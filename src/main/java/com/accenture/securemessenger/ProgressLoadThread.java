/*
 * Loads keys, or generates and saves them when loading throws an IOException, then loads cached
 * messages, reporting progress to the handler. Progress messages use what 1, with arg1 as the
 * maximum of 25 and arg2 as the step reached.
 */
package com.accenture.securemessenger;

import android.os.Handler;
import android.os.Message;

import com.accenture.securemessenger.datamodel.Cache;

import java.io.IOException;

@Deprecated
public class ProgressLoadThread extends Thread {

	private static final int MAX_PROGRESS =25;

	private Handler handler;
	
	ProgressLoadThread(Handler handler){
		this.handler = handler;
	}
	
	@Override
	public void run() {
		loadKeysandMessages();
		}

	private void loadKeysandMessages(){
		try {
			Cache.loadKeys();
			Message amsg = handler.obtainMessage();
		
			amsg.arg1 = MAX_PROGRESS;
			amsg.arg2 = 10;
			amsg.what = 1;
			handler.sendMessage(amsg);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) { //If Key File isn't found
			try {
				Cache.generateAndSaveKeys();
				Message amsg = handler.obtainMessage();
			
				amsg.arg1 = MAX_PROGRESS;
				amsg.arg2 = 20;
				amsg.what = 1;
				handler.sendMessage(amsg);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
		}
		
		try {
			Cache.loadMessages();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Sent even if message loading failed: step 25 of 25, then the empty what 0 message marks
		// completion.
		Message amsg = handler.obtainMessage();
	
		amsg.arg1 = MAX_PROGRESS;
		amsg.arg2 = MAX_PROGRESS;
		amsg.what = 1;
		handler.sendMessage(amsg);
		
		handler.sendEmptyMessage(0);
		
	}
}
