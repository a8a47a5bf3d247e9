/*
 * Shows goods for a category chosen by intent extras, in one of two layouts picked by the type
 * extra: type 3 gives a pull-to-refresh list with paged loading, and any other type gives tabbed
 * category pages. onCreate parses the extras, sets up the chosen layout with empty content and
 * starts the first request. loadGoods sends cid1, cid2 and page, then passes the parsed result to
 * bindCategoryPager or bindGoodsList by the same type test. The page counter is shared state:
 * refresh resets it to 1, load-more increments it, and a failed request rolls it back.
 */
package com.caltarel.meishi.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltarel.meishi.R;
import com.caltarel.meishi.UILApplication;
import com.caltarel.meishi.adapter.GoodsAdapter;
import com.caltarel.meishi.adapter.CategoryPagerAdapter;
import com.caltarel.meishi.analytics.Analytics;
import com.caltarel.meishi.codec.Base64Encoder;
import com.caltarel.meishi.network.JsonResponseListener;
import com.caltarel.meishi.utils.AppUtils;
import com.caltarel.meishi.mode.GoodsItem;
import com.caltarel.meishi.mode.ImgInfo;
import com.caltarel.meishi.netresponse.GoodsListResult;
import com.caltarel.meishi.AccountManager;
import com.caltarel.meishi.view.MyViewPager;
import com.caltarel.meishi.view.XListView;
import com.viewpagerindicator.TabPageIndicator;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

public class GoodsListActivity extends BaseActivity{
	private static final String pageName = "GoodsListPage";

	private MyViewPager viewPager;
	private TabPageIndicator tabIndicator;
	
	private TextView titleView;

	int cid1;
	int cid2;
	/**
	 * Page number sent with each request; it starts at 1, and only the list mode changes it.
	 */
	int page = 1;
	/**
	 * Layout mode from the type extra; it is 0 when missing or not a number, which selects the
	 * category pager.
	 */
	private int type;
	private String title;
	boolean loading;
	
	protected GoodsListResult result;
	
	private GoodsAdapter goodsAdapter;
	
	private XListView listView;
	
