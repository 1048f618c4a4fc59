/*
 * Connects the play/pause button, stop button and seek bar of a media view to the MediaPlayer that
 * AudioService holds when this object is built. As a TimerTask on a daemon timer, run fires after
 * one second and then every 500 ms. It pushes play and buffer percentages to the seek bar, then
 * sends an empty message to a Handler, which sets the play/pause icon and the time labels. Each
 * player call is first checked against the static AudioService.mediaPlayerState, and an
 * IllegalStateException falls back to the last cached position or duration. cancelTimer ends the
 * periodic updates.
 */
package com.accenture.securemessenger.audioservice;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.SeekBar;

import com.accenture.securemessenger.MessageDetailActivity;
import com.accenture.securemessenger.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 
 * This class is used to control the MediaPlayerClass once
 * it has been initialized by the {@link AudioService} in
 * {@link MessageDetailActivity}
 * 
 */
public class MediaPlayerController extends TimerTask implements OnBufferingUpdateListener, OnClickListener, SeekBar.OnSeekBarChangeListener
{

	/**
	 * Taken once from the service, so it is null if the service had no player at that moment.
	 */
	MediaPlayer player;
	
	//MessageDetailActivity is needed for the stop dialog and to disconnect the audio service
	MessageDetailActivity messageDetailActivity;
	
	SurelyKnownMediaPlayerView mediaView;
	/**
	 * A daemon timer, so its thread does not keep the process alive.
	 */
	Timer timer;
	
	/**
	 * 3,600,000 ms, which is one hour; getTimeString uses it to split out hours.
	 */
	public static final long HOUR_IN_MILLIS = 3600000;
	
	/**
	 * Created in the constructor, so it is bound to the constructing thread's Looper and the label
	 * updates run on that thread.
	 */
	Handler handler;
	
	/**
	 * The latest buffering percentage, 0 to 100, shown as the seek bar's secondary progress.
	 */
	int percentage;
	/**
	 * The last value read from the player, returned when the player throws IllegalStateException.
	 */
	int duration;
	int playhead;
	
	private boolean finished;
	
	/**
	 * The last seek-bar position dragged by the user, 0 to 100, applied when the touch ends.
	 */
	int lastSeekChange;

	
	public MediaPlayerController(MessageDetailActivity activity, AudioService audioService, SurelyKnownMediaPlayerView surelyKnownMediaPlayerView)
	{
		this.player = audioService.getMediaPlayer();
		this.mediaView = surelyKnownMediaPlayerView;
		this.messageDetailActivity = activity;
		
		// The bar is on a 0 to 100 percentage scale, the same scale used by getPlayPercentage and
		// seekTo.
		mediaView.progress.setMax(100);
        mediaView.progress.setProgress(0);
        
        //create a timer to update progress bar
        timer = new Timer("MediaPlayerTimer", true);
        // This object is the task, and a TimerTask can be scheduled only once, so this is the only
        // scheduling it gets.
        timer.scheduleAtFixedRate(this, 1000, 500);
                    
        mediaView.play.setEnabled(true);  
        mediaView.stop.setEnabled(true);
        mediaView.play.setOnClickListener(this);
        mediaView.stop.setOnClickListener(this);
        mediaView.progress.setOnSeekBarChangeListener(this);
         
        if (player != null)
        {
        	player.setOnBufferingUpdateListener(this);
        }
       
        handler = new Handler(new Handler.Callback() 
        {
            
            @Override
            public boolean handleMessage(Message msg) 
            {
                if (isPlaying())
                    mediaView.play.setImageResource(android.R.drawable.ic_media_pause);
                else
                    mediaView.play.setImageResource(android.R.drawable.ic_media_play);
                
                String current = getTimeString(getCurrentPosition());
                String total = getTimeString(getDuration());
                
                mediaView.current.setText(current);
                mediaView.total.setText(total);
                return false;
            }
        });
	}
	
	public void onBufferingUpdate(MediaPlayer mp, int percent)
	{
		percentage = percent;
		
	}

	  public boolean canPause() {
	    return true;
	  }

	  public boolean canSeekBackward() {
	    return true;
	  }

	  public boolean canSeekForward() {
	    return true;
	  }

	  public int getBufferPercentage() {
	    return percentage;
	  }
	  
	  public int getPlayPercentage() {
		        // For example, a position of 30000 in a duration of 120000 gives 25. Before
		        // preparation both values are 0, and 0f/0 is NaN, which casts to 0.
		        return ((player != null) ? (int) (((float) getCurrentPosition() / getDuration()) * 100) : 0);
	  }

	  public int getCurrentPosition() {
	 
		  try {
    	    if (player != null && AudioService.mediaPlayerState != MediaPlayerState.Error)
    	    {           
    	       playhead = player.getCurrentPosition();
    	       return playhead;
    	    
    	    }
		  } catch (IllegalStateException ise) {
			  // fall back to the last known position
			  return playhead;
		  } 
		  
		  return 0;
	  }

