/*
 * Feeds an expandable menu list of meals grouped by section and keeps the running order: a count
 * per meal id and a total price. Items come in through addItem, which also sets each meal's count
 * to zero. Each row's + and - buttons change the count shown, the stored count and the total, then
 * post the new total to the handler given in the constructor so the host can show it. Tapping a
 * thumbnail opens a dialog with the meal's title, description and full image.
 */
package com.torteto.order;

import android.app.Dialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.torteto.jkys.R;

import java.util.ArrayList;
import java.util.HashMap;

public class MealExpandableListAdapter extends BaseExpandableListAdapter {

	private ArrayList<String> groups;
	private ArrayList<ArrayList<OrderMealListItem>> children;
	private Context context;

	private LayoutInflater mInflater;

	/**
	 * Meal id to ordered count; addItem puts 0 for each meal and the row buttons keep it in step
	 * with the number shown.
	 */
	private HashMap<Integer, Integer> mOrder;
	/**
	 * Running total, in the integer units of the meal prices, of every + and - press.
	 */
	private int orderMoney;
	/**
	 * Receives a Message whose what field is the new total after each change.
	 */
	private Handler mHandler;

	public MealExpandableListAdapter(Context context,
			ArrayList<String> groups,
			ArrayList<ArrayList<OrderMealListItem>> children, Handler handler) {
		this.context = context;
		this.groups = groups;
		this.children = children;
		mHandler = handler;

		orderMoney = 0;
		mOrder = new HashMap<Integer, Integer>();
	}

	public HashMap<Integer, Integer> getOrder() {
		return mOrder;
	}

	public int getOrderMoney() {
		return orderMoney;
	}

	/**
	 * Same grouping as in the news list: a new section gets a new child list only when children is
	 * shorter than index+1, so groups and children must start the same size. Putting 0 in mOrder
	 * here is what lets getChildView show a count; a repeated id resets that meal to 0.
	 */
	public void addItem(OrderMealListItem ni) {
		if (!groups.contains(ni.getSection())) {
			groups.add(ni.getSection());
		}
		int index = groups.indexOf(ni.getSection());
		if (children.size() < index + 1) {
			children.add(new ArrayList<OrderMealListItem>());
		}
		children.get(index).add(ni);
		mOrder.put(ni.getId(), 0);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return children.get(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		final OrderMealListItem ni = (OrderMealListItem) getChild(
				groupPosition, childPosition);

		// Meals with an image path get the full row; ni.getImg() is used as a file path as is.
		if (!ni.getImg().equals("")) {
			ViewHasImgHolder viewHasImageHolder;
			if (convertView != null
					&& convertView.getTag() instanceof ViewHasImgHolder) {
				viewHasImageHolder = (ViewHasImgHolder) convertView.getTag();
			} else {// 类型不存在或者根本没有，需要重新加载
				mInflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = mInflater.inflate(R.layout.order_meal_item, null);
				viewHasImageHolder = new ViewHasImgHolder();
				viewHasImageHolder.titleTV = (TextView) convertView
						.findViewById(R.id.MealText);
				viewHasImageHolder.imgIV = (ImageView) convertView
						.findViewById(R.id.MealImage);
				viewHasImageHolder.addMeal = (Button) convertView
						.findViewById(R.id.AddMeal);
				viewHasImageHolder.delMeal = (Button) convertView
						.findViewById(R.id.DelMeal);
				viewHasImageHolder.mealNum = (EditText) convertView
						.findViewById(R.id.mealNum);
				convertView.setTag(viewHasImageHolder);
			}

			viewHasImageHolder.titleTV.setText(ni.getTitle() + "-"
					+ ni.getPrice() + ni.getUnit());
			// The count is reloaded from mOrder on every bind, so a recycled row shows this meal's
			// count rather than the previous one's.
			viewHasImageHolder.mealNum.setText(String.valueOf(mOrder.get(ni.getId())));
			viewHasImageHolder.imgIV.setScaleType(ImageView.ScaleType.FIT_XY);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = false;
			// A sample size of 2 decodes the thumbnail at half width and half height, a quarter of
			// the pixels; the dialog decodes the file at full size.
			options.inSampleSize = 2;
			viewHasImageHolder.imgIV.setImageBitmap(BitmapFactory.decodeFile(
					ni.getImg(), options));
			// 点击食物缩略图，查看具体信息
			viewHasImageHolder.imgIV.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					final Dialog dialog = new Dialog(v.getContext());// 创建Dialog并设置样式主题
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);// 取消显示标题(必须在setContentView之前执行，否则报错)
					dialog.setContentView(R.layout.meal_detail);// 装载/res/layout/meal_detail.xml文件

					TextView specMealTitle = (TextView) dialog
							.findViewById(R.id.specMealTitle);
					specMealTitle.setText(ni.getTitle());
					TextView sepcMealDescription = (TextView) dialog
							.findViewById(R.id.sepcMealDescription);
					sepcMealDescription.setMovementMethod(ScrollingMovementMethod.getInstance());
					sepcMealDescription.setText(ni.getDescription());
					ImageView mealImageView = (ImageView) dialog
							.findViewById(R.id.specMealImage);
					mealImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					mealImageView.setImageBitmap(BitmapFactory
							.decodeFile(ni.getImg()));
					dialog.show();// 显示对话框
				}
			});
			// A final copy is needed so the button listeners below can update this row's count
			// field.
			final ViewHasImgHolder holder = viewHasImageHolder;
			// 点击+按钮，订餐数量增加
			viewHasImageHolder.addMeal.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The current count is read from the text field, so the field must hold an
					// integer. With price "12", two presses take the count 0 to 2 and the total up
					// by 24; getPrice must parse as an int.
					int count = Integer.parseInt(holder.mealNum.getText().toString());
					holder.mealNum.setText(String.valueOf(count + 1));
					mOrder.put(ni.getId(), count + 1);
					orderMoney = orderMoney + Integer.parseInt(ni.getPrice());
					Message msg = new Message();
					// A new Message is sent per press, carrying only the total; the handler gets
					// nothing about which meal changed.
					msg.what = orderMoney;
					mHandler.sendMessage(msg);
				}
			});
			// 点击-按钮，减少订餐数量，不小于0
			viewHasImageHolder.delMeal.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int count = Integer.parseInt(holder.mealNum.getText().toString());
					// At zero the press does nothing, so neither the count nor the total goes
					// below what was added.
					if (count > 0) {
						holder.mealNum.setText(String.valueOf(count - 1));
						mOrder.put(ni.getId(), count - 1);
						orderMoney = orderMoney - Integer.parseInt(ni.getPrice());
						Message msg = new Message();
						msg.what = orderMoney;
						mHandler.sendMessage(msg);
					}
				}
			});
		} else {
			// a meal without an image path gets an empty row; the list can't lay out a null one
			convertView = new View(context);
		}
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return children.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public class ViewHasImgHolder {
		public TextView titleTV;
		public ImageView imgIV;
		public Button addMeal;
		public Button delMeal;
		public EditText mealNum;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		String group = (String) getGroup(groupPosition);

		if (convertView == null) {
			convertView = ((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.meal_group_layout, null);
		}

		TextView tv = (TextView) convertView.findViewById(R.id.mealTVGroup);
		tv.setText(group);
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	/**
	 * Children are not selectable; taps are handled by the row's buttons and thumbnail instead.
	 */
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

}
