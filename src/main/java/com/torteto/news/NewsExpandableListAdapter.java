/*
 * Feeds an expandable list of news items grouped by category, and opens a rendered article page
 * when a row is tapped. Items are added through addItem, which keeps a group-name list and a
 * parallel list of child lists aligned by index. For each child, getChildView picks one of two row
 * layouts depending on whether the item has an image file name, reuses a recycled row only when
 * its holder type matches, and fills it with colors taken from the constructor. A tap builds the
 * page with NewsUtil.getHTML and starts NewsWebView with that HTML.
 */
package com.torteto.news;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torteto.jkys.R;
import com.torteto.rss.util.RSSUtils;
import com.torteto.ui.NewsWebView;
import com.torteto.util.TorteToUtil;

import java.util.ArrayList;

public class NewsExpandableListAdapter extends BaseExpandableListAdapter {

	/**
	 * Group names in display order; the index of a name here is also the index of its item list in
	 * children.
	 */
	private ArrayList<String> groups;
	/**
	 * One item list per group, so children.get(i) holds the items of groups.get(i); both lists are
	 * shared with the caller and changed in place by addItem.
	 */
	private ArrayList<ArrayList<NewsItem>> children;
	private Context context;
	private LayoutInflater mInflater;

	/**
	 * Color strings passed to Color.parseColor on every bind, so they must be in a form it
	 * accepts, such as "#RRGGBB", or binding throws IllegalArgumentException.
	 */
	private String detailColor;
	private String titleColor;

	public NewsExpandableListAdapter(Context context,
			ArrayList<String> groups, ArrayList<ArrayList<NewsItem>> children,
			String tColor, String dColor) {
		this.context = context;
		this.groups = groups;
		this.children = children;

		titleColor = tColor;
		detailColor = dColor;
	}
	
	/**
	 * Finds or appends the item's category, then appends a new child list only when there are
	 * fewer lists than index+1. Starting empty, a "A" item gives groups [A] and one list; a later
	 * "B" item gives index 1 and, since children has size 1, a second list. This relies on groups
	 * and children having equal sizes beforehand, otherwise items land in the wrong list.
	 */
	public void addItem(NewsItem ni){
		if(!groups.contains(ni.getCategory())){
			groups.add(ni.getCategory());
		}
		int index = groups.indexOf(ni.getCategory());
		if(children.size() < index+1){
			children.add(new ArrayList<NewsItem>());
		}
		children.get(index).add(ni);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return children.get(groupPosition).get(childPosition);
	}

