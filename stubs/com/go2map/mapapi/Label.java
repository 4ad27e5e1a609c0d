/*
 * Stand-in for the go2map map SDK's Label (com.go2map.mapapi.Label), only its AlignType.
 */
package com.go2map.mapapi;

public class Label {

	public enum AlignType {
		TOP
	}
}
