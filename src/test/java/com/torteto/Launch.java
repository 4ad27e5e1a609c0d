/*
 * Drives a full start-up in Robolectric against the stub HTTP server. TestData.open runs Home,
 * dismissing its alerts, until Home starts another activity; the alerts it showed are then
 * printed, and the started screen is built from that intent. Next it prints what that screen
 * shows: either its tab labels or the text of each row in its first list. The server is stopped in
 * finally, so the port is freed even when a step throws.
 */
package com.torteto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TabHost;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.torteto.ui.Home;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: runs the app from its launcher activity as a fresh install, with the stub server,
 * and prints the screen it lands on. Not a test; run it with
 * mvn -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void launch() throws Exception {
		HttpServer server = TestData.server();
		try {
			final Home home = Robolectric.buildActivity(Home.class).setup().get();
			Intent next = TestData.open(home);
			// Prints every alert shown since start-up, including those already dismissed, but
			// leaves out progress dialogs.
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog)) {
					System.out.println("message: " + shadowOf((AlertDialog) dialog).getTitle() + " - "
							+ shadowOf((AlertDialog) dialog).getMessage());
				}
			}
			@SuppressWarnings("unchecked")
			Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
			Activity activity = Robolectric.buildActivity(screen, next).setup().get();
			System.out.println("screen: " + screen.getSimpleName());
			View content = activity.findViewById(android.R.id.content);
			if (content.findViewById(android.R.id.tabhost) != null) {
				TabHost tabs = (TabHost) content.findViewById(android.R.id.tabhost);
				// Tabs are probed by the tags column_0.json, column_1.json and so on, and the loop
				// stops at the first index with no spec.
				for (int i = 0; shadowOf(tabs).getSpecByTag("column_" + i + ".json") != null; i++) {
					System.out.println("column: " + shadowOf(shadowOf(tabs).getSpecByTag("column_" + i + ".json")).getIndicatorLabel());
				}
			} else {
				AdapterView<?> list = adapterView(content);
				for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
					System.out.println("column: " + texts(list.getAdapter().getView(i, null, list)));
				}
			}
		} finally {
			server.stop(0);
		}
	}

	/**
	 * Depth-first search that returns the first AdapterView in child order, or null when there is
	 * none.
	 */
	private static AdapterView<?> adapterView(View view) {
		if (view instanceof AdapterView) {
			return (AdapterView<?>) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			AdapterView<?> found = adapterView(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Joins the text of every TextView under the view, in child order, with no separator.
	 */
	private static String texts(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		String text = "";
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			text += texts(((ViewGroup) view).getChildAt(i));
		}
		return text;
	}
}
