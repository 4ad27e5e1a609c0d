/*
 * Mutable bean filled by ParseThread tag by tag and read back by DBAdapter and RSSListAdapter.
 * Every field starts as "", so an item missing a tag stores and shows an empty string instead of
 * null.
 */
package com.torteto.rss.bean;

/**
 * One feed item: title, link, description (HTML) and publication date as the feed gives it.
 */
public class RSSItem {

	private String title = "";
	private String link = "";
	private String description = "";
	private String pubDate = "";

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPubDate() {
		return pubDate;
	}

	public void setPubDate(String pubDate) {
		this.pubDate = pubDate;
	}
}
