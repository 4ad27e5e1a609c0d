/*
 * Stand-in for the app's servers (its data server, member, order and map translate services),
 * which can't be had here. It serves a site folder on http://localhost:18080/.
 */
package com.torteto.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {

	public static final int PORT = 18080;

	/** Every complete order received, as its JSON text, for a run to read. */
	public static final List<String> orders = Collections.synchronizedList(new ArrayList<String>());

	public static HttpServer start(final String siteDir) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange, new File(siteDir));
			} catch (Exception e) {
				send(exchange, 500, e.toString().getBytes("UTF-8"), "text/plain");
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		String site = args.length > 0 ? args[0] : "stubs/site";
		start(site);
		System.out.println("stub server on http://localhost:" + PORT + "/ serving " + site);
	}

	private static void handle(HttpExchange ex, File site) throws IOException, JSONException {
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getRawQuery();
		if (path.equals("/member")) {
			String name = param(query, "name");
			JSONArray members = new JSONObject(read(new File(site, "members.json")))
					.getJSONArray("members");
			for (int i = 0; i < members.length(); i++) {
				if (members.getJSONObject(i).getString("name").equals(name)) {
					sendJSON(ex, 200, new JSONObject().put("member", members.getJSONObject(i)));
					return;
				}
			}
			sendJSON(ex, 404, new JSONObject().put("error", "no such member"));
		} else if (path.equals("/order") && ex.getRequestMethod().equals("POST")) {
			String body = new String(readAll(ex.getRequestBody()), "UTF-8");
			JSONObject order;
			try {
				order = new JSONObject(body);
			} catch (JSONException e) {
				order = new JSONObject();
			}
			JSONArray items = order.optJSONArray("items");
			if (order.optString("name").isEmpty() || order.optString("phone").isEmpty()
					|| items == null || items.length() == 0) {
				sendJSON(ex, 400, new JSONObject().put("status", "incomplete order"));
				return;
			}
			orders.add(body);
			System.out.println("order received: " + body);
			sendJSON(ex, 200, new JSONObject().put("status", "ok"));
		} else if (path.equals("/translate")) {
			sendJSON(ex, 200, translate(param(query, "points")));
		} else {
			File file = new File(site, path);
			if (!file.getCanonicalPath().startsWith(site.getCanonicalPath()) || !file.isFile()) {
				send(ex, 404, "not found".getBytes("UTF-8"), "text/plain");
				return;
			}
			send(ex, 200, Files.readAllBytes(file.toPath()), type(path));
		}
	}

	/** Spherical Mercator metres of "lon,lat"; anything else is not "ok". */
	private static JSONObject translate(String points) throws JSONException {
		try {
			String[] lonLat = points.split(",");
			double lon = Double.parseDouble(lonLat[0]);
			double lat = Double.parseDouble(lonLat[1]);
			if (lonLat.length != 2 || Math.abs(lat) >= 90 || Math.abs(lon) > 180) {
				throw new NumberFormatException(points);
			}
			double r = 6378137.0;
			double x = Math.toRadians(lon) * r;
			double y = Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2)) * r;
			JSONObject point = new JSONObject().put("x", x).put("y", y);
			return new JSONObject().put("status", "ok").put("response",
					new JSONObject().put("points", new JSONArray().put(point)));
		} catch (RuntimeException e) {
			return new JSONObject().put("status", "error").put("response", new JSONObject());
		}
	}

	private static String param(String query, String key) throws IOException {
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.startsWith(key + "=")) {
					return URLDecoder.decode(pair.substring(key.length() + 1), "UTF-8");
				}
			}
		}
		return "";
	}

	private static String type(String path) {
		if (path.endsWith(".json")) return "application/json; charset=utf-8";
		if (path.endsWith(".xml")) return "application/rss+xml; charset=utf-8";
		if (path.endsWith(".html")) return "text/html; charset=utf-8";
		if (path.endsWith(".png")) return "image/png";
		return "application/octet-stream";
	}

	private static void sendJSON(HttpExchange ex, int status, JSONObject body) throws IOException {
		send(ex, status, body.toString().getBytes("UTF-8"), "application/json; charset=utf-8");
	}

	private static void send(HttpExchange ex, int status, byte[] body, String type) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		return out.toByteArray();
	}
}
