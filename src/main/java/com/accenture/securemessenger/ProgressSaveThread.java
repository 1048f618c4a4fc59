/*
 * Follows the same key sequence as the loader but ends by writing cached messages out. Keys are
 * loaded, or generated and saved after an IOException. Progress goes to the handler as what 1
 * messages with arg1 25 as the maximum and arg2 at 10, 20 or 25, followed by a final empty what 0
 * message.
 */
package com.accenture.securemessenger;

import android.os.Handler;
import android.os.Message;

import com.accenture.securemessenger.datamodel.Cache;

import java.io.IOException;

public class ProgressSaveThread extends Thread {

	private static final int MAX_PROGRESS =25;

	private Handler handler;
	
	ProgressSaveThread(Handler handler){
		this.handler = handler;
	}
	
	@Override
	public void run() {
		loadKeysAndSaveMessages();
		}

	private void loadKeysAndSaveMessages(){
		try {
			Cache.loadKeys();
			Message androidMessage = handler.obtainMessage();
		
			androidMessage.arg1 = MAX_PROGRESS;
			androidMessage.arg2 = 10;
			androidMessage.what = 1;
			handler.sendMessage(androidMessage);
		} catch (ClassNotFoundException e) {
			// A ClassNotFoundException sends no key progress message and goes straight to saving.
			e.printStackTrace();
		} catch (IOException e) { //If Key File isn't found
			try {
				Cache.generateAndSaveKeys();
				Message androidMessage = handler.obtainMessage();
			
				androidMessage.arg1 = MAX_PROGRESS;
				androidMessage.arg2 = 20;
				androidMessage.what = 1;
				handler.sendMessage(androidMessage);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
		}
		
		// A failed save is only printed; the 25 of 25 progress and the completion message follow
		// regardless.
		try {
			Cache.saveMessages();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
			Message androidMessage = handler.obtainMessage();
		
			androidMessage.arg1 = MAX_PROGRESS;
			androidMessage.arg2 = MAX_PROGRESS;
			androidMessage.what = 1;
			handler.sendMessage(androidMessage);
		
		handler.sendEmptyMessage(0);
		
	}
}
