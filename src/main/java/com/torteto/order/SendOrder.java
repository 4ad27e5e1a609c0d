/*
 * Collects customer details for an order and posts them to the submit URL in the column file.
 * onCreate reads the intent extras, looks up the success message, submit URL and title of the
 * category whose id equals roomID, then builds a text summary and a JSON array of the ordered
 * meals. commitListener checks name, phone and time, shows a progress dialog and runs send on a
 * new thread. send stores its outcome in finalResponse and posts message 1 to statusHandler, which
 * shows it in a dialog.
 */
package com.torteto.order;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.torteto.jkys.R;
import com.torteto.util.TorteToUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendOrder extends Activity {

	private EditText nameET;
	private EditText phoneET;
	private DatePicker datePicker;
	private TextView orderMeals;
	private TimePicker timePicker;
	private Button commitButton;
	private HashMap<Integer, Integer> orderDetail;
	private ArrayList<OrderMealListItem> mOrderMealList;
	private String columnFileName;
	private String customer;
	private String phone;
	private String category;
	private String date;
	private String items;
	private String submitURL;
	private int roomID;
	private JSONArray mealData;
	private SharedPreferences sharedPrefrences;
	private ProgressDialog commitPD;
	private String finalResponse;
	private String successMemo;
	// 0: validation message, 1: submission finished
	private Handler statusHandler = new Handler(){ 
		public void handleMessage(Message msg) { 
			switch(msg.what){ 
			case 0: 
				showDialog();
				break;
			case 1: 
				commitPD.dismiss();
				showDialog();
				break;
				
		    default: 
		    	break;
			} 
		} 
	};
	
	private View.OnClickListener commitListener = new View.OnClickListener(){
 	 		public void onClick(View v){
 	 			// The name is checked first, and when both fields are empty one combined prompt is
 	 			// shown.
 	 			if(nameET.getText().toString().equals("")){
 	 				if(phoneET.getText().toString().equals("")){
 	 					finalResponse = "请输入姓名和联系方式";
 	 				}else{
 	 					finalResponse = "请输入姓名";
 	 				} 		
 	 				statusHandler.sendEmptyMessage(0);
 	 			}else if(phoneET.getText().toString().equals("")){
 					finalResponse = "请输入联系方式";
 					statusHandler.sendEmptyMessage(0);
 	 			}else{
 	 					Calendar nowCalendar = Calendar.getInstance();
 	 					Calendar setCalendar = Calendar.getInstance();
 	 					// DatePicker months are zero-based like Calendar's, and seconds are set to
 	 					// 0. So at 12:30:45, picking 12:30 gives 12:30:00, which is before now and
 	 					// is rejected.
 	 					setCalendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), timePicker.getCurrentHour(), timePicker.getCurrentMinute(),0);
 	 					if(setCalendar.before(nowCalendar)){
 	 						
 	 						finalResponse = "请选择将来的时间";    						
 	 						statusHandler.sendEmptyMessage(0);
 	 					} else {
 	 			 	 			commitPD = ProgressDialog.show(v.getContext(), "", "正在提交订单，请稍后...");		
 	 			 	 			// send does a blocking HTTP request, so it runs on this thread and
 	 			 	 			// reports back only through statusHandler.
 	 			 	 			Thread thread = new Thread(new Runnable(){
 	 			 	 				public void run(){
 	 			 	 					send();
 	 			 	 				}
 	 			 	 			});
 	 			 	 			thread.start();
 	 					}
 	 			}
 	 		}
 	};     
 	
 	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.order_send);
        
        nameET = (EditText)findViewById(R.id.customerET);
        phoneET = (EditText)findViewById(R.id.customerPhoneET);
        datePicker = (DatePicker)findViewById(R.id.orderDatePicker);
        orderMeals = (TextView)findViewById(R.id.orderMeals);
        timePicker = (TimePicker)findViewById(R.id.orderTimePicker);
        timePicker.setIs24HourView(true);
        commitButton = (Button)findViewById(R.id.commitOrderButton);
        // This preferences file holds only the saved customer name and phone.
        sharedPrefrences = getSharedPreferences("orderDetail", MODE_PRIVATE );  
        
        Intent intent = getIntent();
        // Maps a meal id to the ordered count.
        orderDetail = (HashMap<Integer, Integer>)intent.getSerializableExtra("orderDetail");
        mOrderMealList = intent.getParcelableArrayListExtra("items");
        columnFileName = intent.getStringExtra("columnFileName");
        // With -1 no category id matches, and category stays null in the payload.
        roomID = intent.getIntExtra("roomID", -1);
        // This fallback is used when the column file cannot be read or lacks memo.memo2.
        successMemo = "提交成功";
        
        try {
				JSONObject columnJO = TorteToUtil.readJSON(getExternalFilesDir(null).toString(), columnFileName);
				// memo is read with opt calls and before the get calls, so a missing memo does not
				// throw, and successMemo is already set if items or submit-url later fail.
				JSONObject memoJO = columnJO.optJSONObject("memo");
				if (memoJO != null)
					successMemo = memoJO.optString("memo2", successMemo);
				JSONObject itemsJO = columnJO.getJSONObject("items");

				submitURL = columnJO.getString("submit-url");
				
				JSONArray categoryJA = itemsJO.getJSONArray("category");
				for (int i = 0; i < categoryJA.length(); i++){
					JSONObject specCategoryJO = categoryJA.getJSONObject(i);
					// The first category with a matching id wins.
					if(specCategoryJO.getInt("id") == roomID){
						category = specCategoryJO.getString("title");
						break;
					}
				}
		} catch (IOException e) {
				e.printStackTrace();
		} catch (JSONException e) {
				e.printStackTrace();
		}
		
		mealData = new JSONArray();
        items = "";
        int allMealPrice = 0;
        for(int i = 0; i < mOrderMealList.size(); i++){
        	// Every item's id is expected as a key in orderDetail, since the Integer is unboxed
        	// straight into an int.
        	int count = orderDetail.get(mOrderMealList.get(i).getId());
        	if(count != 0){
        		JSONObject orderSpecmeal = new JSONObject();
        		try {
        			String mealTitle = mOrderMealList.get(i).getTitle();
    				// The price must be an integer string. For price "12" and count 3 the summary
    				// line shows a total of 36 and adds 36 to allMealPrice.
    				int mealPrice = Integer.parseInt(mOrderMealList.get(i).getPrice());

    				orderSpecmeal.put("title", mealTitle);
    				orderSpecmeal.put("count", count);
    				orderSpecmeal.put("price", mealPrice);
    				mealData.put(orderSpecmeal);
    				
    				allMealPrice += mealPrice * count;
    				items += mealTitle+"(数量:"+count+",总价:"+mealPrice*count+"元)"+"\n";
    				
        		} catch (JSONException e) {
        				e.printStackTrace();
        		}
        	}
	    }
        // A separator and the grand total of all listed lines close the summary.
        items += "--------\n";
        items += "总价:"+allMealPrice+"元";
        
	 	orderMeals.setText(items);
	 			
	 	commitButton.setOnClickListener(commitListener);
	 	
	 	
	}
	
	private void send(){					    
		customer = nameET.getText().toString();
		phone = phoneET.getText().toString();
		// getMonth is zero-based, hence the +1; month and day stay unpadded while hour and minute
		// are zero-padded, so hour 9 and minute 5 give "09:05".
		date = datePicker.getYear() + "-" + (datePicker.getMonth()+1) + "-" + datePicker.getDayOfMonth()+" ";
		if(timePicker.getCurrentHour() < 10){
			date+="0"+timePicker.getCurrentHour();
		} else {
			date+=timePicker.getCurrentHour();
		}
		date+=":";
		if(timePicker.getCurrentMinute() < 10){
			date+="0"+timePicker.getCurrentMinute();
		} else {
			date+=timePicker.getCurrentMinute();
		}
		
		JSONObject orderData = new JSONObject();
		try {
			orderData.put("name", customer);
			orderData.put("phone", phone);
			orderData.put("arrivalTime", date);
			orderData.put("category", category);
			orderData.put("items", mealData);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
  	    // Any exception, including one from a null submitURL, and any status other than 200 both
  	    // produce the failure message.
  	    try	{
	   	    	HttpClient httpclient = new DefaultHttpClient();
	   	        HttpPost httppost = new HttpPost(submitURL);
	   	        httppost.setHeader("Content-type", "application/json");

				httppost.setEntity(new StringEntity(orderData.toString(), "UTF-8"));
				HttpResponse response = httpclient.execute(httppost);
				if(response.getStatusLine().getStatusCode() == 200)
					finalResponse = successMemo;
				else
					finalResponse = "提交失败，请检查网络设置";
  	    } catch(Exception e) { 
				finalResponse = "提交失败，请检查网络设置";
  	    } finally {				
	   	        // Runs on success and on failure, so the progress dialog is always dismissed and
	   	        // the result shown.
	   	        statusHandler.sendEmptyMessage(1);  
  	    }

	}
	
	/**
	 * Builds a cancelable alert with an empty title whose single button only dismisses it.
	 */
	private void showDialog() { 
        Dialog dialog = new AlertDialog.Builder(this) 
                 .setTitle("") 
                 .setMessage(finalResponse) 
                 .setPositiveButton("确定", 
                    new DialogInterface.OnClickListener() { 
                         public void onClick(DialogInterface dialog, int which) { 
                        	 dialog.dismiss(); 
                         } 
                 }) 
                 .setCancelable(true) 
                 .create(); 
        dialog.show(); 
	}
	
	@Override
	public void onResume() {	
		// This runs after onCreate and on every return to the screen, so the saved name and phone
		// replace whatever the fields held.
		customer = sharedPrefrences.getString("customerName", "");
		phone = sharedPrefrences.getString("customerPhone", "");
		nameET.setText(customer);
		phoneET.setText(phone);
		super.onResume();		
	}
	@Override
	public void onPause() {
		// Saves the current field contents, empty ones included; commit writes them before onPause
		// returns.
		SharedPreferences.Editor editor = sharedPrefrences.edit();
    	editor.putString("customerName", nameET.getText().toString());
    	editor.putString("customerPhone", phoneET.getText().toString());

        editor.commit();
		super.onPause();		
	}
}
