/*
 * Serializable holder for one chapter number and its pages, kept in a map keyed by page number.
 */
package com.eh.rtm.book;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class Chapter implements Serializable{
	
	/**
	 * LinkedHashMap iterates pages in the order they were put, not sorted by page number;
	 * setPageMap swaps in any map and drops that ordering.
	 */
	private Map<Integer, Page> pageMap = new LinkedHashMap<Integer, Page>(); //Page No --> Page
	private int chapterNo;
	
	public Chapter(int chapterNo ){
		this.chapterNo = chapterNo;
	}
	public Map<Integer, Page> getPageMap() {
		return pageMap;
	}
	public void setPageMap(Map<Integer, Page> pageMap) {
		this.pageMap = pageMap;
	}
	public int getChapterNo() {
		return chapterNo;
	}
	public void setChapterNo(int chapterNo) {
		this.chapterNo = chapterNo;
	}
	
}
