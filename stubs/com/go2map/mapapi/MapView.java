/*
 * Stand-in for the go2map map SDK's MapView (com.go2map.mapapi.MapView). It keeps its overlays
 * and the centre and zoom it is given, and draws each marker as a dot with its title (tags
 * removed), at 156543 map units per pixel at zoom 0, halved at each level.
 */
package com.go2map.mapapi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {

	private final List<Marker> overlays = new ArrayList<Marker>();

	private final Controller controller = new Controller();

	private Point center;

	private int zoom;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextSize(24);
	}

	public List<Marker> getOverlays() {
		return overlays;
	}

	public Controller getController() {
		return controller;
	}

	public Point getCenter() {
		return center;
	}

	public int getZoom() {
		return zoom;
	}

	public class Controller {
		public void setCenter(Point point, int level) {
			center = point;
			zoom = level;
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (center == null) {
			return;
		}
		double unitsPerPixel = 156543.03 / Math.pow(2, zoom);
		for (Marker marker : overlays) {
			float x = (float) (getWidth() / 2 + (marker.getPosition().getX() - center.getX()) / unitsPerPixel);
			float y = (float) (getHeight() / 2 - (marker.getPosition().getY() - center.getY()) / unitsPerPixel);
			paint.setColor(Color.RED);
			canvas.drawCircle(x, y, 8, paint);
			paint.setColor(Color.BLACK);
			canvas.drawText(marker.getTitle().replaceAll("<[^>]*>", " ").trim(), x + 12, y, paint);
		}
	}
}
