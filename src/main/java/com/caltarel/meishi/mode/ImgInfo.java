/*
 * Holds a header image; GoodsAdapter scales the height from width and height.
 */
package com.caltarel.meishi.mode;

/** A header image, its size and the width it is shown at. */
public class ImgInfo {
	public String img;
	public int width;
	public int height;
	public int displayWidth;
}
