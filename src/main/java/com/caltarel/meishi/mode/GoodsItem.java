/*
 * Adds type and url, so GoodsAdapter can bind it as a ListGoodsInfo1.
 */
package com.caltarel.meishi.mode;

/** A goods row: type "0" opens its detail, type "1" its url. */
public class GoodsItem extends ListGoodsInfo1 {
	public String type;
	public String url;
}
