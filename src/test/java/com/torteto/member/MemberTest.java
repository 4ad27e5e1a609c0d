/*
 * Tests the Member lookup screen, opened on column_8.json with the stub server running. query
 * types a name and taps the login button; the result is either a started MemberInfo screen or a
 * failure toast. Known names are checked end to end by building MemberInfo from the started intent
 * and reading its rank, name and points texts.
 */
package com.torteto.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.torteto.TestData;
import com.torteto.jkys.R;
import com.torteto.ui.Member;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MemberTest {

	private HttpServer server;
	private Member member;

	@Before
	public void setUp() throws Exception {
		TestData.install(RuntimeEnvironment.getApplication());
		server = TestData.server();
		member = Robolectric.buildActivity(Member.class,
				new Intent().putExtra("columnFileName", "column_8.json")).setup().get();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private void query(String name) {
		((EditText) member.findViewById(R.id.memberLoginET)).setText(name);
		member.findViewById(R.id.memberLoginButton).performClick();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void knownMembersOpenTheirInfo() throws Exception {
		// Each row holds the typed name, then the expected rank text, name text and points text.
		String[][] cases = { { "王小明", "尊敬的金卡会员", "王先生\n(王小明)", "您当前的会员积分为: 1280" },
				{ "alice", "尊敬的银卡会员", "Ms. Green\n(alice)", "您当前的会员积分为: 320" } };
		for (String[] c : cases) {
			query(c[0]);
			Intent[] started = new Intent[1];
			// A lambda cannot assign a local variable, so the one-element array carries the
			// consumed intent out of the condition.
			assertTrue(TestData.waitFor(() -> (started[0] = shadowOf(member).getNextStartedActivity()) != null));
			MemberInfo info = Robolectric.buildActivity(MemberInfo.class, started[0]).setup().get();
			assertEquals(c[1], text(info, R.id.rankTextView));
			assertEquals(c[2], text(info, R.id.memberInfoTextView));
			assertEquals(c[3], text(info, R.id.memberPointTextView));
		}
	}

	@Test
	public void unknownOrEmptyNameShowsFailToast() throws Exception {
		query("");
		// An empty name fails after a single looper pass and shows no dialog. An unknown name, in
		// contrast, has to be waited for below.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("会员查询失败", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());

		query("nobody");
		// The count reaches 2 only after the answer for an unknown name has been handled, and no
		// screen is started.
		assertTrue(TestData.waitFor(() -> ShadowToast.shownToastCount() == 2));
		assertEquals("会员查询失败", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(member).getNextStartedActivity());
	}
}
