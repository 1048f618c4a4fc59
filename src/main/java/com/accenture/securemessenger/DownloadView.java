/*
 * Compound view holding a download status text, a progress bar and audio, video and document
 * buttons, all looked up from the inflated download_view layout. setAllButtonStates enables each
 * button only when the given message carries the matching link or documents. switchToPlayImage
 * swaps a clicked button's icon to its play version.
 */
package com.accenture.securemessenger;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.accenture.securemessenger.datamodel.Message;

public class DownloadView extends RelativeLayout {

	public boolean downloading;
	TextView status;
	public ImageButton audioButton;
	public ImageButton videoButton;
	public ImageButton documentButton;
	ProgressBar progressBar;
	public DownloadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}
	

	public DownloadView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	public DownloadView(Context context) {
		super(context);
		initialize();
	}

	/**
	 * Every constructor calls this, so the child fields are set whichever way the view is created;
	 * the layout is inflated into this view itself.
	 */
	void initialize() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.download_view, this);
		status = (TextView) findViewById(R.id.statustext);
		progressBar = (ProgressBar) findViewById(R.id.downloadProgressBar);
		audioButton = (ImageButton) findViewById(R.id.audioButton);
		videoButton = (ImageButton) findViewById(R.id.videoButton);
		documentButton = (ImageButton) findViewById(R.id.documentButton);
	}
	
	public ProgressBar getProgressBar(){
		return progressBar;
	}

	public void setProgressBar(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}
	
	/*
	 * Button Listener for playback
	 */
	
	public void switchImage(int id, int imgID){
		ImageButton button = (ImageButton) findViewById(id);
		button.setImageResource(imgID);
	}
	
	/**
	 * Only the three known button ids change icon; any other view id falls through and nothing
	 * happens.
	 */
	public void switchToPlayImage(View v){
		switch(v.getId()){
		case R.id.audioButton:
			switchImage(v.getId(), R.drawable.audio_icon_play);
			break;
		case R.id.videoButton:
			switchImage(v.getId(), R.drawable.video_icon_play);
			break;
		case R.id.documentButton:
			switchImage(v.getId(), R.drawable.doc_icon_play);
			break;
		}
	}
	
	public void setAllButtonStates(Message msg){
		// All three buttons are disabled first, so a button enabled for an earlier message does
		// not stay enabled.
		setAllButtonStateDisabled();
		if (msg.getAudioLink() != null){
			audioButton.setEnabled(true);
		}
		if (msg.getVideoLink() != null){
			videoButton.setEnabled(true);
		}
		if (msg.getDocuments() != null){
			documentButton.setEnabled(true);
		}
	}
	
	public void setAllButtonStateDisabled(){
		audioButton.setEnabled(false);
		videoButton.setEnabled(false);
		documentButton.setEnabled(false);
	}
	
	public void setStatus(String s, boolean animated){
		status.setText(s);
	}
	
	public TextView getStatus(){
		return status;
	}
	

}
