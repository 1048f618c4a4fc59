/*
 * Shows the session's current message: its HTML body, sender, sent time, response deadline, and a
 * bottom panel. The bottom panel is either the attachment download box or the mark-as-read panel.
 * Each attachment button either downloads the file through the session into the download box or
 * opens the stored file. Forced media plays inside the app: audio through a bound AudioService,
 * video through the Player activity. Other media goes to an external viewer. Three played flags
 * record which attachments are done; setVisibility slides in the read panel once all are set and
 * the message is unread. Marking as read saves on SaveThread and reports back through a handler.
 */
package com.accenture.securemessenger;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Layout;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.accenture.securemessenger.audioservice.AudioService;
import com.accenture.securemessenger.audioservice.MediaPlayerController;
import com.accenture.securemessenger.audioservice.Player;
import com.accenture.securemessenger.audioservice.SurelyKnownBinder;
import com.accenture.securemessenger.audioservice.SurelyKnownMediaPlayerView;
import com.accenture.securemessenger.datamodel.Branding;
import com.accenture.securemessenger.datamodel.Cache;
import com.accenture.securemessenger.datamodel.Message;
import com.accenture.securemessenger.datamodel.Session;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MessageDetailActivity extends Activity implements View.OnClickListener,
				ServiceConnection, AudioCompletionListener
{

	/*
	 * Variables
	 */

	private static final int IN = 0;
	/**
	 * Direction values for animateBottomPanel and SlideAnimationListener: OUT slides a panel away
	 * and hides it when the slide ends, IN makes it visible as the slide begins.
	 */
	private static final int OUT = 1;
	/**
	 * Read once in onCreate from the session, before the title bar is built, because the title
	 * uses the message name.
	 */
	private Message message;
	private TextView title;
	private WebView content;
	private TextView sent;
	private TextView sentBy;
	private TextView respondBy;
	private LinearLayout forceMediaWarning;
	private Button submit;
	private LinearLayout readPanel;
	private SurelyKnownMediaPlayerView mediaPlayerView;
	private AudioService audioService;
	/**
	 * True from onServiceConnected until unbinding; it stops a second audio playback from starting
	 * and tells onDestroy whether to unbind.
	 */
	private boolean bound;
	/**
	 * Created only in onServiceConnected, so it stays null until forced audio has been bound once;
	 * onBackPressed checks for that.
	 */
	private MediaPlayerController mediaPlayerController;
	private TextView titleText;
	/**
	 * Each played flag becomes true when that attachment is opened, finishes playing, or is absent
	 * from the message; checkAllPlayed needs all three.
	 */
	private boolean videoPlayed;
	private boolean audioPlayed;
	private boolean documentPlayed;
	/**
	 * True while SaveThread is saving, so setVisibility brings back the download box instead of
	 * re-showing the read panel.
	 */
	private boolean settingRead;

	private ImageButton audioButton;
	private ImageButton videoButton;
	private ImageButton documentButton;

	// Download-Box
	private DownloadView downloadView;
	/**
	 * The panel currently slid in; it starts as the download box, and setupMediaLogic switches it
	 * to the read panel for messages without attachments.
	 */
	private ViewGroup currentBottomPanel;

	/*
	 * Lifecycle-Methods
	 */

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		message = Session.getInstance().getCurrentMessage();
		setupActivityTitleBar();
		setupActivityView();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		IntentFilter filter = new IntentFilter();
		filter.addAction(Player.VIDEO_FINISHED);

		// Receives the VIDEO_FINISHED broadcast, which marks in-app video playback as done.
		registerReceiver(receiver, filter);

		// Hides the read panel when the message has been marked read while this screen was away.
		setupPanels();

		AppUtilities.setApplicationInBackground(false);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		AppUtilities.setApplicationInBackground(true);
	}

	/*
	 * Listeners
	 */

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{

		// The title bar text has a layout only after it has been measured, so ellipsis is checked
		// on focus change. If the single title line was cut off (getEllipsisCount(0) > 0 for a
		// long name), the full name is shown in the body title; otherwise the body title is
		// collapsed to zero height.
		Layout l = titleText.getLayout();

		if (l != null)
		{
			int lines = l.getLineCount();

			if (lines > 0)
			{
				if (l.getEllipsisCount(lines - 1) > 0)
				{
					title.setText(message.getMessageName());
					title.setPadding(0, 0, 0, 5);
				}
				else
				{
					title.setHeight(0);
				}
			}
		}

	}

	@Override
	public void onClick(View v)
	{

		// The three attachment buttons receive this listener only when their link is present, as
		// wired in setupMediaLogic.
		switch (v.getId())
		{
				case R.id.audioButton:
					attemptPlayAudio();
					break;

				case R.id.videoButton:
					attemptPlayVideo();
					break;
					
				case R.id.documentButton:
					attemptViewDoc();
					break;
	
				case R.id.submitbutton:
					attemptSetRead();
					break;

		}
	}

	/*
	 * Setup Methods
	 */

	private void attemptSetRead()
	{
		Log.i("Set Read", "I am here");
		// Created on the UI thread, so the callback runs there; SaveThread sends what = 0 on
		// success and -1 on any exception.
		Handler handler = new Handler(new Handler.Callback()
		{
			@Override
			public boolean handleMessage(android.os.Message msg)
			{
				settingRead = false;
				if (msg.what == -1)
				{
					showConnectionFailedDialog(R.string.sethasreadfailed_connection);
				}
				else
				{
					// On success the session's message is marked read, and setVisibility then
					// brings the download box back for messages with attachments.
					Session.getInstance().getCurrentMessage().setHasRead(true);
					setVisibility();
				}
				return false;
			}
		});

		Thread saveThread = new SaveThread(handler);
		saveThread.start();
		// The read panel slides out at once, before the save finishes. Because settingRead is set
		// before setVisibility runs, setVisibility brings back the download box instead of the
		// read panel. The handler cannot run before this method returns, since both run on the UI
		// thread.
		animateBottomPanel(OUT, readPanel, false);
		settingRead = true;
		setVisibility();
	}

	private void showConnectionFailedDialog(int resId)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setMessage(resId)
							.setCancelable(false)
							.setPositiveButton(R.string.logindialog_failedcancel,
											new DialogInterface.OnClickListener()
											{
												@Override
												public void onClick(DialogInterface dialog, int id)
												{
													dialog.cancel();

												}
											});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void attemptPlayAudio()
	{
		// A file already in the session store is played; otherwise the session downloads it into
		// the download box, and the user taps again to play it.
		if (AppUtilities.fileExists(AppUtilities.SESSION_STORE, message.getAudioLink()))
		{
			try
			{
				File file = AppUtilities.getFile(AppUtilities.SESSION_STORE, message.getAudioLink());

				// Add animation to hide the download box
					animateBottomPanel(IN, mediaPlayerView, false);

				if (!bound)
				{

					if (message.isForceMedia())
					{
						Intent i = new Intent(MessageDetailActivity.this, AudioService.class);
						i.putExtra("url", file.getPath());
						bindService(i, MessageDetailActivity.this, Context.BIND_AUTO_CREATE);

					}
					else
					{

						Intent intent = new Intent();
						intent.setAction(android.content.Intent.ACTION_VIEW);

						Uri uri = Uri.parse("file:///" + file.getPath());
						intent.setDataAndType(uri, "audio/*");

						startActivity(intent);
						audioPlayed = true;
						setVisibility();
					}
				}
				else
				{
					// While the service is already bound, a second tap only shows a toast.
					Toast.makeText(MessageDetailActivity.this,
									getString(R.string.messagedetail_toastalreadystarted),
									Toast.LENGTH_LONG).show();
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		else
		{
			Session.getInstance().downloadFile(AppUtilities.AUDIO, downloadView);

		}
	}

	private void attemptPlayVideo()
	{
		if (AppUtilities.fileExists(AppUtilities.SESSION_STORE, message.getVideoLink()))
		{
			try
			{
				File file = AppUtilities.getFile(AppUtilities.SESSION_STORE, message.getVideoLink());

				// Forced video plays in the Player activity, and videoPlayed is set later by the
				// VIDEO_FINISHED broadcast; other video goes to an external viewer and counts as
				// played immediately.
				if (message.isForceMedia())
				{
					Intent i = new Intent(this, Player.class);
					i.putExtra("videoFile", file.getPath());
					startActivity(i);
				}
				else
				{

					Intent intent = new Intent();
					intent.setAction(android.content.Intent.ACTION_VIEW);

					Uri uri = Uri.parse("file:///" + file.getPath());
					intent.setDataAndType(uri, "video/*");

					System.out.println(uri.toString());

					startActivity(intent);
					videoPlayed = true;
					setVisibility();
				}

			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				Toast
								.makeText(this, R.string.messagedetail_noapp_video,
												Toast.LENGTH_SHORT).show();
			}
		}
		else
		{
			Session.getInstance().downloadFile(AppUtilities.VIDEO, downloadView);
		}
	}

	private void attemptViewDoc()
	{

		// Document actions run only while the document button is enabled.
		if (documentButton.isEnabled())
		{

			if (AppUtilities.fileExists(AppUtilities.SESSION_STORE, message.getDocuments()))
			{
				Intent intent = new Intent();
				File file = AppUtilities.getFile(AppUtilities.SESSION_STORE, message.getDocuments());

				Uri uri = Uri.parse("file:///" + file.getPath());
				intent.setDataAndType(uri, "application/pdf");
				intent.setAction(android.content.Intent.ACTION_VIEW);

				try
				{
					// Checks first that some activity can open a PDF and shows a dialog otherwise,
					// instead of letting startActivity throw.
					if (AppUtilities.isIntentReciverAvailable(this, intent))
					{
						startActivity(intent);
						documentPlayed = true;
						setVisibility();
					}
					else
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setMessage("No PDF Viewer present").setCancelable(false)
										.setPositiveButton("OK", new DialogInterface.OnClickListener()
										{
											@Override
											public void onClick(DialogInterface dialog, int id)
											{
												dialog.cancel();
											}
										});

						AlertDialog alert = builder.create();
						alert.show();
					}
				}

				catch (ActivityNotFoundException ex)
				{
					Toast.makeText(this, R.string.messagedetail_noapp_pdf, Toast.LENGTH_SHORT)
									.show();
				}
				catch (Exception e)
				{
					Log.e("MessageDetailActivity", e.toString());

				}
			}
			else
			{
				Session.getInstance().downloadFile(AppUtilities.DOCUMENT, downloadView);

			}
		}
	}

	private void setupActivityView()
	{
		title = (TextView) findViewById(R.id.messagedetail_title);
		content = (WebView) findViewById(R.id.messagedetail_text);
		sent = (TextView) findViewById(R.id.messagedetail_sent);
		sentBy = (TextView) findViewById(R.id.messagedetail_by);
		respondBy = (TextView) findViewById(R.id.messagedetail_respondby);
		forceMediaWarning = (LinearLayout) findViewById(R.id.messagedetail_forceMedia);
		submit = (Button) findViewById(R.id.submitbutton);
		readPanel = (LinearLayout) findViewById(R.id.linearLayout2);
		mediaPlayerView = (SurelyKnownMediaPlayerView) findViewById(R.id.sk_mediaplayer);
		downloadView = (DownloadView) findViewById(R.id.downloadView);

		// The button references belong to the download box, so setupMediaLogic can wire each one
		// below.
		audioButton = downloadView.audioButton;
		videoButton = downloadView.videoButton;
		documentButton = downloadView.documentButton;

		// The default bottom panel, which setupMediaLogic overrides with the read panel when the
		// message has no attachment.
		currentBottomPanel = downloadView;

		submit.setOnClickListener(this);

		// Swallow long clicks on the message content
		content.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View arg0)
			{
				return true;
			}
		});

		// Called once per button; the attachment-independent steps inside, such as hiding a panel
		// and setting button states, repeat on each call.
		setupMediaLogic(audioButton);
		setupMediaLogic(videoButton);
		setupMediaLogic(documentButton);

		// LightingColorFilter multiplies each channel by the first value's channel over 255 and
		// then adds the second value's channel, tinting the default button background.
		submit.getBackground()
						.setColorFilter(new LightingColorFilter(0x37373737, 0x4C4C4C4C));

		try
		{
			// loadData needs the HTML percent-encoded. URLEncoder turns spaces into "+", and
			// replacing "+" restores them: "a b" becomes "a+b" and then "a b", while a literal "+"
			// was already encoded as "%2B" and is kept.
			content.loadData(
									(URLEncoder.encode(message.getMessageContent(), "utf-8")
													.replaceAll("\\+", " ")), "text/html", "utf-8");
		}
		catch (UnsupportedEncodingException e)
		{
			// Set anyway, non-formatted
			content.loadData(message.getMessageContent(), "text/html", "utf-8");
			e.printStackTrace();
		}

		sentBy.setText(getResources().getString(R.string.messagedetail_sentby) + " "
						+ message.getSentBy());

		Date date = message.getDateCreated();
		// Example output: "02:30 PM 05 Mar", with the text depending on the default locale.
		SimpleDateFormat formatter = new SimpleDateFormat("hh:mm a dd MMM");
		String dateFormatted = formatter.format(date);

		// The label's existing layout text is kept, and the formatted date is appended after a
		// space.
		String current = (String) sent.getText();

		// Unread message: a future deadline shows relative text such as "Respond in 2 hours", and
		// a past one shows its absolute time. A read message hides the deadline line.
		if (!message.isHasRead())
		{
			if (message.getActionTime().getTime() > System.currentTimeMillis())
				respondBy.setText("Respond "
								+ DateUtils.getRelativeTimeSpanString(message.getActionTime()
												.getTime()));
			else
				respondBy.setText("Response requested at: " + formatter.format(message.getActionTime()));
		}
		else
		{
			respondBy.setVisibility(View.GONE);
		}

		if (message.isForceMedia())
		{
			forceMediaWarning.setVisibility(View.VISIBLE);
		}

		sent.setText(current.concat(" " + dateFormatted));

		setupPanels();

	}

	private void setupMediaLogic(View v)
	{

		// Without attachments the download box is hidden and the read panel is the current panel.
		// With attachments the read panel starts hidden and appears only through setVisibility.
		if (!message.isHasAttachment())
		{
			downloadView.setVisibility(View.GONE);
			currentBottomPanel = readPanel;
		}
		else
		{

			readPanel.setVisibility(View.GONE);
			downloadView.setAllButtonStates(message);

			switch (v.getId())
			{

					case R.id.audioButton:
						// A present link makes the button clickable and, if the file is already
						// stored, shows the play icon. A missing link counts as played. Example:
						// for a document-only message, audio and video are marked played here, so
						// opening the document alone brings the read panel.
						if (message.getAudioLink() != null)
						{
							v.setOnClickListener(this);
							if (AppUtilities.fileExists(AppUtilities.SESSION_STORE,	message.getAudioLink()))
							{

								downloadView.switchImage(v.getId(), R.drawable.audio_icon_play);
							}
						}
						else
						{
							audioPlayed = true;
						}

						break;

					case R.id.videoButton:
						if (message.getVideoLink() != null)
						{
							v.setOnClickListener(this);

							if (AppUtilities.fileExists(AppUtilities.SESSION_STORE, message.getVideoLink()))
							{
								downloadView.switchImage(v.getId(), R.drawable.video_icon_play);
							}
						}
						else
						{
							videoPlayed = true;
						}
						break;

					case R.id.documentButton:

						if (message.getDocuments() != null)
						{
							v.setOnClickListener(this);
							if (AppUtilities.fileExists(AppUtilities.SESSION_STORE, message.getDocuments()))
							{

								downloadView.switchImage(v.getId(), R.drawable.doc_icon_play);
							}
						}
						else
						{
							documentPlayed = true;
						}

						break;

					default:

						break;
			}
		}
	}

	/**
	 * The custom title feature has to be requested before setContentView, so this runs before
	 * setupActivityView.
	 */
	private void setupActivityTitleBar()
	{

		// Make layout a window title, defer fullscreen
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		// Inflate your view
		setContentView(R.layout.messagedetail);

		// Set the title
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);

		// set bitmap background
		if (Cache.getNeedsBranding())
		{
			RelativeLayout title = (RelativeLayout) findViewById(R.id.header);

			Bitmap myBitmap = BitmapFactory.decodeFile(AppUtilities.getBrandingStore()
							.getAbsolutePath() + File.separator + Branding.TITLE_BAR);

			BitmapDrawable bmd = new BitmapDrawable(myBitmap);
			title.setBackgroundDrawable(bmd);
		}

		// update title
		titleText = (TextView) findViewById(R.id.titletext);
		titleText.setTextSize(getResources().getInteger(R.integer.titlefontsize));
		// A single line with end ellipsis lets onWindowFocusChanged detect a cut-off title.
		titleText.setEllipsize(TextUtils.TruncateAt.END);
		titleText.setSingleLine(true);
		titleText.setPadding(10, 0, 10, 0);
		titleText.setText(message.getMessageName());

	}

	/**
	 * Only ever hides the read panel; showing it is left to setVisibility.
	 */
	private void setupPanels()
	{
		// should the read panel be displayed?
		if (message.isHasRead())
		{
			readPanel.setEnabled(false);
			readPanel.setVisibility(View.GONE);
		}
	}

	/*
	 * Animation
	 */

	private void animateBottomPanel(int direction, ViewGroup item, boolean delay)
	{
		Animation slide;

		// OUT slides the given panel away. IN does nothing if the panel is already current;
		// otherwise it slides the current panel out and this one in, updating currentBottomPanel
		// first. Example: with the download box current, IN for the read panel slides the box out
		// and the read panel in; the nested call uses OUT, so recursion is one level deep.
		if (OUT == direction)
		{
			slide = AnimationUtils.loadAnimation(this, R.animator.setreadanimator);
		}
		else
		{
			// if the current bottom panel is the one being attempted swapped
			if (item == currentBottomPanel)
				return;

			// hide animation
			animateBottomPanel(OUT, currentBottomPanel, delay);

			// show animation
			currentBottomPanel = item;
			slide = AnimationUtils.loadAnimation(this, R.animator.setreadanimatorinverse);
		}

		slide.setDuration(500); // Values can be customized
		slide.setRepeatCount(0);
		// Keeps the end position after the slide finishes instead of snapping the panel back.
		slide.setFillAfter(true);
		slide.setAnimationListener(new SlideAnimationListener(direction, item));

		// Delays the start by 500 ms; every call in this class passes false.
		if (delay)
			slide.setStartOffset(500);

		item.startAnimation(slide);
	}

	/**
	 * Changes visibility at the edges of a slide: OUT hides and disables the panel when the slide
	 * ends, and IN shows, enables and raises it when the slide starts, so it is visible for the
	 * whole slide-in.
	 */
	private class SlideAnimationListener implements Animation.AnimationListener
	{
		private int direction;
		private ViewGroup viewGroup;

		public SlideAnimationListener(int direction, ViewGroup viewGroup)
		{
			this.direction = direction;
			this.viewGroup = viewGroup;
		}

		@Override
		public void onAnimationEnd(Animation arg0)
		{

			if (direction == OUT)
			{
				viewGroup.setVisibility(View.GONE);
				viewGroup.setEnabled(false);
				Log.i("Animation ",
								"----------------------------------------------------------------- "
												+ viewGroup + " Gone");
			}
		}

		@Override
		public void onAnimationRepeat(Animation arg0)
		{
		}

		@Override
		public void onAnimationStart(Animation arg0)
		{

			if (direction == IN)
			{
				viewGroup.setVisibility(View.VISIBLE);
				viewGroup.setEnabled(true);
				viewGroup.bringToFront();
				Log.i("Animation ",
								"----------------------------------------------------------------- "
												+ viewGroup + " Visible");
			}
		}
	}

	/*
	 * Helper Methods
	 */

	private void setVisibility()
	{
		// Messages without attachments need no switching, because the read panel is already their
		// only panel.
		if (message.isHasAttachment())
		{
			if (checkAllPlayed())
			{
				// The read panel comes in only when every attachment is played, the message is
				// unread, and no save is running; otherwise the download box stays or returns.
				if (!message.isHasRead() && !settingRead)
				{
					animateBottomPanel(IN, readPanel, false);
				}
				else
				{
					animateBottomPanel(IN, downloadView, false);
				}
			}
			else
			{

				animateBottomPanel(IN, downloadView, false);
			}
		}
	}

	private boolean checkAllPlayed()
	{
		// The non-short-circuit & gives the same result as && because all three operands are plain
		// booleans.
		if ((videoPlayed & audioPlayed & documentPlayed))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/************************************************
	 * AUDIO SERVICE METHODS *
	 ************************************************/

	private BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Sent by the in-app Player when forced video ends; marks the video played and
			// re-evaluates the bottom panel.
			videoPlayed = true;
			setVisibility();
		}

	};

	// AUDIOSERVICE STUFF
	@Override
	public void onServiceConnected(ComponentName name, IBinder service)
	{
		// The cast assumes the bound service is AudioService. Registering this activity as
		// completion listener makes the service call onFinished at the end of playback.
		SurelyKnownBinder binder = (SurelyKnownBinder) service;
		audioService = binder.getAudioService();
		audioService.setCompletionListener(this);
		mediaPlayerController = new MediaPlayerController(this, audioService, mediaPlayerView);
		bound = true;

		// Show the toast
		Toast.makeText(this, getString(R.string.messagedetail_toaststart), Toast.LENGTH_LONG)
						.show();
	}

	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		bound = false;

		// In case the service has crashed (and thereby called
		// audioService.stopMediaPlayer), we need to
		// cancel the timer in the media player controller.
		// If not then it would complain as there would not
		// be a mediaplayer.
		mediaPlayerController.cancelTimer();
	}

	@Override
	public void onFinished()
	{
		// Audio counts as played only once playback completes; unbinding and clearing bound allow
		// the audio to be played again.
		audioPlayed = true;
		mediaPlayerController.cancelTimer();
		setVisibility();

		unbindService(this);
		bound = false;

	}

	@Override
	public void onBackPressed()
	{
		System.out.println("Value = " + downloadView.downloading);
		// Leaving mid-download clears the flag and tells the session to stop downloading.
		if (downloadView.downloading == true)
		{
			downloadView.downloading = false;
			Session.getInstance().stopDownloading();
		}

		if (mediaPlayerController != null)
		{
			// The controller exists only after audio was bound, so its timer is stopped only in
			// that case.
			mediaPlayerController.cancelTimer();
		}

		super.onBackPressed();
	}

	/**
	 * override onDestroy to make sure that the AudioService is unbound when the activity ends, in
	 * case it is bound to it.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Unbinds only while bound, because unbindService throws IllegalArgumentException for a
		// connection that is not bound.
		if (bound)
		{
			unbindService(this);
		}

		unregisterReceiver(receiver);
	}

	/**
	 * Does the same teardown as onFinished but leaves audioPlayed unchanged.
	 */
	public void disconnectAudioService()
	{
		mediaPlayerController.cancelTimer();
		setVisibility();

		unbindService(this);
		bound = false;
	}

	/**
	 * Saves the read status off the UI thread and reports the outcome through the handler, which
	 * runs on the thread that created it.
	 */
	private class SaveThread extends Thread
	{
		private Handler handler;

		public SaveThread(Handler handler)
		{
			this.handler = handler;
		}

		@Override
		public void run()
		{
			try
			{
				// Save the read status.
				Session.getInstance().setHasRead(message.getMessageID());
				handler.sendEmptyMessage(0);

			}
			catch (Exception e)
			{
				Log.e("Error", e.getMessage(), e);
				handler.sendMessage(handler.obtainMessage(-1));
			}
		}
	}
}
