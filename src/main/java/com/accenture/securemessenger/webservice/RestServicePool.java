/*
 * Client for a REST backend whose base address is the URL field. Most calls build a request
 * object, turn it into JSON with Gson, POST it through sendPOSTJsonRequest to URL plus a path, and
 * parse the reply into a datamodel type. When a reply carries an auth id, saveAuthId stores it in
 * the Session singleton, so later calls send the refreshed id. Branding and version use
 * sendGETRequest instead. Attachment downloads run on an AsyncTask that streams the file to
 * storage, reports percentages to a DownloadView, and checks a shared volatile flag that
 * stopDownloading sets.
 */
package com.accenture.securemessenger.webservice;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.accenture.securemessenger.AppUtilities;
import com.accenture.securemessenger.DownloadFileTask;
import com.accenture.securemessenger.DownloadView;
import com.accenture.securemessenger.R;
import com.accenture.securemessenger.datamodel.Branding;
import com.accenture.securemessenger.datamodel.Cache;
import com.accenture.securemessenger.datamodel.ChangePasswordRequest;
import com.accenture.securemessenger.datamodel.ChangePasswordResponse;
import com.accenture.securemessenger.datamodel.DateTimeDeserializer;
import com.accenture.securemessenger.datamodel.Login;
import com.accenture.securemessenger.datamodel.Message;
import com.accenture.securemessenger.datamodel.MessageResp;
import com.accenture.securemessenger.datamodel.Messages;
import com.accenture.securemessenger.datamodel.Request;
import com.accenture.securemessenger.datamodel.Session;
import com.accenture.securemessenger.datamodel.TokenRequest;
import com.accenture.securemessenger.datamodel.User;
import com.accenture.securemessenger.datamodel.XmlParser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class RestServicePool {

	/**
	 * Every POST path and GET path is appended to this base, so changing it moves all calls; it is
	 * not final, so it can be reassigned at run time.
	 */
	public static String URL = "https://staging.service.example/MediaService/services/service";

	/**
	 * Button for the attachment type being downloaded; onPostExecute hands it to switchToPlayImage
	 * on success, and a service matching none of the three types leaves the previous value.
	 */
	private View activeButton;
	// Set on the UI thread and read by the download task's thread.
	private volatile boolean stopDownload;
	/**
	 * View that the task's progress and completion callbacks update.
	 */
	private DownloadView downloadView;

	// Download
	public void downloadFile(String service, int msgID, DownloadView mDownloadView) {
		// The view is marked busy and its buttons are disabled before the task starts, so no
		// second download can be started from it while this one runs.
		mDownloadView.downloading = true;
		stopDownload = false;
		mDownloadView.setAllButtonStateDisabled();
		mDownloadView.getStatus().setVisibility(View.VISIBLE);
		mDownloadView.getProgressBar().setVisibility(View.VISIBLE);
		mDownloadView.setStatus(mDownloadView.getContext().getString(R.string.download_initialised), true);
		// Both arguments travel as strings; doInBackground parses the message id back with
		// Integer.valueOf.
		new FileDownloadThread().execute(service, String.valueOf(msgID));
		this.downloadView = mDownloadView;
		if (AppUtilities.AUDIO.equals(service))
			activeButton = mDownloadView.audioButton;
		if (AppUtilities.VIDEO.equals(service))
			activeButton = mDownloadView.videoButton;
		if (AppUtilities.DOCUMENT.equals(service))
			activeButton = mDownloadView.documentButton;
	}

	public void stopDownloading(){
		// Only sets the flag; the read loop sees it before writing the next chunk and breaks, and
		// the short file then fails the length check and is deleted.
		stopDownload=true;
	}
	
	/**
	 * Downloads one attachment off the UI thread, returning true when the stored file's length
	 * matches Content-Length or an equal-length copy already exists, and false otherwise.
	 */
	private class FileDownloadThread extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(String... args) {
			try {
				String type = args[0];
				Integer msgID = Integer.valueOf(args[1]);

				boolean download = true;

				HttpClient client = new DefaultHttpClient();

				// Request path is URL/type/authId/msgID, for example URL + "/" + type + "/" +
				// authId + "/42" for message 42.
				HttpGet get = new HttpGet(URL + File.separator + type + File.separator
						+ Session.getInstance().getAuthId() + File.separator + msgID);
				HttpResponse response = client.execute(get);
				// HttpEntity reports -1 when the server sends no length, and this value is what
				// both size comparisons below test against.
				long fileSize = response.getEntity().getContentLength();
				System.out.println(fileSize);
				System.out.println(response.getEntity().getContentType());
				System.out.println(response.getStatusLine());
				// Any status other than 200 skips the whole block and ends at return false.
				if (response.getStatusLine().getStatusCode() == 200) {

					// Publishing 0 first resets the bar before the first chunk arrives.
					publishProgress(0);
					Log.i("RSP", "Status code OK");

					File folder = AppUtilities.getSessionStore();
					File file = AppUtilities.getFile(AppUtilities.SESSION_STORE, AppUtilities.getFileName(type));

					if (folder.exists() == false) {
						Log.i("RSP", "Folder Doesn't exist");
						folder.mkdirs();
					}

					if (file.exists() == true) {
						Log.i("RSP", "File exists");
						// An existing file of exactly the served length is kept as already
						// downloaded; any other length is deleted and recreated.
						if (file.length() == fileSize) {
							Log.i("RSP", "File size is same. Don't download");
							download = false;
						} else {
							file.delete();
							file.createNewFile();
						}
					} else {
						Log.i("RSP", "File Doesn't exist, create new");
					}

					if (download) {
						Log.i("RSP", "Downloading");
						// openFileOutput writes into the app's files directory under the same
						// name; the finished file is moved to the session-store path afterwards.
						FileOutputStream fileOutStream = Session.getInstance().getContext()
								.openFileOutput(AppUtilities.getFileName(type),
										Context.MODE_PRIVATE);
						InputStream input = response.getEntity().getContent();

						int total = 0;
						int count;
						int percentagePublishedTotal = 0;
						int percentageTotal;
						byte data[] = new byte[1024];
						try {
							while ((count = input.read(data)) > 0) {
								if(stopDownload){
									break;
								}
								total += count;
								Log.i("RSP downloading total ", total + "");
								Log.i("RSP downloading File Size ", fileSize + "");
								// The long multiply keeps total * 100 from overflowing int on
								// large files: 30,000,000 bytes * 100 exceeds Integer.MAX_VALUE.
								// For 512 of 2048 bytes this gives 25.
								percentageTotal = (int) (total * 100L / fileSize);
								Log.i("RSP downloading total % ", percentageTotal + "");
								Log.i("RSP downloading published total % ", percentagePublishedTotal + "");
								// Progress is published only when the whole percentage rises, so
								// the UI gets at most about a hundred updates rather than one per
								// 1 KB chunk.
								if (percentageTotal > percentagePublishedTotal) {
									Log.i("RSP downloading", percentageTotal + "");
									publishProgress(percentageTotal);
									percentagePublishedTotal = percentageTotal;
								}
								fileOutStream.write(data, 0, count);
							}
						} finally {
							// Closed even when a read or write throws, before the rename below.
							// Shutting the client down closes its connection without reading
							// the rest of a stopped download.
							fileOutStream.close();
							client.getConnectionManager().shutdown();
						}
						File tempFile = new File(Session.getInstance().getContext().getFilesDir() + File.separator
								+ AppUtilities.getFileName(type));
						// Moves the downloaded file from the files directory to the session-store
						// file checked above.
						tempFile.renameTo(file);
						// A stopped or truncated transfer holds fewer bytes than Content-Length,
						// so it is deleted and reported as a failure.
						if (file.length() == fileSize) {
							Log.i("RSP", "File size correct. Finished download");
							return true;
						} else {
							Log.i("RSP", "File size incorrect. Download Failed");
							file.delete();
							return false;
						}
					} else {
						// return true since no missing file
						return true;
					}
				}
			} catch (Exception e) {
				// Any exception, such as a network error or a non-numeric message id, ends at
				// return false.
				e.printStackTrace();
			}

			return false;
		}

		@Override
		public void onProgressUpdate(Integer... args) {
			// Runs on the UI thread, so it can update the status text and the progress bar
			// directly.
			downloadView.setStatus("Downloading " + args[0].intValue() + "%", false);
			downloadView.getProgressBar().setProgress(args[0].intValue());
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Buttons are rebuilt from the session's current message before the status and
			// progress views are hidden and the busy flag is cleared.
			downloadView.setAllButtonStates(Session.getInstance().getCurrentMessage());
			downloadView.getStatus().setVisibility(View.GONE);
			downloadView.getProgressBar().setVisibility(View.GONE);
			downloadView.downloading = false;
			if (result == true) {
				downloadView.switchToPlayImage(activeButton);
				Toast.makeText(downloadView.getContext(), downloadView.getContext().getString(R.string.download_finished),
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(downloadView.getContext(), downloadView.getContext().getString(R.string.download_failed),
						Toast.LENGTH_LONG).show();

			}
		}
	}

	// Login
	public User login(String userName, String passWord, String apVersion) throws Exception, IOException,
			NullPointerException {
		// Sends the credentials with os set to 1 to /login. A non-2xx reply yields a null result,
		// Gson then returns null, and u.getAuthId() throws NullPointerException.
		Login l = new Login();
		l.setUsername(userName);
		l.setPassword(passWord);
		l.setVersion(apVersion);
		l.setOs(1);

		Gson gson = new Gson();
		String json = gson.toJson(l);
		String result = sendPOSTJsonRequest(json, "/login");
		Log.i("Login", "result received := "+(result != null));
		User u = gson.fromJson(result, User.class);
		saveAuthId(u.getAuthId());
		return gson.fromJson(result, User.class);
	}
	
	// New app Login
	public User newLogin(String userName, String passWord, String apVersion) throws Exception, IOException,
	NullPointerException {
		// Same request as login, posted to /newlogin.
		Login l = new Login();
		l.setUsername(userName);
		l.setPassword(passWord);
		l.setVersion(apVersion);
		l.setOs(1);

		Gson gson = new Gson();
		String json = gson.toJson(l);
		String result = sendPOSTJsonRequest(json, "/newlogin");
		Log.i("Login", "result received := "+(result != null));
		User u = gson.fromJson(result, User.class);
		saveAuthId(u.getAuthId());
		return gson.fromJson(result, User.class);
	}

	public Branding downloadBrandingDetails(String authId, String size) {
		// Unlike saveAuthId, the branding reply's auth id is written to the session even when it
		// is null.
		String result = sendGETRequest(URL + "/orgimages/" + authId + "/" + size);
		Gson gson = new Gson();
		Branding b = gson.fromJson(result, Branding.class);
		Cache.saveColourConstant(b.getColour());
		Session.getInstance().setAuthId(b.getAuthId());
		return b;
	}

	public void downloadBrandingImages(Branding b, Runnable completionHandler, Runnable failureHandler) {
		// Only the images whose URLs are present are queued, and go() starts the task, which is
		// given the completion and failure handlers.
		DownloadFileTask dfTask = new DownloadFileTask();
		dfTask.setCompletionRunnable(completionHandler);
		dfTask.setFailureRunnable(failureHandler);

		if (b.getLogoImageURL() != null) {
			dfTask.addDownloadTask(b.getLogoImageURL(), Branding.LOGO);
		}
		if (b.getTitleImageURL() != null) {
			dfTask.addDownloadTask(b.getTitleImageURL(), Branding.TITLE_BAR);
		}
		dfTask.go();
	}

	public List<Integer> getNewMessageIds(String authId) throws Exception {
		Request r = new Request();
		r.setAuthId(authId);
		Gson gson = new Gson();
		String json = gson.toJson(r);
		// Posts the auth id and returns the ids the reply lists.
		String result = sendPOSTJsonRequest(json, "/messages");
		Messages m = gson.fromJson(result, Messages.class);
		saveAuthId(m.getAuthId());
		return m.getMsgIds();
	}

	public Message getMessage(String authId, int messageID) throws Exception {
		Request r = new Request();
		r.setAuthId(authId);
		r.setMsgId(messageID);
		Gson gson = new Gson();
		String json = gson.toJson(r);
		// The reply contains dates, so it is parsed with a Gson that has the Date deserializer
		// registered, while the request uses a plain Gson.
		Gson gson2 = new GsonBuilder().registerTypeAdapter(Date.class, new DateTimeDeserializer()).create();
		String result = sendPOSTJsonRequest(json, "/message");
		Message m = gson2.fromJson(result, Message.class);

		// Links that fail the format check are cleared, so the attachment flag below counts only
		// valid ones.
		if (!AppUtilities.isFileFormatValid(AppUtilities.AUDIO, m.getAudioLink())) {
			m.setAudioLink(null);
		}
		if (!AppUtilities.isFileFormatValid(AppUtilities.VIDEO, m.getVideoLink())) {
			m.setVideoLink(null);
		}
		if (!AppUtilities.isFileFormatValid(AppUtilities.DOCUMENT, m.getDocuments())) {
			m.setDocuments(null);
		}
		// The flag is only ever set to true here, never reset to false.
		if (m.getAudioLink() != null || m.getVideoLink() != null || m.getDocuments() != null) {
			m.setHasAttachment(true);
		}

		saveAuthId(m.getAuthId());
		return m;
	}

	private void saveAuthId(String authId) {
		// A reply without an auth id leaves the current session id in place.
		if (authId != null) {
			Session.getInstance().setAuthId(authId);
		}
	}

	public void setHasRead(String authId, int msgID) throws Exception {
		Request r = new Request();
		r.setAuthId(authId);
		r.setMsgId(msgID);
		Gson gson = new Gson();
		String json = gson.toJson(r);
		String result = sendPOSTJsonRequest(json, "/hasread");
		// The reply body is a JSON string that is taken as the new auth id.
		String resultBuffer = gson.fromJson(result, String.class);
		saveAuthId(resultBuffer);
	}

	public void setHasReceived(String authId, int msgID) throws Exception {
		Request r = new Request();
		r.setAuthId(authId);
		r.setMsgId(msgID);
		Gson gson = new Gson();
		String json = gson.toJson(r);
		String result = sendPOSTJsonRequest(json, "/hasrecieved");
		String resultBuffer = gson.fromJson(result, String.class);
		saveAuthId(resultBuffer);
	}

	public void setHasReceivedMultiple(String authId, List<Integer> msgIDs) throws Exception {
		// Batched form of setHasReceived: one request carries the whole id list.
		Messages m = new Messages();
		m.setAuthId(authId);
		m.setMsgIds(msgIDs);
		Gson gson = new Gson();
		String json = gson.toJson(m);
		String result = sendPOSTJsonRequest(json, "/hasrecievedmultiple");
		String resultBuffer = gson.fromJson(result, String.class);
		saveAuthId(resultBuffer);
	}

	/**
	 * POSTs JSON to URL plus the path and returns the body with a "\n" after every line on 2xx;
	 * otherwise it logs the error body and returns null.
	 */
	private String sendPOSTJsonRequest(String json, String url) throws Exception {
		URL _url = new URL(URL + url);
		HttpURLConnection httpCon = (HttpURLConnection) _url.openConnection();
		httpCon.setDoOutput(true);
		httpCon.setRequestMethod("POST");
		httpCon.setRequestProperty("Content-type", "application/json");
		OutputStreamWriter out = new OutputStreamWriter(httpCon.getOutputStream());
		out.write(json);
		out.close();
		StringBuilder sb = new StringBuilder();
		// If successful...
		if (httpCon.getResponseCode() >= 200 && httpCon.getResponseCode() < 300) {

			InputStream inputStream = httpCon.getInputStream();
			BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
			String line;
			while ((line = rd.readLine()) != null) {
				sb.append(line).append("\n");
			}
			rd.close();
		} else {

			// An error reply with no body has no error stream, and reads as empty.
			InputStream inputStream = httpCon.getErrorStream();
			BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream != null ? inputStream : new ByteArrayInputStream(new byte[0]), "UTF-8"));
			String line;
			while ((line = rd.readLine()) != null) {
				sb.append(line).append("\n");
			}
			rd.close();
			Log.e("error", sb.toString());
			// Null marks failure to callers, whose Gson parse then yields null.
			sb = null;
		}

		return (sb != null) ? sb.toString() : null;

	}

	/**
	 * Unlike the POST helper, it returns the error body for non-2xx replies and "Error" on an
	 * exception, so callers always receive a string.
	 */
	private String sendGETRequest(String url) {
		try {
			URL _url = new URL(url);
			HttpURLConnection httpCon = (HttpURLConnection) _url.openConnection();
			// No body is sent, and output would turn the GET into a POST on Android.
			httpCon.setDoOutput(false);
			httpCon.setRequestMethod("GET");
			httpCon.setRequestProperty("Content-type", "application/json");
			StringBuilder sb = new StringBuilder();
			Log.i("Get Request", "<<<<<<<<<<<<< Response Code " + httpCon.getResponseCode());
			// If successful...
			if (httpCon.getResponseCode() >= 200 && httpCon.getResponseCode() < 300) {
				Log.i("Get Request", "<<<<<<<<<<<<< " + httpCon.getResponseCode());
				InputStream inputStream = httpCon.getInputStream();
				BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
				String line;
				while ((line = rd.readLine()) != null) {
					sb.append(line).append("\n");
				}
				rd.close();
			} else {

				// An error reply with no body has no error stream, and reads as empty.
				InputStream inputStream = httpCon.getErrorStream();
				BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream != null ? inputStream : new ByteArrayInputStream(new byte[0]), "UTF-8"));
				String line;
				while ((line = rd.readLine()) != null) {
					sb.append(line).append("\n");
				}
				rd.close();
				Log.e("error", sb.toString());

			}

			return sb.toString();

		} catch (Exception e) {
			try {
				Log.e("error", "rest", e);
				return "Error";
			} catch (Exception e1) {
				return "Error";
			}
		}
	}

	public void updateToken(String authId, String registrationID) throws Exception {
		TokenRequest tr = new TokenRequest();
		tr.setAuthId(authId);
		tr.setToken(registrationID);
		Gson gson = new Gson();
		String json = gson.toJson(tr);
		Log.e("C2DM", "Updating Token on App Server");

		// The reply is read but ignored; only an exception signals failure.
		sendPOSTJsonRequest(json, "/updatetoken");

	}

	public List<Message> getMessages(String authId) throws Exception {
		Request r = new Request();
		r.setAuthId(authId);
		Gson gson = new Gson();
		String json = gson.toJson(r);

		Gson gson2 = new GsonBuilder().registerTypeAdapter(Date.class, new DateTimeDeserializer()).create();
		String result = sendPOSTJsonRequest(json, "/getmessages");
		Log.i("Messages", "result received := " + (result != null));
		// The reply is parsed with the date-aware Gson, and the session takes its auth id before
		// the list is returned.
		MessageResp messageResp = gson2.fromJson(result, MessageResp.class);

		saveAuthId(messageResp.getAuthId());

		return messageResp.getMessages();
	}

	

	public ChangePasswordResponse changePassword(String authId, String password, int questionID, String answer)
			throws Exception {

		ChangePasswordRequest c = new ChangePasswordRequest();
		c.setAuthId(authId);
		c.setPassword(password);
		c.setSecurityQuestionId(questionID);
		c.setSecurityQuestionAnswer(answer);
		Gson gson = new Gson();
		String json = gson.toJson(c);
		String result = sendPOSTJsonRequest(json, "/changepassword");
		Log.i("ChangePassword", "response received := "+(result != null));
		ChangePasswordResponse csResp = gson.fromJson(result, ChangePasswordResponse.class);
		// Besides the session id, the logged-in user's id is updated and the user is marked
		// active, so Session must already hold a logged-in user.
		Session.getInstance().getLoggedInUser().setAuthId(csResp.getAuthId());
		Session.getInstance().getLoggedInUser().setActive(true);
		saveAuthId(csResp.getAuthId());

		return csResp;
	}

	public boolean deactivate(String userName, String passWord, String apVersion) throws Exception {
		Login l = new Login();
		l.setUsername(userName);
		l.setPassword(passWord);
		l.setVersion(apVersion);
		l.setOs(1);

		Gson gson = new Gson();
		String json = gson.toJson(l);
		String result = sendPOSTJsonRequest(json, "/deactivateuser");
		Log.i("Deactivate", "result received := "+(result != null));
		XmlParser parser = new XmlParser();
		// This reply is parsed as XML rather than JSON, and true is returned only when its status
		// equals 200.
		ChangePasswordResponse response = parser.fromXML(result, ChangePasswordResponse.class);
		
		if(response.getStatus() == HttpStatus.SC_OK){
			return true;
		}
		return false;
	}
	
	// GET Version
	public String version() {
		Log.i("Session", "Getting Version..............");
		// Returns the raw body, trailing newline included, or an error body, or "Error".
		String version = sendGETRequest(URL + "/version");
		Log.i("Session", "Version = "+version);
		return version;
	}
	
}
