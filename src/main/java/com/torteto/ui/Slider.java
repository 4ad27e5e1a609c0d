/*
 * Builds the Gallery in code, reads the items array of the column file named by the columnFileName
 * extra into SliderItems, and hands the list to a SliderAdapter.
 */
package com.torteto.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Gallery;

import com.torteto.slider.SliderAdapter;
import com.torteto.slider.SliderItem;
import com.torteto.util.TorteToUtil;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The slider column: the column file's items, each its picture with title and summary, in a
 * Gallery swiped sideways.
 */
public class Slider extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Gallery sliderGallery = new Gallery(this);
		setContentView(sliderGallery);
		ArrayList<SliderItem> sliderItems = new ArrayList<SliderItem>();
		// A read or parse error stops the list there; the items read so far are shown.
		try {
			JSONArray itemsJA = TorteToUtil.readJSON(getExternalFilesDir(null).toString(),
					getIntent().getStringExtra("columnFileName")).getJSONArray("items");
			for (int i = 0; i < itemsJA.length(); i++) {
				JSONObject itemJO = itemsJA.getJSONObject(i);
				// Each item needs img-url, title and summary; the image is named by the file name
				// TorteToUtil.getImgFileName derives from img-url, the same name
				// DownloadJSONThread stores it under.
				sliderItems.add(new SliderItem(TorteToUtil.getImgFileName(itemJO
						.getString("img-url")), itemJO.getString("title"), itemJO
						.getString("summary")));
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The adapter is set even after an error, so a bad file shows an empty or partial gallery
		// rather than nothing.
		sliderGallery.setAdapter(new SliderAdapter(this, sliderItems));
	}
}
