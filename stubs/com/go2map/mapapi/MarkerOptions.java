/*
 * Stand-in for the go2map map SDK's MarkerOptions (com.go2map.mapapi.MarkerOptions): a marker's
 * position, style, title and label.
 */
package com.go2map.mapapi;

public class MarkerOptions {

	public LabelOptions labelOptions;

	public String styleId;

	public String title;

	private Point position;

	public void setPosition(Point position) {
		this.position = position;
	}

	public Point getPosition() {
		return position;
	}
}
