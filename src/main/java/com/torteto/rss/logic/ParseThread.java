/*
 * Runs off the main thread. run calls download, which opens the URL and hands the response stream
 * to parse, then passes the items to a DBAdapter for the table named in the constructor. The
 * handler hears only after the insert, so the receiver can read the table at once. The stream and
 * the connection are released in finally blocks whatever happens.
 */
package com.torteto.rss.logic;

import android.content.Context;
import android.os.Handler;
import android.util.Xml;

import com.torteto.rss.bean.RSSItem;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * Fetches an RSS 2.0 feed, stores the items not yet in the feed's table, then sends 3 to the
 * handler; any failure (unreachable, not a feed) sends 4.
 */
public class ParseThread extends Thread {

	private Context mContext;
	private Handler mHandler;
	private String tableName;
	private String url;

	public ParseThread(Context context, Handler handler, String tableName, String url) {
		mContext = context;
		mHandler = handler;
		this.tableName = tableName;
		this.url = url;
	}

	@Override
	public void run() {
		try {
			List<RSSItem> items = download();
			new DBAdapter(mContext, tableName).insertRSSItems(items);
			mHandler.sendEmptyMessage(3);
		} catch (Exception e) {
			// Any exception ends here as message 4, whether it is a non-200 status, an XML error
			// or a database error.
			e.printStackTrace();
			mHandler.sendEmptyMessage(4);
		}
	}

	private List<RSSItem> download() throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Each timeout is 10 seconds, so a dead server fails the thread instead of hanging it.
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new Exception("HTTP " + conn.getResponseCode() + " for " + url);
			}
			InputStream in = conn.getInputStream();
			try {
				return parse(in);
			} finally {
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}

	private List<RSSItem> parse(InputStream in) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		// A null encoding lets the parser take it from the XML declaration.
		parser.setInput(in, null);
		parser.nextTag();
		// Throws unless the first element is rss, so a page that is not a feed fails here.
		parser.require(XmlPullParser.START_TAG, null, "rss");
		List<RSSItem> items = new ArrayList<RSSItem>();
		RSSItem item = null;
		int event;
		while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
			if (event == XmlPullParser.START_TAG) {
				String name = parser.getName();
				// A new item starts on its tag; the other tags count only while an item is open,
				// so the channel's own title and link before the first item are ignored.
				if (name.equals("item")) {
					item = new RSSItem();
				} else if (item != null && name.equals("title")) {
					item.setTitle(parser.nextText());
				} else if (item != null && name.equals("link")) {
					item.setLink(parser.nextText());
				} else if (item != null && name.equals("description")) {
					item.setDescription(parser.nextText());
				} else if (item != null && name.equals("pubDate")) {
					item.setPubDate(parser.nextText());
				}
			} else if (event == XmlPullParser.END_TAG && parser.getName().equals("item")) {
				// Closing an item stores it and resets item, so tags between items are ignored
				// too.
				items.add(item);
				item = null;
			}
		}
		return items;
	}
}
