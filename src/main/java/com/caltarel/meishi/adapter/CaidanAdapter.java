/*
 * Fills a reused item_caidan row for each CaidanInfo: the title, then four fixed image slots, each
 * either shown as an imageWidth square holding its picture or hidden.
 */
package com.caltarel.meishi.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caltarel.meishi.R;
import com.caltarel.meishi.mode.CaidanInfo;
import com.caltarel.meishi.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * A row per menu: its title and up to four of its dish images, each imageWidth wide.
 */
public class CaidanAdapter extends ItemsAdapter<CaidanInfo> {
	private static final int[] IMAGE_IDS = { R.id.iv_img1, R.id.iv_img2, R.id.iv_img3, R.id.iv_img4 };
	private final ImageLoader imageLoader;
	private final Context context;
	private final int imageWidth;

	public CaidanAdapter(ImageLoader imageLoader, Context context, List<CaidanInfo> items, int imageWidth) {
		// A copy, so addItems grows this adapter's list and never the caller's.
		super(new ArrayList<CaidanInfo>(items));
		this.imageLoader = imageLoader;
		this.context = context;
		this.imageWidth = imageWidth;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A row is inflated only when the list has none to recycle.
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_caidan, null);
		}
		CaidanInfo info = items.get(position);
		((TextView) convertView.findViewById(R.id.tv_title)).setText(info.title);
		for (int i = 0; i < IMAGE_IDS.length; i++) {
			ImageView image = (ImageView) convertView.findViewById(IMAGE_IDS[i]);
			// With two images, slots 3 and 4 are hidden, and a null imgs hides all four. Every
			// slot is set on each call, so a recycled row keeps nothing from the menu it showed
			// before.
			if (info.imgs != null && i < info.imgs.size()) {
				image.setLayoutParams(new LinearLayout.LayoutParams(imageWidth, imageWidth));
				image.setVisibility(View.VISIBLE);
				imageLoader.displayImage(info.imgs.get(i), image);
			} else {
				image.setVisibility(View.GONE);
			}
		}
		return convertView;
	}
}
