/*
 * Mutable bean for one list entry: an id, an image name, a title and a content text, each set and
 * read without checks; they stay 0 or null until set.
 */
package com.torteto.order;

public class OrderRoomListItem {

	private int id;
	private String itemImage;
	private String itemTitle;
	private String content;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getItemImage() {
		return itemImage;
	}

	public void setItemImage(String itemImage) {
		this.itemImage = itemImage;
	}

	public String getItemTitle() {
		return itemTitle;
	}

	public void setItemTitle(String itemTitle) {
		this.itemTitle = itemTitle;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
