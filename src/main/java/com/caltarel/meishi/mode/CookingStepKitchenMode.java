/*
 * Groups one kitchen-mode page: KitchenStepAdapter shows firstPic, then text_contet, then each
 * entry of pic.
 */
package com.caltarel.meishi.mode;

import java.util.ArrayList;
import java.util.List;

/** One page of kitchen mode: a step's text paragraphs, their joined text and its pictures. */
public class CookingStepKitchenMode {
	/**
	 * Both lists start empty, so code can add to them at once.
	 */
	public List<CookDetailCookingParagraph> text = new ArrayList<CookDetailCookingParagraph>();
	public String text_contet;
	public CookDetailCookingParagraph firstPic;
	public List<CookDetailCookingParagraph> pic = new ArrayList<CookDetailCookingParagraph>();
}
