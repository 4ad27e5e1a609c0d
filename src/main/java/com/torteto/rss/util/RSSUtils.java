/*
 * Static helpers for the feed list: plain text from an item's HTML description, a short preview of
 * that text, and a toast handed on to TorteToUtil.
 */
package com.torteto.rss.util;

import android.content.Context;
import android.text.Html;

import com.torteto.util.TorteToUtil;

public class RSSUtils {

	// 预览的最大字数
	private static final int PREVIEW_LENGTH = 50;

	// 去掉HTML标签并还原实体，得到纯文本
	public static String stripTags(String html) {
		// fromHtml leaves U+FFFC where an image was
		return Html.fromHtml(html).toString().replace('\uFFFC', ' ').replaceAll("\\s+", " ").trim();
	}

	// 截取前面一段作为预览
	public static String cutString(String str) {
		// A 120-character text becomes its first 50 characters plus "…"; a text of 50 or fewer
		// characters is returned unchanged.
		if (str.length() <= PREVIEW_LENGTH) {
			return str;
		}
		return str.substring(0, PREVIEW_LENGTH) + "…";
	}

	public static void displayToast(Context context, int resId) {
		TorteToUtil.displayToast(context, resId);
	}
}
