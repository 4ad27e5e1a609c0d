/*
 * Holds one slider entry set once by its constructor, with no setters; Slider builds each from an
 * item of the column file and hands the list to SliderAdapter.
 */
package com.torteto.slider;

/**
 * One picture of the slider column: its file name in the external files folder, title and
 * summary.
 */
public class SliderItem {

	private String imgurl;

	private String title;

	private String summary;

	public SliderItem(String imgurl, String title, String summary) {
		this.imgurl = imgurl;
		this.title = title;
		this.summary = summary;
	}

	public String getImgurl() {
		return imgurl;
	}

	public String getTitle() {
		return title;
	}

	public String getSummary() {
		return summary;
	}
}
