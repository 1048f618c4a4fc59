/*
 * Plays a video file, passed as the "videoFile" extra, full screen on a tappable surface. Playback
 * waits for surfaceCreated, which prepares a MediaPlayer on the surface asynchronously; onPrepared
 * then sizes the surface, sets up the timeline and starts. A runnable reposted on the surface
 * every second updates the position and hides the bottom control panel three seconds after the
 * last tap or key. onPause stops that chain and onResume restarts it. Leaving an unfinished video
 * asks for confirmation, and completion finishes the activity, whose onDestroy releases the player
 * and broadcasts VIDEO_FINISHED.
 */
package com.accenture.securemessenger.audioservice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.accenture.securemessenger.AppUtilities;
import com.accenture.securemessenger.R;

public class Player extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, SurfaceHolder.Callback,
		MediaPlayer.OnVideoSizeChangedListener {
	/**
	 * Tag used for errors; the informational logs use "Video Player" instead.
	 */
	private static String TAG = "VideoPlayer";
	private SurfaceHolder holder;
	private MediaPlayer player;

	// UI
	private TappableSurfaceView surface;
	private TextView currentPosition;
	private TextView duration;
	private View bottomPanel = null;
	private ProgressBar timeline = null;
	private ImageButton pause = null;
	private ImageButton stop = null;

	/**
	 * Path from the "videoFile" extra, passed to setDataSource.
	 */
	private String mPath = null;
	/**
	 * Set only by onCompletion. It decides whether onDestroy broadcasts and whether leaving needs
	 * confirmation.
	 */
	private boolean finished;
	
	/**
	 * Action of the broadcast sent from onDestroy after the video has played to its end.
	 */
	public static String VIDEO_FINISHED = "com.accenture.securemessenger.VIDEO_FINISHED";
	
	/**
	 * Lets the dialog's click listener finish the activity, since inside the listener this refers
	 * to the listener.
	 */
	private Activity activity = this;

	private int width = 0;
	private int height = 0;
	/**
	 * elapsedRealtime of the last tap, key or pause click; 0 means no auto-hide is pending.
	 */
	private long lastActionTime = 0;
	/**
	 * While true, onEverySecond stops reposting itself.
	 */
	private boolean isPaused = false;
	/**
	 * The process's handler before this screen's, which crashes go on to and which destroy puts
	 * back.
	 */
	private Thread.UncaughtExceptionHandler previousHandler;

	private TappableSurfaceView.TapListener onTap = new TappableSurfaceView.TapListener() {
		public void onTap(MotionEvent event) {
			// A tap restarts the three-second auto-hide countdown. The panel toggles between
			// VISIBLE and INVISIBLE, and clearPanel's GONE also counts as not visible.
			lastActionTime = SystemClock.elapsedRealtime();

			if (bottomPanel.getVisibility() == View.VISIBLE) {
				bottomPanel.setVisibility(View.INVISIBLE);
			} else {
				bottomPanel.setVisibility(View.VISIBLE);
			}
		}
	};

	// Runnable that runs every second to update the timeline. Because it will
	// access UI components,
	// needs to be called from the same thread (and "main" Binder thread at
	// that) as other UI actions
	private Runnable onEverySecond = new Runnable() {
		public void run() {
			// For example, a tap at 10000 and a check at 13500 give 3500, which is over 3000, so
			// the panel hides. clearPanel then resets the time to 0 so the check stops firing.
			if (lastActionTime > 0 && (SystemClock.elapsedRealtime() - lastActionTime) > 3000) {
				clearPanel();
			}
			
			if (player != null) {
				currentPosition.setText(getTimeString(player.getCurrentPosition()));
				// onPrepared sets the timeline's maximum to the duration in milliseconds, so the
				// position in milliseconds is used as progress directly.
				timeline.setProgress(player.getCurrentPosition());
			}
			
			if (!isPaused) {
				surface.postDelayed(onEverySecond, 1000);
			}
		}
	};
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Saved so that crashes can still be passed on to it and onDestroy can put it back.
		previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(onBlooey);

		setContentView(R.layout.video);

		// fetch references to UI elements, register listeners, etc.
		surface = (TappableSurfaceView) findViewById(R.id.surface);
		surface.addTapListener(onTap);
		holder = surface.getHolder();
		holder.addCallback(this);
		// Older Android versions need this surface type to show MediaPlayer video; later ones set
		// it themselves.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		bottomPanel = findViewById(R.id.bottom_panel);
		timeline = (ProgressBar) findViewById(R.id.timeline);
		pause = (ImageButton) findViewById(R.id.pause);
		stop = (ImageButton) findViewById(R.id.stop);
		pause.setOnClickListener(onPauseClick);
		stop.setOnClickListener(onStopClick);
		currentPosition = (TextView) findViewById(R.id.videoCurrentPosition);
		duration = (TextView) findViewById(R.id.videoDuration);

		Intent intent = getIntent();

		// getExtras returns null when the intent carries no extras, so the launching intent has to
		// include them.
		mPath = intent.getExtras().getString("videoFile");
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppUtilities.setApplicationInBackground(false);

		// start updating the timeline
		isPaused = false;
		// The first update comes one second after the activity resumes.
		surface.postDelayed(onEverySecond, 1000);
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppUtilities.setApplicationInBackground(true);

		isPaused = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Releasing frees the decoder and the surface the player holds; the null prevents any
		// later use of the released player.
		if (player != null) {
			player.release();
			player = null;
		}

		surface.removeTapListener(onTap);
		Thread.setDefaultUncaughtExceptionHandler(previousHandler);
		
		// Only a video played to its end is announced; leaving through the dialog sends nothing.
		if (finished) { 
			Intent videoFinished = new Intent();
			videoFinished.setAction(VIDEO_FINISHED);
			sendBroadcast(videoFinished);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;

		lastActionTime = SystemClock.elapsedRealtime();

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first hides a visible panel, and once the panel is hidden an unfinished video
			// asks for confirmation. Returning true consumes the key, so Back alone never closes
			// the screen.
			if (bottomPanel.getVisibility() == View.VISIBLE) {
				// Clear the video panel
				clearPanel();
			} else {
				// Notify the user that the video is not finished
				if (!finished)
					unfinishedAlert();
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return (result);
	}

	public void onCompletion(MediaPlayer mp) {
		// finished is set before finish() so that onDestroy sends the broadcast.
		pause.setEnabled(false);

		finished = true;

		finish();
	}

	@Override
	public void onConfigurationChanged(Configuration c) {
		super.onConfigurationChanged(c);
	}

	public void onPrepared(MediaPlayer mediaplayer) {

		// Both values are 0 when there is no video track or its size is not known yet, and then
		// the surface keeps its layout size.
		width = player.getVideoWidth();
		height = player.getVideoHeight();
		
		Log.i("Video Player", "Duration = " + player.getDuration());
		Log.i("Video Player", "Height = " + height);
		Log.i("Video Player", "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<Width = " + width);

		if (width != 0 && height != 0) {
			holder.setFixedSize(width, height);
		} 
		
		timeline.setProgress(0);
		// The timeline counts milliseconds, matching the updates in onEverySecond.
		timeline.setMax(player.getDuration());
		
		duration.setText(getTimeString(player.getDuration()));
		Log.i("Video Player", "Duration = " + player.getDuration());
		player.start();
		// The pause button stays disabled from playVideo until playback actually starts here.
		pause.setEnabled(true);
	}

	public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k) {
	}

	public void surfaceDestroyed(SurfaceHolder surfaceholder) {
	}

	public void surfaceCreated(SurfaceHolder holder) {
		// Playback waits for the surface because setDisplay needs a valid one. A surface made
		// again, on return from the background, is handed to the running player, which goes on.
		if (player != null) {
			player.setDisplay(holder);
		} else {
			playVideo(mPath);
		}
	}

	// Click listener for the pause button
	private View.OnClickListener onPauseClick = new View.OnClickListener() {
		public void onClick(View v) {
			lastActionTime = SystemClock.elapsedRealtime();

			if (player != null) {
				if (player.isPlaying()) {
					// The icon shows the action the next tap will take.
					pause.setImageResource(android.R.drawable.ic_media_play);
					player.pause();
				} else {
					pause.setImageResource(android.R.drawable.ic_media_pause);
					player.start();
				}
			}
		}
	};

	// Click listener for the stop button
	private View.OnClickListener onStopClick = new View.OnClickListener() {
		public void onClick(View v) {

			// Once the video has finished, stop does nothing.
			if (!finished) {
				unfinishedAlert();
			} 
		}
	};

	// Play the video at the given path
	private void playVideo(String url) {
		Log.i("Video Player", "play Video Called");

		try {
			pause.setEnabled(false);
			
			if (player == null) {
				player = new MediaPlayer();
				player.setScreenOnWhilePlaying(true);
			} else {
				// Stop and reset return a reused player to Idle, where setDataSource is allowed
				// again.
				player.stop();
				player.reset();
			}

			player.setDataSource(url);
			player.setDisplay(holder);
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// The prepared listener is set before prepareAsync so the callback cannot be missed;
			// the size and completion listeners follow right after.
			player.setOnPreparedListener(this);
			player.prepareAsync();
			player.setOnVideoSizeChangedListener(this);
			player.setOnCompletionListener(this);
		} catch (Throwable t) {
			Log.e(TAG, "Exception in pause prep", t);
			goBlooey(t);
		}
	}

	// Clear the bottom panel
	private void clearPanel() {
		// Resetting to 0 stops the auto-hide check until the next tap or key. GONE, unlike
		// INVISIBLE, also frees the panel's layout space.
		lastActionTime = 0;
		bottomPanel.setVisibility(View.GONE);
	}

	// Log any uncaught exception and pass it on
	private Thread.UncaughtExceptionHandler onBlooey = new Thread.UncaughtExceptionHandler() {
		public void uncaughtException(Thread t, Throwable e) {
			// Logs the crash under this screen's tag before passing it on.
			Log.e(TAG, "Uncaught exception", e);
			// A dialog needs the main loop, which such a crash may have ended, so the crash goes
			// on as it would without this screen.
			if (previousHandler != null)
				previousHandler.uncaughtException(t, e);
		}
	};

	// Show the exception in a dialog
	private void goBlooey(Throwable t) {
		new AlertDialog.Builder(this).setTitle("Exception!").setMessage(t.toString()).setPositiveButton("OK", null).show();
	}

	// Ask the user whether to leave the unfinished video
	private void unfinishedAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.messagedetail_video_unfinished).setCancelable(true).setPositiveButton(R.string.login_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Finishing here leaves finished false, so no VIDEO_FINISHED broadcast is sent.
				activity.finish();
			}
		}).setNegativeButton(R.string.login_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	private String getTimeString(long millis) {
		StringBuffer buf = new StringBuffer();

		// 1000*60*60 is one hour in milliseconds; for example 59000 ms gives "00:59".
		int hours = (int) (millis / (1000 * 60 * 60));
		int min = (int) ((millis % (1000 * 60 * 60)) / (1000 * 60));
		int sec = (int) (((millis % (1000 * 60 * 60)) % (1000 * 60)) / 1000);

		if (hours > 0) {
			buf.append(String.format("%02d", hours)).append(":");
		}

		buf.append(String.format("%02d", min)).append(":");
		buf.append(String.format("%02d", sec));

		return (buf.toString());
	}

	public void onVideoSizeChanged(MediaPlayer mp, int _width, int _height) {
		width = player.getVideoWidth();
		height = player.getVideoHeight();
		
		Log.i("Video Player", "onVideoSizeChanged");
		Log.i("Video Player", "Height = " + _height);
		Log.i("Video Player", "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<Width = " + _width);
		Log.i("Video Player", "Height = " + height);
		Log.i("Video Player", "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<Width = " + width);
		
		// The sizes passed to the callback, not the fields just read, decide the surface size, and
		// a 0 width or height leaves it unchanged.
		if (_width != 0 && _height != 0) {
			holder.setFixedSize(_width, _height);
		} 
	}
}
