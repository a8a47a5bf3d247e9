/*
 * Wraps a code and a list of ListGoodsInfo1 under data.
 */
package com.caltarel.meishi.netresponse;

import com.caltarel.meishi.mode.ListGoodsInfo1;

import java.util.ArrayList;

public class FlashSaleListResult {
	public int code;
	public ArrayList<ListGoodsInfo1> data;
}
