/*
 * Reads the theme colors, then walks every category and item of the column file named by the
 * columnFileName extra and adds each as a NewsItem to the adapter. The list is attached only after
 * filling and every group is then expanded, so all items show at once.
 */
package com.torteto.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ExpandableListView;

import com.torteto.news.NewsExpandableListAdapter;
import com.torteto.news.NewsItem;
import com.torteto.util.TorteToUtil;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The news column: the items of each category of the column file, grouped under the category's
 * title. A tap on an item opens its page in NewsWebView.
 */
public class NewsList extends Activity {

	/**
	 * Default colors, kept when theme.json gives none, and passed to the adapter once it is built.
	 */
	String newsTitleColor = "#000000";

	String newsDetailColor = "#555555";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String columnFileName = getIntent().getStringExtra("columnFileName");
		String dir = getExternalFilesDir(null).toString();
		ExpandableListView newsLV = new ExpandableListView(this);
		setContentView(newsLV);

		// The defaults stay in force if theme.json cannot be read or lacks a key; the "#" is
		// added here, as ListHome does.
		try {
			// If this read works and the next one fails, the title color is themed while the
			// detail color keeps its default.
			newsTitleColor = "#" + TorteToUtil.getColor(dir, "theme.json", "news-title");
			newsDetailColor = "#" + TorteToUtil.getColor(dir, "theme.json", "news-detail");
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		NewsExpandableListAdapter nela = new NewsExpandableListAdapter(this,
				new ArrayList<String>(), new ArrayList<ArrayList<NewsItem>>(),
				newsTitleColor, newsDetailColor);
		// A read or parse error stops the filling there; the items added so far are shown.
		try {
			JSONArray categoriesJA = TorteToUtil.readJSON(dir, columnFileName)
					.getJSONArray("categories");
			for (int i = 0; i < categoriesJA.length(); i++) {
				// Each item must carry title, time, content and more-url; a missing one throws and
				// ends the filling at that item.
				JSONObject specCategoryJO = categoriesJA.getJSONObject(i);
				JSONArray itemsJA = specCategoryJO.getJSONArray("items");
				for (int j = 0; j < itemsJA.length(); j++) {
					JSONObject itemJO = itemsJA.getJSONObject(j);
					NewsItem ni = new NewsItem();
					// The category title is copied onto each item; a category with an empty items
					// array leads to no addItem call.
					ni.setCategory(specCategoryJO.getString("title"));
					ni.setTitle(itemJO.getString("title"));
					ni.setTime(itemJO.getString("time"));
					ni.setContent(itemJO.getString("content"));
					ni.setMoreurl(itemJO.getString("more-url"));
					// Without img-url the item keeps "" and gets the no-image row.
					if (itemJO.has("img-url")) {
						ni.setImgURL(TorteToUtil.getImgFileName(itemJO.getString("img-url")));
					}
					nela.addItem(ni);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		newsLV.setAdapter(nela);
		// Groups are expanded only after setAdapter, since the list knows no groups before that.
		for (int i = 0; i < nela.getGroupCount(); i++) {
			newsLV.expandGroup(i);
		}
	}
}
