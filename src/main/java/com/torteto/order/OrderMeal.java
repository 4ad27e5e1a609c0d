/*
 * Shows one room's menu as an expandable list where the user picks meals before going on to submit
 * the order. onCreate reads the column JSON file named in the intent, turns each entry under
 * items.sections into an OrderMealListItem, and adds each one to a local list and to a
 * MealExpandableListAdapter. The adapter is given orderMoneyChange, which relabels the confirm
 * button from msg.what. A click with a non-zero adapter total starts SendOrder with the room id,
 * column file name, order map and item list.
 */
package com.torteto.order;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.torteto.jkys.R;
import com.torteto.util.TorteToUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderMeal extends Activity{
	
	private TextView navBarTextView;
	private ArrayList<OrderMealListItem> mOrderMealList;
	private MealExpandableListAdapter adapter;
	private Button completeOrderButton;
	private String columnFileName;
	private String roomTitle;
	private int roomID;
	
	// msg.what carries the current order total
	private Handler orderMoneyChange = new Handler(){
		// Zero shows the prompt to pick dishes; any other value, such as 35, is written into the
		// confirm label as the total in yuan.
		public void handleMessage(Message msg){
			completeOrderButton = (Button)findViewById(R.id.completeOrderButton);
			if(msg.what != 0)
				completeOrderButton.setText("总计"+msg.what+"元,确认订单");
			else
				completeOrderButton.setText("请选择菜品");				
		}
	};
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.order_meal);

        // Becomes -1 when the caller gave no room id.
        roomID = getIntent().getIntExtra("roomID", -1);
        roomTitle = getIntent().getStringExtra("roomTitle");
        
        mOrderMealList = new ArrayList<OrderMealListItem>();
        completeOrderButton = (Button)findViewById(R.id.completeOrderButton);
        
        navBarTextView = (TextView)findViewById(R.id.navBarTextView);
        navBarTextView.setText(roomTitle+"-选择菜品");
    	
        //get column file name
        columnFileName = getIntent().getStringExtra("columnFileName");

        //render expandable list of meals
        ExpandableListView listView = (ExpandableListView)findViewById(R.id.mealListView);

	 	
	 	// The adapter starts with empty group and child lists and is filled through addItem below,
	 	// so it has to exist before the JSON loop runs.
	 	adapter = new MealExpandableListAdapter(this, new ArrayList<String>(), new ArrayList<ArrayList<OrderMealListItem>>(), orderMoneyChange);
	 	
	 	// On an IOException or JSONException the loop stops early, and the items added before the
	 	// failure are still shown.
	 	try {
			JSONObject menuJO = TorteToUtil.readJSON(getExternalFilesDir(null).toString(), columnFileName);
			JSONObject sectionsJO = menuJO.getJSONObject("items").getJSONObject("sections");
			Iterator<String> keys = sectionsJO.keys();
	 
			while( keys.hasNext() ) {
				String currentDynamicKey = keys.next();
				//get all the meals in this section
				JSONArray specSectionJA = sectionsJO.getJSONArray(currentDynamicKey);
				for (int i = 0; i < specSectionJA.length(); i++){
					JSONObject specSectionJO = specSectionJA.getJSONObject(i);
					// The img path needs at least two segments: for "a/b/c.jpg" the last two give
					// "<external dir>/order_sections_b_c.jpg".
					String[] filename = specSectionJO.getString("img").split("/");
					
					OrderMealListItem mOrderMealListItem = new OrderMealListItem(specSectionJO.getInt("id"),
																				specSectionJO.getString("title"), 
																				getExternalFilesDir(null).toString()+"/order_sections_" + filename[filename.length-2]+"_"+filename[filename.length-1], 
																				specSectionJO.getString("price"),
																				specSectionJO.getString("unit"),
																				specSectionJO.getString("section"),
																				specSectionJO.getString("description"));

					// mOrderMealList is later passed whole to SendOrder, which looks up each
					// item's count in the order map.
					mOrderMealList.add(mOrderMealListItem);								
					adapter.addItem(mOrderMealListItem);								
				}								
			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	 	listView.setAdapter(adapter);
	 	// Only the first section is expanded, and only when loading produced at least one group.
	 	if(adapter.getGroupCount() > 0)
	 		listView.expandGroup(0);
	 	completeOrderButton.setOnClickListener(new View.OnClickListener(){
	 		//open the order submission screen when something is ordered
	 		public void onClick(View v){

	 			Intent intent = new Intent(v.getContext(), SendOrder.class);
	 			
	 			// With a zero total the click does nothing, so SendOrder never opens for an empty
	 			// order.
	 			if(adapter.getOrderMoney()!=0) {
		 			intent.putExtra("columnFileName", columnFileName);
		 			intent.putExtra("roomID", roomID);
		 	        intent.putExtra("orderDetail", adapter.getOrder());
		 	        intent.putParcelableArrayListExtra("items", mOrderMealList);
		            startActivity(intent);

	 			}
	 		}
	 	});
	}

}
