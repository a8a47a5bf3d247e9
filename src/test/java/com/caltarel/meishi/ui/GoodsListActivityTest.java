/*
 * Robolectric tests that start GoodsListActivity against a fresh local StubApiServer with type,
 * cid1 and title extras, then wait until its public loading flag clears before each check. They
 * cover the category header row, paging through the "查看更多" footer, pull-to-refresh returning to
 * page one, what a goods tap starts, a failed page being asked for again, and the tab pager shown
 * for some types. Every test must go through start() so the activity field is set, and tearDown
 * stops the server and restores the static MyViewPager.interceptEnabled so neither carries into
 * the next test.
 */
package com.caltarel.meishi.ui;

import static com.caltarel.meishi.TestSupport.idleUntil;
import static com.caltarel.meishi.TestSupport.tap;
import static com.caltarel.meishi.TestSupport.texts;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.caltarel.meishi.R;
import com.caltarel.meishi.TestSupport;
import com.caltarel.meishi.stub.StubApiServer;
import com.caltarel.meishi.view.MyViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GoodsListActivityTest {
	private StubApiServer server;
	private GoodsListActivity activity;

	@Before
	public void setUp() throws Exception {
		server = StubApiServer.start();
	}

	@After
	public void tearDown() {
		server.stop();
		// The static flag outlives the activity, so it is set back to true here; without this, a
		// value left by one test would change paging in the next.
		MyViewPager.interceptEnabled = true;
	}

	private void start(String type, String cid1) throws InterruptedException {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GoodsListActivity.class);
		intent.putExtra("type", type).putExtra("cid1", cid1).putExtra("title", "精选");
		activity = Robolectric.buildActivity(GoodsListActivity.class, intent).setup().get();
		// The first page loads in the background, so checks made before loading turns false would
		// see an empty list.
		idleUntil(() -> !activity.loading);
	}

	private void tapAndWait(String text) throws InterruptedException {
		assertTrue(tap(activity.getWindow().getDecorView(), text));
		idleUntil(() -> !activity.loading);
	}

	private CharSequence title() {
		return ((TextView) activity.findViewById(R.id.tv_title_middle)).getText();
	}

	private long goods() {
		// Each goods row shows one price starting with "¥", so counting those texts counts the
		// visible goods.
		return texts(activity).stream().filter(t -> t.startsWith("¥")).count();
	}

	@Test
	public void listShowsHeaderPagesRefreshesAndOpensGoods() throws Exception {
		start("3", "5");
		assertEquals("精选", title());
		ListView list = (ListView) activity.findViewById(R.id.lv_goods);
		// Position 0 of the wrapped adapter is the category row, whose tag holds the image URL for
		// cid1 "5".
		Object header = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(0, null, list).getTag();
		assertEquals("http://img.recipes.example/category/c5.jpg", header);
		assertEquals(10, goods());

		tapAndWait("查看更多");
		// Page two holds 3 goods, so 10 + 3 = 13; a page shorter than 10 ends the list and removes
		// the footer.
		assertEquals(13, goods());
		assertFalse(texts(activity).contains("查看更多"));

		TestSupport.pull(list);
		TestSupport.release(list);
		// A refresh drops the later pages and reloads page one, so the count returns to 10 and the
		// footer comes back.
		idleUntil(() -> !activity.loading && goods() == 10);
		assertTrue(texts(activity).contains("查看更多"));

		// The two goods take different paths: one opens MyWebView with its page URL, the other
		// GoodsDetailActivity with its id and the "buy_list" source.
		tap(list, "蓝莓");
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(MyWebView.class.getName(), web.getComponent().getClassName());
		assertEquals("http://m.recipes.example/goods/g7.html", web.getStringExtra("url"));
		tap(list, "苹果");
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(GoodsDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("g1", detail.getStringExtra("id"));
		assertEquals("buy_list", detail.getStringExtra("sourceContent"));
	}

	@Test
	public void failedPageIsAskedForAgainAndShortPageEndsList() throws Exception {
		start("3", "5");
		// With the server gone the next page fails: a toast shows and the list keeps its 10 goods.
		server.stop();
		tapAndWait("查看更多");
		assertEquals("吃得太撑，稍后再试吧", ShadowToast.getTextOfLatestToast());
		assertEquals(10, goods());
		ListView list = (ListView) activity.findViewById(R.id.lv_goods);
		TestSupport.pull(list);
		TestSupport.release(list);
		idleUntil(() -> !activity.loading);
		assertFalse("a failed refresh ends the pull", texts(activity).contains("正在刷新..."));
		// After the restart the same page is asked for again and adds 3, so the failed attempt did
		// not move the page counter.
		server = StubApiServer.start();
		tapAndWait("查看更多");
		assertEquals(13, goods());

		// no header image, fewer than 10 goods
		start("3", "12");
		list = (ListView) activity.findViewById(R.id.lv_goods);
		// The wrapped adapter counts only goods here: cid1 "12" gives 4 rows and no header row.
		assertEquals(4, ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount());
		assertFalse(texts(activity).contains("查看更多"));
	}

	private ListView page(int position) {
		// Each pager page's ListView is tagged with its position, which is how one page is found.
		return (ListView) activity.findViewById(R.id.vp_goods_list).findViewWithTag(position);
	}

	@Test
	public void tabsShowCategories() throws Exception {
		// Type "1" opens the pager on tab 1, and picking a tab moves the pager and sets the title
		// to that tab's name.
		start("1", "8");
		ViewPager pager = (ViewPager) activity.findViewById(R.id.vp_goods_list);
		assertEquals(1, pager.getCurrentItem());
		assertEquals(6, page(1).getAdapter().getCount());
		assertTrue(tap(activity.findViewById(R.id.indicator_goods_list), "调料"));
		idleUntil(() -> page(2).getAdapter() != null);
		assertEquals(2, pager.getCurrentItem());
		assertEquals("调料", title());
		assertEquals(4, page(2).getAdapter().getCount());

		// Type "2" opens on tab 0, and here picking a tab leaves the title from the extra
		// unchanged.
		start("2", "8");
		pager = (ViewPager) activity.findViewById(R.id.vp_goods_list);
		assertEquals(0, pager.getCurrentItem());
		idleUntil(() -> page(0).getAdapter() != null);
		assertEquals(10, page(0).getAdapter().getCount());
		tap(activity.findViewById(R.id.indicator_goods_list), "蔬菜");
		assertEquals(1, pager.getCurrentItem());
		assertEquals("精选", title());
	}
}
