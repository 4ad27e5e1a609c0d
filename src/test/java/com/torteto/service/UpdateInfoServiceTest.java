/*
 * Runs UpdateInfoService under Robolectric and checks what it stages for the next launch. Each
 * test installs the test data into dir and may serve an edited copy of the stub site on port
 * 18080. It then starts the service and waits for the toast that reports the outcome, and checks
 * the files in dir/tmp and the "toUpdate" preference. Some tests then launch Home to see the
 * staged package applied. The server field lets tearDown stop whichever server a test started, and
 * the service field lets a second check in one test restart the same service.
 */
package com.torteto.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.GridView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.torteto.TestData;
import com.torteto.jkys.R;
import com.torteto.stub.StubServer;
import com.torteto.ui.Home;
import com.torteto.ui.NineHome;
import com.torteto.util.TorteToUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateInfoServiceTest {

	/**
	 * Each test gets a fresh folder that JUnit deletes afterwards, so site() edits a copy and
	 * stubs/site itself is never changed.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Stays null until a test serves a site; the first test starts it only halfway through, after
	 * checking the no-server case.
	 */
	private HttpServer server;

	private Context context;

	private File dir;

	/**
	 * Created on the first check and then reused, so a later check in the same test sends another
	 * start command to the same service instead of building a second one.
	 */
	private ServiceController<UpdateInfoService> service;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// tmp and the applied package are looked for under this folder.
		dir = TestData.install(context);
	}

	@After
	public void tearDown() {
		if (server != null) {
			// Stopping with no delay frees port 18080 at once, so the next test can bind it again.
			server.stop(0);
		}
	}

	// Starts the service, the one running if any, and waits out its 5 s timer for the toast.
	private void check(int toast) throws Exception {
		// Without the reset, a second check could pass on the toast left by the first one, since
		// only the latest toast's text is compared.
		ShadowToast.reset();
		if (service == null) {
			service = Robolectric.buildService(UpdateInfoService.class).create();
		}
		service.startCommand(0, 1);
		// Polls until the latest toast reads the expected string resource; the test fails if it
		// never does.
		assertTrue(TestData.waitFor(() -> context.getString(toast).equals(ShadowToast.getTextOfLatestToast())));
	}

	/** A copy of the stub site, for a test to offer a changed package from. */
	private Path site() throws Exception {
		// This relative path resolves against the working directory, so the tests expect to run
		// from the project root.
		Path from = Paths.get("stubs/site");
		Path site = temp.getRoot().toPath().resolve("site");
		try (Stream<Path> files = Files.walk(from)) {
			// Files.walk gives the root first and each folder before its contents. The root
			// relativizes to "", so the site folder is created first, and each folder is copied as
			// an empty folder before its files land in it.
			for (Path p : (Iterable<Path>) files::iterator) {
				Files.copy(p, site.resolve(from.relativize(p).toString()));
			}
		}
		return site;
	}

	/** The next launch of Home, once the first run is over: the screen it opens when it has applied tmp. */
	private Intent launch() throws Exception {
		// With the first run marked over, the launch is treated as a later one and not as the
		// first run.
		settings().edit().putBoolean("isFirstTimeRun", false).commit();
		return TestData.open(Robolectric.buildActivity(Home.class).setup().get());
	}

	private SharedPreferences settings() {
		// The same preferences file HomeTest uses: "com.torteto." followed by the memberLoginFail
		// string. It holds toUpdate, isFirstTimeRun and messageID.
		return context.getSharedPreferences("com.torteto." + context.getString(R.string.memberLoginFail), Context.MODE_PRIVATE);
	}

	@Test
	public void serverDownOrPackageUnchangedStagesNothing() throws Exception {
		// With no server yet, the service should report service_unable. Against the unedited stub
		// site it should report no_update, and neither case stages tmp or sets the flag.
		check(R.string.service_unable);
		server = TestData.server();
		check(R.string.no_update);
		assertFalse(new File(dir, "tmp").exists());
		assertFalse(settings().getBoolean("toUpdate", false));
	}

	@Test
	public void newNewsColumnAndThemeAreStagedAndShownAtNextLaunch() throws Exception {
		// A site offering a tenth column, a news one with its own image, and a new theme.
		Path site = site();
		// n3.png is a byte copy of n1.png, so the staged image can be compared with what was
		// served.
		Files.copy(site.resolve("news/n1.png"), site.resolve("news/n3.png"));
		JSONObject pack = new JSONObject(TorteToUtil.readString(site.toString(), "package.json"));
		// theme2.json is theme.json with 9-text set to FF0000, so finding that colour in the
		// staged theme proves the new theme was fetched.
		pack.put("theme", "http://localhost:18080/theme2.json");
		pack.getJSONArray("columns").put(new JSONObject().put("type", "news").put("url", "http://localhost:18080/column_9.json"));
		Files.write(site.resolve("package.json"), pack.toString().getBytes("UTF-8"));
		Files.write(site.resolve("theme2.json"), TorteToUtil.readJSON(site.toString(), "theme.json")
				.put("9-text", "FF0000").toString().getBytes("UTF-8"));
		JSONObject item = new JSONObject().put("title", "新品上市").put("time", "2026-12-10 10:00:00")
				.put("content", "<p>新品</p>").put("img-url", "http://localhost:18080/news/n3.png").put("more-url", "");
		Files.write(site.resolve("column_9.json"), new JSONObject().put("tab-title", "新品").put("tab-icon", "news")
				.put("categories", new JSONArray().put(new JSONObject().put("title", "新品")
						.put("items", new JSONArray().put(item)))).toString().getBytes("UTF-8"));
		server = StubServer.start(site.toString());

		check(R.string.to_update);
		File tmp = new File(dir, "tmp");
		// The new column is staged under its own file name, and its image under its bare file
		// name, n3.png.
		assertEquals("新品", TorteToUtil.readJSON(tmp.getPath(), "column_9.json").getString("tab-title"));
		assertArrayEquals(Files.readAllBytes(site.resolve("news/n3.png")), Files.readAllBytes(new File(tmp, "n3.png").toPath()));
		assertEquals("FF0000", TorteToUtil.getColor(tmp.getPath(), "theme.json", "9-text"));
		// Unchanged files are staged too, so tmp holds a whole package. Picture names join the
		// column's key with the picture's folder and file, so meal/m1.png in an order column's
		// sections becomes order_sections_meal_m1.png.
		for (String f : new String[] { "package.json", "message.json", "ad.json", "ad_ad1.png", "column_8.json",
				"anews.png", "n1.png", "s1.png", "icons_web.png", "order_sections_meal_m1.png" }) {
			assertTrue(f, new File(tmp, f).exists());
		}
		assertTrue(settings().getBoolean("toUpdate", false));

		// The next launch applies tmp and opens the grid home, whose last cell is the new column.
		Intent started = launch();
		assertEquals(NineHome.class.getName(), started.getComponent().getClassName());
		// Applying the package removes tmp.
		assertFalse(tmp.exists());
		GridView grid = (GridView) Robolectric.buildActivity(NineHome.class, started).setup().get().findViewById(R.id.ninegridview);
		// The package now has columns 0 to 9, and the grid's last cell is expected to hold the
		// added column's tab-title.
		int last = grid.getAdapter().getCount() - 1;
		TextView title = (TextView) grid.getAdapter().getView(last, null, grid).findViewById(R.id.ItemText);
		assertEquals("新品", title.getText().toString());
	}

	@Test
	public void orderColumnWithANewUrlGetsItsNewPictures() throws Exception {
		Path site = site();
		// column_7b.json is column_7.json pointing at room3 and m4 instead of room1 and m1. The
		// package then names column_7b, so the column's URL changes.
		Files.copy(site.resolve("order/room1.png"), site.resolve("order/room3.png"));
		Files.copy(site.resolve("meal/m1.png"), site.resolve("meal/m4.png"));
		Files.writeString(site.resolve("column_7b.json"), Files.readString(site.resolve("column_7.json"))
				.replace("order/room1.png", "order/room3.png").replace("meal/m1.png", "meal/m4.png"));
		Files.writeString(site.resolve("package.json"), Files.readString(site.resolve("package.json"))
				.replace("column_7.json", "column_7b.json"));
		server = StubServer.start(site.toString());

		check(R.string.to_update);
		File tmp = new File(dir, "tmp");
		// The renamed pictures and the unchanged room2 and m3 are all expected in tmp.
		for (String f : new String[] { "order_category_order_room3.png", "order_category_order_room2.png",
				"order_sections_meal_m4.png", "order_sections_meal_m3.png" }) {
			assertTrue(f, new File(tmp, f).exists());
		}
	}

	@Test
	public void changedMessageAloneIsStagedAndShownAtNextLaunch() throws Exception {
		Path site = site();
		// Only the message file changes; its one message has id 3.
		Files.writeString(site.resolve("message2.json"), new JSONObject().put("messages", new JSONArray()
				.put(new JSONObject().put("id", 3).put("title", "新年营业").put("content", "元旦照常营业。"))).toString());
		Files.writeString(site.resolve("package.json"), Files.readString(site.resolve("package.json"))
				.replace("message.json", "message2.json"));
		server = StubServer.start(site.toString());

		check(R.string.to_update);
		// started again, as each home does, the service reports again
		check(R.string.to_update);
		assertTrue(settings().getBoolean("toUpdate", false));
		// A stored messageID of 2 is below the new message's id 3, so the launch is expected to
		// show it in a dialog.
		settings().edit().putInt("messageID", 2).commit();
		launch();
		assertEquals("新年营业", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}
}
