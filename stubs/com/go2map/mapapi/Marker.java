/*
 * Stand-in for the go2map map SDK's Marker (com.go2map.mapapi.Marker), an overlay made from its
 * options.
 */
package com.go2map.mapapi;

public class Marker {

	private final MarkerOptions options;

	public Marker(MarkerOptions options) {
		this.options = options;
	}

	public Point getPosition() {
		return options.getPosition();
	}

	public String getTitle() {
		return options.title;
	}
}
