/*
 * Builds two lists from package.json and the column files: display rows for a SimpleAdapter, and
 * the intents TabBarHome.columnIntent makes for the same columns. Rows and intents are appended
 * for the same column, so the click listener looks up the intent by the row's position. A read or
 * JSON error stops the scan and leaves the columns read so far.
 */
package com.torteto.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.torteto.jkys.R;
import com.torteto.util.TorteToUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The columns NineHome has no cell for, from startColumn to columnLength - 1, listed with their
 * icons and titles. A tap opens each the way the grid does.
 */
public class More extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listhome);
		int columnLength = getIntent().getIntExtra("columnLength", 0);
		// Without extras, columnLength is 0 and startColumn is 9, so the loop never runs and the
		// list is empty.
		int startColumn = getIntent().getIntExtra("startColumn", 9);
		String dir = getExternalFilesDir(null).toString();

		ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		final ArrayList<Intent> intents = new ArrayList<Intent>();
		try {
			JSONArray columnsJA = TorteToUtil.readJSON(dir, "package.json").getJSONArray("columns");
			for (int i = startColumn; i < columnLength; i++) {
				String type = columnsJA.getJSONObject(i).getString("type");
				// Index columns are left out, so they get neither a row nor an intent.
				if (!type.equals("index")) {
					String columnFileName = "column_" + i + ".json";
					JSONObject specColumnJO = TorteToUtil.readJSON(dir, columnFileName);
					HashMap<String, String> row = new HashMap<String, String>();
					// SimpleAdapter treats a string that is not a resource id as a URI, so the
					// icon is given as a full file path.
					row.put("img", dir + "/" + TabBarHome.iconName(specColumnJO));
					row.put("title", specColumnJO.getString("tab-title"));
					rows.add(row);
					intents.add(TabBarHome.columnIntent(this, type, columnFileName, specColumnJO));
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		ListView moreLV = (ListView) findViewById(R.id.listhomeLV);
		moreLV.setAdapter(new SimpleAdapter(this, rows, R.layout.listhomeitem,
				new String[] { "img", "title" },
				new int[] { R.id.listhomeitemimg, R.id.listhomeitemtitle }));
		moreLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// columnIntent gives null for an unknown type, so such a column still has a row
				// but does nothing on a tap.
				if (intents.get(position) != null) {
					startActivity(intents.get(position));
				}
			}
		});
	}
}
