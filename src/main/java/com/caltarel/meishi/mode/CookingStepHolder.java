/*
 * Wraps a recipe's paragraph list in a steps field.
 */
package com.caltarel.meishi.mode;

import java.util.List;

public class CookingStepHolder {
	public List<CookDetailCookingParagraph> steps;
}
