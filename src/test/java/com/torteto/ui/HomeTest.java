/*
 * Tests Home, the launcher, against the app's external files folder and its preferences file. On
 * the first run Home is expected to copy the assets, show unseen messages once and then open the
 * home screen the theme asks for. On a later run it applies an update staged in tmp when
 * "toUpdate" is set. launch() builds and sets up a fresh Home each time and returns what
 * TestData.open gives back.
 */
package com.torteto.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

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
	/**
	 * Home copies the assets here, and tmp is staged here.
	 */
	private final File dir = app.getExternalFilesDir(null);

	private SharedPreferences prefs() {
		return app.getSharedPreferences("com.torteto." + app.getString(R.string.memberLoginFail), 0);
	}

	/** Launches Home and returns the home screen it opens, or null. */
	private Intent launch() throws InterruptedException {
		return TestData.open(Robolectric.buildActivity(Home.class).setup().get());
	}

	private static void write(File file, String text) throws IOException {
		FileWriter out = new FileWriter(file);
		out.write(text);
		out.close();
	}

	@Test
	public void firstLaunchCopiesDataShowsNewMessagesOnceAndOpensTheThemesHome() throws Exception {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		// The first launch should show a message dialog; the check polls until one titled 冬季优惠 is
		// the latest.
		assertTrue(TestData.waitFor(() -> "冬季优惠".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
		// The home screen waits until both messages are closed.
		message.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// With one message closed, no home screen has been started and Home is still open.
		assertNull(shadowOf(home).peekNextStartedActivity());
		assertFalse(home.isFinishing());
		// Home is expected to finish once it has started the home screen.
		Intent next = TestData.open(home);
		assertEquals(NineHome.class.getName(), next.getComponent().getClassName());
		assertTrue(home.isFinishing());
		// Every file in the assets folder must now exist as a file in dir.
		for (String name : new File("src/main/assets").list()) {
			assertTrue(name, new File(dir, name).isFile());
		}
		// messageID is recorded as 2, the highest message shown.
		assertEquals(2, prefs().getInt("messageID", 0));

		// An app-type of "list" leads to ListHome. The latest dialog is still the old one, so no
		// message is shown again.
		write(new File(dir, "theme.json"), "{\"app-type\": \"list\"}");
		assertEquals(ListHome.class.getName(), launch().getComponent().getClassName());
		assertSame(message, ShadowAlertDialog.getLatestAlertDialog());

		// A theme.json that doesn't parse falls back to the tab bar home.
		write(new File(dir, "theme.json"), "not json");
		assertEquals(TabBarHome.class.getName(), launch().getComponent().getClassName());
	}

	@Test
	public void stagedUpdateReplacesTheFilesKeepingGotoPng() throws Exception {
		// This is a later launch with an update waiting in tmp.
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
		// old.json is gone, goto.png stays although tmp lacks it, and message.json and theme.json
		// come from tmp.
		assertEquals("[goto.png, message.json, theme.json]", Arrays.toString(files));
		assertFalse(tmp.exists());
		assertFalse(prefs().getBoolean("toUpdate", true));

		// A file that fails to copy keeps tmp and the flag for the next launch.
		new File(tmp, "icons").mkdirs();
		write(new File(tmp, "theme.json"), "{\"app-type\": \"list\"}");
		prefs().edit().putBoolean("toUpdate", true).commit();
		assertEquals(ListHome.class.getName(), launch().getComponent().getClassName());
		assertTrue(new File(tmp, "theme.json").isFile());
		assertTrue(prefs().getBoolean("toUpdate", false));
	}
}
