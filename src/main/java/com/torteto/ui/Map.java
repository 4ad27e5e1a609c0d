/*
 * Shows a column's map annotations as labeled markers. onCreate reads the "annotations" array from
 * the column file, shows a progress dialog and starts a worker thread. For each annotation, the
 * worker sends its lon/lat to the translate service, turns the first returned point into a
 * MapMarker and appends it to mapMarkers. It then signals drawHandler, which redraws every marker
 * on the UI thread. The worker also writes the scratch fields declared below, which only it uses.
 */
package com.torteto.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.go2map.mapapi.Label;
import com.go2map.mapapi.LabelOptions;
import com.go2map.mapapi.MapView;
import com.go2map.mapapi.Marker;
import com.go2map.mapapi.MarkerOptions;
import com.go2map.mapapi.Point;
import com.torteto.jkys.R;
import com.torteto.map.MapMarker;
import com.torteto.util.TorteToAPI;
import com.torteto.util.TorteToUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Map extends Activity {

	private MapView mapView;

	private JSONObject columnJO;

	/**
	 * Read on the UI thread before the worker starts, and only read afterwards.
	 */
	private JSONArray annotationsJA;

	/**
	 * Scratch values that the worker overwrites for each annotation; they hold nothing between
	 * iterations.
	 */
	private JSONObject annotationJO;

	private JSONArray pointsJA;

	private JSONObject locationJO;

	private JSONObject geoPointJO;

	private JSONObject geoPointResponse;

	private String pointChangeUrl;

	private String locationTitle;

	private String locationAddress;

	private double pointY;

	private double pointX;

	private ProgressDialog loadingPD;

	private List<MapMarker> mapMarkers;

	private Point point;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map);
		mapView = (MapView) findViewById(R.id.mapView);

		String columnFileName = getIntent().getStringExtra("columnFileName");

		// filled by the worker thread while drawMap reads it on the UI thread
		mapMarkers = Collections.synchronizedList(new ArrayList<MapMarker>());
		try {
			columnJO = TorteToUtil.readJSON(getExternalFilesDir(null)
					.toString(), columnFileName);
			annotationsJA = columnJO.getJSONArray("annotations");

			// Only drawHandler dismisses this dialog. If the column file fails to load, neither the
			// dialog nor the thread is started.
			loadingPD = ProgressDialog.show(this, "载入地图", "获取地图坐标…");
		
			new Thread() {
				public void run() {
					getMapsInfo();
				}
			}.start();

		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Created on the main thread, so drawMap runs on the UI thread. A message arrives after each
	 * annotation that gets a response, and one more when all are done.
	 */
	private Handler drawHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			drawMap();
			loadingPD.dismiss();
		}
	};

	private void drawMap() {
		// Every message redraws all markers collected so far, so the overlays are cleared first to
		// avoid duplicates. For example, the third message after three successes draws three
		// markers.
		mapView.getOverlays().clear();
		// Reads the size on each pass while the worker may still be appending, so a marker added
		// mid-loop can be drawn in this pass.
		for (int i = 0; i < mapMarkers.size(); i++) {
			MapMarker mapMarker = mapMarkers.get(i);
			MarkerOptions markerOptions = new MarkerOptions();
			markerOptions.labelOptions = new LabelOptions();
			markerOptions.labelOptions.visible = true;
			markerOptions.labelOptions.align = Label.AlignType.TOP;
			markerOptions.setPosition(mapMarker.getPoint());
			markerOptions.styleId = "S1980";
			// The label is HTML that holds the title and the address separated by "\r".
			markerOptions.title = "<div style='padding:20px;font-size:24px'>"
					+ mapMarker.getTitle() + "\r" + mapMarker.getAddress()
					+ "<div>";
		  	Marker marker = new Marker(markerOptions);
			mapView.getOverlays().add(marker);
			// Recenters on the first marker at zoom 8 on every redraw, not only the first one.
			if (i == 0) {
				mapView.getController().setCenter(mapMarker.getPoint(), 8);
			}
		}

		
	}

	protected boolean isRouteDisplayed() {
		return false;
	}

	private void getMapsInfo() {

		// Each annotation sends its own request, one after another, on the worker thread.
		for (int i = 0; i < annotationsJA.length(); i++) {
			// A missing title, address or location throws JSONException, which skips only that
			// annotation.
			try {
				MapMarker mapMarker = new MapMarker();
				annotationJO = annotationsJA.getJSONObject(i);
				locationTitle = annotationJO.getString("title");
				locationAddress = annotationJO.getString("address");
				locationJO = annotationJO.getJSONObject("location");
				// convert the coordinates through the translate service named by translate_url
				pointChangeUrl = getString(R.string.translate_url) + "?points="
						+ locationJO.getDouble("lon")
						+ ","
						+ locationJO.getDouble("lat") + "&type=2";
				try {
					String pointChangeInfo = TorteToAPI.getPackageInfoString(pointChangeUrl);
					// The "Service Unable" string from TorteToAPI skips the point without an
					// exception.
					if (!pointChangeInfo.equals("Service Unable")) {
						geoPointJO = new JSONObject(pointChangeInfo);
						geoPointResponse = geoPointJO.getJSONObject("response");
						// Only an "ok" status adds a marker, and only the first point of the
						// response is used, with x as the first Point argument.
						if (geoPointJO.getString("status").equals("ok")) {
							pointsJA = geoPointResponse.getJSONArray("points");

							pointX = pointsJA.getJSONObject(0).getDouble(
									"x");
							pointY = pointsJA.getJSONObject(0).getDouble(
									"y");
							point = new Point(pointX, pointY);
							mapMarker.setAddress(locationAddress);
							mapMarker.setPoint(point);
							mapMarker.setTitle(locationTitle);
							mapMarkers.add(mapMarker);
						}
					}
					drawHandler.sendEmptyMessage(0);
				} catch (Exception e) {
					e.printStackTrace();

				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		// closes the dialog even when no annotation got a response, or there are none
		drawHandler.sendEmptyMessage(0);
	}

}
