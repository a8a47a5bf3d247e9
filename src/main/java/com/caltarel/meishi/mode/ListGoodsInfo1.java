/*
 * Holds a goods row's id, title, price and image address.
 */
package com.caltarel.meishi.mode;

public class ListGoodsInfo1 {
	public String id;
	public String title;
	public String price;
	public String img;
}
