/*
 * Shows a two-tab, paged list of recipe menus, one tab for latest and one for hot, each with its
 * own page counter, more-data flag and adapter kept in this activity's fields. onCreate builds the
 * tab header and list, then calls loadRecipes for the current tab. Pull-to-refresh resets that
 * tab's page to 1, load-more raises it, and tab clicks swap the list's adapter and fetch only when
 * that tab has no adapter yet. loadRecipes's callbacks build or extend the adapter of the tab that
 * asked and stop the list's indicators. Tapping an item opens RecipeDetailActivity with its id and
 * title.
 */
package com.caltarel.meishi.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltarel.meishi.R;
import com.caltarel.meishi.UILApplication;
import com.caltarel.meishi.adapter.CaidanAdapter;
import com.caltarel.meishi.analytics.Analytics;
import com.caltarel.meishi.codec.Base64Encoder;
import com.caltarel.meishi.network.JsonResponseListener;
import com.caltarel.meishi.utils.AppUtils;
import com.caltarel.meishi.utils.DensityUtils;
import com.caltarel.meishi.mode.CaidanInfo;
import com.caltarel.meishi.netresponse.CaidanListResult;
import com.caltarel.meishi.AccountManager;
import com.caltarel.meishi.view.XListView;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class RecipeActivity extends BaseActivity implements View.OnClickListener {
	CaidanListResult result;
	XListView listView;
	View titleLayout;
	TextView titleView;
	Handler handler = new Handler();
	/**
	 * Each flag starts true and turns false only when its tab gets null or empty data; a page-1
	 * response with data sets it back to true.
	 */
	boolean hasMoreLatest = true;
	boolean hasMoreHot = true;
	boolean loading;
	long lastRefreshTime = 0;
	long lastLoadTime = 0;
	/**
	 * Page counters start at 1; page 1 means a response replaces that tab's adapter, any higher
	 * page appends to it.
	 */
	int latestPage = 1;
	CaidanAdapter latestAdapter;
	int hotPage = 1;
	CaidanAdapter hotAdapter;
	int pageCounter = 1;
	/**
	 * 1 selects the latest tab and 2 the hot tab; the request sends this value as "t", and every
	 * branch below tests for these two values.
	 */
	int tabType = 1;

	private View headerView;
	private TextView tabLatest;
	private TextView tabHot;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_recipe);

		titleLayout = findViewById(R.id.rl_title);

		// The tab bar is inflated once and added as a list header, so it scrolls with the list and
		// shifts item positions by the header count.
		headerView = View.inflate(this, R.layout.layout_title_hot_new, null);
		findViewById(R.id.ll_tab).setVisibility(View.GONE);
		((TextView) findViewById(R.id.tv_title_middle)).setText("菜单");
		findViewById(R.id.ll_title_back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		tabLatest = (TextView) headerView.findViewById(R.id.tv_tab_zuixin);
		tabHot = (TextView) headerView.findViewById(R.id.tv_tab_hot);

		tabLatest.setOnClickListener(this);
		tabHot.setOnClickListener(this);

		setupListView();
		showLoading();
		loadRecipes();
	}

	private void setupListView(){
		listView = (XListView) findViewById(R.id.lv_recipe);
		listView.addHeaderView(headerView);

		DensityUtils.adjustTitleBar((RelativeLayout) findViewById(R.id.rl_title));

		listView.setPullLoadEnable(true);
		// setting listener
		listView.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				if(tabType == 1) {
					latestPage = 1;
					Analytics.onEvent(RecipeActivity.this, "CommentAndPraisePage", "zuixin_pullrefresh");
				} else {
					hotPage = 1;
					Analytics.onEvent(RecipeActivity.this, "CommentAndPraisePage", "zuire_pullrefresh");
				}
				loadRecipes();
				// The time is taken when the request is issued, not when it answers, and
				// onUpdateRefreshTime formats it for the list's header.
				lastRefreshTime = System.currentTimeMillis();
			}

			@Override
			public void onLoadMore() {
				// The page is raised before the request; if the request fails, the error listener
				// lowers it again.
				if (tabType == 1) {
					if (hasMoreLatest) {
						latestPage++;
						loadRecipes();
						Analytics.onEvent(RecipeActivity.this, "CommentAndPraisePage", "zuixin_loadmore");
					}
				} else {
					if (hasMoreHot) {
						hotPage++;
						loadRecipes();
						Analytics.onEvent(RecipeActivity.this, "CommentAndPraisePage", "zuire_loadmore");
					}
				}
			}
		});

		listView.setIXListViewListenerExtend(new XListView.IXListViewListenerExtend() {
			@Override
			public void onUpdateRefreshTime() {

				listView.setRefreshTime(AppUtils.formatRefreshTime(lastRefreshTime));
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// List positions include header rows, so subtracting the header count maps the
				// first recipe to index 0; the size check drops taps on rows past the last item.
				int index = position - listView.getHeaderViewsCount();
				if(tabType == 1 && index >= 0) {
					if(index<latestAdapter.items.size()) {
						CaidanInfo info = latestAdapter.items.get(index);
						Intent intent = new Intent(RecipeActivity.this, RecipeDetailActivity.class);
						intent.putExtra("recipe_id", info.id);
						intent.putExtra("title", info.title);
						intent.putExtra("pre_title", "菜单");
						startActivity(intent);
						Analytics.onEvent(RecipeActivity.this, "CommentAndPraisePage", "zuixingmenu_item_click" + index);
					}
				} else if(tabType ==2 && index >= 0){
					if(index<hotAdapter.items.size()) {
						CaidanInfo info = hotAdapter.items.get(index);
						Intent intent = new Intent(RecipeActivity.this, RecipeDetailActivity.class);
						intent.putExtra("recipe_id", info.id);
						intent.putExtra("title", info.title);
						intent.putExtra("pre_title", "菜单");
						startActivity(intent);
						Analytics.onEvent(RecipeActivity.this, "CommentAndPraisePage", "zuiremenu_item_click" + index);
					}
				}
			}
		});
	}

	private synchronized void loadRecipes() {
		loading = true;
		final String userAgent = "Version:cookbookapp" + AppUtils.getVersionName(this) + ";"
				+ "udid:" + deviceId;

		// The page sent is the counter of the current tab, read at call time; a tab value other
		// than 1 or 2 would send no page.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("format", "json");
		params.put("t", String.valueOf(tabType));
		if(tabType == 1) {
			params.put("page", String.valueOf(latestPage));
		} else if(tabType == 2) {
			params.put("page", String.valueOf(hotPage));
		}
		HashMap<String, String> headers = new HashMap<String, String>();
		try {
			// With a signed-in user, the request carries Basic auth built from Base64 of
			// "email:password" as UTF-8 bytes; if encoding throws, it goes without the header.
			if (AccountManager.getInstance().user != null){
				headers.put("Authorization","Basic "+ Base64Encoder.encode((AccountManager.getInstance().user.email + ":"
						+ AccountManager.getInstance().user.password).getBytes("utf-8")));
			}
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		// The answer belongs to the tab that asked, even if the user has switched tabs since.
		final int tab = tabType;
		UILApplication.requestManager.request("https://api.recipes.example/v5/caidans_list.php", CaidanListResult.class, userAgent, headers, params,
				new JsonResponseListener(RecipeActivity.this, "") {

					@Override
					public void onBaseResponse(Object response) {
						result = (CaidanListResult) response;
						if (result != null) {
							if (result.data != null
									&& result.data.size() > 0) {
								if(tab == 1) {
									// The page counter is read when the answer arrives, so a
									// refresh issued since the request was sent makes this
									// response replace the adapter.
									if (latestPage == 1) {
										hasMoreLatest = true;
										// Four columns share the display width minus a margin,
										// e.g. displayWidth 1080 and density 480 give (1080 − 114)
										// / 4 = 241.5, cast to 241.
										int width = (int) ((displayWidth - density * 38 / 160.0F) / 4.0F);
										latestAdapter = new CaidanAdapter(imageLoader, RecipeActivity.this, result.data, width);
										// The new adapter is kept even when the user has switched
										// tabs, so switching back shows it without another
										// request.
										if (tab == tabType) {
											listView.setAdapter(latestAdapter);
										}
									} else {
										// Appends grow the existing adapter in place; if that tab
										// has no adapter yet, the page's data is dropped.
										listView.stopLoadMore();
										if(latestAdapter != null && result != null && result.data != null) {
											latestAdapter.addItems(result.data);
										}
									}
								} else if(tab == 2) {
									if (hotPage == 1) {
										hasMoreHot = true;
										int width = (int) ((displayWidth - density * 38 / 160.0F) / 4.0F);
										hotAdapter = new CaidanAdapter(imageLoader, RecipeActivity.this, result.data, width);
										if (tab == tabType) {
											listView.setAdapter(hotAdapter);
										}
									} else {
										listView.stopLoadMore();
										if(hotAdapter != null && result != null && result.data != null) {
											hotAdapter.addItems(result.data);
										}
									}
								}

							} else {
								// Null or empty data marks the tab that asked as exhausted, and later
								// load-more calls for that tab do nothing.
								if(tab == 1) {
									hasMoreLatest = false;
									listView.setPullLoadEnable(false);
									Toast.makeText(RecipeActivity.this,
											"没有最新菜单了", Toast.LENGTH_SHORT)
											.show();
								} else if(tab == 2) {
									hasMoreHot = false;
									listView.setPullLoadEnable(false);
									Toast.makeText(RecipeActivity.this,
											"没有最热菜单了", Toast.LENGTH_SHORT)
											.show();
								}
							}

						}

						// The loading overlay is closed after 300 ms whenever either tab is still
						// on page 1, which holds for any response until both tabs have paged
						// forward.
						if (latestPage == 1 || hotPage == 1) {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									closeLoading();
								}
							}, 300);
						}
						loading = false;
						listView.stopRefresh();
						// Load-more is re-enabled from the flag of the tab now showing, not the
						// tab that asked, which undoes the setPullLoadEnable(false) above when the
						// user has switched.
						listView.setPullLoadEnable(tabType == 1 ? hasMoreLatest : hasMoreHot);
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {

						// Same 300 ms delayed close as on success, under the same
						// either-tab-on-page-1 condition.
						if (latestPage == 1 || hotPage == 1) {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									closeLoading();
								}
							}, 300);
						}
						// Both indicators are stopped, since a failure may end either a refresh or
						// a load-more.
						listView.stopRefresh();
						listView.stopLoadMore();
						// A failed load rolls back the page counter of the tab that asked, so that tab's
						// next load-more asks for the same page again; page 1 is never lowered.
						if(tab == 1) {
							if (latestPage > 1) {
								latestPage--;
							}
						} else if(tab == 2) {
							if (hotPage > 1) {
								hotPage--;
							}
						}
						loading = false;
						Toast.makeText(
								UILApplication.getInstance().getApplicationContext(),
								"吃得太撑，稍后再试吧", Toast.LENGTH_SHORT).show();
					}
				});

	}

	@Override
	public void onPause() {
		Analytics.onPageEnd("CommentAndPraisePage");
		super.onPause();
	}

	@Override
	public void onResume() {
		Analytics.onPageStart("CommentAndPraisePage");
		Analytics.onEvent(this, "CommentAndPraisePage", "page_show");
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		// Each branch restyles both tab labels, switches tabType, then shows that tab's adapter
		// and load-more state.
		switch (v.getId()) {
		case R.id.tv_tab_hot:
			Analytics.onEvent(this, "CommentAndPraisePage", "tab_zuire_click");
			tabLatest.setBackgroundResource(R.drawable.topbar11);
			tabLatest.setTextColor(AppUtils.parseColor("FF5151"));
			tabLatest.setText("最新");

			tabHot.setBackgroundResource(R.drawable.topbar22);
			tabHot.setTextColor(Color.WHITE);
			tabHot.setText("最热");
			
			tabType = 2;
			// Before this tab's first response the adapter is null, so the list shows no rows
			// until loadRecipes answers.
			listView.setAdapter(hotAdapter);
			listView.setPullLoadEnable(hasMoreHot);
			// Only a tab that has never built an adapter fetches here; a tab whose first load came
			// back empty stays null and fetches again on each click.
			if(hotAdapter == null){
				loadRecipes();
			}
			break;
		case R.id.tv_tab_zuixin:
			Analytics.onEvent(this, "CommentAndPraisePage", "tab_zuixin_click");
			tabLatest.setBackgroundResource(R.drawable.topbar1);
			tabLatest.setTextColor(Color.WHITE);
			tabLatest.setText("最新");
			
			tabHot.setBackgroundResource(R.drawable.topbar2);
			tabHot.setTextColor(AppUtils.parseColor("FF5151"));
			tabHot.setText("最热");

			tabType = 1;
			listView.setAdapter(latestAdapter);
			listView.setPullLoadEnable(hasMoreLatest);
			if(latestAdapter == null){
				loadRecipes();
			}
			break;
		}
	}
}
