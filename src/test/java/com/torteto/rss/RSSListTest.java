/*
 * Tests the RSS list screen. It downloads a feed named in a column file, stores the items in a
 * database table named by the MD5 of the feed URL, and lists the newest item first, as the refresh
 * check shows. open builds the screen with both extras and records it so tearDown can cancel its
 * timer. write and item build feeds in a temporary folder, which a StubServer can serve in place
 * of stubs/site. Progress is read from the visibility of update_ll, which is GONE when no download
 * is running.
 */
package com.torteto.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.torteto.TestData;
import com.torteto.jkys.R;
import com.torteto.rss.bean.RSSItem;
import com.torteto.stub.StubServer;
import com.torteto.ui.NewsWebView;
import com.torteto.ui.RSSList;
import com.torteto.util.TorteToUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RSSListTest {

	/**
	 * The stub site's feed; its MD5 hex names the table.
	 */
	private static final String FEED = "http://localhost:18080/feed.xml";

	@Rule
	public TemporaryFolder site = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<RSSList> opened = new ArrayList<RSSList>();
	private File dir;
	private HttpServer server;

	@Before
	public void setUp() throws IOException {
		dir = TestData.install(app);
	}

	@After
	public void tearDown() {
		// The tests leave their screens open; RSSList cancels its update timer only when destroyed.
		for (RSSList a : opened) {
			((Timer) ReflectionHelpers.getField(a, "updateTimer")).cancel();
		}
		if (server != null) {
			server.stop(0);
		}
	}

	@Test
	public void downloadsStoresListsRefreshesAndOpensItems() throws Exception {
		server = TestData.server();
		RSSList first = open("column_3.json", FEED);
		assertTrue(TestData.waitFor(() -> count(first) == 2 && progress(first) == View.GONE));
		assertEquals("周末营业时间", item(first, 0).getTitle());
		// Row 1 shows the second item's description as its summary.
		TextView summary = (TextView) list(first).getChildAt(1).findViewById(R.id.rss_summary);
		assertEquals("十二月推出三款新品。", summary.getText().toString());

		// Reopened with no server: listed from the database, no download started.
		server.stop(0);
		// With the server stopped, the two items can only come from the table filled by the first
		// screen. The progress bar stays hidden because no download starts.
		RSSList again = open("column_3.json", FEED);
		assertEquals(2, count(again));
		assertEquals(View.GONE, progress(again));

		String feed = new String(Files.readAllBytes(new File("stubs/site/feed.xml").toPath()), "UTF-8");
		// The copy of the feed gains a third, newer item and is served from the temporary folder
		// on the same port.
		write("feed.xml", feed.replace("</channel>", item("新菜上市", "http://localhost:18080/page.html?id=3",
				"Mon, 07 Dec 2026 08:00:00 GMT") + "</channel>"));
		server = StubServer.start(site.getRoot().getPath());
		again.findViewById(R.id.updatell).performClick();
		// Progress shows as soon as update is tapped, before the download finishes.
		assertEquals(View.VISIBLE, progress(again));
		assertTrue(TestData.waitFor(() -> count(again) == 3 && progress(again) == View.GONE));
		// The new item, which has the latest date, is listed first.
		assertEquals("新菜上市", item(again, 0).getTitle());

		list(again).getChildAt(0).performClick();
		Intent page = shadowOf(again).getNextStartedActivity();
		assertEquals(NewsWebView.class.getName(), page.getComponent().getClassName());
		// The extra carries the item's page content, which holds both its title and its link.
		assertTrue(page.getStringExtra("newsWebPage").contains("新菜上市"));
		assertTrue(page.getStringExtra("newsWebPage").contains("http://localhost:18080/page.html?id=3"));
	}

	@Test
	public void unreachableOrMalformedFeedShowsDownloadFailed() throws Exception {
		write("bad.xml", "<rss version=\"2.0\"><channel><item><title>坏");
		server = StubServer.start(site.getRoot().getPath());
		// Port 1 refuses the connection and bad.xml stops mid-element, so both fail: one in the
		// network and one in parsing.
		for (String url : new String[] {"http://localhost:1/feed.xml", "http://localhost:18080/bad.xml"}) {
			// Reset so each address is judged by its own single toast.
			ShadowToast.reset();
			RSSList a = open(column(url), url);
			assertTrue(url, TestData.waitFor(() -> ShadowToast.shownToastCount() == 1 && progress(a) == View.GONE));
			assertEquals(app.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
			assertEquals(0, count(a));
		}
		// No column file: no address, no timer, the same failure.
		ShadowToast.reset();
		RSSList none = open("column_99.json", FEED);
		assertTrue(TestData.waitFor(() -> ShadowToast.shownToastCount() == 1 && progress(none) == View.GONE));
		assertEquals(app.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void leavingTheListStopsItsTimer() {
		ActivityController<RSSList> c = Robolectric.buildActivity(RSSList.class, new Intent(app, RSSList.class)
				.putExtra("columnFileName", "column_3.json").putExtra("tableName", TorteToUtil.getMD5Str(FEED))).setup();
		Timer timer = ReflectionHelpers.getField(c.get(), "updateTimer");
		c.pause().stop().destroy();
		// A cancelled java.util.Timer throws IllegalStateException on schedule, so the throw
		// proves that destroy cancelled it.
		assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
			public void run() {
			}
		}, 1));
	}

	@Test
	public void twoFeedsKeepSeparateTables() throws Exception {
		String other = "http://localhost:18080/other.xml";
		// The stub's own feed is copied in because this server serves only the temporary folder.
		Files.copy(new File("stubs/site/feed.xml").toPath(), new File(site.getRoot(), "feed.xml").toPath());
		write("other.xml", "<rss version=\"2.0\"><channel><title>t</title>"
				+ item("别家消息", "http://localhost:18080/page.html?id=9", "Sun, 06 Dec 2026 08:00:00 GMT")
				+ "</channel></rss>");
		server = StubServer.start(site.getRoot().getPath());
		RSSList a = open("column_3.json", FEED);
		RSSList b = open(column(other), other);
		// Both screens download at once; their counts differ only if each feed keeps its own
		// table.
		assertTrue(TestData.waitFor(() -> progress(a) == View.GONE && progress(b) == View.GONE));
		assertEquals(2, count(a));
		assertEquals("周末营业时间", item(a, 0).getTitle());
		assertEquals(1, count(b));
		assertEquals("别家消息", item(b, 0).getTitle());
	}

	private RSSList open(String columnFileName, String url) {
		Intent intent = new Intent(app, RSSList.class).putExtra("columnFileName", columnFileName)
				.putExtra("tableName", TorteToUtil.getMD5Str(url));
		RSSList a = Robolectric.buildActivity(RSSList.class, intent).setup().get();
		opened.add(a);
		return a;
	}

	private String column(String url) throws IOException {
		// Named by the MD5 of the URL, so each address gets its own column file, with rss-url set
		// and update-frequency 300.
		String name = "column_" + TorteToUtil.getMD5Str(url) + ".json";
		Files.write(new File(dir, name).toPath(), ("{\"tab-title\": \"订阅\", \"tab-icon\": \"rss\", \"rss-url\": \""
				+ url + "\", \"update-frequency\": 300}").getBytes("UTF-8"));
		return name;
	}

	private void write(String name, String text) throws IOException {
		Files.write(new File(site.getRoot(), name).toPath(), text.getBytes("UTF-8"));
	}

	private static String item(String title, String link, String date) {
		// The description repeats the title.
		return "<item><title>" + title + "</title><link>" + link + "</link><description>" + title
				+ "</description><pubDate>" + date + "</pubDate></item>";
	}

	private static ListView list(RSSList a) {
		return (ListView) a.findViewById(R.id.rss_listview);
	}

	private static int count(RSSList a) {
		return list(a).getAdapter().getCount();
	}

	private static RSSItem item(RSSList a, int position) {
		return (RSSItem) list(a).getAdapter().getItem(position);
	}

	private static int progress(RSSList a) {
		// The visibility of update_ll stands for download progress: VISIBLE while fetching, GONE
		// when done or failed.
		return a.findViewById(R.id.update_ll).getVisibility();
	}
}
