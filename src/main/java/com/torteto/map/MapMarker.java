/*
 * Plain mutable holder: every field stays null until its setter runs, and each getter returns
 * exactly what was set, with no checks or copies.
 */
package com.torteto.map;

import com.go2map.mapapi.Point;

/**
 * One annotation of a map column once its location has been translated: the map point with the
 * title and address shown on its marker.
 */
public class MapMarker {

	private Point point;

	private String title;

	private String address;

	public Point getPoint() {
		return point;
	}

	public void setPoint(Point point) {
		this.point = point;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}
}
