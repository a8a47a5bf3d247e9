/*
 * Holds a goods-list answer; CategoryPagerAdapter reads goods_list, and each category's cid1 and
 * name.
 */
package com.caltarel.meishi.netresponse;

import com.caltarel.meishi.mode.GoodsItem;

import java.util.ArrayList;

public class GoodsListResult {
	public ArrayList<CategoryItem> category;
	public ArrayList<GoodsItem> goods_list;
	public String img;
	public int width;
	public int height;

	public static class CategoryItem {
		public String cid1;
		public String name;
	}
}
