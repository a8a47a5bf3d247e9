/*
 * Opens on the shared title-only layout, with the intent's id extra as the title and pre_title as
 * the back label.
 */
package com.caltarel.meishi.ui;

import android.os.Bundle;

/**
 * Goods detail: its own content is not part of these screens; it opens on a title bar with what it was given.
 */
public class GoodsDetailActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showTitleBarOnly(getIntent().getStringExtra("id"));
	}
}
