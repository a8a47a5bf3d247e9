/*
 * Robolectric tests for RecipeActivity's "最新" and "最热" tabs, which share one list view but keep
 * their own adapter, page counter and has-more flag. setUp starts the stub server and the activity
 * and waits for the latest tab's first page; helpers tap the "查看更多" footer or a tab name and then
 * wait for the loading flag to clear. The tests check that each tab pages on its own, that an
 * answer reaches the tab that asked even after a switch, that an empty or failed page is handled
 * per tab, and what a menu tap starts.
 */
package com.caltarel.meishi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;

import com.caltarel.meishi.TestSupport;
import com.caltarel.meishi.stub.StubApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RecipeActivityTest {
	private StubApiServer server;
	private RecipeActivity activity;

	@Before
	public void setUp() throws Exception {
		server = StubApiServer.start();
		activity = Robolectric.buildActivity(RecipeActivity.class).setup().get();
		// The latest tab's adapter appears only after its first page returns.
		TestSupport.idleUntil(() -> activity.latestAdapter != null);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void loadMore() throws InterruptedException {
		assertTrue(TestSupport.tap(activity.listView, "查看更多"));
		TestSupport.idleUntil(() -> !activity.loading);
	}

	private void tab(final String name) throws InterruptedException {
		assertTrue(TestSupport.tap(activity.listView, name));
		TestSupport.idleUntil(() -> !activity.loading);
	}

	private Object shownAdapter() {
		return ((HeaderViewListAdapter) activity.listView.getAdapter()).getWrappedAdapter();
	}

	@Test
	public void theLatestTabShowsTheNewestMenus() {
		assertEquals(10, activity.latestAdapter.items.size());
		// The stub's newest menu comes first, so page one starts at "m11".
		assertEquals("m11", activity.latestAdapter.items.get(0).id);
		assertTrue(TestSupport.texts(activity).contains(activity.latestAdapter.items.get(9).title));
	}

	@Test
	public void eachTabPagesOnItsOwnAndSwitchingBackKeepsTheLatestList() throws Exception {
		loadMore();
		assertEquals(20, activity.latestAdapter.items.size());
		Object latest = activity.latestAdapter;

		tab("最热");
		assertEquals(10, activity.hotAdapter.items.size());
		// Each tab keeps its own counter: two hot pages give hotPage 2 while latestPage stays 2
		// from its own load.
		assertEquals(1, activity.hotPage);
		assertEquals("m19", activity.hotAdapter.items.get(0).id);
		loadMore();
		assertEquals(20, activity.hotAdapter.items.size());
		assertEquals(2, activity.hotPage);
		assertEquals(2, activity.latestPage);

		tab("最新");
		// Switching back reuses the same latest adapter and shows it again, with its 20 rows kept.
		assertSame(latest, activity.latestAdapter);
		assertSame(activity.latestAdapter, shownAdapter());
		assertEquals(20, activity.latestAdapter.items.size());
		loadMore();
		assertEquals(23, activity.latestAdapter.items.size());
	}

	@Test
	public void anEmptyPageStopsLoadingMoreOnThatTab() throws Exception {
		loadMore();
		loadMore();
		loadMore();
		// The third extra load comes back empty, so the toast shows, the count stays 10 + 10 + 3 =
		// 23, and the flag turns off.
		assertEquals("没有最新菜单了", ShadowToast.getTextOfLatestToast());
		assertEquals(23, activity.latestAdapter.items.size());
		assertFalse(activity.hasMoreLatest);
		assertFalse(TestSupport.texts(activity).contains("查看更多"));
		tab("最热");
		assertTrue("the other tab still loads more", TestSupport.texts(activity).contains("查看更多"));
		tab("最新");
		assertFalse(TestSupport.texts(activity).contains("查看更多"));
		// Forcing the footer back shows the tab can still ask for a page, and latestPage then
		// reads 4.
		activity.listView.setPullLoadEnable(true);
		loadMore();
		assertEquals(4, activity.latestPage);
	}

	@Test
	public void anAnswerGoesToTheTabThatAskedForIt() throws Exception {
		Object latest = activity.latestAdapter;
		// The tap is not waited on, so the hot answer arrives after the switch back yet still
		// fills the hot adapter.
		assertTrue(TestSupport.tap(activity.listView, "最热"));
		tab("最新");
		assertSame(latest, activity.latestAdapter);
		assertSame(latest, shownAdapter());
		assertEquals("m19", activity.hotAdapter.items.get(0).id);

		loadMore();
		tab("最热");
		server.stop();
		// This hot page fails with the server down, so hotPage stays 1 and latestPage keeps its 2.
		assertTrue(TestSupport.tap(activity.listView, "查看更多"));
		tab("最新");
		assertEquals(1, activity.hotPage);
		assertEquals(2, activity.latestPage);
	}

	@Test
	public void aFailedPageIsAskedForAgainNextTime() throws Exception {
		server.stop();
		loadMore();
		assertEquals("吃得太撑，稍后再试吧", ShadowToast.getTextOfLatestToast());
		// A failed page leaves the counter at 1, so the same page is asked for again.
		assertEquals(1, activity.latestPage);
		server = StubApiServer.start();
		// scrolling to the end asks again, as the footer's tap does
		activity.listView.setSelection(activity.listView.getCount() - 2);
		// Lets the looper run briefly so the new selection is laid out before the scroll event.
		TestSupport.idle(() -> false, 100);
		// Calling the scroll listener directly stands for the list coming to rest at its end.
		activity.listView.onScrollStateChanged(activity.listView, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		TestSupport.idleUntil(() -> !activity.loading);
		assertEquals(2, activity.latestPage);
		assertEquals(20, activity.latestAdapter.items.size());
		// The second page starts at index 10 with "m3".
		assertEquals("m3", activity.latestAdapter.items.get(10).id);
	}

	@Test
	public void tappingAMenuOpensItsDetail() {
		String title = activity.latestAdapter.items.get(2).title;
		assertTrue(TestSupport.tap(activity.listView, title));
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(RecipeDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The detail screen gets the menu's id as "recipe_id" and its title.
		assertEquals(activity.latestAdapter.items.get(2).id, detail.getStringExtra("recipe_id"));
		assertEquals(title, detail.getStringExtra("title"));
	}
}
