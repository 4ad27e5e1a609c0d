/*
 * Holds one ad set once by its constructor, with no setters; only the link and the image name can
 * be read back, and the id has no getter.
 */
package com.torteto.ad;

/**
 * One entry of ad.json: the page a tap opens and the local image file shown.
 */
public class AdItem {
	private int id;
	private String url;
	private String img;

	public AdItem(int id, String url, String img) {
		this.id = id;
		this.url = url;
		this.img = img;
	}

	public String getUrl() {
		return url;
	}

	public String getImg() {
		return img;
	}
}
