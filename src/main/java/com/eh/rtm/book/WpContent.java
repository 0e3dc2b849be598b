package com.eh.rtm.book;

import java.io.Serializable;

/**
 * One word's place in a speed entry: the index of the word in its Voice's ContentJson array and
 * its start and end (milliseconds) in the speed's audio.
 */
public class WpContent implements Serializable{

	private static final long serialVersionUID = 1L;
	private int wordIndex;
	private long startTime;
	private long endTime;

	public int getWordIndex() {
		return wordIndex;
	}
	public void setWordIndex(int wordIndex) {
		this.wordIndex = wordIndex;
	}
	public long getStartTime() {
		return startTime;
	}
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	public long getEndTime() {
		return endTime;
	}
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

}
