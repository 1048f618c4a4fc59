package com.accenture.securemessenger.audioservice;

/**
 * 
 * This class displays the various states of the Media Player
 *
 */

public enum MediaPlayerState
{
    /**
     * These values follow MediaPlayer's lifecycle. AudioService sets them, and
     * MediaPlayerController only reads them to guard its calls.
     */
    Idle,        //after an MediaPlayer created new or reset()
    Initialized, //after calling setDataSource
    Prepared,    //entered after prepare() call or prepareAsync() call returns.
    Started,     //after start() returns
    Paused,      //after pause() returns
    Stopped,     //stop() returns
    PlaybackCompleted, //Playback of the content source has completed
    Error        //could be entered from any state.
}
