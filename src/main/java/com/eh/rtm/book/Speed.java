/*
 * Serializable record for one speed setting: an audio source, a numeric speed value and its
 * WpContent entries.
 */
package com.eh.rtm.book;

import java.io.Serializable;

public class Speed implements Serializable{

	private String audioSrc;
	private int speedValue;
	/**
	 * Starts as an empty array so getWpContent returns non-null unless a setter stores null.
	 */
	private WpContent[] wpContent = new WpContent[0];
	
	public String getAudioSrc() {
		return audioSrc;
	}
	public void setAudioSrc(String audioSrc) {
		this.audioSrc = audioSrc;
	}
	public int getSpeedValue() {
		return speedValue;
	}
	public void setSpeedValue(int speedValue) {
		this.speedValue = speedValue;
	}
	public WpContent[] getWpContent() {
		return wpContent;
	}
	public void setWpContent(WpContent[] wpContent) {
		this.wpContent = wpContent;
	}
	
	
	
}
