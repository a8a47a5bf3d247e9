/*
 * Holds one release step; DishReleaseManager sends title, desc and img_info.
 */
package com.caltarel.meishi.mode;

import java.io.Serializable;

public class DishStepInfo implements Serializable {
	public String desc;
	public int index;
	public String title;
	public SendImageInfo img_info;
}
