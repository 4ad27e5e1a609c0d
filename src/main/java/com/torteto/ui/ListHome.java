/*
 * Builds the home screen as a list of columns read from JSON files in the app's external files
 * directory, and opens a screen for a column when its row is tapped. onCreate reads two colors
 * from theme.json, paints a rounded background with the first one, then calls drawUI. drawUI turns
 * each non-"index" entry of package.json's "columns" into a ListItem, using that column's own
 * file, and hands the list to ListHomeAdapter. The adapter reads nineTextColor from the activity,
 * writes the shared intent field when a row is tapped, and routes the tap by the item's type. The
 * Back key asks for confirmation before the activity finishes.
 */
package com.torteto.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torteto.jkys.R;
import com.torteto.service.UpdateInfoService;
import com.torteto.util.TorteToUtil;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListHome extends Activity {

	/**
	 * Reused for every launch from a row tap; only the adapter's click handler writes it.
	 */
	Intent intent;

	/**
	 * An #AARRGGBB string for Color.parseColor; it stays at this default when reading theme.json
	 * throws before it is assigned.
	 */
	String nineBGColor = "#CC000000";

	String nineTextColor = "#FFFFFF";

	/**
	 * Built once in onCreate and set as the background of the inner layout in drawUI, so its color
	 * must be set before drawUI runs.
	 */
	ShapeDrawable itemBackground;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listhome);
		itemBackground = new ShapeDrawable();

		// Eight radii give an x and a y radius of 20 px for each of the four corners; the null
		// inset and inner radii make a filled shape, not a ring.
		itemBackground.setShape(new RoundRectShape(new float[] { 20, 20, 20,
				20, 20, 20, 20, 20 }, null, null));
		try {
			// getColor's result gets a "#" prefix, so the theme value must be bare hex digits. If
			// the first read throws, the second is never tried and both colors keep their
			// defaults.
			nineBGColor = "#"
					+ TorteToUtil.getColor(getExternalFilesDir(null)
							.toString(), "theme.json", "9-background");
			nineTextColor = "#"
					+ TorteToUtil.getColor(getExternalFilesDir(null)
							.toString(), "theme.json", "9-text");
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// Color.parseColor throws IllegalArgumentException for a string it cannot parse, and
		// nothing here catches it.
		itemBackground.getPaint().setColor(Color.parseColor(nineBGColor));
		drawUI();

		// Started on every onCreate, after the list has been built.
		Intent updateintent = new Intent(this, UpdateInfoService.class);
		startService(updateintent);

	}

	private void drawUI() {
		LinearLayout listhomell = (LinearLayout) findViewById(R.id.listhomell);
		listhomell.setBackgroundResource(R.drawable.splash_no_text);
		LinearLayout innerlisthomell = (LinearLayout) findViewById(R.id.innerlisthomell);
		innerlisthomell.setBackgroundDrawable(itemBackground);
		ArrayList<ListItem> li = new ArrayList<ListItem>();
		ListView listhomeLV = (ListView) findViewById(R.id.listhomeLV);
		try {
			JSONObject packageJO = TorteToUtil.readJSON(getExternalFilesDir(null)
					.toString(), "package.json");
			// The file name comes from the column's position in this array, so the numbering stays
			// tied to package.json order.
			JSONArray columnsJA = packageJO.getJSONArray("columns");
			int length = columnsJA.length();
			for (int i = 0; i < length; i++) {
				// The index i still counts skipped "index" columns. For example, if column 0 is
				// "index", the first row shown uses column_1.json.
				String columnFileName = "column_" + i + ".json";
				JSONObject columnJO = columnsJA.getJSONObject(i);

				// Columns of type "index" get no row and no column file is read for them.
				if (!columnJO.getString("type").equals("index")) {
					JSONObject specColumnJO = TorteToUtil.readJSON(
							getExternalFilesDir(null).toString(),
							columnFileName);

					/*
					 * 对icon的处理
					 */
					String iconName;
					// A custom icon is used only when the key exists and is non-empty; otherwise
					// the built-in icon name is derived from "tab-icon".
					if (specColumnJO.has("custom-tab-icon")) {
						if (!specColumnJO.getString("custom-tab-icon")
								.equals("")) {
							// Only the last two path segments are kept, so the value must contain
							// at least one "/".
							String[] filename = specColumnJO.getString(
									"custom-tab-icon").split("/");
							// Joins those segments with an underscore. For example,
							// ".../img/tab.png" gives "img_tab.png".
							iconName = filename[filename.length - 2] + "_"
									+ filename[filename.length - 1];
						} else {
							// Builds "a" plus the tab-icon with hyphens removed, plus ".png". For
							// example, "home-2" gives "ahome2.png".
							iconName = "a"
									+ specColumnJO.getString("tab-icon")
											.replace("-", "") + ".png";
						}
					} else {
						iconName = "a"
								+ specColumnJO.getString("tab-icon").replace(
										"-", "") + ".png";
					}

					ListItem ni = new ListItem();
					// An absolute file path, which getView decodes each time the row is bound.
					ni.setItemImage(getExternalFilesDir(null).toString() + "/"
							+ iconName);
					ni.setItemText(specColumnJO.getString("tab-title"));
					ni.setColumnFileName(columnFileName);
					ni.setItemType(columnJO.getString("type"));
					// Only "rss" items carry a value in other; the click handler hashes it into a
					// table name.
					if (columnJO.getString("type").equals("rss")) {
						ni.setOther(specColumnJO.getString("rss-url"));
					}
					li.add(ni);
				}
			}
			// The adapter is set only if every column parsed. An IO or JSON error on any column
			// leaves the ListView without an adapter.
			ListHomeAdapter lha = new ListHomeAdapter(this, li);
			listhomeLV.setAdapter(lha);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true stops the default Back handling, so only the dialog's positive button
		// finishes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			
			Dialog dialog = new AlertDialog.Builder(ListHome.this)
					.setTitle(R.string.gogo)
					.setMessage(R.string.exit)
					.setPositiveButton("退出",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									ListHome.this.finish();
									
								}
								
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener()

							{
								public void onClick(DialogInterface dialog,
										int which) {

									dialog.dismiss();
									
								}
							}).create();
			dialog.show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Shows one row per ListItem, with the item's icon and title, and starts the activity that
	 * matches the item's type when the row is clicked.
	 */
	public class ListHomeAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		ArrayList<ListItem> lstImageItems = new ArrayList<ListItem>();

		private Context mContext;

		public ListHomeAdapter(Context c, ArrayList<ListItem> lstIT) {
			mContext = c;
			lstImageItems = lstIT;
		}

		@Override
		public int getCount() {
			// A null list is shown as zero rows instead of throwing.
			return lstImageItems != null ? lstImageItems.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return lstImageItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions double as ids, so ids are stable only while the list is unchanged.
			return position;
		}

		/**
		 * Stored as the row view's tag, so a recycled row skips the findViewById lookups.
		 */
		public class ViewHolder {
			public ImageView imgIV;
			public TextView titleTV;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder mViewHolder;
			// The layout is inflated only when the ListView has no recycled row to reuse.
			if (convertView == null) {
				mInflater = LayoutInflater.from(mContext);
				convertView = mInflater.inflate(R.layout.listhomeitem, null);
				mViewHolder = new ViewHolder();
				mViewHolder.imgIV = (ImageView) convertView
						.findViewById(R.id.listhomeitemimg);
				mViewHolder.titleTV = (TextView) convertView
						.findViewById(R.id.listhomeitemtitle);
				convertView.setTag(mViewHolder);
			} else {
				mViewHolder = (ViewHolder) convertView.getTag();
			}
			// Decodes the file on the UI thread on every bind. BitmapFactory.decodeFile returns
			// null when the file cannot be decoded, which leaves the image empty.
			mViewHolder.imgIV.setImageBitmap(BitmapFactory
					.decodeFile(lstImageItems.get(position).getItemImage()));
			mViewHolder.imgIV.setScaleType(ImageView.ScaleType.FIT_XY);
			mViewHolder.titleTV.setText(lstImageItems.get(position)
					.getItemText());
			mViewHolder.titleTV.setTextColor(Color.parseColor(nineTextColor));
			// A new listener is set on every bind, replacing the one on a recycled row, because it
			// captures this row's position.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {

					// The type is compared against fixed strings; a type that matches none of them
					// does nothing when tapped.
					if (lstImageItems.get(position)
							.getItemType().equals("rss")) {
						intent = new Intent(ListHome.this, RSSList.class);
						intent.putExtra("columnFileName", lstImageItems.get(position)
								.getColumnFileName());
						// The table name is derived from the feed URL stored in other, so each
						// feed keeps its own data.
						intent.putExtra("tableName", TorteToUtil.getMD5Str(lstImageItems.get(position)
								.getOther()));
						startActivity(intent);
					} else if (lstImageItems.get(position)
							.getItemType().equals("about")) {
						intent = new Intent(ListHome.this, About.class);
						intent.putExtra("columnFileName", lstImageItems.get(position)
								.getColumnFileName());
						startActivity(intent);
					}else if (lstImageItems.get(position)
							.getItemType().equals("news")) {
						intent = new Intent(ListHome.this, NewsList.class);
						intent.putExtra("columnFileName", lstImageItems.get(position)
								.getColumnFileName());
						startActivity(intent);
					}else if (lstImageItems.get(position)
							.getItemType().equals("webpage")) {
						intent = new Intent(ListHome.this, WebPage.class);
						intent.putExtra("columnFileName", lstImageItems.get(position)
								.getColumnFileName());
						startActivity(intent);
					}else if (lstImageItems.get(position)
							.getItemType().equals("slider")) {
						intent = new Intent(ListHome.this, Slider.class);
						intent.putExtra("columnFileName", lstImageItems.get(position)
								.getColumnFileName());
						startActivity(intent);
					}else if (lstImageItems.get(position)
							.getItemType().equals("map")) {
						intent = new Intent(ListHome.this, Map.class);
						intent.putExtra("columnFileName", lstImageItems.get(position)
								.getColumnFileName());
						startActivity(intent);
					}else if (lstImageItems.get(position)
							.getItemType().equals("order")) {
						intent = new Intent(ListHome.this, Order.class);
						intent.putExtra("columnFileName", lstImageItems.get(position)
								.getColumnFileName());
						startActivity(intent);
					}else if (lstImageItems.get(position)
							.getItemType().equals("member")) {
						intent = new Intent(ListHome.this, Member.class);
						intent.putExtra("columnFileName", lstImageItems.get(position)
								.getColumnFileName());
						startActivity(intent);
					}

				}

			});
			return convertView;
		}

	}

	/**
	 * A plain holder that drawUI fills from the column files and the adapter reads.
	 */
	public class ListItem {

		private String ItemImage;

		private String ItemText;

		private String columnFileName;

		private String ItemType;

		/**
		 * Holds the rss-url for "rss" items and stays null for all other types.
		 */
		private String other;

		public String getItemImage() {
			return ItemImage;
		}

		public void setItemImage(String itemImage) {
			ItemImage = itemImage;
		}

		public String getItemText() {
			return ItemText;
		}

		public void setItemText(String itemText) {
			ItemText = itemText;
		}

		public String getColumnFileName() {
			return columnFileName;
		}

		public void setColumnFileName(String columnFileName) {
			this.columnFileName = columnFileName;
		}

		public String getItemType() {
			return ItemType;
		}

		public void setItemType(String itemType) {
			ItemType = itemType;
		}

		public String getOther() {
			return other;
		}

		public void setOther(String other) {
			this.other = other;
		}

	}
}
