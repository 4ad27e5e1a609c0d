/*
 * Stand-in for the go2map map SDK's LabelOptions (com.go2map.mapapi.LabelOptions): how a marker's
 * label is shown.
 */
package com.go2map.mapapi;

public class LabelOptions {

	public boolean visible;

	public Label.AlignType align;
}
