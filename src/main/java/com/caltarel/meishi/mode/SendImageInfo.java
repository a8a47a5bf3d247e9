/*
 * Holds one release picture; DishReleaseManager prefers NetUrl and otherwise reads the file at
 * locationUrl.
 */
package com.caltarel.meishi.mode;

import java.io.Serializable;

public class SendImageInfo implements Serializable {
	/** The picture's path on the device. */
	public String locationUrl;
	/** Its address once it is on the server. */
	public String NetUrl;
	public int step_img_h;
	public int step_img_w;
}
