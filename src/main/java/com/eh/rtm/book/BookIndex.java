package com.eh.rtm.book;

import java.io.Serializable;

/**
 * One chapter's entry in a book's index (RTMBook.chapters): its number, its name and the page
 * numbers it holds, in reading order.
 */
public class BookIndex implements Serializable{

	private static final long serialVersionUID = 1L;
	private int chapterNo;
	private String chapterName;
	private int[] pages = new int[0];

	public int getChapterNo() {
		return chapterNo;
	}
	public void setChapterNo(int chapterNo) {
		this.chapterNo = chapterNo;
	}
	public String getChapterName() {
		return chapterName;
	}
	public void setChapterName(String chapterName) {
		this.chapterName = chapterName;
	}
	public int[] getPages() {
		return pages;
	}
	public void setPages(int[] pages) {
		this.pages = pages;
	}

}
