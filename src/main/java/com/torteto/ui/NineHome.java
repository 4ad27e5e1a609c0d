/*
 * Builds the home screen as a grid of column tiles read from JSON files in the app's external
 * files directory, then starts UpdateInfoService. onCreate styles one shared rounded tile
 * background and reads the tile background and text colours from theme.json, keeping the field
 * defaults when that read fails. drawUI reads the "columns" array of package.json and each
 * non-index column's column_i.json to build NineItem entries. NineHomeAdapter draws those entries
 * with the shared background and text colour, and a tile's click opens the activity matching its
 * type, passing the column file name. The back key asks for confirmation before finishing.
 */
package com.torteto.ui;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torteto.jkys.R;
import com.torteto.service.UpdateInfoService;
import com.torteto.util.TorteToUtil;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NineHome extends Activity {
	Intent intent;
	/**
	 * One drawable shared by every tile view the adapter inflates; its colour is set in onCreate
	 * before drawUI runs, so tiles show the theme colour.
	 */
	ShapeDrawable itemBackground;
	/**
	 * Defaults used when theme.json cannot be read; the eight-hex-digit form is alpha, red, green,
	 * blue, which Color.parseColor accepts.
	 */
	String nineBGColor = "#CCEBFCE3";
	String nineTextColor = "#000108";
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ninemain);
		
		itemBackground = new ShapeDrawable();
		// Eight radii are the x and y radius of each of the four corners, all 20 px; null inset
		// and inner radii give a solid rounded rectangle with no hole.
		itemBackground.setShape(new RoundRectShape(new float[] { 20, 20, 20, 20, 20, 20, 20, 20 }, null, null));
		
        //设定样式颜色
        try {
        	// The stored value carries no leading '#', so it is added here; if the first read
        	// throws, the second is skipped and both fields keep their defaults.
        	nineBGColor = "#" + TorteToUtil.getColor(getExternalFilesDir(null).toString(), "theme.json", "9-background");
        	nineTextColor = "#" + TorteToUtil.getColor(getExternalFilesDir(null).toString(), "theme.json", "9-text");
        } catch (IOException e1) {
        	e1.printStackTrace();
        } catch (JSONException e1) {
        	e1.printStackTrace();
        }
        
		// Must run before drawUI, because the adapter reuses this drawable for every tile it
		// creates.
		itemBackground.getPaint().setColor(Color.parseColor(nineBGColor));
		
		drawUI();
		
		// 启动版本信息服务
		Intent updateintent = new Intent(this, UpdateInfoService.class);
		// Started after the grid is built, so the update service starts on every onCreate of this
		// screen.
		startService(updateintent);

	}
	
	/**
	 * Reads package.json and builds the tile list; if any read or JSON lookup throws, setAdapter
	 * is never reached and the grid stays empty.
	 */
	private void drawUI(){
		LinearLayout ninell = (LinearLayout)findViewById(R.id.ninell);
		ninell.setBackgroundResource(R.drawable.splash_no_text);
		
		GridView gv = (GridView) findViewById(R.id.ninegridview);
    	ArrayList<NineItem> lstImageItem = new ArrayList<NineItem>();
    	
    	try {
    		// 读取菜单文件
			JSONObject packageJO = TorteToUtil.readJSON(getExternalFilesDir(null).toString(), "package.json");
			// 获取菜单数量
			JSONArray columnsJA = packageJO.getJSONArray("columns");
			// Up to nine columns, or ten when the first is an index column (which gets no tile),
			// fit on the grid; for example ten columns starting with an index column give nine
			// tiles, while ten columns starting with a news column take the other branch and show
			// nine tiles plus "more".
			int length = columnsJA.length();
			
			// 栏目不超过九个（不计首个index栏目）时全部显示，否则显示前九个并添加更多按钮
			if (length <= 9 || (length == 10 && columnsJA.getJSONObject(0).getString("type").equals("index"))) {
				// 获取所有的栏目
				for (int i = 0; i < length; i++) {
					// 九宫格每个栏目的参数采用栏目名为 column_* .json
					String columnFileName = "column_" + i + ".json";
					
					// 读取栏目数据对象
					JSONObject columnJO = columnsJA.getJSONObject(i);
					// 如果该栏目不是索引栏目
					if (!columnJO.getString("type").equals("index")) {
						// 读取具体栏目的JSON文件内部数据
						JSONObject specColumnJO = TorteToUtil.readJSON(getExternalFilesDir(null).toString(), columnFileName);
						// 确定图片文件名，如果有自定义使用自定义，如没有使用系统默认
						String iconName;
						// A non-empty custom icon path is reduced to its last two segments joined
						// by '_', e.g. "img/tab/home.png" becomes "tab_home.png"; otherwise the
						// built-in icon name is "a" plus tab-icon with hyphens removed plus
						// ".png", e.g. "home-2" becomes "ahome2.png".
						if (specColumnJO.has("custom-tab-icon")) {
					        if (!specColumnJO.getString("custom-tab-icon").equals("")) {
					    		String[] filename = specColumnJO.getString("custom-tab-icon").split("/");
					        	iconName = filename[filename.length-2] + "_" + filename[filename.length-1];
					        } else {
					        	iconName = "a" + specColumnJO.getString("tab-icon").replace("-", "") + ".png";
					        }
						} else {
							iconName = "a" + specColumnJO.getString("tab-icon").replace("-", "") + ".png";
						}

						// 获取特定栏目的图片和文字，放入listitem
						NineItem ni = new NineItem();
						// Icons are loaded from an absolute path in the external files directory,
						// so the file must already be stored there under the derived name.
						ni.setItemImage(getExternalFilesDir(null).toString() + "/" + iconName);
						ni.setItemText(specColumnJO.getString("tab-title"));
						// The file name follows the column's position in the columns array,
						// counting the index column, so an index column at position 0 means the
						// first tile uses column_1.json.
						ni.setColumnFileName(columnFileName);
						ni.setItemType(columnJO.getString("type"));
						// Only rss tiles carry a value in other: the feed URL, which the click
						// handler hashes into the database table name.
						if (columnJO.getString("type").equals("rss"))
							ni.setOther(specColumnJO.getString("rss-url"));
						lstImageItem.add(ni);
					}
				}
				
				NineHomeAdapter na = new NineHomeAdapter(this, lstImageItem);
		    	gv.setAdapter(na);
			} else {
				// 获取前9个栏目
				for (int i = 0; i < 9; i++) {
					// 九宫格每个栏目的参数采用栏目名为 column_* .json
					String columnFileName = "column_" + i + ".json";
					
					// 读取栏目数据对象
					JSONObject columnJO = columnsJA.getJSONObject(i);
					// 如果该栏目不是索引栏目
					if (!columnJO.getString("type").equals("index")) {
						// 读取具体栏目的JSON文件内部数据
						JSONObject specColumnJO = TorteToUtil.readJSON(getExternalFilesDir(null).toString(), columnFileName);
						// 确定图片文件名，如果有自定义使用自定义，如没有使用系统默认
						String iconName;
						if (specColumnJO.has("custom-tab-icon")) {
					        if (!specColumnJO.getString("custom-tab-icon").equals("")) {
					    		String[] filename = specColumnJO.getString("custom-tab-icon").split("/");
					        	iconName = filename[filename.length-2] + "_" + filename[filename.length-1];
					        } else {
					        	iconName = "a" + specColumnJO.getString("tab-icon").replace("-", "") + ".png";
					        }
						} else {
							iconName = "a" + specColumnJO.getString("tab-icon").replace("-", "") + ".png";
						}

						// 获取特定栏目的图片和文字，放入listitem
						NineItem ni = new NineItem();
						ni.setItemImage(getExternalFilesDir(null).toString() + "/" + iconName);
						ni.setItemText(specColumnJO.getString("tab-title"));
						ni.setColumnFileName(columnFileName);
						ni.setItemType(columnJO.getString("type"));
						if (columnJO.getString("type").equals("rss"))
							ni.setOther(specColumnJO.getString("rss-url"));
						lstImageItem.add(ni);
					}
				}
				
				// 添加更多按钮
				NineItem moreNI = new NineItem();
				// The "more" tile uses goto.png and stores the total column count as a string in
				// other; the click handler parses it back and sends More a start column of 9,
				// matching this loop's bound.
				moreNI.setItemImage(getExternalFilesDir(null).toString() + "/" + "goto.png");
				moreNI.setItemText("更多");
				moreNI.setItemType("more");
				moreNI.setOther(length + "");
				lstImageItem.add(moreNI);
				
				NineHomeAdapter na = new NineHomeAdapter(this, lstImageItem);
		    	gv.setAdapter(na);
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Holder for one tile: icon file path, title, column file name, type used for click dispatch,
	 * and other, which is the feed URL for rss tiles, the column count for the "more" tile and
	 * null otherwise.
	 */
	public class NineItem {
		private String columnFileName;
		private String ItemImage;
		private String ItemText;
		private String ItemType;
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
	/**
	 * Binds the NineItem list to the grid; it keeps the list it is given rather than a copy, and
	 * uses the outer activity's shared drawable and text colour.
	 */
	public class NineHomeAdapter extends BaseAdapter {
	    private LayoutInflater mInflater;
		ArrayList<NineItem> lstImageItems = new ArrayList<NineItem>();

	    private Context mContext;

	    public NineHomeAdapter(Context c, ArrayList<NineItem> lstIT) {
	    	mContext = c;
	    	lstImageItems = lstIT;
	    }

	    public int getCount() {
	        // A null list yields zero tiles instead of a failure in getCount.
	        return lstImageItems != null ? lstImageItems.size() : 0;
	    }

	    public Object getItem(int position) {
	        return lstImageItems.get(position);
	    }

	    public long getItemId(int position) {
	        return position;
	    }

	    /**
	     * Inflates a tile only when no recycled view is passed and caches its child views in a
	     * ViewHolder tag; the icon is decoded from file on every bind, and decodeFile returns null
	     * for a missing file, which leaves the image empty.
	     */
	    public View getView(final int position, View convertView, ViewGroup parent) {
	    	ViewHolder mViewHolder;
	    	if (convertView == null) {
	    		mInflater = LayoutInflater.from(mContext);
		        convertView = mInflater.inflate(R.layout.grid_item, null);
		        mViewHolder = new ViewHolder();
		        
		        convertView.setBackgroundDrawable(itemBackground);
				
				mViewHolder.imgIV = (ImageView) convertView.findViewById(R.id.ItemImage);
				mViewHolder.titleTV = (TextView) convertView.findViewById(R.id.ItemText);
	    		convertView.setTag(mViewHolder);
	    	} else {
	    		mViewHolder = (ViewHolder) convertView.getTag();
	    	}

	    	mViewHolder.imgIV.setImageBitmap(BitmapFactory.decodeFile(lstImageItems.get(position).getItemImage()));
	    	mViewHolder.titleTV.setText(lstImageItems.get(position).getItemText());
	    	mViewHolder.titleTV.setTextColor(Color.parseColor(nineTextColor));

			// The listener is set again on every bind so a recycled view opens the item now at
			// this position; types with no matching branch do nothing on click.
			convertView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					if (lstImageItems.get(position).getItemType().equals("rss")) {
						intent = new Intent(NineHome.this,RSSList.class);
			    		intent.putExtra("columnFileName", lstImageItems.get(position).getColumnFileName());
				    	// The table name is the MD5 of the feed URL, so the same feed always reads
				    	// and writes the same table in RSSList.
				    	intent.putExtra("tableName", TorteToUtil.getMD5Str(lstImageItems.get(position).getOther()));
				    	startActivity(intent);
					} else if (lstImageItems.get(position).getItemType().equals("about")) {
						intent = new Intent(NineHome.this,About.class);
			    		intent.putExtra("columnFileName", lstImageItems.get(position).getColumnFileName());
				    	startActivity(intent);
					} else if (lstImageItems.get(position).getItemType().equals("news")) {
						intent = new Intent(NineHome.this,NewsList.class);
			    		intent.putExtra("columnFileName", lstImageItems.get(position).getColumnFileName());
				    	startActivity(intent);
					} else if (lstImageItems.get(position).getItemType().equals("webpage")) {
						intent = new Intent(NineHome.this,WebPage.class);
			    		intent.putExtra("columnFileName", lstImageItems.get(position).getColumnFileName());
				    	startActivity(intent);
					} else if (lstImageItems.get(position).getItemType().equals("slider")) {
						intent = new Intent(NineHome.this,Slider.class);
			    		intent.putExtra("columnFileName", lstImageItems.get(position).getColumnFileName());
				    	startActivity(intent);
					} else if (lstImageItems.get(position).getItemType().equals("map")) {
						intent = new Intent(NineHome.this,Map.class);
			    		intent.putExtra("columnFileName", lstImageItems.get(position).getColumnFileName());
				    	startActivity(intent);
					} else if (lstImageItems.get(position).getItemType().equals("order")) {
						intent = new Intent(NineHome.this,Order.class);
			    		intent.putExtra("columnFileName", lstImageItems.get(position).getColumnFileName());
				    	startActivity(intent);
					} else if (lstImageItems.get(position).getItemType().equals("member")) {
						intent = new Intent(NineHome.this,Member.class);
			    		intent.putExtra("columnFileName", lstImageItems.get(position).getColumnFileName());
				    	startActivity(intent);
					} else if (lstImageItems.get(position).getItemType().equals("more")) {
						intent = new Intent(NineHome.this,More.class);
			    		// Parses the column count saved in other, e.g. 14 columns gives
			    		// columnLength 14 with startColumn 9.
			    		intent.putExtra("columnLength", Integer.parseInt(lstImageItems.get(position).getOther()));
			    		intent.putExtra("startColumn", 9);
			    		startActivity(intent);
					}
				}
			});
			return convertView;
	    }
	    
	    /**
	     * Caches the tile's image and title views so getView avoids repeated findViewById on
	     * recycled views.
	     */
	    public class ViewHolder {
			public ImageView imgIV;
			public TextView titleTV;
		}
	}
	
	/**
	 * Back shows a confirm dialog and returns true so the default back handling does not close the
	 * activity; every other key goes to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	switch(keyCode) {
    	case KeyEvent.KEYCODE_BACK:
    		new AlertDialog.Builder(this).setTitle(R.string.gogo)
    		.setMessage(R.string.exit)
    		.setPositiveButton("退出", new DialogInterface.OnClickListener() {

    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				// The activity finishes only from the positive button; the negative button
    				// merely dismisses the dialog.
    				NineHome.this.finish();
    			}
    		})
    		.setNegativeButton("取消", new DialogInterface.OnClickListener() {

    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				dialog.dismiss();
    			}
    		}).create().show();
    		// 由对话框决定是否退出
    		return true;
    	}
    	return super.onKeyDown(keyCode, event);
    }
}
