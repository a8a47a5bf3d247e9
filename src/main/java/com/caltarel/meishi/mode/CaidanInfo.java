/*
 * Holds one menu's id, title and image list for CaidanAdapter.
 */
package com.caltarel.meishi.mode;

import java.util.List;

public class CaidanInfo {
	public String id;
	public String title;
	/** The menu's dish images. */
	public List<String> imgs;
}
