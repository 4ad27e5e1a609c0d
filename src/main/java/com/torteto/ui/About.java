/*
 * Activity that fills the about screen from the "about" object of the JSON file named by the
 * "columnFileName" extra, read from the external files directory. Each entry of "sections"
 * appends, in order, an optional header TextView, one Button per entry in "items", and an optional
 * footer TextView to the content layout. An item's "action" picks its click behaviour: one
 * starting with "tel" places a call, one starting with "http" opens a view intent, and any other
 * gets no listener. A read or JSON error stops the build, leaves the views added so far and prints
 * the stack trace.
 */
package com.torteto.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torteto.jkys.R;
import com.torteto.util.TorteToUtil;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class About extends Activity {

	/**
	 * Intent actions for item buttons whose action starts with "http" or "tel".
	 */
	private static final String WEBVIEW = Intent.ACTION_VIEW;
	private static final String CALL = Intent.ACTION_CALL;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.about);
		Intent intent = this.getIntent();
		// Set by Index when it opens this screen; it names the JSON file to read.
		String columnFileName = intent.getStringExtra("columnFileName");

		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.aboutcontentLayout);
		try {
			JSONObject columnJO = TorteToUtil.readJSON(getExternalFilesDir(null).toString(),
					columnFileName);
			JSONObject aboutJO = columnJO.getJSONObject("about");
			JSONArray sectionsJA = aboutJO.getJSONArray("sections");
			// Sections render in array order; any of header, items and footer may be absent.
			for (int i = 0; i < sectionsJA.length(); i++) {
				JSONObject specSectionJO = sectionsJA.getJSONObject(i);
				if (specSectionJO.has("header")) {
					TextView headerTV = new TextView(this);
					LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					llp.setMargins(20, 10, 0, 0);
					headerTV.setLayoutParams(llp);
					headerTV.setTextSize(25);
					headerTV.setTextColor(Color.rgb(76, 86, 110));
					// Header and footer text go through TorteToUtil.ToDBC; item titles are shown
					// as they are.
					headerTV.setText(TorteToUtil.ToDBC(specSectionJO.getString("header")));
					contentLayout.addView(headerTV);
				}
				if (specSectionJO.has("items")) {
					JSONArray itemsJA = specSectionJO.getJSONArray("items");
					for (int j = 0; j < itemsJA.length(); j++) {
						JSONObject itemJO = itemsJA.getJSONObject(j);
						Button itemButton = new Button(this);
						LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
								LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
						llp.setMargins(30, 10, 50, 0);
						itemButton.setLayoutParams(llp);
						itemButton.setTextSize(23);
						itemButton.setGravity(Gravity.LEFT);
						// "title" and "action" are required, and a missing one throws
						// JSONException, which ends the loop for all remaining items and sections.
						itemButton.setText(itemJO.getString("title"));
						String itemAction = itemJO.getString("action");
						// For "tel:123" the button fires ACTION_CALL with that URI.
						if (itemAction.startsWith("tel")) {
							final Intent call = new Intent(CALL, Uri.parse(itemAction));
							itemButton.setOnClickListener(new Button.OnClickListener() {
								public void onClick(View v) {
									startActivity(call);
								}
							});
						} else if (itemAction.startsWith("http")) {
							// The prefix test also matches "https" actions, which open through
							// ACTION_VIEW.
							final Intent openweb = new Intent(WEBVIEW, Uri.parse(itemAction));
							itemButton.setOnClickListener(new Button.OnClickListener() {
								public void onClick(View v) {
									startActivity(openweb);
								}
							});
						}

						contentLayout.addView(itemButton);
					}
				}
				if (specSectionJO.has("footer")) {
					TextView footerTV = new TextView(this);
					LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					llp.setMargins(30, 0, 20, 0);
					footerTV.setLayoutParams(llp);
					footerTV.setTextSize(20);
					footerTV.setTextColor(Color.rgb(90, 98, 115));

					footerTV.setText(TorteToUtil.ToDBC(specSectionJO.getString("footer")));
					contentLayout.addView(footerTV);
				}

			}
		} catch (IOException e) {
			// Parse and read errors only print; the screen keeps whatever was added before the
			// failure.
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
