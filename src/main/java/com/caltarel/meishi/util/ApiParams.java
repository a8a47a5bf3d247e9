/*
 * Builds the base parameter list for API requests: the platform name and the app's version name. A
 * failed version lookup sends an empty version.
 */
package com.caltarel.meishi.util;

import com.caltarel.meishi.UILApplication;
import com.caltarel.meishi.utils.AppUtils;

import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

public class ApiParams {

	/** A new list holding the params every request carries; callers add their own. */
	public static List<BasicNameValuePair> getCommonParams() {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("platform", "android"));
		params.add(new BasicNameValuePair("version", AppUtils.getVersionName(UILApplication.getInstance())));
		return params;
	}
}
