/*
 * Serializable record for one voice on a page: its name, its speeds in an integer-keyed map kept
 * in insertion order, and its word entries.
 */
package com.eh.rtm.book;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class Voice implements Serializable{

	private String voiceName;
	private Map<Integer,Speed> speedMap = new LinkedHashMap<Integer, Speed>();
	/**
	 * Defaults to an empty array so callers can loop without a null check.
	 * ContentJson.getContentJsonArray builds arrays of this type from JSON.
	 */
	private ContentJson[] contentJson = new ContentJson[0];
	
	public String getVoiceName() {
		return voiceName;
	}
	public void setVoiceName(String voiceName) {
		this.voiceName = voiceName;
	}
	public Map<Integer, Speed> getSpeedMap() {
		return speedMap;
	}
	public void setSpeedMap(Map<Integer, Speed> speedMap) {
		this.speedMap = speedMap;
	}
	
	public ContentJson[] getContentJson() {
		return contentJson;
	}
	public void setContentJson(ContentJson[] contentJson) {
		this.contentJson = contentJson;
	}


}
