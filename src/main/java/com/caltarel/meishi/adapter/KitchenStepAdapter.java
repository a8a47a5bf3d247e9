/*
 * Builds each kitchen-mode page in code from a CookingStepKitchenMode. A vertical column holds the
 * optional firstPic, then the step's joined text at size 22, then every picture in pic, all inside
 * a ScrollView. Pictures fill the width and are loaded through the activity's loadingImage. Pages
 * are added to and removed from the pager container directly.
 */
package com.caltarel.meishi.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.caltarel.meishi.mode.CookDetailCookingParagraph;
import com.caltarel.meishi.mode.CookingStepKitchenMode;
import com.caltarel.meishi.ui.CookStepKitchenModeActivity;

import java.util.List;

/** A page per step: the first picture, the step's text, then its other pictures. */
public class KitchenStepAdapter extends PagerAdapter {
	private final CookStepKitchenModeActivity activity;
	private final List<CookingStepKitchenMode> steps;

	public KitchenStepAdapter(CookStepKitchenModeActivity activity, List<CookingStepKitchenMode> steps, String dishId) {
		this.activity = activity;
		this.steps = steps;
	}

	@Override
	public int getCount() {
		return steps.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		CookingStepKitchenMode step = steps.get(position);
		LinearLayout column = new LinearLayout(activity);
		column.setOrientation(LinearLayout.VERTICAL);
		// firstPic may be null; the page then starts with the text.
		if (step.firstPic != null) {
			addPicture(column, step.firstPic);
		}
		TextView text = new TextView(activity);
		text.setText(step.text_contet);
		text.setTextSize(22);
		text.setPadding(24, 24, 24, 24);
		column.addView(text);
		// pic must not be null; CookingStepKitchenMode starts it as an empty list.
		for (CookDetailCookingParagraph pic : step.pic) {
			addPicture(column, pic);
		}
		ScrollView page = new ScrollView(activity);
		// The "滚动" command finds the page by its position.
		page.setId(position);
		page.addView(column);
		container.addView(page);
		return page;
	}

	private void addPicture(LinearLayout column, CookDetailCookingParagraph pic) {
		ImageView image = new ImageView(activity);
		// adjustViewBounds with a wrap_content height lets the image take the height that matches
		// its full width.
		image.setAdjustViewBounds(true);
		column.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		activity.loadingImage.displayImage(pic.d, image);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
