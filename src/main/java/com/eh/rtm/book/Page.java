/*
 * Serializable page record holding image data, page number, DPI and the page's voices in a
 * string-keyed map.
 */
package com.eh.rtm.book;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class Page implements Serializable{

	private String imageData;
	private int pageNo;
	private int pageDpi;
	/**
	 * LinkedHashMap keeps voices in the order they were added, so iteration follows insertion
	 * rather than key order.
	 */
	private Map<String,Voice> voiceMap = new LinkedHashMap<String,Voice>();
	
	
	public String getImageData() {
		return imageData;
	}
	public void setImageData(String imageData) {
		this.imageData = imageData;
	}
	public int getPageNo() {
		return pageNo;
	}
	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}
	public int getPageDpi() {
		return pageDpi;
	}
	public void setPageDpi(int pageDpi) {
		this.pageDpi = pageDpi;
	}
	public Map<String, Voice> getVoiceMap() {
		return voiceMap;
	}
	public void setVoiceMap(Map<String, Voice> voiceMap) {
		this.voiceMap = voiceMap;
	}
	
	public String toString(){
		// The output spans two lines, for example pageNo:3, then ImagePath: followed by whatever
		// setImageData stored.
		return String.format("pageNo:%d\nImagePath:%s", pageNo,imageData);
	}
}
