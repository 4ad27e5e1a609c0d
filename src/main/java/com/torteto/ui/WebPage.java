/*
 * Builds a WebView in code and loads the web-url of the column file named by the columnFileName
 * extra; if the file cannot be read or lacks that key, the view stays blank.
 */
package com.torteto.ui;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.torteto.util.TorteToUtil;

import java.io.IOException;

import org.json.JSONException;

/**
 * The web page column: the page at the column file's "web-url".
 */
public class WebPage extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webPageWV = new WebView(this);
		setContentView(webPageWV);
		try {
			webPageWV.loadUrl(TorteToUtil.readJSON(getExternalFilesDir(null).toString(),
					getIntent().getStringExtra("columnFileName")).getString("web-url"));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