	/**
	 * Tabs from the latest response, kept so the page listener can look up a title by position.
	 */
	private ArrayList<GoodsListResult.CategoryItem> categories;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_goods_list);
		titleView = (TextView) findViewById(R.id.tv_title_middle);
		titleView.setText("分类列表");
		findViewById(R.id.ll_title_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				GoodsListActivity.this.onBackPressed();
			}
		});

		// Each extra is parsed the same way: a missing or empty value leaves the field at 0, and a
		// non-numeric one sets it to 0.
		String cid1Str = getIntent().getStringExtra("cid1");
		String cid2Str = getIntent().getStringExtra("cid2");
		String typeStr = getIntent().getStringExtra("type");
		
		if(!TextUtils.isEmpty(cid1Str)) {
			try{
				cid1 = Integer.parseInt(cid1Str);
			}catch (NumberFormatException e) {
				cid1 = 0;
			}
		}
		
		if(!TextUtils.isEmpty(cid2Str)) {
			try{
				cid2 = Integer.parseInt(cid2Str);
			}catch (NumberFormatException e) {
				cid2 = 0;
			}
		}
		
		if(!TextUtils.isEmpty(typeStr)) {
			try{
				type = Integer.parseInt(typeStr);
			}catch(NumberFormatException e) {
				type = 0;
			}
		}
		
		title = getIntent().getStringExtra("title");
		titleView.setText(title);
		
		// type 3 shows a plain goods list, every other type shows category pages
		if(type != 3) {
			// Clears the class-wide interceptEnabled flag of MyViewPager before the pager is
			// built.
			MyViewPager.interceptEnabled = false;
			initPagerViews();
		}else {
			initListView();
		}
		
		// The loading indicator is closed in both the success and error callbacks of the request.
		showLoading();
		loadGoods();
		
	}
	
	private void initPagerViews() {
		// Hides the list so only the pager area stays visible; initListView hides the pager area
		// instead.
		findViewById(R.id.lv_goods).setVisibility(View.GONE);
		viewPager = (MyViewPager) findViewById(R.id.vp_goods_list);
		tabIndicator = (TabPageIndicator) findViewById(R.id.indicator_goods_list);
		// An empty adapter with no goods lets the indicator attach now; bindCategoryPager swaps in
		// the real one once data arrives.
		CategoryPagerAdapter categoryPagerAdapter = new CategoryPagerAdapter(this, new ArrayList<GoodsListResult.CategoryItem>(), null, imageLoader, 0);
		viewPager.setAdapter(categoryPagerAdapter);
		tabIndicator.setViewPager(viewPager);
	}
	
	private void initListView() {
		findViewById(R.id.ll_goods_list).setVisibility(View.GONE);
		listView = (XListView) findViewById(R.id.lv_goods);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				// Refresh starts again from page 1 and re-enables load-more, which bindGoodsList
				// may have turned off after a short page.
				page = 1;
				listView.setPullLoadEnable(true);
				loadGoods();
				Analytics.onEvent(GoodsListActivity.this, pageName, "pullrefresh");
			}

			@Override
			public void onLoadMore() {
				// Incremented before the request; the error callback undoes it so a retry asks for
				// the same page.
				page++;
				loadGoods();
				Analytics.onEvent(GoodsListActivity.this, pageName, "loadmore");
			}
		});
	}
	
	private void loadGoods() {
		loading = true;
		// The user-agent carries the app version name and the device id.
		String ua = "Version:recipeapp" + AppUtils.getVersionName(this) + ";udid:" + deviceId;
		HashMap<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("format", "json");
		paramsMap.put("cid1", String.valueOf(cid1));
		paramsMap.put("cid2", String.valueOf(cid2));
		paramsMap.put("page", String.valueOf(page));
		
		HashMap<String, String> headers = new HashMap<String, String>();
		try {
			// With a signed-in user, adds a Basic Authorization header holding the Base64 of
			// email:password in UTF-8; otherwise the headers stay empty.
			if(AccountManager.getInstance().user != null) {
				headers.put("Authorization", "Basic " + Base64Encoder.encode((AccountManager.getInstance().user.email + ":" + AccountManager.getInstance().user.password).getBytes("utf-8")));
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		UILApplication.requestManager.request("https://api.recipes.example/v5/goods_list1.php", 
				GoodsListResult.class, ua, headers, paramsMap,
				new JsonResponseListener(this, "") {

					@Override
					public void onBaseResponse(Object response) {
						// A null result skips binding but still closes the loading indicator.
						result = (GoodsListResult) response;
						if(result != null) {
							if(type != 3) {
								bindCategoryPager();
							}else {
								bindGoodsList();
							}
						}
						closeLoading();
						loading = false;
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// Example: page 3 fails, page returns to 2, so the next load-more requests
						// 3 again; page 1 is never lowered.
						if(page > 1) {
							page--;
						}
						// the list's pull and load-more end too, so the user can try again
						if(type == 3) {
							listView.stopRefresh();
							listView.stopLoadMore();
						}
						loading = false;
						closeLoading();
						Toast.makeText(GoodsListActivity.this, "吃得太撑，稍后再试吧", Toast.LENGTH_SHORT).show();
					}
				});
		
	}
	
	private void bindCategoryPager() {
		categories = new ArrayList<GoodsListResult.CategoryItem>();
		int currentItemPosition = 0;
		boolean isCurrentExist = false;
		if(result.category != null) {
			int pos = 0;
			for(GoodsListResult.CategoryItem item : result.category) {
				// Finds the index of the first category whose cid1 matches the requested one,
				// since pos only counts until the match. Example: cid1 values 5, 7, 9 with 7
				// requested: 5 moves pos to 1, 7 matches at 1, and 9 no longer moves it.
				if(!isCurrentExist && (Integer.valueOf(item.cid1) == cid1)) {
					currentItemPosition = pos;
					isCurrentExist = true;
				}else {
					if(!isCurrentExist) {
						pos++;
					}
				}
				categories.add(item);
			}
				
		}

		CategoryPagerAdapter categoryPagerAdapter;
		// The matched position is passed only for type 1; otherwise the adapter gets -1.
		if(isCurrentExist && type == 1) {
			categoryPagerAdapter = new CategoryPagerAdapter(this, categories, result.goods_list, imageLoader, currentItemPosition);
		}else {
			categoryPagerAdapter = new CategoryPagerAdapter(this, categories, result.goods_list, imageLoader, -1);
		}
		viewPager.setAdapter(categoryPagerAdapter);
		tabIndicator.notifyDataSetChanged();
		
		if(isCurrentExist && type == 1) {
			// Runs after setAdapter so the pager already has pages to jump to.
			viewPager.setCurrentItem(currentItemPosition);
		}
		
		tabIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				// Only type 1 renames the title to the selected tab; the size check keeps get in
				// range.
				if(type == 1 && categories != null && categories.size() > position) {
					titleView.setText(categories.get(position).name);
				}
				Analytics.onEvent(GoodsListActivity.this, pageName, "listpager_selected" + position);
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}
	
	private void bindGoodsList() {
		// Page 1 builds a new adapter, replacing any earlier list; later pages append to the
		// existing one and end the load-more state.
		if(page == 1) {
			// A header image in the response makes the adapter show an ImgInfo sized from the
			// response and the screen width.
			if(result.img != null) {
				ImgInfo imgInfo = new ImgInfo();
				imgInfo.img = result.img;
				imgInfo.width = result.width;
				imgInfo.height = result.height;
				imgInfo.displayWidth = displayWidth;
				goodsAdapter = new GoodsAdapter(this, result.goods_list, imageLoader, true, 
						imgInfo, pageName, "buy_list", new GoodsAdapter.OnGoodsClickListener() {
							
							@Override
							public void onItemClick(GoodsItem item) {
								Intent intent = null;
								// Item type 0 opens the goods detail screen by id, type 1 opens
								// its url in a web view, and any other type does nothing.
								if("0".equals(item.type)) {
									intent = new Intent(GoodsListActivity.this, GoodsDetailActivity.class);
									intent.putExtra("sourceContent", "buy_list");
									intent.putExtra("id", item.id);
								}else if("1".equals(item.type)) {
									intent = new Intent(GoodsListActivity.this, MyWebView.class);
									intent.putExtra("url", item.url);
								}
								if(intent != null) {
									GoodsListActivity.this.startActivity(intent);
								}
							}
						});
			}else {
				goodsAdapter = new GoodsAdapter(this, result.goods_list, imageLoader, false, null, pageName, "buy_list", new GoodsAdapter.OnGoodsClickListener() {
					
					@Override
					public void onItemClick(GoodsItem item) {
						Intent intent = null;
						if("0".equals(item.type)) {
							intent = new Intent(GoodsListActivity.this, GoodsDetailActivity.class);
							intent.putExtra("sourceContent", "buy_list");
							intent.putExtra("id", item.id);
						}else if("1".equals(item.type)) {
							intent = new Intent(GoodsListActivity.this, MyWebView.class);
							intent.putExtra("url", item.url);
						}
						if(intent != null) {
							GoodsListActivity.this.startActivity(intent);
						}
					}
				});
			}
			listView.setAdapter(goodsAdapter);
			listView.stopRefresh();
		}else {
			if(goodsAdapter != null) {
				goodsAdapter.addItems(result.goods_list);
			}
			listView.stopLoadMore();
		}
		
		// fewer than a full page means there is nothing more to load
		if(result.goods_list != null && result.goods_list.size() < 10) {
			listView.setPullLoadEnable(false);
		}
	}
	
	@Override
	protected void onResume() {
		// Paired with onPageEnd in onPause so each visit to the page is timed.
		Analytics.onPageStart(pageName);
		Analytics.onEvent(this, pageName, "page_show");
	    super.onResume();
	}
	
	@Override
	protected void onPause() {
		Analytics.onPageEnd(pageName);
	    super.onPause();
	}
}
