/*
 * Binder returned by AudioService.onBind that gives a client in the same process the service
 * instance directly.
 */
package com.accenture.securemessenger.audioservice;

import android.os.Binder;

public class SurelyKnownBinder extends Binder
{
	
	private AudioService audioService;
		
	void setAudioService(AudioService audioService)
	{
		this.audioService = audioService;
	}
	
	public AudioService getAudioService()
	{
		return audioService;
	}
}
