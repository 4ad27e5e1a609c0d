/*
 * Keeps a list of RSSItem and turns each into a recycled row view. setRSSList replaces the list
 * and asks the view to redraw. getView fills a row from the item at that position and sets a click
 * listener that builds the item's HTML page with NewsUtil and starts NewsWebView with it.
 */
package com.torteto.rss;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torteto.jkys.R;
import com.torteto.news.NewsUtil;
import com.torteto.rss.bean.RSSItem;
import com.torteto.rss.util.RSSUtils;
import com.torteto.ui.NewsWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * A row per feed item: title, date and a short plain-text preview. A tap opens the item as a news
 * page, with its link as the more-url.
 */
public class RSSListAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Starts empty so getCount and getView work before any list is set.
	 */
	private List<RSSItem> mRSSList = new ArrayList<RSSItem>();

	public RSSListAdapter(Context context) {
		mContext = context;
	}

	// null（没有数据）显示为空列表
	public void setRSSList(List<RSSItem> rssList) {
		mRSSList = rssList == null ? new ArrayList<RSSItem>() : rssList;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mRSSList.size();
	}

	@Override
	public Object getItem(int position) {
		return mRSSList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Items have no stable ids, so the position doubles as the id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled row already carries its ViewHolder in its tag, so findViewById runs only when
		// a row is first inflated.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.rsslist_item, parent, false);
			holder = new ViewHolder();
			holder.titleTV = (TextView) convertView.findViewById(R.id.rss_title);
			holder.dateTV = (TextView) convertView.findViewById(R.id.rss_date);
			holder.summaryTV = (TextView) convertView.findViewById(R.id.rss_summary);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final RSSItem item = mRSSList.get(position);
		holder.titleTV.setText(item.getTitle());
		holder.dateTV.setText(item.getPubDate());
		// The preview is the description with its markup removed, cut to 50 characters plus an
		// ellipsis.
		holder.summaryTV.setText(RSSUtils.cutString(RSSUtils.stripTags(item.getDescription())));
		// The listener is set again on every bind, since a recycled row would otherwise open the
		// item it showed before.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The empty image argument means the page is built without an image.
				String newsWebPage = NewsUtil.getHTML(mContext, item.getPubDate(), item.getTitle(),
						item.getDescription(), "", item.getLink());
				Intent intent = new Intent(mContext, NewsWebView.class);
				intent.putExtra("newsWebPage", newsWebPage);
				mContext.startActivity(intent);
			}
		});
		return convertView;
	}

	private static class ViewHolder {
		TextView titleTV;
		TextView dateTV;
		TextView summaryTV;
	}
}
