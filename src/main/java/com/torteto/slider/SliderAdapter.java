/*
 * Adapter for an image slider that builds each page from a SliderItem's image file, title and
 * summary. getView reuses or inflates the row layout and its holder, then builds a new
 * ImageViewBorder for the position. It takes the bitmap from a cache keyed by position, or decodes
 * it from the app's external files directory and caches it. The new view then replaces whatever
 * the row's LinearLayout held. ImageViewBorder paints the picture, then a translucent band with
 * the title and summary over its lower part, and a white frame with a thin gray edge.
 */
package com.torteto.slider;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

import com.torteto.jkys.R;

import java.util.ArrayList;
import java.util.HashMap;

public class SliderAdapter extends BaseAdapter {

	// item datasource
	private ArrayList<SliderItem> mSliderItems;
	/**
	 * Kept to inflate rows and to resolve the external files directory each time getView builds an
	 * image path.
	 */
	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Supplies the decoded bitmaps; getView calls getPhotoItem with the full file path and 80.
	 */
	private BitmapDecoder mBitmapDecoder;

	/**
	 * Set as the tag of each inflated row, so a recycled row finds its container without another
	 * findViewById.
	 */
	public class ViewHolder {
		public LinearLayout imgIV;
	}

	/**
	 * Maps a list position to its decoded bitmap; getView fills it and this class never removes
	 * entries, while getDataCache hands the same map to callers.
	 */
	private HashMap<Integer, Bitmap> dataCache;

	public void setSliderItems(ArrayList<SliderItem> mData) {
		// Only the reference is swapped; the cache keeps bitmaps under their old positions, and
		// the list redraws only when the caller notifies the adapter.
		this.mSliderItems = mData;
	}

	// constructor with two parameters
	public SliderAdapter(Context context, ArrayList<SliderItem> sliderItems) {
		mContext = context;
		setSliderItems(sliderItems);
		mBitmapDecoder = new BitmapDecoder();
		dataCache = new HashMap<Integer, Bitmap>();
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the adapter can be built before its data exists.
		return (mSliderItems != null) ? mSliderItems.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Reads the list directly, so position must lie between 0 and getCount() - 1.
		return mSliderItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mViewHolder;
		// A row is inflated only when there is none to recycle, and its holder is saved as the tag
		// for later reuse.
		if (convertView == null) {
			mInflater = LayoutInflater.from(mContext);
			convertView = mInflater.inflate(R.layout.slideritem, null);
			mViewHolder = new ViewHolder();
			mViewHolder.imgIV = (LinearLayout) convertView
					.findViewById(R.id.sliderimageview);
			convertView.setTag(mViewHolder);
		} else {
			mViewHolder = (ViewHolder) convertView.getTag();
		}
		// For an imgurl of "a.jpg" the path becomes the external files directory plus "/a.jpg".
		String imageFile = mContext.getExternalFilesDir(null).toString() + "/"
				+ mSliderItems.get(position).getImgurl();

		// A fresh view on every call keeps the title and summary tied to this position, even in a
		// recycled row.
		ImageViewBorder mSliderIV = new ImageViewBorder(mContext,
				mSliderItems.get(position).getTitle(), mSliderItems
						.get(position).getSummary());
		mSliderIV.setScaleType(ScaleType.FIT_XY);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		mSliderIV.setLayoutParams(llp);
		// On a cache miss the bitmap is decoded and stored under this position; an
		// OutOfMemoryError is swallowed, leaving the view without a picture and nothing cached.
		try {
			Bitmap bmp = dataCache.get(position);
			if (bmp != null) {
				mSliderIV.setImageBitmap(bmp);
			} else {
				Bitmap decodedBmp = mBitmapDecoder.getPhotoItem(imageFile, 80);
				mSliderIV.setImageBitmap(decodedBmp);
				dataCache.put(position, decodedBmp);
			}
		} catch (OutOfMemoryError ex) {

		}
		// a recycled view still holds its earlier position's picture
		mViewHolder.imgIV.removeAllViews();
		mViewHolder.imgIV.addView(mSliderIV);
		return convertView;
	}

	public HashMap<Integer, Bitmap> getDataCache() {
		return dataCache;
	}

	/**
	 * ImageView that stores a title and summary and draws them over its picture in onDraw.
	 */
	public class ImageViewBorder extends ImageView {

		private String mTitle;
		private String mSummary;

		public ImageViewBorder(Context context, String title, String summary) {
			super(context);
			mTitle = title;
			mSummary = summary;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			// The band starts 280 px below the clip top; for a 0..400 clip it fills 280..400 in
			// black at alpha 70 of 255.
			Rect zrec = canvas.getClipBounds();
			zrec.top += 280;
			Paint zpaint = new Paint();
			zpaint.setColor(Color.BLACK);
			zpaint.setAlpha(70);
			zpaint.setStyle(Paint.Style.FILL);
			canvas.drawRect(zrec, zpaint);

			Paint titlepaint = new Paint();
			titlepaint.setColor(Color.WHITE);
			titlepaint.setAntiAlias(true);
			titlepaint.setTextSize(45.0f);
			titlepaint.setStyle(Paint.Style.STROKE);
			// The title baseline sits at y 330 and the summary below at 370, both 20 px from the
			// left, inside the band.
			canvas.drawText(mTitle, 20f, 330f, titlepaint);

			Paint summarypaint = new Paint();
			summarypaint.setColor(Color.WHITE);
			summarypaint.setAntiAlias(true);
			summarypaint.setTextSize(30.0f);
			summarypaint.setStyle(Paint.Style.STROKE);
			canvas.drawText(mSummary, 20f, 370f, summarypaint);

			// The right and bottom edges are pulled in by 1 so the stroke lines up with the last
			// pixel; a 20 px stroke is centred on the edge, so about half of it shows.
			Rect wrec = canvas.getClipBounds();
			wrec.bottom -= 1;
			wrec.right -= 1;
			Paint wpaint = new Paint();
			wpaint.setColor(Color.WHITE);
			wpaint.setStyle(Paint.Style.STROKE);
			wpaint.setStrokeWidth(20f);
			canvas.drawRect(wrec, wpaint);

			// Drawn last, so the 3 px gray line sits on top of the white frame.
			Rect brec = canvas.getClipBounds();
			brec.bottom -= 1;
			brec.right -= 1;
			Paint bpaint = new Paint();
			bpaint.setColor(Color.GRAY);
			bpaint.setStyle(Paint.Style.STROKE);
			bpaint.setStrokeWidth(3f);
			canvas.drawRect(brec, bpaint);
		}
	}
}
