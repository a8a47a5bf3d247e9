package com.caltarel.meishi.ui;

import android.os.Bundle;

/**
 * Menu detail: its own content is not part of these screens; it opens on a title bar with what it was given.
 */
public class RecipeDetailActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showTitleBarOnly(getIntent().getStringExtra("title"));
	}
}
