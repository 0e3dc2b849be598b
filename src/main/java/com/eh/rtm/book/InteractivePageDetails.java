/*
 * Serializable record of a page number, that page's interactive content as a JSON string and a
 * content type; it only stores and returns them.
 */
package com.eh.rtm.book;

import java.io.Serializable;

public class InteractivePageDetails implements Serializable{
	
	/**
	 * A fixed serial version keeps streams written earlier readable as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;
	private int pageNo;
	private String interactiveContentJson;
	private String contentType;
	
	public int getPageNo() {
		return pageNo;
	}
	public String getInteractiveContentJson() {
		return interactiveContentJson;
	}
	public String getContentType(){
		return contentType;
	}
	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}
	public void setInteractiveContentJson(String interactiveContentJson) {
		this.interactiveContentJson = interactiveContentJson;
	}
	public void setContentType(String contentType){
		this.contentType = contentType;
	}
	
	
	
	
}
