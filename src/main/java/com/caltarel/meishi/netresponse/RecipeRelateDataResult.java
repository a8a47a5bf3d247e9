/*
 * Holds two ingredient lists, zhuliao and fuliao, from one answer.
 */
package com.caltarel.meishi.netresponse;

import com.caltarel.meishi.mode.FuliaoInfo;
import com.caltarel.meishi.mode.ZhuliaoInfo;

import java.util.List;

public class RecipeRelateDataResult {
	public List<ZhuliaoInfo> zhuliao;
	public List<FuliaoInfo> fuliao;
}
