/*
 * Backs list adapters with a public items list that subclasses read directly; addItems appends a
 * page and notifies the view, and each row's id is its position.
 */
package com.caltarel.meishi.adapter;

import android.widget.BaseAdapter;

import java.util.List;

/** A list's rows over items that grow page by page. */
public abstract class ItemsAdapter<T> extends BaseAdapter {
	public final List<T> items;

	protected ItemsAdapter(List<T> items) {
		this.items = items;
	}

	public void addItems(List<T> more) {
		items.addAll(more);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
