package com.torteto.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import com.torteto.TestData;
import com.torteto.jkys.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final File dir = app.getExternalFilesDir(null);

	private SharedPreferences prefs() {
		return app.getSharedPreferences("com.torteto." + app.getString(R.string.memberLoginFail), 0);
	}

	/** Launches Home and returns the home screen it opens, or null. */
	private Intent launch() throws InterruptedException {
		final Home home = Robolectric.buildActivity(Home.class).setup().get();
		TestData.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
		return shadowOf(home).getNextStartedActivity();
	}

	private static void write(File file, String text) throws IOException {
		FileWriter out = new FileWriter(file);
		out.write(text);
		out.close();
	}

	@Test
	public void firstLaunchCopiesDataShowsNewMessagesOnceAndOpensTheThemesHome() throws Exception {
		Intent next = launch();
		assertEquals(NineHome.class.getName(), next.getComponent().getClassName());
		for (String name : new File("src/main/assets").list()) {
			assertTrue(name, new File(dir, name).isFile());
		}
		AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("冬季优惠", shadowOf(message).getTitle());
		assertEquals(2, prefs().getInt("messageID", 0));

		write(new File(dir, "theme.json"), "{\"app-type\": \"list\"}");
		assertEquals(ListHome.class.getName(), launch().getComponent().getClassName());
		assertSame(message, ShadowAlertDialog.getLatestAlertDialog());

		write(new File(dir, "theme.json"), "not json");
		assertEquals(TabBarHome.class.getName(), launch().getComponent().getClassName());
	}

	@Test
	public void stagedUpdateReplacesTheFilesKeepingGotoPng() throws Exception {
		prefs().edit().putBoolean("isFirstTimeRun", false).putBoolean("toUpdate", true).commit();
		write(new File(dir, "old.json"), "{}");
		write(new File(dir, "goto.png"), "icon");
		write(new File(dir, "message.json"), "{\"messages\": []}");
		File tmp = new File(dir, "tmp");
		tmp.mkdirs();
		write(new File(tmp, "theme.json"), "{\"app-type\": \"tabbar\"}");
		write(new File(tmp, "message.json"), "{\"messages\": []}");

		assertEquals(TabBarHome.class.getName(), launch().getComponent().getClassName());
		String[] files = dir.list();
		Arrays.sort(files);
		assertEquals("[goto.png, message.json, theme.json]", Arrays.toString(files));
		assertFalse(tmp.exists());
		assertFalse(prefs().getBoolean("toUpdate", true));
	}
}