	  public int getDuration() {
		  
		  try {
	    	// Duration is only read from Prepared onward. In Idle, Initialized or Error the method
	    	// returns 0 without touching the player.
	    	if (player != null && (AudioService.mediaPlayerState != MediaPlayerState.Error 
	    			&& AudioService.mediaPlayerState != MediaPlayerState.Initialized 
	    			&& AudioService.mediaPlayerState != MediaPlayerState.Idle))  
	    	 {    
	    		  duration = player.getDuration();
	    		  return duration;
	    	 }
		  } catch (IllegalStateException ise) {
			  // fall back to the last known duration
			  return duration;
		  } 
		
		  return 0;
	  }

	  public boolean isPlaying() {
	 
		  try {
		    if (player != null && AudioService.mediaPlayerState != MediaPlayerState.Error)  
		    {   
		      return player.isPlaying();
		    }
		  } catch (IllegalStateException ise) {
			  return false;
		  } 
		return false;
	  }

	  public void pause() 
	  {
	    // The shared state is not changed here and stays Started, which start accepts, so a later
	    // start resumes playback.
	    if (player != null && (AudioService.mediaPlayerState == MediaPlayerState.Started || AudioService.mediaPlayerState == MediaPlayerState.Stopped)) 
	    {	    	
	      player.pause();
	      mediaView.play.setImageResource(android.R.drawable.ic_media_play);
	    }
	  }

	  public void seekTo(int i) 
	  {
	    if (player != null && (AudioService.mediaPlayerState != MediaPlayerState.Error 
	    		&& AudioService.mediaPlayerState != MediaPlayerState.Initialized 
	    		&& AudioService.mediaPlayerState != MediaPlayerState.Stopped 
	    		&& AudioService.mediaPlayerState != MediaPlayerState.Idle)) 
	    {
	      // Converts a percentage to milliseconds; for example 50 of 180000 ms seeks to 90000. The
	      // int product stays in range while the duration is below Integer.MAX_VALUE/100 ms, about
	      // 5.9 hours.
	      player.seekTo(i * getDuration() / 100);
	    }
	  }

	  public void start() {
		  
	    // Allowed from Prepared, Started, Paused and PlaybackCompleted.
	    if (player != null && (AudioService.mediaPlayerState != MediaPlayerState.Error 
	    		&& AudioService.mediaPlayerState != MediaPlayerState.Initialized 
	    		&& AudioService.mediaPlayerState != MediaPlayerState.Stopped 
	    		&& AudioService.mediaPlayerState != MediaPlayerState.Idle)) 
	    {
	      player.start();
	      mediaView.play.setImageResource(android.R.drawable.ic_media_pause);
	    }
	  }

	@Override
	public void run() 
	{
		// Runs on the timer thread. The icon and label updates go through the handler so that they
		// run on the handler's thread.
		if(mediaView.progress != null) 
		{
            mediaView.progress.setProgress(getPlayPercentage());
            mediaView.progress.setSecondaryProgress(getBufferPercentage());
        }
		//update the play/pause icon and the time labels on the UI thread
		handler.sendEmptyMessage(0);
	}
	
	public void onClick(View v)
	{
		switch (v.getId())
        {
            case R.id.playpause:
                // The toggle goes by the player's real playing state rather than by the icon.
                if (isPlaying())
                {
                    pause();
                }
                else
                {
                    start();
                }
                break;
            case R.id.stop:
            	stop();
                break;

            default:
                break;
        }
		
	}
	
	
	private void stop() 
	{
    	
    		// Stopping needs confirmation. OK stops the player and has the activity disconnect the
    		// audio service; Cancel leaves playback running.
    		AlertDialog.Builder builder = new AlertDialog.Builder(this.messageDetailActivity);
    		builder.setMessage(R.string.messagedetail_audio_unfinished)
    		.setCancelable(true)
    		.setPositiveButton(R.string.login_ok, new DialogInterface.OnClickListener() 
    		{
    			@Override
    			public void onClick(DialogInterface dialog, int id) 
    			{
    					if (player != null)
    						player.stop();
    					messageDetailActivity.disconnectAudioService();
    			}
    		})
    		.setNegativeButton(R.string.login_cancel, new DialogInterface.OnClickListener() 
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
    
    @Override	
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
    	//only remember changes made by the user
		if (fromUser)
		{
			lastSeekChange = progress;
		}
	}
	
    
    @Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
		
	}
	
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		// Seeks once, when the finger lifts, rather than at every step of the drag.
		seekTo(lastSeekChange);
	}
    
    private String getTimeString(long millis)
    {
        StringBuffer buf = new StringBuffer();

        // For example, 3725000 ms gives 1 hour, 2 minutes and 5 seconds, so "01:02:05". Under an
        // hour the hours part is left out, so 65000 ms gives "01:05".
        int hours = (int) (millis / (HOUR_IN_MILLIS));
        int min = (int) ((millis % (HOUR_IN_MILLIS)) / (60000));
        int sec = (int) (((millis % (HOUR_IN_MILLIS)) % (60000)) / 1000);

        if (hours > 0)
        {
            buf.append(String.format("%02d", hours)).append(":");
        }

        buf.append(String.format("%02d", min)).append(":");
        buf.append(String.format("%02d", sec));

        return buf.toString();
    }

	public void cancelTimer() 
	{
		// Cancelling stops all future runs, and the timer's thread then ends.
		timer.cancel();
		
	}
	
}
