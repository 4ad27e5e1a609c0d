/*
 * Mutable bean that NewsList fills one setter at a time from an item of the news column file
 * before handing it to the list adapter.
 */
package com.torteto.news;

/**
 * One news item of a category. imgURL is the image's file name in the external files folder, or
 * "" when the item has none (NewsExpandableListAdapter then gives it the row without an image).
 */
public class NewsItem {

	/**
	 * Title of the category the item sits in, copied onto every item of that category.
	 */
	private String category;

	private String time;

	private String title;

	private String content;

	/**
	 * Starts as "" rather than null, so an item whose JSON has no img-url still reads as having no
	 * image.
	 */
	private String imgURL = "";

	private String moreurl;

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getImgURL() {
		return imgURL;
	}

	public void setImgURL(String imgURL) {
		this.imgURL = imgURL;
	}

	public String getMoreurl() {
		return moreurl;
	}

	public void setMoreurl(String moreurl) {
		this.moreurl = moreurl;
	}
}
