/*
 * Shows the ads listed in ad.json one at a time in a popup at the bottom of an activity. The
 * constructor loads the list and inflates the popup only when at least one ad was read. popUpAd
 * then starts a Timer whose task runs after 2 s and every 5 s after that. Each run sends a message
 * to the handler, which posts work to the view with the given id. That work shows the current ad's
 * image and click target, then moves adID to the next ad, wrapping to the first. The close button
 * cancels the timer and dismisses the popup, and a destroyed activity also cancels the timer.
 */
package com.torteto.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.torteto.ad.AdItem;
import com.torteto.jkys.R;
import com.torteto.util.TorteToUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Ad {
	
	private Activity mActivity;
	/**
	 * Id of a view in the activity's layout, used only as the target of post.
	 */
	private int viewID;
	
	private PopupWindow popupWindow;
	private View popUpView;
	private RelativeLayout adPopup;
	private ArrayList<AdItem> adItems;
	/**
	 * Index of the ad the next tick shows; it wraps back to 0 after the last ad.
	 */
	private int adID = 0;
	private ImageButton closeAdButton;
	private TimerTask task;
	/**
	 * One Timer per Ad; once cancelled it accepts no new task, so popUpAd cannot restart the cycle
	 * after a close or destroy.
	 */
	private Timer timer = new Timer();
	
	
	
	public Ad(Activity activity, int viewid){		
		mActivity = activity;
		viewID = viewid;		
		adItems = new ArrayList<AdItem>();
				
		try {
			JSONObject adJSONObject = TorteToUtil.readJSON(mActivity.getExternalFilesDir(null).toString(), "ad.json");								
			JSONArray adsJA = adJSONObject.getJSONArray("ads");
			for (int i = 0; i < adsJA.length(); i++){
				JSONObject specAdJO = adsJA.getJSONObject(i);
				// Each ad needs "id", "url" and "img"; the image name goes through
				// TorteToUtil.getImgFileName2 before it is stored.
				AdItem ai = new AdItem(specAdJO.getInt("id"),
						specAdJO.getString("url"),
						TorteToUtil
						.getImgFileName2(specAdJO.getString("img")));
				adItems.add(ai);
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// With no ads the popup fields stay null; the size check in the posted Runnable keeps them
		// unused.
		if (adItems.size() > 0){
			popUpView = mActivity.getLayoutInflater().inflate(R.layout.ad, null);
			popupWindow = new PopupWindow(popUpView, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			adPopup = (RelativeLayout)popUpView.findViewById(R.id.adPopup);	
			closeAdButton = (ImageButton)popUpView.findViewById(R.id.adClose);			
		}		
	}
	
	public void popUpAd(){
		// The task runs on the Timer's thread, so it only sends a message and leaves all view work
		// to the handler.
		task = new TimerTask(){
			@Override
			public void run() {
			      Message message = new Message();
			      message.what = 1;
			      handler.sendMessage(message);
			}
		};
		
		// First run after 2000 ms, then every 5000 ms: ticks at 2 s, 7 s, 12 s and so on.
		timer.schedule(task, 2000, 5000);
	}
		
	/**
	 * Created without a Looper argument, the handler binds to the thread that builds this Ad;
	 * Index builds it in onCreate, so messages arrive on the main thread.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// The screen is gone: stop the ads rather than show them over nothing.
			if (mActivity.isDestroyed()) {
				timer.cancel();
				return;
			}
			mActivity.findViewById(viewID).post(new Runnable(){

				@Override
				public void run() {
					if (adItems.size() > 0 && adID < adItems.size()){
						// the ad on screen, since adID moves on before a click
						final int shownID = adID;
						adPopup.setBackgroundDrawable(Drawable.createFromPath(
								mActivity.getExternalFilesDir(null).toString() + "/" + adItems.get(adID).getImg()));
						adPopup.setOnClickListener(new OnClickListener() {				 
							@Override
							public void onClick(View v) {
								String url = adItems.get(shownID).getUrl();
								if (! (url.startsWith("http://") || url.startsWith("https://")) ){
									url = "http://" + url;
								}									
								Uri uri = Uri.parse(url);
								Intent intent = new Intent(Intent.ACTION_VIEW, uri);
								mActivity.startActivity(intent);
							}				 
						});
						closeAdButton.setOnClickListener(new OnClickListener() {				 
							@Override
							public void onClick(View v) {
								timer.cancel();
								popupWindow.dismiss();
							}				 
						});					
						popupWindow.showAtLocation(popUpView, Gravity.BOTTOM, 0, 0);
					}
					// With three ads adID runs 0, 1, 2, 0; with none it is reset to 0 on every
					// tick.
					adID++;
					if (adID >= adItems.size()){
						adID = 0;
					}
				}				
			});
			super.handleMessage(msg);
		}		
	};
	

}
