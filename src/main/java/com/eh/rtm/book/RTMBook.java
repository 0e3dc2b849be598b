/*
 * Top-level book record read back from a serialized index: source path, title, chapter index
 * entries and total page count. The chapter map is left out of serialization.
 */
package com.eh.rtm.book;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RTMBook implements Serializable{

	private static final long serialVersionUID = 1L;
	/**
	 * ReadEhBookIndex overwrites this with the path the index was actually read from.
	 */
	private String bookSrc;
	private String bookTitle;
	/**
	 * Starts empty so a freshly built book never returns a null list unless a setter stores one.
	 */
	private List<BookIndex> chapters =  new ArrayList<BookIndex>();
	private int totalBookPages;
	
	/**
	 * Transient, so serialization skips it; after ReadEhBookIndex loads a book it stays null until
	 * setChapterMap is called.
	 */
	private transient Map<Integer,Chapter> chapterMap;

	public String getBookSrc() {
		return bookSrc;
	}

	public void setBookSrc(String bookSrc) {
		this.bookSrc = bookSrc;
	}

	public String getBookTitle() {
		return bookTitle;
	}

	public void setBookTitle(String bookTitle) {
		this.bookTitle = bookTitle;
	}

	public List<BookIndex> getChapters() {
		return chapters;
	}

	public void setChapters(List<BookIndex> chapters) {
		this.chapters = chapters;
	}

	public int getTotalBookPages() {
		return totalBookPages;
	}

	public void setTotalBookPages(int totalBookPages) {
		this.totalBookPages = totalBookPages;
	}

	

	
	public Map<Integer, Chapter> getChapterMap() {
		return chapterMap;
	}

	public void setChapterMap(Map<Integer, Chapter> chapterMap) {
		this.chapterMap = chapterMap;
	}

	
	

	
}
