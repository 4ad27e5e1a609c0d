/*
 * Shows an order column: it reads the column JSON named by the "columnFileName" extra, puts the
 * memo1 text on screen and adds one captioned image per section entry that has an "img" to a
 * ViewFlipper that rotates every five seconds. A floating button opens OrderRoom with the same
 * column file name. ImageViewBorder draws a translucent band and the section title over each
 * image.
 */
package com.torteto.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.torteto.jkys.R;
import com.torteto.order.OrderRoom;
import com.torteto.util.TorteToUtil;

import java.io.IOException;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Order extends Activity {
	
	// 设置Order布局使用Viewflipper
	private Activity mActivity = null;
	private ViewFlipper mViewFlipper = null;
	private Button mOrderButton = null;
	
	private String columnFileName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order);
        
        mActivity = this;
        mViewFlipper = (ViewFlipper)findViewById(R.id.orderViewflipper);
        
    	// 读取相应的数据
    	columnFileName = getIntent().getStringExtra("columnFileName");
    	
    	try {
			// Any read or JSON failure jumps to the catch, so the flipper may stay empty and never
			// start flipping, though the memo may already be shown.
			JSONObject columnJO = TorteToUtil.readJSON(getExternalFilesDir(null).toString(), columnFileName);
			// 读取Order备注数据
			JSONObject memoJO = columnJO.optJSONObject("memo");
			// 将备注放入界面
			TextView memoTV = (TextView)findViewById(R.id.memo1TV);
			if (memoJO != null)
				memoTV.setText(memoJO.optString("memo1"));
			
			// SectionsJO为节点JSON对象，未知大小，需要根据KEY值来获得相应数据
			JSONObject sectionsJO = columnJO.getJSONObject("items").getJSONObject("sections");
			// Sections is an object keyed by names not known in advance; each key maps to an array
			// of entries, visited in the order the JSONObject iterator returns keys.
			Iterator<String> keys = sectionsJO.keys();
			while (keys.hasNext()) {
				String currentDynamicKey = keys.next();
			    
			    JSONArray specSectionJA = sectionsJO.getJSONArray(currentDynamicKey);
			    for (int i = 0; i < specSectionJA.length(); i++) {
			    	JSONObject specSectionJO = specSectionJA.getJSONObject(i);
			    	if (specSectionJO.has("img")) {
			    		// The local image name is "order_sections_" plus the last two path
			    		// segments joined by '_', e.g. "img/sec/a.jpg" becomes
			    		// "order_sections_sec_a.jpg"; entries without "img" add no view.
			    		String[] filename = specSectionJO.getString("img").split("/");
			    		ImageViewBorder iv = new ImageViewBorder(this, specSectionJO.getString("title"));
			    		iv.setImageBitmap(BitmapFactory.decodeFile(getExternalFilesDir(null).toString() + "/" + "order_sections_" + 
			    				filename[filename.length-2] + "_" + filename[filename.length-1]));
			    		iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			    		// Each image fills the flipper, so exactly one section shows at a time.
			    		mViewFlipper.addView(iv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
			    	}
			    }
			}
			
			// Auto start is set just above, so the check below starts flipping right away unless
			// it is already running.
			mViewFlipper.setAutoStart(true);
			mViewFlipper.setFlipInterval(5000);// 轮播间隔时间
			mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.push_right_in));
			mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.push_right_out));
			// 判断flipper是否设置了自动切换并且现在不在切换过程中
			if(mViewFlipper.isAutoStart() && !mViewFlipper.isFlipping())
			    mViewFlipper.startFlipping();

		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	
    	// 悬浮按钮业务
    	mOrderButton = (Button)findViewById(R.id.orderButton);
    	// Wired after the try block, so the button opens OrderRoom even when the column file
    	// failed to load.
    	mOrderButton.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			Intent intent = new Intent();
    	        intent.setClass(v.getContext(), OrderRoom.class);
    	        intent.putExtra("columnFileName", columnFileName);
    			startActivity(intent);
    		}
    	});
    }
    
    /**
     * Image view that paints a dark translucent band and the given title over its own image after
     * the normal drawing.
     */
    public class ImageViewBorder extends ImageView {
		private String mTitle;
	    public ImageViewBorder(Context context, String title) {
	    	super(context);
	    	this.mTitle = title;
	    }
	
	    @Override
	    protected void onDraw(Canvas canvas) {
	        super.onDraw(canvas);
	        
	        // 画遮罩框
	        Rect zrec = canvas.getClipBounds();
	        // The band runs from 330 px below the top of the clip bounds to their bottom; alpha 70
	        // of 255 on black darkens the image beneath it; the offsets are fixed pixels, not
	        // scaled for screen density.
	        zrec.top = zrec.top + 330;
	        Paint zpaint = new Paint();
	        zpaint.setColor(Color.BLACK);
	        zpaint.setAlpha(70);
	        zpaint.setStyle(Paint.Style.FILL);
	        canvas.drawRect(zrec, zpaint);
	        
	        // 加文字
	        Paint titlepaint = new Paint();
	        titlepaint.setColor(Color.WHITE);
	        titlepaint.setAntiAlias(true);
	        titlepaint.setTextSize(45);
	        titlepaint.setStyle(Paint.Style.STROKE);
	        // The title baseline at y 380 sits inside the band that starts at 330; STROKE style
	        // draws outlined letters in white.
	        canvas.drawText(this.mTitle, 10, 380, titlepaint);
	    }
	}
}
