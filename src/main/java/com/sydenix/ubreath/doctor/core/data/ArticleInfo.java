/*
 * Holds one article's display data as a mutable bean: the id is fixed at construction, every other
 * field starts at its Java default (null, 0 or false) and is filled through setters, and getters
 * return the stored values unchanged except for the brief, which is cleaned as it is set.
 */
package com.sydenix.ubreath.doctor.core.data;

public class ArticleInfo {
	private String id;
	private String title;
	private String url;
	private int type;
	private long time;
	private String photo;
	private int readedCount;
	private String source;
	private String brief;
	private boolean collection;
	private boolean bigImgArticle;
	
	/**
	 * The id has no setter, so it stays the value passed here for the object's lifetime.
	 */
	public ArticleInfo(String id) {
		this.id = id;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	public void setTime(long time) {
		this.time = time;
	}
	
	public void setPhoto(String photo) {
		this.photo = photo;
	}
	
	/**
	 * The count is stored as given; no range check rejects negative values.
	 */
	public void setReadedCount(int count) {
		this.readedCount = count;
	}
	
	public void setSource(String source) {
		this.source = source;
	}
	
	public void setCollection(boolean collection) {
		this.collection = collection;
	}
	
	public void setBigImgArticle(boolean bigImg) {
		this.bigImgArticle = bigImg;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}
	
	/**
	 * Every "&nbsp;" entity becomes a plain space before storing. A null brief throws
	 * NullPointerException here.
	 */
	public void setBrief(String brief) {
		this.brief = brief.replace("&nbsp;", " ");
	}
	
	public String getTitle() {
		return this.title;
	}
	
	public int getType() {
		return this.type;
	}
	
	public long getTime() {
		return this.time;
	}
	
	public String getPhoto() {
		return this.photo;
	}
	
	public int getReadedCount() {
		return this.readedCount;
	}
	
	public String getSource() {
		return this.source;
	}
	
	public boolean isCollection() {
		return this.collection;
	}
	
	public boolean isBigImgArticle() {
		return this.bigImgArticle;
	}
	
	public String getId() {
		return this.id;
	}
	
	public String getUrl() {
		return this.url;
	}
	
	/**
	 * Returns null until setBrief has been called.
	 */
	public String getBrief() {
		return this.brief;
	}
}
