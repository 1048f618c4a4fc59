/*
 * Plays audio from a URL in a bound service that is also moved to the foreground while it plays.
 * onBind reads the "url" extra, creates a MediaPlayer, sets its data source and starts an
 * asynchronous prepare. onPrepared then hands off to a new thread that takes wake and Wi-Fi locks,
 * posts the foreground notification, registers completion and error listeners, requests audio
 * focus and starts playback. The static mediaPlayerState is updated at each step and read by
 * MediaPlayerController to decide which player calls it may make. onError and onDestroy both go
 * through release, and completion stops the service and notifies the listener set by
 * setCompletionListener.
 */
package com.accenture.securemessenger.audioservice;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.IBinder;
import android.os.PowerManager;

import com.accenture.securemessenger.AudioCompletionListener;
import com.accenture.securemessenger.MessageDetailActivity;
import com.accenture.securemessenger.R;

import java.io.IOException;

public class AudioService extends Service implements OnPreparedListener, OnErrorListener, OnCompletionListener, OnAudioFocusChangeListener
{
    /**
     * Identifies the foreground notification posted in addLocalNotification; stopForeground(true)
     * in release removes it.
     */
    private static final int NOTIFICATION_ID = 154234380;

    /**
     * Created by initMediaPlayer and set back to null by release's cleanup thread once the player
     * has been released, so null means there is no usable player.
     */
    private MediaPlayer mediaPlayer = null;
    
    /**
     * Static, so it is shared by every instance and readable without a service reference. It is
     * written from the main thread, from the play thread and from focus callbacks.
     */
    public static MediaPlayerState mediaPlayerState = MediaPlayerState.Idle;
    
    /**
     * onCompletion calls this without a null check, so it has to be set before playback can finish
     * or before focus is lost for good.
     */
    private AudioCompletionListener completionListener;
    
    //received from service startup intent
    private String audioURL;
    
    /**
     * Stays null until requestAndPlay runs, which is why release checks it before abandoning
     * focus.
     */
    private AudioManager audioManager;
    private WifiLock wifiLock;
    
    /**
     * Can return null before binding or once release's cleanup thread has run. Callers that keep
     * the reference do not see a player recreated later by a focus gain.
     */
    public MediaPlayer getMediaPlayer()
    {
        return mediaPlayer;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // An intent without a "url" extra gets a null binder, and nothing is created or prepared.
        SurelyKnownBinder surelyKnownBinder = null;
        
        if(intent.hasExtra("url"))
        {
            System.out.println("Starting audio service");
            audioURL = intent.getExtras().getString("url");
            
            initMediaPlayer(); 
            // The listener is set before prepareAsync so the prepared callback cannot be missed.
            mediaPlayer.setOnPreparedListener(AudioService.this); 
            // A source that could not be set leaves the player Idle, where preparing throws.
            if (mediaPlayerState == MediaPlayerState.Initialized)
                mediaPlayer.prepareAsync(); //prepare async to not block main thread
            
            // The binder is returned at once, before preparation ends, so a client may first see
            // the Idle or Initialized state and a player that is not ready yet.
            surelyKnownBinder = new SurelyKnownBinder();
            surelyKnownBinder.setAudioService(AudioService.this);
        }
        
        return surelyKnownBinder;
    }
    
    /** Called when MediaPlayer is ready */
    public void onPrepared(final MediaPlayer player)
    {
        // Prepared is the first state that MediaPlayerController's start and seekTo accept.
        mediaPlayerState = MediaPlayerState.Prepared;
        
        final AudioService service = AudioService.this;
        
        // The steps run in this order so that the locks and the foreground notification are
        // already held before start is called.
        Thread play = new Thread()
        {
            @Override
            public void run()
            {
                System.out.println("Preparing locks, notifications and playing");
                // start a wakelock and a wifi lock
                lockCPUAndWiFi(player);
                
                //add local notification
                addLocalNotification();
                
                // Events
                player.setOnCompletionListener(service);
                player.setOnErrorListener(service);
               
                //request audio focus and play
                requestAndPlay(player);
            }
        };
        play.start();
        
        
    }

    
    /**
     * Process any errors that may occur
     * */
    public boolean onError(final MediaPlayer mp, int what, int extra)
    {
        // The state is set before release so that MediaPlayerController stops querying the player.
        // Returning false tells MediaPlayer the error was not handled, so it also calls
        // onCompletion, which stops the service and notifies the listener.
        mediaPlayerState = MediaPlayerState.Error;
        
        release();
        
        return false;
    }
    
    /** Called when MediaPlayer has finished playing */
    public void onCompletion(MediaPlayer player)
    {
        System.out.println("Finished! Releasing everything");
        
        mediaPlayerState = MediaPlayerState.PlaybackCompleted;
        
        // Requests a stop; onDestroy, which releases the player, follows only once the service is
        // stopped and no client is bound.
        stopSelf();
        completionListener.onFinished();
    }
    
