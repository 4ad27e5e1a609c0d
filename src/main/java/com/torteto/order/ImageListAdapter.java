/*
 * Fills a list of room entries, each shown as a 300-pixel-high picture with its title and
 * description drawn over a dark strip at the bottom. getView builds a fresh row, loads the picture
 * through AsyncImageLoader, wraps it in ImageViewBorder for the overlay and adds it to the row's
 * layout. Tapping a row starts OrderMeal with the room id, the room title and the column file name
 * given to the constructor.
 */
package com.torteto.order;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.torteto.jkys.R;
import com.torteto.util.AsyncImageLoader;

import java.util.List;

public class ImageListAdapter extends ArrayAdapter<OrderRoomListItem> {
	private AsyncImageLoader asyncImageLoader;
	private String columnFileName;

	public ImageListAdapter(Activity activity, List<OrderRoomListItem> listItem,
			ListView listView, String ColumnFileName) {
		super(activity, 0, listItem);
		asyncImageLoader = new AsyncImageLoader();
		columnFileName = ColumnFileName;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The constructor passes its Activity to super, so getContext returns it here and the cast
		// holds.
		final Activity activity = (Activity) getContext();
		LayoutInflater mInflater = activity.getLayoutInflater();
		// convertView is not reused: every call inflates a new row and adds a new picture view to
		// it.
		View rowView = mInflater.inflate(R.layout.order_room_item, null);
		// fill data
		RoomViewCache viewCache = new RoomViewCache(rowView);
		OrderRoomListItem orderRoomListItem = this.getItem(position);
		String imgUrl = orderRoomListItem.getItemImage();
		final String title = orderRoomListItem.getItemTitle();
		String content = orderRoomListItem.getContent();
		final int roomID = orderRoomListItem.getId();

		LinearLayout listItemLL = viewCache.getLLView();
		// The row's layout is tagged with the image URL it shows.
		listItemLL.setTag(imgUrl);

		Drawable cachedImage = asyncImageLoader.loadDrawable(imgUrl);
		ImageViewBorder ivb = new ImageViewBorder(getContext(), title, content);
		ivb.setImageDrawable(cachedImage);

		// The picture fills the row width at a fixed 300 pixels high; the overlay offsets in
		// onDraw are measured against that height.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 300);
		ivb.setScaleType(ImageView.ScaleType.CENTER_CROP);
		ivb.setLayoutParams(layoutParams);

		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		listItemLL.setLayoutParams(llp);
		listItemLL.addView(ivb);

		// roomID, title and columnFileName are captured for this row, so each row opens OrderMeal
		// for its own room.
		rowView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, OrderMeal.class);
				intent.putExtra("roomID", roomID);
				intent.putExtra("roomTitle", title);
				intent.putExtra("columnFileName", columnFileName);
				activity.startActivity(intent);
			}
		});

		return rowView;
	}

	/**
	 * Draws the picture, then overlays a translucent band with right-aligned title and content
	 * text; both strings must be non-null or measuring them throws.
	 */
	public class ImageViewBorder extends ImageView {
		private String mTitle;
		private String mContent;

		public ImageViewBorder(Context context, String title, String content) {
			super(context);
			mTitle = title;
			mContent = content;
		}

		public void setTitle(String title) {
			mTitle = title;
		}

		public void setContent(String content) {
			mContent = content;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			Rect zrec = canvas.getClipBounds();
			Rect bounds = new Rect();
			Rect contentBounds = new Rect();
			// The band starts 220 pixels below the clip top, so in a 300-pixel row it covers the
			// bottom 80 pixels; alpha 70 of 255 keeps the picture visible under it.
			zrec.top = zrec.top + 220;
			Paint zpaint = new Paint();
			zpaint.setColor(Color.BLACK);
			zpaint.setAlpha(70);
			zpaint.setStyle(Paint.Style.FILL);
			canvas.drawRect(zrec, zpaint);

			Paint titlepaint = new Paint();
			titlepaint.setColor(Color.WHITE);
			titlepaint.setAntiAlias(true);
			titlepaint.setTextSize(45);
			titlepaint.setStyle(Paint.Style.STROKE); // 设置画笔的类型
			titlepaint.setTextAlign(Paint.Align.LEFT);// 設定文字的左右位置
			titlepaint.getTextBounds(mTitle, 0, mTitle.length(), bounds);
			// Text is right-aligned by starting at right edge minus measured width minus 6 pixels.
			// bounds.top is negative (the ascent), so with the band at 220 and bounds.top -33 the
			// title baseline is 256, putting the glyph tops 3 pixels under the band edge.
			canvas.drawText(mTitle, zrec.right - titlepaint.measureText(mTitle)
					- 6, zrec.top - bounds.top + 3, titlepaint);
			
			titlepaint.setTextSize(28);
			titlepaint.getTextBounds(mContent, 0, mContent.length(), contentBounds);
			// The same paint, shrunk to 28, places the content below the title: with title ascent
			// 33 and content ascent 20, the baseline is 220+33+10+20 = 283.
			canvas.drawText(mContent, zrec.right
					- titlepaint.measureText(mContent) - 6, zrec.top
					- bounds.top + 10 - contentBounds.top , titlepaint);
		}
	}

}
