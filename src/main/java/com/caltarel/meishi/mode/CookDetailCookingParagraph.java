/*
 * Holds one recipe paragraph; KitchenStepAdapter loads picture addresses from d.
 */
package com.caltarel.meishi.mode;

/** One paragraph of a recipe step: dt "0" is text d, dt "1" a picture whose address is d. */
public class CookDetailCookingParagraph {
	public String step;
	public String dt;
	public String d;
}
