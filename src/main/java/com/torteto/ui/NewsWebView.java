/*
 * Shows a ready-made HTML page in a WebView built in code, with no layout file.
 */
package com.torteto.ui;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * A news item's page: the HTML NewsUtil made, passed as the extra "newsWebPage". Its base is the
 * external files folder, where the item's image lies.
 */
public class NewsWebView extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView newsWV = new WebView(this);
		// The image is a file:// address, which a WebView loads only with file access on.
		newsWV.getSettings().setAllowFileAccess(true);
		setContentView(newsWV);
		// The trailing "/" makes relative names in the page resolve inside the folder, so x.png
		// loads that folder's x.png.
		newsWV.loadDataWithBaseURL("file://" + getExternalFilesDir(null).toString() + "/",
				getIntent().getStringExtra("newsWebPage"), "text/html", "utf-8", null);
	}
}
