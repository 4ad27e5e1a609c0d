/*
 * Shared setup for the Robolectric tests. install puts the bundled assets where the screens read
 * them, and server starts the stub site. open and waitFor step the main looper while background
 * work finishes.
 */
package com.torteto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.torteto.stub.StubServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;

/** Test helpers: the bundled data as Home's first run leaves it, the stub server, waiting. */
public class TestData {

	/** Copies the bundled assets into the external files folder, as Home's first run does. */
	public static File install(Context context) throws IOException {
		File dir = context.getExternalFilesDir(null);
		// The path is relative, so tests must run from the module folder. Existing files are
		// overwritten, so each test starts from the bundled copy.
		for (File f : new File("src/main/assets").listFiles()) {
			Files.copy(f.toPath(), new File(dir, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return dir;
	}

	public static HttpServer server() throws IOException {
		return StubServer.start("stubs/site");
	}

	/** Runs Home until it opens a home screen, closing its messages as a user does; that screen's intent, or null. */
	public static Intent open(Activity home) throws InterruptedException {
		waitFor(() -> {
			// Iterates over a copy, so the loop is not disturbed if a click changes the
			// shown-dialog list.
			for (Dialog d : new ArrayList<Dialog>(ShadowDialog.getShownDialogs())) {
				if (d.isShowing() && d instanceof AlertDialog && !(d instanceof ProgressDialog)) {
					((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				}
			}
			// peek leaves the intent queued, so the getNext call below can return it and consume
			// it.
			return shadowOf(home).peekNextStartedActivity() != null;
		});
		return shadowOf(home).getNextStartedActivity();
	}

	/** Runs the main looper until the condition holds, for up to ten seconds. */
	public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		// 200 rounds with a 50 ms sleep give the ten seconds. Idling first lets results posted
		// from worker threads run before each check.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}
}
