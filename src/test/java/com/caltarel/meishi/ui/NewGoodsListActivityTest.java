/*
 * Robolectric tests for NewGoodsListActivity that start it against a local stub server and read
 * its rows through the GoodsListAdapter wrapped by the list's header adapter. They cover the title
 * fallback, paging until a short page, pull-to-refresh, opening a goods detail, the flash-sale
 * broadcast, failures from a stopped server or a non-JSON answer, and when an Authorization header
 * is sent. The list has no adapter until the first answer arrives, so start() waits for one and
 * the helpers treat a missing adapter as null.
 */
package com.caltarel.meishi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DataSetObserver;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.caltarel.meishi.R;
import com.caltarel.meishi.TestSupport;
import com.caltarel.meishi.adapter.GoodsListAdapter;
import com.caltarel.meishi.stub.StubApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NewGoodsListActivityTest {
	private StubApiServer server;
	private NewGoodsListActivity activity;

	@Before
	public void setUp() throws Exception {
		server = StubApiServer.start();
	}

	@After
	public void tearDown() {
		server.stop();
		TestSupport.signIn(null, null);
	}

	private void start(String title) throws InterruptedException {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewGoodsListActivity.class);
		intent.putExtra("title", title);
		activity = Robolectric.buildActivity(NewGoodsListActivity.class, intent).setup().get();
		// The adapter is only set once the first page has come back.
		TestSupport.idleUntil(() -> adapter() != null);
	}

	private GoodsListAdapter adapter() {
		HeaderViewListAdapter rows = (HeaderViewListAdapter) list().getAdapter();
		// Before the first answer the list has no adapter, so this gives null instead of failing
		// the cast.
		return rows == null ? null : (GoodsListAdapter) rows.getWrappedAdapter();
	}

	private ListView list() {
		return (ListView) activity.findViewById(R.id.lv_list);
	}

	private void loadMore(final int expected) throws InterruptedException {
		assertTrue(TestSupport.tap(list(), "查看更多"));
		// Waits on the row count because the tap only starts the load.
		TestSupport.idleUntil(() -> adapter().getCount() == expected);
	}

	@Test
	public void showsTheNewestGoodsUnderItsTitle() throws Exception {
		start(null);
		List<String> texts = TestSupport.texts(activity);
		assertTrue(texts.contains("新品"));
		assertEquals(10, adapter().getCount());
		// With no title extra the screen shows "新品", and the first goods is the text right after
		// it.
		assertEquals("八角", texts.get(texts.indexOf("新品") + 1));
		assertTrue(texts.contains("查看更多"));

		start("今日特价");
		assertTrue(TestSupport.texts(activity).contains("今日特价"));
		assertFalse(TestSupport.texts(activity).contains("新品"));
	}

	@Test
	public void loadsMoreUntilAShortPageSaysThereIsNoMore() throws Exception {
		start(null);
		// Pages of 10, 10 and 3: the short third page swaps the footer's text for "没有更多了".
		loadMore(20);
		loadMore(23);
		List<String> texts = TestSupport.texts(activity);
		assertTrue(texts.contains("没有更多了"));
		assertFalse(texts.contains("查看更多"));
	}

	@Test
	public void pullingDownShowsTheRefreshTimeAndReloadsPageOne() throws Exception {
		start(null);
		loadMore(20);
		TestSupport.pull(list());
		List<String> texts = TestSupport.texts(activity);
		assertTrue(texts.contains("松开刷新"));
		// While pulled, the header shows the last refresh time in MM-dd HH:mm form under "松开刷新".
		assertTrue(texts.get(texts.indexOf("松开刷新") + 1).matches("\\d\\d-\\d\\d \\d\\d:\\d\\d"));
		TestSupport.release(list());
		// Releasing reloads page one only, so 20 rows drop back to 10.
		TestSupport.idleUntil(() -> adapter().getCount() == 10);
		assertEquals(10, adapter().getCount());
		assertFalse(TestSupport.texts(activity).contains("松开刷新"));
	}

	@Test
	public void tappingAGoodsOpensItsDetail() throws Exception {
		start(null);
		assertTrue(TestSupport.tap(list(), "八角"));
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(GoodsDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("g23", detail.getStringExtra("id"));
		assertEquals("xinpin", detail.getStringExtra("sourceContent"));
	}

	@Test
	public void theFlashSaleBroadcastRedrawsTheList() throws Exception {
		start(null);
		// A one-element array lets the observer set a flag the test can read afterwards.
		final boolean[] redrawn = new boolean[1];
		adapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				redrawn[0] = true;
			}
		});
		// This broadcast makes the activity redraw the list, which reaches registered observers
		// through onChanged.
		activity.sendBroadcast(new Intent("com.caltarel.meishi.action.flashsale.alarm.updateui"));
		TestSupport.idleUntil(() -> redrawn[0]);
		assertTrue(redrawn[0]);
	}

	@Test
	public void withTheServerDownTheListIsEmptyAndSaysToTryLater() throws Exception {
		server.stop();
		start(null);
		assertEquals(0, adapter().getCount());
		assertEquals("吃得太撑，稍后再试吧", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anAnswerThatIsNotJsonFailsAsTheServerDownDoes() throws Exception {
		// Answers every path with status 200 and a six-byte "<html>" body, matching the declared
		// length.
		HttpServer busy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		busy.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 6);
			exchange.getResponseBody().write("<html>".getBytes());
			exchange.close();
		});
		busy.start();
		// Pointing "api.base" at this server sends the activity's requests there.
		System.setProperty("api.base", "http://127.0.0.1:" + busy.getAddress().getPort());
		start(null);
		busy.stop(0);
		assertEquals(0, adapter().getCount());
		assertEquals("吃得太撑，稍后再试吧", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theAccountIsSentOnlyWhileAUserIsSignedIn() throws Exception {
		start(null);
		// No header is sent before sign-in; after it, the next page carries the Basic value the
		// stub records for that account.
		assertNull(server.lastAuthorization);
		TestSupport.signIn("cook@example.com", "secret");
		loadMore(20);
		assertEquals("Basic Y29va0BleGFtcGxlLmNvbTpzZWNyZXQ=", server.lastAuthorization);
	}
}
