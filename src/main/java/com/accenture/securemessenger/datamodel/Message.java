/*
 * Serialisable record of one message: its ids, content, media links, delivery and read flags, and
 * timestamps. Lists of these are what Cache encrypts into the messages file. The natural order
 * sorts by creation date, newest first.
 */
package com.accenture.securemessenger.datamodel;

import java.io.Serializable;
import java.util.Date;

public class Message implements Serializable,Comparable<Message> {
	/**
	 * A fixed serialVersionUID keeps earlier cached files readable. Changing it makes those files
	 * fail to deserialise in loadMessages.
	 */
	private static final long serialVersionUID = 2046299841165945448L;
	private String authId;
	private int messageID;
	private String messageContent;
	private String messageName;
	private Date dateCreated;
	private String sentBy;

	private Date actionTime;
	
	private String videoLink;
	private boolean forceMedia;
	private String audioLink;
	private String documents;
	private boolean hasAttachment;
	private boolean hasReceived;
	private boolean hasRead;
	private Date timeReceived;
	private Date timeRead;
	
	public boolean isHasAttachment() {
		return hasAttachment;
	}
	public void setHasAttachment(boolean hasAttachment) {
		this.hasAttachment = hasAttachment;
	}
	public String getAudioLink() {
		return audioLink;
	}
	public void setAudioLink(String audioLink) {
		this.audioLink = audioLink;
	}
	public String getVideoLink() {
		return videoLink;
	}
	public void setVideoLink(String videoLink) {
		this.videoLink = videoLink;
	}
	public String getDocuments() {
		return documents;
	}
	public void setDocuments(String documents) {
		this.documents = documents;
	}
	public boolean isForceMedia() {
		return forceMedia;
	}
	public void setForceMedia(boolean forceMedia) {
		this.forceMedia = forceMedia;
	}
	public String getAuthId() {
		return authId;
	}
	public void setAuthId(String authId) {
		this.authId = authId;
	}
	public int getMessageID() {
		return messageID;
	}
	public void setMessageID(int messageID) {
		this.messageID = messageID;
	}
	public String getMessageName() {
		return messageName;
	}
	public void setMessageName(String messageName) {
		this.messageName = messageName;
	}
	public String getMessageContent() {
		// Four line breaks are appended on every read, while the setter stores the raw text. So
		// "Hi" reads as "Hi<br/><br/><br/><br/>", and passing that back to the setter adds four
		// more on the next read.
		return messageContent + "<br/><br/><br/><br/>";
	}
	public void setMessageContent(String messageContent) {
		this.messageContent = messageContent;
	}
	public Date getDateCreated() {
		return dateCreated;
	}
	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}
	public Date getActionTime() {
		return actionTime;
	}
	public void setActionTime(Date actionTime) {
		this.actionTime = actionTime;
	}
	public boolean isHasReceived() {
		return hasReceived;
	}
	public void setHasReceived(boolean hasReceived) {
		this.hasReceived = hasReceived;
	}
	public boolean isHasRead() {
		return hasRead;
	}
	public void setHasRead(boolean hasRead) {
		this.hasRead = hasRead;
	}
	public Date getTimeReceived() {
		return timeReceived;
	}
	public void setTimeReceived(Date timeReceived) {
		this.timeReceived = timeReceived;
	}
	public Date getTimeRead() {
		return timeRead;
	}
	public void setTimeRead(Date timeRead) {
		this.timeRead = timeRead;
	}
	// newest first
	@Override
	public int compareTo(Message another) {
		// The argument is compared against this, which reverses the date order. For a message
		// created on day 2 against one created on day 1, the result is negative, so the day-2
		// message sorts first. A null creation date on either side throws NullPointerException.
		return another.getDateCreated().compareTo(getDateCreated());
		
	}
	public void setSentBy(String sentBy) {
		this.sentBy = sentBy;	
	}
	public String getSentBy() {
		return sentBy;		
	}
	
	@Override
	public String toString(){
		
		
		// Only the two media links appear in this text, never the content or ids.
		return "audio link = " + audioLink +" \nvideo link = " + videoLink;
	}

}
