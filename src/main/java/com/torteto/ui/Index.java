/*
 * Entry screen that shows the bundled splash image, opens About with the same "columnFileName"
 * extra when its button is pressed, and starts an Ad cycle over its image view. The Ad is built
 * and started after the splash is set, using indexImgview as the view it posts its popup work to.
 */
package com.torteto.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.torteto.jkys.R;

public class Index extends Activity {

	private Button aboutButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.index);
		
		Intent intent = getIntent();		
		// Final so the click listener can pass it on to About.
		final String columnFileName = intent.getStringExtra("columnFileName");

		aboutButton = (Button) findViewById(R.id.aboutButton);
		aboutButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("columnFileName", columnFileName);
				intent.setClass(v.getContext(), About.class);
				startActivity(intent);
			}
		});
		
		showSplash();
		// The view id is the target the Ad posts to on every timer tick.
		Ad ad = new Ad(this, R.id.indexImgview);
		ad.popUpAd();
	}

	public void showSplash() {
		ImageView imView = (ImageView) findViewById(R.id.indexImgview);
		imView.setScaleType(ScaleType.FIT_XY);
		Bitmap bm = BitmapFactory.decodeResource(getResources(),
				R.drawable.splash);
		imView.setImageBitmap(bm);
	}
}
