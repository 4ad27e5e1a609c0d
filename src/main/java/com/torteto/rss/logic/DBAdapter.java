/*
 * Keeps one feed's items in its own table of the shared rss.db. The constructor creates the table
 * if needed, insertRSSItems adds a batch in one transaction, and queryRSSDB reads everything back
 * newest first. Each call opens the database itself and closes the helper before returning.
 */
package com.torteto.rss.logic;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torteto.rss.bean.RSSItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * SQLite store of the feeds, one table per feed. The table name is quoted, since an MD5 may start
 * with a digit. Items are kept once per link.
 */
public class DBAdapter {

	private static final String DB_NAME = "rss.db";
	private static final int DB_VERSION = 1;

	private final SQLiteOpenHelper helper;
	private final String table;

	public DBAdapter(Context context, String tableName) {
		// Double quotes inside the name are doubled, so ab"c becomes "ab""c" and the name cannot
		// end the quoted identifier early.
		table = "\"" + tableName.replace("\"", "\"\"") + "\"";
		// onCreate and onUpgrade are empty because each feed's table is made by the statement
		// below, not when the database file is created.
		helper = new SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
			@Override
			public void onCreate(SQLiteDatabase db) {
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		// The UNIQUE link is what lets insertions skip items already stored; time holds the parsed
		// date in milliseconds for sorting.
		helper.getWritableDatabase().execSQL("CREATE TABLE IF NOT EXISTS " + table
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, link TEXT UNIQUE,"
				+ " description TEXT, pubdate TEXT, time INTEGER)");
		helper.close();
	}

	// 保存新条目，已有的（同一链接）跳过
	public void insertRSSItems(List<RSSItem> items) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try {
			for (RSSItem item : items) {
				ContentValues values = new ContentValues();
				values.put("title", item.getTitle());
				values.put("link", item.getLink());
				values.put("description", item.getDescription());
				values.put("pubdate", item.getPubDate());
				values.put("time", parseTime(item.getPubDate()));
				// CONFLICT_IGNORE drops a row whose link already exists instead of failing; since
				// a missing link is stored as "", only the first such item of a feed is kept.
				db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE);
			}
			// Without this mark endTransaction rolls back, so an exception in the loop discards
			// the whole batch and reaches the caller.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			helper.close();
		}
	}

	// 取出全部条目，最新的在前；没有数据时返回null
	public List<RSSItem> queryRSSDB() {
		SQLiteDatabase db = helper.getReadableDatabase();
		// Items whose date did not parse have time 0 and sort last; among equal times the later
		// insertion comes first.
		Cursor c = db.rawQuery("SELECT title, link, description, pubdate FROM " + table
				+ " ORDER BY time DESC, _id DESC", null);
		try {
			if (c.getCount() == 0) {
				return null;
			}
			List<RSSItem> items = new ArrayList<RSSItem>();
			while (c.moveToNext()) {
				RSSItem item = new RSSItem();
				item.setTitle(c.getString(0));
				item.setLink(c.getString(1));
				item.setDescription(c.getString(2));
				item.setPubDate(c.getString(3));
				items.add(item);
			}
			return items;
		} finally {
			c.close();
			helper.close();
		}
	}

	// RSS 2.0 的日期（RFC 822），如 "Tue, 01 Dec 2026 08:00:00 GMT"；无法解析时为0
	private static long parseTime(String pubDate) {
		try {
			// Locale.US keeps English day and month names parseable whatever the device language.
			return new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US).parse(pubDate)
					.getTime();
		} catch (ParseException e) {
			return 0;
		}
	}
}