	/**
	 * Child ids are their positions inside the group, and group ids are group positions, while
	 * hasStableIds reports true.
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		final NewsItem ni = (NewsItem) getChild(groupPosition, childPosition);

		// A non-empty image name selects the layout with a thumbnail; an empty one selects the
		// text-only layout.
		if (!ni.getImgURL().equals("")) {
			ViewHasImgHolder viewHasImageHolder;
			// The tag check matters because a recycled row may come from the other layout; only a
			// row whose holder matches is reused, anything else is inflated fresh.
			if (convertView != null
					&& convertView.getTag() instanceof ViewHasImgHolder) {
				viewHasImageHolder = (ViewHasImgHolder) convertView.getTag();
			} else {
				mInflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = mInflater.inflate(
						R.layout.newshasimg_child_layout, null);
				viewHasImageHolder = new ViewHasImgHolder();
				viewHasImageHolder.timeTV = (TextView) convertView
						.findViewById(R.id.childTime);
				viewHasImageHolder.titleTV = (TextView) convertView
						.findViewById(R.id.childTitle);
				viewHasImageHolder.imgIV = (ImageView) convertView
						.findViewById(R.id.newsImgview);
				viewHasImageHolder.contentTV = (TextView) convertView
						.findViewById(R.id.childContent);
				convertView.setTag(viewHasImageHolder);
			}

			viewHasImageHolder.timeTV.setText(TorteToUtil
					.cutNewsStringDate(ni.getTime()));
			viewHasImageHolder.timeTV.setTextColor(Color.parseColor(titleColor));
			viewHasImageHolder.titleTV.setText(ni.getTitle());
			viewHasImageHolder.titleTV.setTextColor(Color.parseColor(titleColor));
			// The image name is resolved against the app's external files directory, so the file
			// must already be saved there under that name.
			viewHasImageHolder.imgIV.setImageBitmap(BitmapFactory
					.decodeFile(context.getExternalFilesDir(null)
							.toString() + "/" + ni.getImgURL()));
			// The list shows a preview: tags are removed, the text goes through ToDBC, then it is
			// shortened by cutString.
			viewHasImageHolder.contentTV.setText(RSSUtils
					.cutString(TorteToUtil.ToDBC(RSSUtils
							.stripTags(ni.getContent()))));
			viewHasImageHolder.contentTV.setTextColor(Color.parseColor(detailColor));
			// A listener is set on every bind, replacing any left from the row's previous item, so
			// the final ni captured here is always the one shown.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String newsWebPage = NewsUtil.getHTML(context,
							TorteToUtil.cutNewsStringDate(ni.getTime()),
							ni.getTitle(),
							ni.getContent(),
							ni.getImgURL(), ni.getMoreurl());
					Intent intent = new Intent();
					intent.putExtra("newsWebPage", newsWebPage);
					intent.setClass(v.getContext(), NewsWebView.class);
					context.startActivity(intent);
				}
			});
		} else {
			ViewNoImgHolder viewNoImageHolder;
			if (convertView != null
					&& convertView.getTag() instanceof ViewNoImgHolder) {
				viewNoImageHolder = (ViewNoImgHolder) convertView.getTag();
			} else {
				mInflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = mInflater.inflate(
						R.layout.newsnoimg_child_layout, null);
				viewNoImageHolder = new ViewNoImgHolder();
				viewNoImageHolder.timeTV = (TextView) convertView
						.findViewById(R.id.childTime);
				viewNoImageHolder.titleTV = (TextView) convertView
						.findViewById(R.id.childTitle);
				viewNoImageHolder.contentTV = (TextView) convertView
						.findViewById(R.id.childContent);
				convertView.setTag(viewNoImageHolder);
			}

			viewNoImageHolder.timeTV.setText(TorteToUtil
					.cutNewsStringDate(ni.getTime()));
			viewNoImageHolder.timeTV.setTextColor(Color.parseColor(titleColor));
			viewNoImageHolder.titleTV.setText(ni.getTitle());
			viewNoImageHolder.titleTV.setTextColor(Color.parseColor(titleColor));
			viewNoImageHolder.contentTV.setText(RSSUtils
					.cutString(TorteToUtil.ToDBC(RSSUtils
							.stripTags(ni.getContent()))));
			viewNoImageHolder.contentTV.setTextColor(Color.parseColor(detailColor));
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// An empty image name is passed so NewsUtil leaves the page's image
					// placeholder unsubstituted.
					String newsWebPage = NewsUtil.getHTML(context,
							TorteToUtil.cutNewsStringDate(ni.getTime()),
							ni.getTitle(),
							ni.getContent(),
							"", ni.getMoreurl());
					Intent intent = new Intent();
					intent.putExtra("newsWebPage", newsWebPage);
					intent.setClass(v.getContext(), NewsWebView.class);
					context.startActivity(intent);
				}
			});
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
		public TextView timeTV;
		public TextView titleTV;
		public TextView contentTV;
		public ImageView imgIV;
	}

	public class ViewNoImgHolder {
		public TextView timeTV;
		public TextView titleTV;
		public TextView contentTV;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		String group = (String) getGroup(groupPosition);

			// Group rows all share one layout, so any recycled view can be refilled directly.
			if (convertView == null) {
				convertView = ((LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.news_group_layout, null);
			}
			TextView tv = (TextView) convertView.findViewById(R.id.tvGroup);
			tv.setText(group);
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	/**
	 * Children are not selectable for the list itself; taps reach the row's own click listener set
	 * in getChildView.
	 */
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

}
