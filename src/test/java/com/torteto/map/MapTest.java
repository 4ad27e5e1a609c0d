/*
 * Tests the Map screen against column data in the external files folder. open builds the activity
 * with a column file name and keeps its MapView and the latest dialog; the tests then wait until
 * markers appear and that dialog closes. Markers are read back by the text between the first '>'
 * and the last '<' of their titles, which for these columns is the title and address joined by a
 * carriage return. Positions are checked against the spherical Mercator formula, and any server
 * started is stopped in tearDown.
 */
package com.torteto.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import com.go2map.mapapi.MapView;
import com.go2map.mapapi.Marker;
import com.go2map.mapapi.Point;
import com.sun.net.httpserver.HttpServer;
import com.torteto.TestData;
import com.torteto.jkys.R;
import com.torteto.ui.Map;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MapTest {

	private static final String FIRST = "总店\r南京东路1号";

	private HttpServer server;

	private Context context;

	private MapView mapView;

	private Dialog dialog;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		TestData.install(context);
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop(0);
		}
	}

	private void open(String columnFileName) {
		Intent intent = new Intent(context, Map.class).putExtra("columnFileName", columnFileName);
		mapView = (MapView) Robolectric.buildActivity(Map.class, intent).setup().get().findViewById(R.id.mapView);
		// The latest shown dialog is taken as the one Map opened, and the tests wait on it to know
		// that loading has ended.
		dialog = ShadowDialog.getLatestDialog();
	}

	// The markers drawn, by title.
	private LinkedHashMap<String, Point> markers() {
		LinkedHashMap<String, Point> drawn = new LinkedHashMap<String, Point>();
		for (Marker marker : mapView.getOverlays()) {
			String title = marker.getTitle();
			// Keyed by title, so two markers with the same title would collapse into one;
			// LinkedHashMap keeps drawing order, which the key-list assertion checks.
			drawn.put(title.substring(title.indexOf('>') + 1, title.lastIndexOf('<')), marker.getPosition());
		}
		return drawn;
	}

	private static void assertMercator(double lon, double lat, Point point) {
		// 6378137 is the WGS 84 equatorial radius. x is the longitude in radians times that
		// radius, and y is R·ln(tan(π/4 + φ/2)); each is checked to within 1e-3.
		assertEquals(Math.toRadians(lon) * 6378137, point.getX(), 1e-3);
		assertEquals(Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2)) * 6378137, point.getY(), 1e-3);
	}

	@Test
	public void drawsTranslatedMarkersCentredOnTheFirst() throws Exception {
		server = TestData.server();
		open("column_6.json");
		assertTrue(TestData.waitFor(() -> markers().size() == 2 && !dialog.isShowing()));
		// Checks the overlay list directly as well, because markers() would hide two markers that
		// share a title.
		assertEquals(2, mapView.getOverlays().size());
		assertEquals("[" + FIRST + ", 分店\r淮海中路88号]", markers().keySet().toString());
		assertMercator(121.4737, 31.2304, markers().get(FIRST));
		assertMercator(121.4581, 31.2189, markers().get("分店\r淮海中路88号"));
		assertEquals(markers().get(FIRST), mapView.getCenter());
		assertEquals(8, mapView.getZoom());
	}

	@Test
	public void badLocationIsSkipped() throws Exception {
		// The first entry has a non-numeric longitude and the second a latitude of 95, beyond ±90.
		// Both are expected to be dropped, while the valid entry is drawn and still used as the
		// centre.
		Files.write(new File(context.getExternalFilesDir(null), "column_bad.json").toPath(), ("{\"annotations\": ["
				+ "{\"title\": \"甲\", \"address\": \"无\", \"location\": {\"lon\": \"东经\", \"lat\": 31}},"
				+ "{\"title\": \"乙\", \"address\": \"无\", \"location\": {\"lon\": 121.47, \"lat\": 95}},"
				+ "{\"title\": \"总店\", \"address\": \"南京东路1号\", \"location\": {\"lon\": 121.4737, \"lat\": 31.2304}}]}")
				.getBytes("UTF-8"));
		server = TestData.server();
		open("column_bad.json");
		assertTrue(TestData.waitFor(() -> markers().containsKey(FIRST) && !dialog.isShowing()));
		assertEquals("[" + FIRST + "]", markers().keySet().toString());
		assertEquals(markers().get(FIRST), mapView.getCenter());

		// No annotations: nothing to draw, and the dialog still closes.
		Files.write(new File(context.getExternalFilesDir(null), "column_none.json").toPath(), "{\"annotations\": []}".getBytes("UTF-8"));
		open("column_none.json");
		assertTrue(TestData.waitFor(() -> !dialog.isShowing()));
		assertTrue(mapView.getOverlays().isEmpty());
	}

	@Test
	public void unreachableServiceDrawsNothingAndClosesTheDialog() throws Exception {
		// No server is started here, so every request Map makes is refused.
		open("column_6.json");
		// Shown by Map; the answers may already have come during setup.
		assertNotNull(dialog);
		assertTrue(TestData.waitFor(() -> !dialog.isShowing()));
		assertTrue(mapView.getOverlays().isEmpty());
		assertNull(mapView.getCenter());
	}
}
