package com.caltarel.meishi.ui;

import android.os.Bundle;

/**
 * Writing a report: its own content is not part of these screens; it opens on a title bar with what it was given.
 */
public class MasterReportActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showTitleBarOnly(getIntent().getStringExtra("title"));
	}
}
