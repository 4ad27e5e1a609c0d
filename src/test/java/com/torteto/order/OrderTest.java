/*
 * Tests the ordering flow Order → OrderRoom → OrderMeal → SendOrder against the stub server. The
 * server records each posted order body in the static StubServer.orders list, which is cleared
 * before every test. Each screen is built from the intent the previous one started, read with
 * next, which idles the main looper first so pending clicks and posts are handled. Rows are
 * addressed by their index among the list's laid-out children, counting group headings, and
 * failures are read from the latest alert dialog.
 */
package com.torteto.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.sun.net.httpserver.HttpServer;
import com.torteto.TestData;
import com.torteto.jkys.R;
import com.torteto.stub.StubServer;
import com.torteto.ui.Order;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class OrderTest {

	private static final String FAILED = "提交失败，请检查网络设置";
	private HttpServer server;
	private File dir;

	@Before
	public void setUp() throws Exception {
		dir = TestData.install(RuntimeEnvironment.getApplication());
		server = TestData.server();
		StubServer.orders.clear();
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop(0);
		}
	}

	private static Intent next(Activity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		// Consumes the intent, so a second call returns the next one or null.
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Opens OrderMeal with the intent and taps + on the given rows of the first (open) group. */
	private static OrderMeal meal(Intent intent, int... rows) {
		OrderMeal meal = Robolectric.buildActivity(OrderMeal.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView meals = meal.findViewById(R.id.mealListView);
		for (int row : rows) {
			// Each tap on + adds one of that row's dish, so repeating a row index orders that dish
			// again.
			meals.getChildAt(row).findViewById(R.id.AddMeal).performClick();
		}
		shadowOf(Looper.getMainLooper()).idle();
		return meal;
	}

	private static ActivityController<SendOrder> send(OrderMeal meal) {
		meal.findViewById(R.id.completeOrderButton).performClick();
		// Tapping complete starts SendOrder. It is returned with its controller so tests can drive
		// its lifecycle.
		return Robolectric.buildActivity(SendOrder.class, next(meal)).setup();
	}

	private static Intent hall() {
		// Opens OrderMeal directly with a room id and title, skipping Order and OrderRoom.
		return new Intent().putExtra("columnFileName", "column_7.json").putExtra("roomID", 1)
				.putExtra("roomTitle", "大厅(散座)");
	}

	/** Fills the form, sets the date a year away (or back) and taps commit. */
	private static void commit(SendOrder send, String name, String phone, int years) {
		((EditText) send.findViewById(R.id.customerET)).setText(name);
		((EditText) send.findViewById(R.id.customerPhoneET)).setText(phone);
		((DatePicker) send.findViewById(R.id.orderDatePicker))
				.updateDate(Calendar.getInstance().get(Calendar.YEAR) + years, 0, 1);
		// The date set above is 1 January of the current year plus years, so 1 is always ahead of
		// today and -1 always behind it.
		send.findViewById(R.id.commitOrderButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String message() {
		// String.valueOf turns a null message into the text "null", so comparisons with equals
		// stay false instead of throwing.
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void orderThroughTheApp() throws Exception {
		Order order = Robolectric.buildActivity(Order.class,
				new Intent().putExtra("columnFileName", "column_7.json")).setup().get();
		order.findViewById(R.id.orderButton).performClick();
		OrderRoom room = Robolectric.buildActivity(OrderRoom.class, next(order)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		((ListView) room.findViewById(R.id.orderRoomLV)).getChildAt(1).performClick();
		// rows: 0 is the group 热菜, 1 红烧肉 38, 2 宫保鸡丁 28
		OrderMeal meal = meal(next(room), 1, 1, 2);
		// 38 × 2 + 28 = 104, from two taps on row 1 and one on row 2.
		assertEquals("总计104元,确认订单", ((Button) meal.findViewById(R.id.completeOrderButton)).getText().toString());

		SendOrder send = send(meal).get();
		// One line per dish with its count and line total, then a rule, then the grand total.
		assertEquals("红烧肉(数量:2,总价:76元)\n宫保鸡丁(数量:1,总价:28元)\n--------\n总价:104元",
				((TextView) send.findViewById(R.id.orderMeals)).getText().toString());
		commit(send, "王小明", "13800000000", 1);
		assertTrue(TestData.waitFor(() -> message().equals("订单已提交，我们会尽快与您联系。")));
		assertEquals(1, StubServer.orders.size());
		JSONObject sent = new JSONObject(StubServer.orders.get(0));
		assertEquals("王小明", sent.getString("name"));
		assertEquals("13800000000", sent.getString("phone"));
		// Room row 1 sends the category 包间. items lists each dish with its count and unit price,
		// in the order of first tap.
		assertEquals("包间", sent.getString("category"));
		assertEquals("[{\"title\":\"红烧肉\",\"count\":2,\"price\":38},{\"title\":\"宫保鸡丁\",\"count\":1,\"price\":28}]",
				sent.getJSONArray("items").toString());
	}

	@Test
	public void anotherSectionsRowsShowTheirOwnCount() {
		OrderMeal meal = meal(hall(), 1, 1, 2);
		ExpandableListView meals = meal.findViewById(R.id.mealListView);
		meals.collapseGroup(0);
		meals.expandGroup(1);
		shadowOf(Looper.getMainLooper()).idle();
		// rows: 0 热菜, 1 凉菜, 2 拍黄瓜 12
		View row = meals.getChildAt(2);
		assertEquals("0", ((EditText) row.findViewById(R.id.mealNum)).getText().toString());
		row.findViewById(R.id.AddMeal).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1", ((EditText) row.findViewById(R.id.mealNum)).getText().toString());
		// 104 from the earlier taps plus one 拍黄瓜 at 12 gives 116.
		assertEquals("总计116元,确认订单", ((Button) meal.findViewById(R.id.completeOrderButton)).getText().toString());
		assertTrue(((TextView) send(meal).get().findViewById(R.id.orderMeals)).getText().toString().endsWith("总价:116元"));
	}

	@Test
	public void wrongInputSendsNothing() {
		OrderMeal empty = meal(hall());
		// With nothing ordered, tapping complete starts no screen.
		empty.findViewById(R.id.completeOrderButton).performClick();
		assertNull(next(empty));

		SendOrder send = send(meal(hall(), 1)).get();
		String[][] cases = { { "", "138", "请输入姓名" }, { "王小明", "", "请输入联系方式" },
				{ "", "", "请输入姓名和联系方式" } };
		for (String[] c : cases) {
			commit(send, c[0], c[1], 1);
			assertEquals(c[2], message());
		}
		// A valid name and phone with a date a year back is refused.
		commit(send, "王小明", "138", -1);
		assertEquals("请选择将来的时间", message());
		assertTrue(StubServer.orders.isEmpty());
	}

	@Test
	public void failedSendShowsFailureText() throws Exception {
		File column = new File(dir, "column_7.json");
		// Rewriting the order address to end in /refused makes the stub reject it. The second
		// attempt below stops the server, so the connection itself fails.
		Files.writeString(column.toPath(), Files.readString(column.toPath()).replace("/order\"", "/refused\""));
		commit(send(meal(hall(), 1)).get(), "王小明", "138", 1);
		assertTrue(TestData.waitFor(() -> message().equals(FAILED)));

		server.stop(0);
		// Set to null so tearDown does not stop it a second time.
		server = null;
		commit(send(meal(hall(), 1)).get(), "王小明", "138", 1);
		assertTrue(TestData.waitFor(() -> message().equals(FAILED)));
		assertTrue(StubServer.orders.isEmpty());
	}

	@Test
	public void columnWithoutMemoStillShowsItsPicturesAndOrders() throws Exception {
		File column = new File(dir, "column_7.json");
		JSONObject noMemo = new JSONObject(Files.readString(column.toPath()));
		// With memo removed, the success alert reads 提交成功 instead of the text orderThroughTheApp
		// expects, and the three pictures still load.
		noMemo.remove("memo");
		Files.writeString(column.toPath(), noMemo.toString());
		Order order = Robolectric.buildActivity(Order.class,
				new Intent().putExtra("columnFileName", "column_7.json")).setup().get();
		assertEquals(3, ((ViewFlipper) order.findViewById(R.id.orderViewflipper)).getChildCount());
		commit(send(meal(hall(), 1)).get(), "王小明", "138", 1);
		assertTrue(TestData.waitFor(() -> message().equals("提交成功")));
		assertEquals("大厅", new JSONObject(StubServer.orders.get(0)).getString("category"));
	}

	@Test
	public void nameAndPhoneAreRemembered() {
		ActivityController<SendOrder> first = send(meal(hall(), 1));
		((EditText) first.get().findViewById(R.id.customerET)).setText("alice");
		((EditText) first.get().findViewById(R.id.customerPhoneET)).setText("139");
		// The first screen goes through pause, stop and destroy before a second one opens, so the
		// values must be stored during that teardown.
		first.pause().stop().destroy();

		SendOrder again = send(meal(hall(), 1)).get();
		assertEquals("alice", ((EditText) again.findViewById(R.id.customerET)).getText().toString());
		assertEquals("139", ((EditText) again.findViewById(R.id.customerPhoneET)).getText().toString());
	}
}
