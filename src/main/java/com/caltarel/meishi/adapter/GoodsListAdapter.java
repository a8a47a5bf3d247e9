/*
 * Shows ListGoodsInfo1 rows through its own image loader with a loading placeholder, and logs
 * item_click for pageName before opening the detail. bindRow is the row binding it shares with
 * GoodsAdapter, which passes GoodsItem rows because GoodsItem extends ListGoodsInfo1.
 */
package com.caltarel.meishi.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.caltarel.meishi.R;
import com.caltarel.meishi.analytics.Analytics;
import com.caltarel.meishi.mode.ListGoodsInfo1;
import com.caltarel.meishi.ui.GoodsDetailActivity;
import com.caltarel.meishi.util.ImageLoader;

import java.util.ArrayList;

/**
 * Goods rows; tapping one opens its detail with the list's source.
 */
public class GoodsListAdapter extends ItemsAdapter<ListGoodsInfo1> {
	private final Context context;
	private final String source;
	private final String pageName;
	private final ImageLoader imageLoader = new ImageLoader(R.drawable.loading_common_img);

	public GoodsListAdapter(Context context, ArrayList<ListGoodsInfo1> items, String source, String pageName) {
		super(items);
		this.context = context;
		this.source = source;
		this.pageName = pageName;
	}

	public void addData(ArrayList<ListGoodsInfo1> more) {
		// Appends the next page and refreshes the list through ItemsAdapter.addItems.
		addItems(more);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ListGoodsInfo1 info = items.get(position);
		convertView = bindRow(context, convertView, info, imageLoader);
		// The listener is replaced on every bind, so a recycled row always opens the goods it now
		// shows.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Analytics.onEvent(context, pageName, "item_click");
				Intent intent = new Intent(context, GoodsDetailActivity.class);
				intent.putExtra("id", info.id);
				intent.putExtra("sourceContent", source);
				context.startActivity(intent);
			}
		});
		return convertView;
	}

	/** The goods row that both goods lists show: picture, title and price. */
	static View bindRow(Context context, View row, ListGoodsInfo1 info, ImageLoader imageLoader) {
		// Inflates item_goods only when there is no row to reuse. A reused row must come from the
		// same layout, since its views are looked up by id.
		if (row == null) {
			row = View.inflate(context, R.layout.item_goods, null);
		}
		((TextView) row.findViewById(R.id.tv_goods_title)).setText(info.title);
		((TextView) row.findViewById(R.id.tv_goods_price)).setText("¥" + info.price);
		imageLoader.displayImage(info.img, (ImageView) row.findViewById(R.id.iv_goods));
		return row;
	}
}
