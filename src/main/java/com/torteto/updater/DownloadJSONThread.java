/*
 * run walks the changed columns in order. For each it downloads the column file into tmp, reads it
 * back, fetches or copies its tab icon, then fetches the images its type needs; the ad images come
 * last. tmpDir is set at the start of run and download writes there, so download may only be
 * called after that. Any exception aborts the rest and leaves the files already written in tmp.
 */
package com.torteto.updater;

import android.content.Context;
import android.os.Handler;

import com.torteto.util.TorteToUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stages the changed columns of an update in tmp: each column file with every file its screen
 * reads (tab icon, news, slider and order images), then the images of tmp's ad.json, which
 * UpdateInfoService has already written. Sends 1 to the handler when all is in place, 2 when a
 * download fails.
 */
public class DownloadJSONThread extends Thread {

	private Context context;

	private Handler handler;

	/**
	 * Download address of each changed column; columnUrls.get(i) belongs to columnNumbers.get(i),
	 * so both lists must have the same length and order.
	 */
	private ArrayList<String> columnUrls;

	private ArrayList<Integer> columnNumbers;

	/**
	 * Column numbers per type, checked with contains; a number in more than one list is handled by
	 * the first match, in the order news, slider, order.
	 */
	private ArrayList<Integer> newsColumns;

	private ArrayList<Integer> sliderColumns;

	private ArrayList<Integer> orderColumns;

	private String tmpDir;

	// The new theme and ad files are already in tmp, so their texts are not needed here.
	public DownloadJSONThread(Context context, Handler handler, ArrayList<String> columnUrls,
			ArrayList<Integer> columnNumbers, ArrayList<Integer> newsColumns,
			ArrayList<Integer> sliderColumns, ArrayList<Integer> orderColumns,
			String newThemeInfo, String newAdInfo) {
		this.context = context;
		this.handler = handler;
		this.columnUrls = columnUrls;
		this.columnNumbers = columnNumbers;
		this.newsColumns = newsColumns;
		this.sliderColumns = sliderColumns;
		this.orderColumns = orderColumns;
	}

	@Override
	public void run() {
		tmpDir = context.getExternalFilesDir(null).toString() + "/tmp";
		try {
			for (int i = 0; i < columnUrls.size(); i++) {
				int number = columnNumbers.get(i);
				String columnFileName = "column_" + number + ".json";
				download(columnUrls.get(i), columnFileName);
				// The column file is read back from tmp to learn which images it needs.
				JSONObject columnJO = TorteToUtil.readJSON(tmpDir, columnFileName);

				// The screens show the custom icon when there is one, else the bundled one.
				if (columnJO.has("custom-tab-icon") && !columnJO.getString("custom-tab-icon").equals("")) {
					String icon = columnJO.getString("custom-tab-icon");
					download(icon, TorteToUtil.getImgFileName2(icon));
				} else {
					// The bundled icon is copied from assets under the same name iconName
					// computes, so tmp holds the column's icon either way.
					String icon = "a" + columnJO.getString("tab-icon").replace("-", "") + ".png";
					InputStream in = context.getAssets().open(icon);
					OutputStream out = new FileOutputStream(tmpDir + "/" + icon);
					byte[] buffer = new byte[4096];
					int read;
					while ((read = in.read(buffer)) != -1) {
						out.write(buffer, 0, read);
					}
					in.close();
					out.close();
				}

				if (newsColumns.contains(number)) {
					JSONArray categoriesJA = columnJO.getJSONArray("categories");
					for (int j = 0; j < categoriesJA.length(); j++) {
						JSONObject categoryJO = categoriesJA.getJSONObject(j);
						// Categories without items and items without img-url need no download and
						// are skipped.
						if (categoryJO.has("items")) {
							JSONArray itemsJA = categoryJO.getJSONArray("items");
							for (int k = 0; k < itemsJA.length(); k++) {
								JSONObject itemJO = itemsJA.getJSONObject(k);
								if (itemJO.has("img-url")) {
									download(itemJO.getString("img-url"), TorteToUtil.getImgFileName(itemJO.getString("img-url")));
								}
							}
						}
					}
				} else if (sliderColumns.contains(number)) {
					JSONArray itemsJA = columnJO.getJSONArray("items");
					for (int j = 0; j < itemsJA.length(); j++) {
						String img = itemsJA.getJSONObject(j).getString("img-url");
						download(img, TorteToUtil.getImgFileName(img));
					}
				} else if (orderColumns.contains(number)) {
					JSONObject itemsJO = columnJO.getJSONObject("items");
					JSONArray categoryJA = itemsJO.getJSONArray("category");
					for (int j = 0; j < categoryJA.length(); j++) {
						String img = categoryJA.getJSONObject(j).getString("img");
						// Category and section images get different prefixes, so the same file
						// name in both groups does not overwrite one another.
						download(img, "order_category_" + TorteToUtil.getImgFileName2(img));
					}
					JSONObject sectionsJO = itemsJO.getJSONObject("sections");
					// Every section key is visited; their order does not matter, since each image
					// gets its own file.
					Iterator<String> keys = sectionsJO.keys();
					while (keys.hasNext()) {
						JSONArray sectionJA = sectionsJO.getJSONArray(keys.next());
						for (int j = 0; j < sectionJA.length(); j++) {
							String img = sectionJA.getJSONObject(j).getString("img");
							download(img, "order_sections_" + TorteToUtil.getImgFileName2(img));
						}
					}
				}
			}

			// ad.json must already be in tmp; if it is missing the read throws and 2 is sent.
			JSONArray adsJA = TorteToUtil.readJSON(tmpDir, "ad.json").getJSONArray("ads");
			for (int i = 0; i < adsJA.length(); i++) {
				String img = adsJA.getJSONObject(i).getString("img");
				download(img, TorteToUtil.getImgFileName2(img));
			}
			handler.sendEmptyMessage(1);
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(2);
		}
	}

	// Writes the body of a GET into tmp; any status but 200 is a failed download.
	private void download(String url, String fileName) throws IOException {
		// A fresh client is made per call, and the whole body is read into memory before the file
		// is opened, so a failed read creates no file.
		HttpResponse response = new DefaultHttpClient().execute(new HttpGet(url));
		if (response.getStatusLine().getStatusCode() != 200) {
			throw new IOException(url + ": " + response.getStatusLine());
		}
		byte[] body = EntityUtils.toByteArray(response.getEntity());
		FileOutputStream out = new FileOutputStream(tmpDir + "/" + fileName);
		out.write(body);
		out.close();
	}
}