    public void onAudioFocusChange(int focusChange)
    {
        System.out.println("Audio focus has changed");
        
        switch (focusChange)
        {
            case AudioManager.AUDIOFOCUS_GAIN:
                // A player already released by release is recreated here with the same URL.
                // Otherwise a paused player resumes and its volume is set back to full.
                if (mediaPlayer == null)
                {
                    initMediaPlayer();
                }
                else if (!mediaPlayer.isPlaying())
                {
                    mediaPlayer.start();
                    mediaPlayer.setVolume(1.0f, 1.0f);                  
                }
                mediaPlayerState = MediaPlayerState.Started;
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // Permanent loss stops the player and then runs the same completion path as a
                // normal end of playback.
                if (mediaPlayer != null && mediaPlayer.isPlaying())
                {
                    mediaPlayer.stop();
                    mediaPlayerState = MediaPlayerState.Stopped;
                    onCompletion(mediaPlayer);    
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Transient loss only pauses, and a later AUDIOFOCUS_GAIN resumes the player.
                if (mediaPlayer != null && mediaPlayer.isPlaying())
                {
                    mediaPlayer.pause();
                    mediaPlayerState = MediaPlayerState.Paused;
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (mediaPlayer != null && mediaPlayer.isPlaying())
                {
                    //quietly play over other stream
                   mediaPlayer.setVolume(0.1f, 0.1f);
                }
                break;
        }
    }
    
    /**
     * Set the listener that is notified
     * when playback has finished.
     * 
     * @param completionListener
     */
    public void setCompletionListener(AudioCompletionListener completionListener)
    {
        this.completionListener = completionListener;
    }

  //Initialize media player
    private void initMediaPlayer()
    {
        System.out.println("Initilizing audio service");
        mediaPlayer = new MediaPlayer();
        // A new player starts in Idle. It only moves to Initialized if setDataSource returns
        // without throwing.
        mediaPlayerState = MediaPlayerState.Idle;
        // STREAM_MUSIC matches the stream named in the focus request in requestAndPlay.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // A setDataSource failure is only printed, and the state stays Idle.
        try
        {
            mediaPlayer.setDataSource(audioURL);
            mediaPlayerState = MediaPlayerState.Initialized;
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        catch (IllegalStateException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
       
    }
    
    // Start a wakelock and a wifi lock
    private void lockCPUAndWiFi(final MediaPlayer player)
    {
        System.out.println("Locking resources");
        // A partial wake lock, held by the player only while it plays, keeps the CPU running with
        // the screen off. The Wi-Fi lock keeps the radio up for streaming until release lets it
        // go.
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "SurelyKnownLock");
        wifiLock.acquire();
    }

    private void addLocalNotification()
    {        
        System.out.println("Adding Notification");
        
        Notification notification = new Notification(R.drawable.notificationicon, getText(R.string.app_name),System.currentTimeMillis());
        // Tapping the notification opens MessageDetailActivity; FLAG_ACTIVITY_SINGLE_TOP reuses an
        // instance already at the top instead of stacking a new one.
        Intent notificationIntent = new Intent(AudioService.this, MessageDetailActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(AudioService.this, 0, notificationIntent, 0);
        
        notification.setLatestEventInfo(AudioService.this, getResources().getString(R.string.app_name), "Playing Audio", pendingIntent);
        
        // Running in the foreground with this notification makes the system far less likely to
        // kill the service during playback.
        startForeground(NOTIFICATION_ID, notification); 
    }
    
    private void requestAndPlay(final MediaPlayer player)
    {           
        // request the audio focus
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);       
        // If focus is refused, the player stays Prepared and nothing plays.
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
        {
            player.start();
            mediaPlayerState = MediaPlayerState.Started;
        }
    }
    
    @Override
    public void onDestroy()
    {
        System.out.println("Destroyed");
        // Skipped once an earlier release's cleanup thread has already nulled the player.
        if (mediaPlayer != null)
        {
            release();
        }
    }
    
    //remove all resources and remove notification
    private void release()
    {
        // The local copy makes the cleanup thread release the player that existed when release was
        // called, even if the field is changed later.
        final MediaPlayer player = mediaPlayer;
        
        // release may run twice, after an error and again at destroy, and an unheld lock throws.
        if (wifiLock != null && wifiLock.isHeld())
        {
            wifiLock.release(); //release wifi lock
        }
        
        // Passing true also removes the notification.
        stopForeground(true); //stop foreground service
        // Lets other audio play again and stops focus changes reaching this service.
        if (audioManager != null)
        {
            audioManager.abandonAudioFocus(this);
        }
        
        // The player is released off the calling thread. Until that finishes, the mediaPlayer
        // field still refers to the player being released.
        Thread cleanup = new Thread()
        {
            @Override
            public void run()
            {
                player.release();
                mediaPlayer = null;
            }
        };
        cleanup.start();
    }
}
