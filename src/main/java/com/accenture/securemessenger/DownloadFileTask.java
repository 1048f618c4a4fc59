/*
 * Downloads queued URLs into files in the branding store on a background thread, then runs a
 * completion or failure runnable on the UI thread. Callers add URL and file-name pairs, set both
 * runnables, then call go. doInBackground fetches each URL in order, skips an existing file whose
 * length matches the reported content length, and streams the body into the app's private files
 * directory before renaming it into the branding store.
 */
package com.accenture.securemessenger;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.accenture.securemessenger.datamodel.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadFileTask extends AsyncTask <Object, Integer, Boolean> {
	
	private ArrayList<DownloadTask> queue = new ArrayList<DownloadTask>();
	private Runnable onCompletion;
	private Runnable onFailure;
	
	public class DownloadTask{
		private String URL;
		private String fileName;
		public DownloadTask(String URL, String fileName){
			this.URL = URL;
			this.fileName = fileName;
		}
		public String getFileName() {
			return fileName;
		}
		public String getURL() {
			return URL;
		}
	}
	
	public void addDownloadTask(String URL, String fileName){
		queue.add(new DownloadTask(URL, fileName));
	}
	
	public void setCompletionRunnable(Runnable task){
		onCompletion = task;
	}
	
	public void setFailureRunnable(Runnable task){
		onFailure = task;
	}
	
	/**
	 * Executes a fresh instance, passing the queue and both runnables as the three positional
	 * arguments that doInBackground casts back; with an empty queue neither callback ever runs.
	 */
	public void go(){
		if (!queue.isEmpty()){
			new DownloadFileTask().execute(queue, onCompletion, onFailure);
		}
	}

	@Override
	protected Boolean doInBackground(Object... arg0) {

		queue = (ArrayList<DownloadTask>)arg0[0];
		onCompletion = (Runnable)arg0[1];
		onFailure = (Runnable)arg0[2];
		
		try{
			for (DownloadTask dt : queue){
				String url = dt.getURL();
				String fileName = dt.getFileName();
				boolean download = true;
				//Create a new HttpClient and Get request
				HttpClient httpclient = new DefaultHttpClient();
				HttpGet httpget = new HttpGet(url);

				HttpResponse response = httpclient.execute(httpget);
				// This content length is both the up-to-date check against the stored file and the
				// divisor for progress percentages.
				long fileSize = response.getEntity().getContentLength();
				// Non-200 responses write nothing and do not fail the run; the loop moves on to
				// the next entry.
				if (response.getStatusLine().getStatusCode() == 200){
					File basefolder;
					File basefile;
					basefolder = AppUtilities.getBrandingStore();
					basefile = AppUtilities.getFile(AppUtilities.BRANDING_STORE, fileName);
					if (!basefolder.exists()){
						Log.i("DownloadFileTask", "Folder Doesn't exist");
						basefolder.mkdirs();
					}
					if (basefile.exists()){
						Log.i("DownloadFileTask", "File exists");
						//Check file size
						if (basefile.length() == fileSize){
							Log.i("RSP", "File size is same. Don't download");
							download = false;
						}
					} else{
						Log.i("DownloadFileTask", "File Doesn't exist, create new");
						basefile.createNewFile();
					}
					if (download){
						Log.i("DownloadFileTask", "Downloading: "+url);
						FileOutputStream fileOutStream = Session.getInstance().getContext().openFileOutput(fileName, Context.MODE_PRIVATE);
						InputStream in = response.getEntity().getContent();
						int total = 0;
		                int percentageTotal = 0;
		                int percentagePublishedTotal = 0;
		                int count;
		                byte []data = new byte[1024];

		                while ((count = in.read(data)) > 0) {
		                    total += count;
		                    // With fileSize 2048, the first 1024-byte read gives 50, which is
		                    // published because it exceeds the last published 0.
		                    percentageTotal = (int)(total*100/fileSize);
		                    if (percentageTotal > percentagePublishedTotal){
		                            this.publishProgress(percentageTotal);
		                            percentagePublishedTotal=percentageTotal;
		                    }
		                    fileOutStream.write(data, 0, count);
		                }
		                fileOutStream.close();
		                in.close();
		                //Copy to right folder
		                File tempFile = new File(Session.getInstance().getContext().getFilesDir() + File.separator + fileName);
		                tempFile.renameTo(basefile);
		                
		                // A length that differs after the rename ends the run with false, so later
		                // queued files are not fetched.
		                if (basefile.length() == fileSize){
							Log.i("DownloadFileTask", "File size correct. Finished download");
						} else{
							Log.i("DownloadFileTask", "File size incorrect. Download Failed");
							return false;
						}
					}
				}
				// Each file has its own client; shutting it down closes its connection.
				httpclient.getConnectionManager().shutdown();
			}
		} catch (Exception e){
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	@Override
	public void onProgressUpdate(Integer... value){
		
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		// Runs on the UI thread; both runnables are invoked without a null check, so both must be
		// set before go.
		if (result){
			onCompletion.run();
		}else{
			onFailure.run();
		}
	}

}
