/*
 * Robolectric tests for MyWebView and MyWebView2 that start each screen with string extras against
 * a local stub server and read the URL the WebView was given. They check how a page URL is
 * rewritten for the signed-in account, the back, forward and refresh buttons and the back key,
 * landscape mode, reloading after a sign-in made while paused, the taste-profile dialog driven
 * through the "app" JavaScript interface, and the report button of the second screen. tearDown
 * stops the server and signs out so account state never leaks between tests.
 */
package com.caltarel.meishi.ui;

import static com.caltarel.meishi.TestSupport.idleUntil;
import static com.caltarel.meishi.TestSupport.signIn;
import static com.caltarel.meishi.TestSupport.tap;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.caltarel.meishi.AccountManager;
import com.caltarel.meishi.R;
import com.caltarel.meishi.stub.StubApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyWebViewTest {
	/**
	 * Form-encoded account query the screens add to recipes URLs, so "@" appears as "%40".
	 */
	private static final String ACCOUNT = "un=cook%40example.com&pw=secret";
	private StubApiServer server;

	@Before
	public void setUp() throws Exception {
		server = StubApiServer.start();
	}

	@After
	public void tearDown() {
		server.stop();
		signIn(null, null);
	}

	/**
	 * Extras come as key, value pairs; an odd count would throw at extras[i + 1].
	 */
	private <T extends Activity> ActivityController<T> start(Class<T> screen, String... extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		return Robolectric.buildActivity(screen, intent).setup();
	}

	private static ShadowWebView web(Activity activity) {
		return shadowOf((WebView) activity.findViewById(R.id.myweb));
	}

	private static String url(Activity activity) {
		return ((WebView) activity.findViewById(R.id.myweb)).getUrl();
	}

	@Test
	public void loadsTrimmedUrlWithAccountOverHttpsOnRecipesHostsOnly() {
		signIn("cook@example.com", "secret");
		assertEquals("https://m.recipes.example/a?x=1&" + ACCOUNT,
				url(start(MyWebView.class, "url", " http://m.recipes.example/a?x=1 ").get()));
		assertEquals("https://recipes.example/b?" + ACCOUNT,
				url(start(MyWebView2.class, "url", "http://recipes.example/b").get()));
		// A host that only ends in the same letters is left alone: still http and without the
		// account.
		assertEquals("http://shoprecipes.example/c",
				url(start(MyWebView.class, "url", "http://shoprecipes.example/c").get()));
	}

	@Test
	public void buttonsAndBackKeyMoveThePage() {
		MyWebView activity = start(MyWebView.class, "url", "http://m.recipes.example/a").get();
		ShadowWebView web = web(activity);
		// The shadow's history lets back and forward move between a and b, and refresh is counted
		// rather than loaded.
		web.pushEntryToHistory("http://m.recipes.example/a");
		web.pushEntryToHistory("http://m.recipes.example/b");
		activity.findViewById(R.id.btn_back).performClick();
		assertEquals("http://m.recipes.example/a", url(activity));
		activity.findViewById(R.id.btn_go).performClick();
		assertEquals("http://m.recipes.example/b", url(activity));
		activity.findViewById(R.id.btn_refresh).performClick();
		assertEquals(1, web.getReloadInvocations());
		// The back key goes back while the page has history; once at the start, the next back key
		// finishes the activity.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("http://m.recipes.example/a", url(activity));
		assertFalse(activity.isFinishing());
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void landscapeHidesTitleBar() {
		assertEquals(View.GONE, start(MyWebView.class, "isLandscape", "true").get().findViewById(R.id.title_layout).getVisibility());
	}

	@Test
	public void signingInWhileOpenReloadsWithAccountOnReturn() {
		// Both screens must react the same way: the account seen on resume differs from the one
		// the page loaded with, so the page is reloaded with it.
		for (Class<? extends Activity> screen : List.of(MyWebView.class, MyWebView2.class)) {
			signIn(null, null);
			ActivityController<? extends Activity> controller = start(screen, "url", "http://m.recipes.example/a");
			assertEquals("http://m.recipes.example/a", url(controller.get()));
			controller.pause();
			signIn("cook@example.com", "secret");
			controller.resume();
			assertEquals(screen.getName(), "https://m.recipes.example/a?" + ACCOUNT, url(controller.get()));
		}
	}

	@Test
	public void tasteProfileIsFetchedOnceThenSavedOrClosed() throws Exception {
		signIn("cook@example.com", "secret");
		// a user with a profile gets a close button
		AccountManager.getInstance().user.attributeid = "3";
		final MyWebView activity = start(MyWebView.class, "url", "http://m.recipes.example/a").get();
		// The JavaScript interface registered as "app" is the activity itself, so page calls can
		// be made on it directly.
		MyWebView page = (MyWebView) web(activity).getJavascriptInterface("app");
		page.nativeMethod("share");
		assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(l -> l.msg.equals("msj4_msjWeb native_share")));

		// The first call fetches the choices in the background and keeps their JSON under
		// "PersonTailorJson" before the dialog appears.
		page.show_srdz();
		idleUntil(() -> activity.dialog != null);
		assertTrue(activity.getSharedPreferences("config", Context.MODE_PRIVATE).getString("PersonTailorJson", "").contains("粤菜"));
		View dialog = activity.dialog.getWindow().getDecorView();
		tap(dialog, "粤菜");
		tap(dialog, "下一步");
		tap(dialog, "清淡");
		tap(dialog, "保存");
		// Saving loads a save URL built from the picks, here region=2 and kouwei=2 with the other
		// fields empty, plus the account.
		assertEquals("https://m.recipes.example/bigdata/user.php?uid=7&act=save&region=2&material=&kouwei=2&gongyi=&" + ACCOUNT,
				url(activity));
		assertFalse(activity.dialog.isShowing());

		server.stop();
		// With the server down the dialog still opens at once, which shows the saved choices are
		// reused rather than fetched again.
		page.show_srdz();
		assertTrue(activity.dialog.isShowing());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(tap(activity.dialog.getWindow().getDecorView(), "关闭"));
		assertFalse(activity.dialog.isShowing());
	}

	@Test
	public void tasteProfileWithServerDown() throws Exception {
		signIn("cook@example.com", "secret");
		server.stop();
		// With no saved choices and no server, the fetch fails with a toast and no dialog is ever
		// made.
		MyWebView activity = start(MyWebView.class).get();
		activity.show_srdz();
		idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("吃得太撑，稍后再试吧", ShadowToast.getTextOfLatestToast());
		assertNull(activity.dialog);
	}

	@Test
	public void reportButtonAndBackOfSecondPage() {
		// Without isfeel the report button stays hidden.
		assertEquals(View.GONE, start(MyWebView2.class).get().findViewById(R.id.ibtn_right).getVisibility());
		MyWebView2 activity = start(MyWebView2.class, "url", "http://www.cookbook.example/r/1", "isfeel", "1",
				"title", "报告", "id", "42").get();
		// The report button needs a signed-in user; otherwise it only shows "请先登录" and starts
		// nothing.
		assertTrue(tap(activity.getWindow().getDecorView(), "写报告"));
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
		signIn("cook@example.com", "secret");
		tap(activity.getWindow().getDecorView(), "写报告");
		Intent report = shadowOf(activity).getNextStartedActivity();
		assertEquals(MasterReportActivity.class.getName(), report.getComponent().getClassName());
		assertEquals("报告", report.getStringExtra("title"));
		assertEquals("42", report.getStringExtra("id"));

		web(activity).pushEntryToHistory("http://www.cookbook.example/r/1");
		web(activity).pushEntryToHistory("http://www.cookbook.example/r/2");
		// The second screen's back button goes back in the page history instead of closing.
		activity.findViewById(R.id.back).performClick();
		assertEquals("http://www.cookbook.example/r/1", url(activity));
		assertFalse(activity.isFinishing());
	}
}
