/*
 * Stand-in for the go2map map SDK's Point (com.go2map.mapapi.Point), a position in the map's
 * coordinates; the SDK itself can't be had here.
 */
package com.go2map.mapapi;

public class Point {

	private final double x;

	private final double y;

	public Point(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}
}
