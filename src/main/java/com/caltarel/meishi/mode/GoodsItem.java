package com.caltarel.meishi.mode;

/** A goods row: type "0" opens its detail, type "1" its url. */
public class GoodsItem {
	public String id;
	public String type;
	public String url;
	public String title;
	public String price;
	public String img;
}
