/*
 * Holds one word entry of a page: its text, word, font size, coordinate strings and read flag.
 * Gson fills arrays of it from JSON, and toString writes an entry back as a JSON-like string.
 */
package com.eh.rtm.book;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Serializable;
import java.util.List;

public class ContentJson implements Serializable{

	private String underlyingText;
	private String word;
	private Float fontSize;
	private List<String> coordinates;
	private Integer isRead;

	public String getUnderlyingText() {
		return underlyingText;
	}

	public void setUnderlyingText(String underlyingText) {
		this.underlyingText = underlyingText;
	}

	public String getWord() {
		return word;
	}

	public void setWord(String word) {
		this.word = word;
	}

	public Float getFontSize() {
		return fontSize;
	}

	public void setFontSize(Float fontSize) {
		this.fontSize = fontSize;
	}

	public List getCoordinates() {
		return coordinates;
	}

	public void setCoordinates(List coordinates) {
		this.coordinates = coordinates;
	}

	public Integer getIsRead() {
		return isRead;
	}

	public void setIsRead(Integer isRead) {
		this.isRead = isRead;
	}
	
	
	
	public String toString(){

		// %f prints the size with six decimals (12.0 becomes 12.000000), and any null field prints
		// as the bare word null.
		String jsonFormat = "{\"underlyingText\":\"%s\",\"word\":\"%s\",\"fontSize\":%f,\"coordinates\":%s,\"isRead\":%d}";
		return String.format(jsonFormat,underlyingText,word,fontSize,coordinates,isRead);
	}

	public static ContentJson[] getContentJsonArray( String json){
		// Gson matches JSON keys to the private field names. Null input returns null, and
		// malformed JSON throws JsonSyntaxException.
		Gson gson = new GsonBuilder().create();
		return gson.fromJson(json, ContentJson[].class);
	}
	
	
	
}
