/*
 * Wraps a list of CaidanInfo in a field named data.
 */
package com.caltarel.meishi.netresponse;

import com.caltarel.meishi.mode.CaidanInfo;

import java.util.List;

public class CaidanListResult {
	public List<CaidanInfo> data;
}
