/*
 * Lists the room categories of a menu. onCreate reads the column JSON file from the external files
 * directory, builds one OrderRoomListItem per entry of items.category, and binds the list through
 * an ImageListAdapter that also gets the list view and the column file name.
 */
package com.torteto.order;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import com.torteto.jkys.R;
import com.torteto.util.TorteToUtil;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderRoom extends Activity{

	private String columnFileName;
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.order_room);
        
        //get column file name
        columnFileName = getIntent().getStringExtra("columnFileName");

        //render image list of order rooms
        ArrayList<OrderRoomListItem> li = new ArrayList<OrderRoomListItem>();
        ListView orderRoomLV = (ListView) findViewById(R.id.orderRoomLV);
	 	   	
		try {
			JSONArray categoryJA = TorteToUtil.readJSON(getExternalFilesDir(null).toString(), columnFileName).getJSONObject("items").getJSONArray("category");
			for (int i = 0; i < categoryJA.length(); i++){
				JSONObject specCategoryJO = categoryJA.getJSONObject(i);
				OrderRoomListItem ni = new OrderRoomListItem();
				ni.setContent(specCategoryJO.getString("content"));
				String[] imgFilename = specCategoryJO.getString("img").split("/");
				// For img "a/b/c.jpg" this gives "<external dir>/order_category_b_c.jpg", so the
				// path needs at least two segments.
				ni.setItemImage(getExternalFilesDir(null).toString()+"/order_category_"+imgFilename[imgFilename.length-2]+"_"+imgFilename[imgFilename.length-1]);
				// Title "X" with subtitle "Y" is shown as "X(Y)".
				ni.setItemTitle(specCategoryJO.getString("title")+"("+specCategoryJO.getString("subtitle")+")");
				ni.setId(specCategoryJO.getInt("id"));
				li.add(ni);
						
			}

			// The adapter is set only after every category has parsed, so any failure leaves the
			// list view with no adapter.
			ImageListAdapter lra = new ImageListAdapter(this,li,orderRoomLV, columnFileName);

			orderRoomLV.setAdapter(lra);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
