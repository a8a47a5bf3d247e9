/*
 * Builds one ListView page per category for a ViewPager. pages caches each category's goods by
 * page position. The constructor stores the goods it is given at its position; any other page
 * posts a goods-list request for its category the first time it is instantiated and caches the
 * answer. A page that is already cached shows its goods at once. Tapping a row opens either a web
 * view or the goods detail.
 */
package com.caltarel.meishi.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltarel.meishi.UILApplication;
import com.caltarel.meishi.mode.GoodsItem;
import com.caltarel.meishi.netresponse.GoodsListResult;
import com.caltarel.meishi.network.JsonResponseListener;
import com.caltarel.meishi.ui.GoodsDetailActivity;
import com.caltarel.meishi.ui.MyWebView;
import com.caltarel.meishi.util.ImageLoader;
import com.caltarel.meishi.utils.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A page of goods per category. The page at position lists the goods handed in; any other page loads
 * its category's goods when it is first shown.
 */
public class CategoryPagerAdapter extends PagerAdapter {
	private final Context context;
	private final ArrayList<GoodsListResult.CategoryItem> categories;
	private final ImageLoader imageLoader;
	private final HashMap<Integer, List<GoodsItem>> pages = new HashMap<Integer, List<GoodsItem>>();

	public CategoryPagerAdapter(Context context, ArrayList<GoodsListResult.CategoryItem> categories,
			List<GoodsItem> goods, ImageLoader imageLoader, int position) {
		this.context = context;
		this.categories = categories;
		this.imageLoader = imageLoader;
		// A negative position stores nothing, so every page then loads over the network.
		if (position >= 0) {
			pages.put(position, goods);
		}
	}

	@Override
	public int getCount() {
		return categories.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return categories.get(position).name;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ListView list = new ListView(context);
		list.setTag(position);
		// Only a successful load fills pages, so a page whose request failed asks again the next
		// time the pager creates it.
		if (pages.containsKey(position)) {
			show(list, pages.get(position));
		} else {
			load(list, position);
		}
		container.addView(list);
		return list;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	private void show(ListView list, List<GoodsItem> goods) {
		list.setAdapter(new GoodsAdapter(context, goods, imageLoader, false, null, "GoodsListPage", "buy_list",
				new GoodsAdapter.OnGoodsClickListener() {
					@Override
					public void onItemClick(GoodsItem item) {
						// Type "1" opens MyWebView and any other type opens GoodsDetailActivity;
						// both get the id, the url and the buy_list source.
						Intent intent = new Intent(context, "1".equals(item.type) ? MyWebView.class : GoodsDetailActivity.class);
						intent.putExtra("id", item.id);
						intent.putExtra("sourceContent", "buy_list");
						intent.putExtra("url", item.url);
						context.startActivity(intent);
					}
				}));
	}

	private void load(final ListView list, final int position) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("format", "json");
		params.put("cid1", categories.get(position).cid1);
		// Always asks for page 1 with cid2 "0"; this adapter never requests later pages.
		params.put("cid2", "0");
		params.put("page", "1");
		UILApplication.requestManager.request("https://api.recipes.example/v5/goods_list1.php", GoodsListResult.class,
				"Version:recipeapp" + AppUtils.getVersionName(context), new HashMap<String, String>(), params,
				new JsonResponseListener(context, "") {
					@Override
					public void onBaseResponse(Object result) {
						// The answer is cached and then shown in the ListView captured when the
						// request was made, even if the pager has destroyed that page since.
						pages.put(position, ((GoodsListResult) result).goods_list);
						show(list, pages.get(position));
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(context, "吃得太撑，稍后再试吧", Toast.LENGTH_SHORT).show();
					}
				});
	}
}
