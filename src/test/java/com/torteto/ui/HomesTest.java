/*
 * Tests each home screen (tab bar, list, nine grid, More) and the Index and About column screens
 * against the test package. setUp reinstalls it before every test, so a deleted or edited file
 * doesn't carry into the next test. The screens are expected to open a column by an Intent that
 * names the screen and carries the column's file name in the "columnFileName" extra, which
 * column() builds directly.
 */
package com.torteto.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import com.torteto.TestData;
import com.torteto.jkys.R;
import com.torteto.util.TorteToUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HomesTest {

	private File dir;

	@Before
	public void setUp() throws Exception {
		dir = TestData.install(RuntimeEnvironment.getApplication());
	}

	private static Intent column(String screen, String columnFileName) {
		return new Intent().setClassName(RuntimeEnvironment.getApplication(), screen)
				.putExtra("columnFileName", columnFileName);
	}

	@Test
	public void tabBarHasATabPerColumnIndexIncluded() {
		TabHost tabs = Robolectric.buildActivity(TabBarHome.class).setup().get().getTabHost();
		// Tabs are tagged by column file name. column_8 is present and column_9 absent, so the
		// tabs cover the package's column_0 to column_8.
		assertNotNull(shadowOf(tabs).getSpecByTag("column_8.json"));
		assertNull(shadowOf(tabs).getSpecByTag("column_9.json"));
		TabHost.TabSpec index = shadowOf(tabs).getSpecByTag("column_0.json");
		assertEquals("首页", shadowOf(index).getIndicatorLabel());
		assertEquals(Index.class.getName(), shadowOf(index).getContentAsIntent().getComponent().getClassName());
		Intent rss = shadowOf(shadowOf(tabs).getSpecByTag("column_3.json")).getContentAsIntent();
		assertEquals(RSSList.class.getName(), rss.getComponent().getClassName());
		// The RSS tab's "tableName" extra is the MD5 text of its feed URL, as computed by
		// TorteToUtil.getMD5Str.
		assertEquals(TorteToUtil.getMD5Str("http://localhost:18080/feed.xml"), rss.getStringExtra("tableName"));
	}

	@Test
	public void listHomeRowOpensItsColumnAndBackAsksFirst() throws Exception {
		ListHome home = Robolectric.buildActivity(ListHome.class).setup().get();
		ListView list = (ListView) home.findViewById(R.id.listhomeLV);
		assertEquals(8, list.getAdapter().getCount());
		// Row 4 is expected to hold 图集 and to open Slider for column_5.json.
		View row = list.getAdapter().getView(4, null, list);
		assertEquals("图集", ((TextView) row.findViewById(R.id.listhomeitemtitle)).getText().toString());
		row.performClick();
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(Slider.class.getName(), next.getComponent().getClassName());
		assertEquals("column_5.json", next.getStringExtra("columnFileName"));

		// Back is consumed and Home doesn't finish; the confirm dialog's positive button is what
		// finishes it, possibly later, hence the wait.
		assertTrue(home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(home.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(TestData.waitFor(home::isFinishing));
	}

	@Test
	public void missingColumnFileLeavesTheListEmpty() {
		new File(dir, "column_2.json").delete();
		ListHome home = Robolectric.buildActivity(ListHome.class).setup().get();
		// Deleting column_2.json is expected to leave the whole list without an adapter, not just
		// short of one row.
		assertNull(((ListView) home.findViewById(R.id.listhomeLV)).getAdapter());
	}

	@Test
	public void gridShowsNineCellsAndMoreListsTheRest() throws Exception {
		JSONObject pack = TorteToUtil.readJSON(dir.toString(), "package.json");
		JSONArray columns = pack.getJSONArray("columns");
		for (int i = 9; i < 12; i++) {
			// Columns 9, 10 and 11 repeat the entries and files of columns 1, 2 and 3, giving 12
			// columns, 0 to 11. The same JSONObject is added twice to the array, which toString
			// writes out twice.
			columns.put(columns.getJSONObject(i - 8));
			Files.copy(new File(dir, "column_" + (i - 8) + ".json").toPath(), new File(dir, "column_" + i + ".json").toPath());
		}
		Files.write(new File(dir, "package.json").toPath(), pack.toString().getBytes("UTF-8"));

		NineHome home = Robolectric.buildActivity(NineHome.class).setup().get();
		GridView grid = (GridView) home.findViewById(R.id.ninegridview);
		// The expected counts fit column_0 being left out. Cells 0 to 7 hold column_1 to column_8,
		// cell 8 opens More, and More lists column_9 to column_11.
		assertEquals(9, grid.getAdapter().getCount());
		grid.getAdapter().getView(8, null, grid).performClick();
		Intent more = shadowOf(home).getNextStartedActivity();
		// More gets the total column count, 12, and not the number left over.
		assertEquals(12, more.getIntExtra("columnLength", 0));

		More moreScreen = Robolectric.buildActivity(More.class, more).setup().get();
		ListView list = (ListView) moreScreen.findViewById(R.id.listhomeLV);
		assertEquals(3, list.getAdapter().getCount());
		shadowOf(list).performItemClick(1);
		Intent next = shadowOf(moreScreen).getNextStartedActivity();
		assertEquals(NewsList.class.getName(), next.getComponent().getClassName());
		// Item 1 is column_10, a copy of column_2, which is expected to open NewsList.
		assertEquals("column_10.json", next.getStringExtra("columnFileName"));
	}

	@Test
	public void indexPopsAdsThatOpenTheirPageAndClose() throws Exception {
		Activity index = Robolectric.buildActivity(Index.class, column(Index.class.getName(), "column_0.json")).setup().get();
		// The ad popup appears after a delay, so the test polls for it.
		assertTrue(TestData.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null));
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(R.id.adPopup).performClick();
		Intent page = shadowOf(index).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("http://localhost:18080/page.html", page.getDataString());
		popup.getContentView().findViewById(R.id.adClose).performClick();
		assertFalse(popup.isShowing());

		index.findViewById(R.id.aboutButton).performClick();
		assertEquals("column_0.json", shadowOf(index).getNextStartedActivity().getStringExtra("columnFileName"));
	}

	@Test
	public void leftIndexStopsItsAdTimer() throws Exception {
		// A snapshot of the threads alive now, so only timer threads started by this Index are
		// counted afterwards.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		Robolectric.buildActivity(Index.class, column(Index.class.getName(), "column_0.json")).setup().pause().stop().destroy();
		// Leaves time for the ad timer to fire at least once after the screen is destroyed.
		Thread.sleep(2000);
		// the first tick finds the screen gone, and the timer's thread ends
		assertTrue(TestData.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> !before.contains(t) && t.getName().startsWith("Timer"))));
	}

	@Test
	public void aboutItemsCallAndOpenTheWeb() {
		Activity about = Robolectric.buildActivity(About.class, column(About.class.getName(), "column_1.json")).setup().get();
		LinearLayout content = (LinearLayout) about.findViewById(R.id.aboutcontentLayout);
		// The contact column's items become child views in order: 0 the title, 1 the phone, 2 the
		// web page, and 3 the opening hours.
		assertEquals("联系我们", ((TextView) content.getChildAt(0)).getText().toString());
		assertEquals("营业时间:10:00-22:00", ((TextView) content.getChildAt(3)).getText().toString());
		content.getChildAt(1).performClick();
		Intent call = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// Tapping the phone item is expected to place a call by ACTION_CALL, with a tel: URI built
		// from the item's number.
		assertEquals("tel:02112345678", call.getDataString());
		content.getChildAt(2).performClick();
		assertEquals("http://localhost:18080/page.html", shadowOf(about).getNextStartedActivity().getDataString());
	}
}
