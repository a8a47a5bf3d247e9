/*
 * Builds four pages from item_person_tailor, each a single-choice list of option names, in TITLES
 * order. Each page's ListView is kept in lists, so the button on the last page can read every
 * page's checked row, map it back to an option id and pass the four ids to the listener. The next
 * button moves the NoScrollViewpager one page forward.
 */
package com.caltarel.meishi.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.caltarel.meishi.R;
import com.caltarel.meishi.analytics.Analytics;
import com.caltarel.meishi.netresponse.PersonTailorResult;
import com.caltarel.meishi.view.NoScrollViewpager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The taste-profile pages: region, ingredients, taste and method, one choice each. Next moves on; the
 * last page saves the choices (their ids, "" where none). Only a user who has a profile already gets
 * a close button.
 */
public class PersonTailorPagerAdapter extends PagerAdapter {

	public interface OnTailorActionListener {
		void onSave(String region, String material, String taste, String method);

		void onDismiss();
	}

	private static final String[] TITLES = { "地域", "食材", "口味", "工艺" };
	private final Context context;
	private final String pageName;
	private final List<ArrayList<PersonTailorResult.Option>> options;
	private final NoScrollViewpager pager;
	private final boolean hasAttribute;
	private final OnTailorActionListener listener;
	private final ListView[] lists = new ListView[TITLES.length];

	public PersonTailorPagerAdapter(Context context, String pageName, PersonTailorResult.Options obj,
			NoScrollViewpager pager, boolean hasAttribute, OnTailorActionListener listener) {
		this.context = context;
		this.pageName = pageName;
		// Options are in TITLES order, so index i of options, lists and the saved ids always
		// refers to the same title. None of the four lists may be null, because instantiateItem
		// iterates them.
		this.options = Arrays.asList(obj.region, obj.material, obj.kouwei, obj.gongyi);
		this.pager = pager;
		this.hasAttribute = hasAttribute;
		this.listener = listener;
		// every page stays, so the last one can read the choices of the others
		pager.setOffscreenPageLimit(TITLES.length - 1);
	}

	@Override
	public int getCount() {
		return TITLES.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		View page = View.inflate(context, R.layout.item_person_tailor, null);
		((TextView) page.findViewById(R.id.tv_tailor_title)).setText(TITLES[position]);
		List<String> names = new ArrayList<String>();
		for (PersonTailorResult.Option option : options.get(position)) {
			names.add(option.name);
		}
		// Stored so that the last page can read this page's choice later.
		lists[position] = (ListView) page.findViewById(R.id.lv_tailor);
		lists[position].setAdapter(new ArrayAdapter<String>(context,
				android.R.layout.simple_list_item_single_choice, names));
		View close = page.findViewById(R.id.btn_tailor_close);
		close.setVisibility(hasAttribute ? View.VISIBLE : View.GONE);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onDismiss();
			}
		});
		TextView next = (TextView) page.findViewById(R.id.btn_tailor_next);
		next.setText(position < TITLES.length - 1 ? "下一步" : "保存");
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Pages 0 to 2 only advance; each page captures its own position, so page 2's
				// button goes to page 3.
				if (position < TITLES.length - 1) {
					pager.setCurrentItem(position + 1);
					return;
				}
				Analytics.onEvent(context, pageName, "person_tailor_save");
				String[] ids = new String[TITLES.length];
				for (int i = 0; i < ids.length; i++) {
					int checked = lists[i].getCheckedItemPosition();
					// getCheckedItemPosition gives -1 when nothing is checked, and that becomes
					// "". For example, region row 2 checked and nothing else gives region's option
					// id at index 2, followed by three empty strings.
					ids[i] = checked < 0 ? "" : options.get(i).get(checked).id;
				}
				listener.onSave(ids[0], ids[1], ids[2], ids[3]);
				// onDismiss is called right after onSave, so the listener gets both on the same
				// click.
				listener.onDismiss();
			}
		});
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
