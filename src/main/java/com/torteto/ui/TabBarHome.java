/*
 * Reads package.json, then for each column i reads column_i.json, turns its type into an intent
 * with columnIntent, and adds a tab with that column's title and icon. iconName and columnIntent
 * are shared with More, so tabs and the More list name icons and open screens the same way. The
 * update service starts after the tabs, and the back key asks before leaving.
 */
package com.torteto.ui;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TabHost;

import com.torteto.jkys.R;
import com.torteto.service.UpdateInfoService;
import com.torteto.util.TorteToUtil;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home screen with one tab per column of package.json, the index column included.
 */
public class TabBarHome extends TabActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TabHost tabHost = getTabHost();
		String dir = getExternalFilesDir(null).toString();
		try {
			JSONArray columnsJA = TorteToUtil.readJSON(dir, "package.json").getJSONArray("columns");
			for (int i = 0; i < columnsJA.length(); i++) {
				// Column files are numbered by their position in package.json, matching the names
				// DownloadJSONThread writes.
				String columnFileName = "column_" + i + ".json";
				JSONObject specColumnJO = TorteToUtil.readJSON(dir, columnFileName);
				Intent intent = columnIntent(this, columnsJA.getJSONObject(i).getString("type"),
						columnFileName, specColumnJO);
				// A type with no screen gets no tab.
				if (intent != null) {
					Drawable icon = Drawable.createFromPath(dir + "/" + iconName(specColumnJO));
					// The tab's tag is the column file name, which differs for every column.
					tabHost.addTab(tabHost.newTabSpec(columnFileName)
							.setIndicator(specColumnJO.getString("tab-title"), icon)
							.setContent(intent));
				}
			}
		} catch (IOException e) {
			// An error ends the loop; tabs already added stay, and the service below is started
			// anyway.
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Intent updateintent = new Intent(this, UpdateInfoService.class);
		startService(updateintent);
	}

	/**
	 * The icon file of a column: a non-empty custom-tab-icon gives its last two path segments
	 * joined by "_", otherwise "a" + tab-icon without hyphens + ".png".
	 */
	static String iconName(JSONObject specColumnJO) throws JSONException {
		if (specColumnJO.has("custom-tab-icon") && !specColumnJO.getString("custom-tab-icon").equals("")) {
			return TorteToUtil.getImgFileName2(specColumnJO.getString("custom-tab-icon"));
		}
		// For example, tab-icon "home-page" gives "ahomepage.png"; a missing tab-icon throws
		// JSONException.
		return "a" + specColumnJO.getString("tab-icon").replace("-", "") + ".png";
	}

	/**
	 * The intent that opens a column of the given type, as ListHome builds it; null for a type
	 * with no screen.
	 */
	static Intent columnIntent(Context context, String type, String columnFileName,
			JSONObject specColumnJO) throws JSONException {
		Class<?> screen = null;
		if (type.equals("index")) {
			screen = Index.class;
		} else if (type.equals("rss")) {
			screen = RSSList.class;
		} else if (type.equals("about")) {
			screen = About.class;
		} else if (type.equals("news")) {
			screen = NewsList.class;
		} else if (type.equals("webpage")) {
			screen = WebPage.class;
		} else if (type.equals("slider")) {
			screen = Slider.class;
		} else if (type.equals("map")) {
			screen = Map.class;
		} else if (type.equals("order")) {
			screen = Order.class;
		} else if (type.equals("member")) {
			screen = Member.class;
		}
		// Type names must match exactly, so any other spelling or letter case counts as a type
		// with no screen.
		if (screen == null) {
			return null;
		}
		Intent intent = new Intent(context, screen);
		intent.putExtra("columnFileName", columnFileName);
		if (type.equals("rss")) {
			// An rss column also gets the MD5 of its rss-url as tableName, so each feed address
			// has its own table in rss.db.
			intent.putExtra("tableName", TorteToUtil.getMD5Str(specColumnJO.getString("rss-url")));
		}
		return intent;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(this).setTitle(R.string.gogo)
			.setMessage(R.string.exit)
			.setPositiveButton("退出", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					TabBarHome.this.finish();
				}
			})
			.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).create().show();
			// Returning true consumes the key, so the activity stays open until the user confirms.
			return true;
		}
		// Other keys keep their default handling.
		return super.onKeyDown(keyCode, event);
	}
}
