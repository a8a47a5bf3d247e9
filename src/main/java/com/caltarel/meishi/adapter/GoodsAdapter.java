/*
 * Lists goods rows, led by the header image from imgInfo when withHeader is true. offset() is 1
 * with a header and 0 without, and every position is shifted by it, so the header is position 0
 * and goods start at 1. Rows are bound by GoodsListAdapter.bindRow. A click logs an event named
 * after source, then hands the item to the listener.
 */
package com.caltarel.meishi.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.caltarel.meishi.analytics.Analytics;
import com.caltarel.meishi.mode.GoodsItem;
import com.caltarel.meishi.mode.ImgInfo;
import com.caltarel.meishi.util.ImageLoader;

import java.util.List;

/** Goods rows, after the category's header image when asked. */
public class GoodsAdapter extends ItemsAdapter<GoodsItem> {

	public interface OnGoodsClickListener {
		void onItemClick(GoodsItem item);
	}

	private final Context context;
	private final ImageLoader imageLoader;
	private final ImgInfo header;
	private final String pageName;
	private final String source;
	private final OnGoodsClickListener listener;

	public GoodsAdapter(Context context, List<GoodsItem> items, ImageLoader imageLoader, boolean withHeader,
			ImgInfo imgInfo, String pageName, String source, OnGoodsClickListener listener) {
		super(items);
		this.context = context;
		this.imageLoader = imageLoader;
		this.header = withHeader ? imgInfo : null;
		this.pageName = pageName;
		this.source = source;
		this.listener = listener;
	}

	private int offset() {
		return header == null ? 0 : 1;
	}

	@Override
	public int getCount() {
		return items.size() + offset();
	}

	@Override
	public Object getItem(int position) {
		return position < offset() ? header : items.get(position - offset());
	}

	/**
	 * Two view types stop the ListView from handing a header ImageView to a goods row, or a goods
	 * row to the header.
	 */
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return position < offset() ? 1 : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (position < offset()) {
			ImageView image = convertView == null ? new ImageView(context) : (ImageView) convertView;
			image.setScaleType(ImageView.ScaleType.FIT_XY);
			// Height keeps the header's aspect ratio at displayWidth: a 600 by 300 image shown 360
			// wide is 360 * 300 / 600 = 180 high. A zero width gives height 0 and avoids dividing
			// by zero.
			int height = header.width > 0 ? header.displayWidth * header.height / header.width : 0;
			image.setLayoutParams(new AbsListView.LayoutParams(header.displayWidth, height));
			imageLoader.displayImage(header.img, image);
			return image;
		}
		final GoodsItem item = items.get(position - offset());
		convertView = GoodsListAdapter.bindRow(context, convertView, item, imageLoader);
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Analytics.onEvent(context, pageName, source + "_item_click");
				listener.onItemClick(item);
			}
		});
		return convertView;
	}
}
