/*
 * Tests the screens that show a column from the installed assets with no server running: NewsList,
 * WebPage and Slider. open builds a screen with a column file name and idles the main looper so
 * posted work runs. content returns the screen's root view inside the content frame. News rows are
 * found among the list's laid-out children and tapped, and the started NewsWebView is built so the
 * HTML it loaded can be read back.
 */
package com.torteto.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.torteto.TestData;
import com.torteto.jkys.R;
import com.torteto.ui.NewsList;
import com.torteto.ui.NewsWebView;
import com.torteto.ui.Slider;
import com.torteto.ui.WebPage;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {

	private File dir;

	@Before
	public void setUp() throws Exception {
		dir = TestData.install(RuntimeEnvironment.getApplication());
	}

	private <T extends Activity> T open(Class<T> screen, String columnFileName) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
		intent.putExtra("columnFileName", columnFileName);
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return activity;
	}

	private static View content(Activity activity) {
		return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** The row of the news item titled title, as the list shows it. */
	private View row(ExpandableListView list, String title) {
		// Only rows the list has laid out are children, so a title further down the list would not
		// be found.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView tv = list.getChildAt(i).findViewById(R.id.childTitle);
			if (tv != null && tv.getText().toString().equals(title)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + title);
	}

	/** Taps the row and returns the page NewsWebView then shows. */
	private String tap(NewsList list, View row) {
		row.performClick();
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(NewsWebView.class.getName(), next.getComponent().getClassName());
		WebView page = (WebView) content(Robolectric.buildActivity(NewsWebView.class, next).setup().get());
		// Every news page is expected to use the external files folder, with a trailing slash, as
		// its base URL.
		assertEquals("file://" + dir + "/", shadowOf(page).getLastLoadDataWithBaseURL().baseUrl);
		return shadowOf(page).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void newsListGroupsItemsAndOpensTheirPage() {
		NewsList news = open(NewsList.class, "column_2.json");
		ExpandableListView list = (ExpandableListView) content(news);
		NewsExpandableListAdapter adapter = (NewsExpandableListAdapter) list.getExpandableListAdapter();
		// column_2.json groups three items under two headings: two in the first and one in the
		// second.
		assertEquals(2, adapter.getGroupCount());
		assertEquals("本店动态", adapter.getGroup(0));
		assertEquals(2, adapter.getChildrenCount(0));
		assertEquals("行业新闻", adapter.getGroup(1));
		assertEquals(1, adapter.getChildrenCount(1));

		View opening = row(list, "新店开业");
		// The row's image view holds a decoded bitmap, so the item's picture was read from the
		// installed files.
		assertNotNull(((BitmapDrawable) ((ImageView) opening.findViewById(R.id.newsImgview)).getDrawable()).getBitmap());
		String html = tap(news, opening);
		assertTrue(html.contains("<h1>新店开业</h1>"));
		assertTrue(html.contains("2026-12-01"));
		assertTrue(html.contains("<p>南京东路新店今日开业，欢迎光临。</p>"));
		// The image is referenced by its full file URL in the external files folder, and the more
		// link keeps the item's web address.
		assertTrue(html.contains("file://" + dir + "/n1.png"));
		assertTrue(html.contains("<a class=\"more\" href=\"http://localhost:18080/page.html\">"));
	}

	@Test
	public void itemWithoutImageOrMoreUrlGetsThePlainRowAndNoMoreLink() {
		NewsList news = open(NewsList.class, "column_2.json");
		View winter = row((ExpandableListView) content(news), "冬季菜单");
		// An item without a picture uses a row layout that has no image view at all.
		assertNull(winter.findViewById(R.id.newsImgview));
		assertEquals("冬季菜单", ((TextView) winter.findViewById(R.id.childTitle)).getText().toString());
		String html = tap(news, winter);
		assertTrue(html.contains("<h1>冬季菜单</h1>"));
		assertFalse(html.contains("继续阅读"));
		// No file URL anywhere means no image tag points into the files folder.
		assertFalse(html.contains("file://"));
	}

	@Test
	public void webPageLoadsTheColumnsAddress() {
		WebView page = (WebView) content(open(WebPage.class, "column_4.json"));
		assertEquals("http://localhost:18080/page.html", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void sliderShowsOneViewPerItemWithItsTitle() {
		Gallery gallery = (Gallery) content(open(Slider.class, "column_5.json"));
		assertEquals(2, gallery.getAdapter().getCount());
		String[] titles = { "大堂", "包间" };
		String[] summaries = { "宽敞明亮的用餐大堂", "安静舒适的私人包间" };
		for (int i = 0; i < 2; i++) {
			// Selecting and then idling lays out the chosen item, so getSelectedView returns that
			// item's view.
			gallery.setSelection(i);
			shadowOf(android.os.Looper.getMainLooper()).idle();
			ViewGroup holder = gallery.getSelectedView().findViewById(R.id.sliderimageview);
			assertEquals(1, holder.getChildCount());
			ImageView picture = (ImageView) holder.getChildAt(0);
			assertNotNull(((BitmapDrawable) picture.getDrawable()).getBitmap());
			// Drawing the picture onto a fresh canvas records its text draws; the title is
			// expected first and the summary second.
			Canvas canvas = new Canvas(Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888));
			picture.draw(canvas);
			ShadowCanvas drawn = shadowOf(canvas);
			assertEquals(titles[i], drawn.getDrawnTextEvent(0).text);
			assertEquals(summaries[i], drawn.getDrawnTextEvent(1).text);
		}
	}

	@Test
	public void missingColumnFileLeavesEachScreenEmpty() {
		// column_99.json is not installed, and each screen is expected to come up empty rather
		// than fail.
		ExpandableListView list = (ExpandableListView) content(open(NewsList.class, "column_99.json"));
		assertEquals(0, list.getExpandableListAdapter().getGroupCount());
		WebView page = (WebView) content(open(WebPage.class, "column_99.json"));
		assertNull(shadowOf(page).getLastLoadedUrl());
		Gallery gallery = (Gallery) content(open(Slider.class, "column_99.json"));
		assertEquals(0, gallery.getAdapter().getCount());
	}
}
