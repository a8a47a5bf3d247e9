/*
 * Lists new goods page by page from the newsproduct_list endpoint, with pull-to-refresh and
 * load-more. loadPage sends one request at a time, guarded by loading. Both its success and error
 * callbacks end in showResult, which clears the guard and either replaces the list for page 1 or
 * appends to it. pageIndex holds the last page that returned items, so load-more always asks for
 * the next one. A broadcast receiver, registered in onCreate and removed in onDestroy, redraws the
 * list when the flash-sale alarm update action arrives.
 */
package com.caltarel.meishi.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltarel.meishi.R;
import com.caltarel.meishi.UILApplication;
import com.caltarel.meishi.adapter.GoodsListAdapter;
import com.caltarel.meishi.AccountManager;
import com.caltarel.meishi.analytics.Analytics;
import com.caltarel.meishi.codec.Base64Encoder;
import com.caltarel.meishi.network.JsonResponseListener;
import com.caltarel.meishi.utils.AppUtils;
import com.caltarel.meishi.mode.ListGoodsInfo1;
import com.caltarel.meishi.netresponse.FlashSaleListResult;
import com.caltarel.meishi.view.XListView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

public class NewGoodsListActivity extends BaseActivity {
	private static final String pageName = "NewGoodsListActivity";
	private XListView listView;
	private GoodsListAdapter adapter;
	/**
	 * Last page shown: 1 after a refresh, and raised only when a later page returns items.
	 */
	private int pageIndex = 1;
	private String title;
	/**
	 * Only redraws existing rows; it loads nothing.
	 */
	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.caltarel.meishi.action.flashsale.alarm.updateui"
					.equals(intent.getAction())) {
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	};

	/**
	 * True from sending a request until showResult runs; while it is set, loadPage ignores further
	 * calls.
	 */
	private boolean loading = false;
	/**
	 * Time of the last page-1 result, shown by the list's refresh header; it is 0 until the first
	 * result arrives.
	 */
	private long lastRefreshTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_newgoods_list);
		title = getIntent().getStringExtra("title");
		initTitleBar();
		listView = (XListView) findViewById(R.id.lv_list);
		listView.setPullRefreshEnable(true);
		// Load-more stays off until the first page shows at least 10 items.
		listView.setLoadMoreState(false, false);
		listView.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				Analytics.onEvent(NewGoodsListActivity.this, pageName,
						"pull_refresh");
				pageIndex = 1;
				loadPage(pageIndex);
			}

			@Override
			public void onLoadMore() {
				Analytics.onEvent(NewGoodsListActivity.this, pageName,
						"loadmore");
				// Asks for the next page without changing pageIndex; showResult moves it forward
				// only if that page has items.
				loadPage(pageIndex + 1);
			}

		});

		listView.setIXListViewListenerExtend(new XListView.IXListViewListenerExtend() {

			@Override
			public void onUpdateRefreshTime() {
				listView.setRefreshTime(AppUtils
						.formatRefreshTime(lastRefreshTime));
			}
		});
		// The first load starts with the loading view, which both result callbacks close.
		showLoading();
		loadPage(pageIndex);

		IntentFilter mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("com.caltarel.meishi.action.flashsale.alarm.updateui");
		registerReceiver(updateReceiver, mIntentFilter);

	}

	@Override
	protected void onPause() {
		Analytics.onPageEnd(pageName);
		super.onPause();
	}

	@Override
	protected void onResume() {
		Analytics.onPageStart(pageName);
		Analytics.onEvent(this, pageName, "page_show");
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(updateReceiver);
		super.onDestroy();
	}

	private void initTitleBar() {
		findViewById(R.id.ll_title_back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						NewGoodsListActivity.this.finish();
					}
				});
		TextView pre = (TextView) findViewById(R.id.tv_pre_title);
		pre.setText(AppUtils.getBackTitle(getIntent()));

		TextView titleView = (TextView) findViewById(R.id.tv_title_middle);
		if (!TextUtils.isEmpty(title)) {
			titleView.setText(title);
		} else {
			// Falls back to a fixed title when the intent's title is missing or empty.
			titleView.setText("新品");
		}
	}

	/**
	 * The pageIndex parameter shadows the field, which is not changed here. A call made while
	 * loading is true is dropped, not queued.
	 */
	private synchronized void loadPage(final int pageIndex) {
		if (!loading) {
			loading = true;
			// The user agent is Version:recipeapp followed directly by the version name, then
			// ;udid: and deviceId.
			String user_agent = "Version:recipeapp"
					+ AppUtils.getVersionName(this) + ";udid:" + deviceId;
			HashMap<String, String> headers = new HashMap<String, String>();

			try {
				// Logged-in requests carry HTTP Basic credentials: the UTF-8 bytes of
				// email:password, Base64-encoded and placed after "Basic ".
				if (AccountManager.getInstance().user != null) {
					headers.put(
							"Authorization",
							"Basic "
									+ Base64Encoder.encode((AccountManager.getInstance().user.email + ":" + AccountManager
											.getInstance().user.password).getBytes("utf-8")));
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("page", String.valueOf(pageIndex));
			UILApplication.requestManager.request(
					"https://api.cookbook.example/v5/newsproduct_list.php", FlashSaleListResult.class, user_agent,
					headers, params, new JsonResponseListener(this, "") {
						@Override
						public void onBaseResponse(final Object result) {
							NewGoodsListActivity.this.closeLoading();
							showResult(pageIndex, result);
						}

					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							closeLoading();
							showResult(pageIndex, null);
						}
					});
		}
	}

	private void showResult(int pageIndex, Object result) {
		FlashSaleListResult r = (FlashSaleListResult) result;
		loading = false;

		ArrayList<ListGoodsInfo1> tmpList = new ArrayList<ListGoodsInfo1>();
		// Success needs a non-null result with code 1. Anything else, including the null passed by
		// the error listener, shows a toast and counts as an empty page.
		if (r != null && r.code == 1) {
			if (r.data != null) {
				tmpList.addAll(r.data);
			}
		} else {
			Toast.makeText(this, "吃得太撑，稍后再试吧", Toast.LENGTH_SHORT).show();
		}

		// Page 1 replaces the adapter, so a failed refresh leaves an empty list. Fewer than 10
		// items means no further page is offered.
		if (pageIndex == 1) {
			lastRefreshTime = System.currentTimeMillis();
			listView.stopRefresh();
			adapter = new GoodsListAdapter(this, tmpList, "xinpin",
					pageName);
			listView.setAdapter(adapter);
			if (tmpList.size() < 10) {
				listView.setLoadMoreState(false, false);
			} else {
				listView.setLoadMoreState(true, false);
			}
		} else {
			// For example, page 2 with 7 items sets pageIndex to 2, appends them and turns
			// load-more off. Page 2 with no items keeps pageIndex at 1, so the next load-more asks
			// for page 2 again.
			if (tmpList.size() > 0) {
				this.pageIndex = pageIndex;
				adapter.addData(tmpList);
			}
			listView.stopLoadMore();
			// a pull made while this page was loading was not sent
			listView.stopRefresh();
			if (tmpList.size() < 10) {
				listView.setLoadMoreState(false, true);
			} else {
				listView.setLoadMoreState(true, false);
			}
		}
	}
}
