/*
 * Base screen for the app's activities. onCreate fills public fields that subclasses and helpers
 * read: device id, screen size and density, an image loader with the common placeholder, a social
 * service and the umeng extra. onResume and onPause keep is_active true only between them. One
 * progress dialog is made when first needed and reused by showLoading and closeLoading. The
 * title-bar helpers need the current layout to hold tv_title_middle and ll_title_back, so
 * setContentView must run before initTitleBar.
 */
package com.caltarel.meishi.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.caltarel.meishi.AccountManager;
import com.caltarel.meishi.R;
import com.caltarel.meishi.util.ImageLoader;
import com.caltarel.meishi.utils.AppUtils;
import com.umeng.socialize.controller.UMSocialService;

public class BaseActivity extends Activity {
	public String deviceId;
	public int displayWidth;
	public int displayHeight;
	/**
	 * Holds densityDpi, the dots-per-inch bucket, not the scale factor that DensityUtils.dipToPx
	 * multiplies by.
	 */
	public int density;
	public ImageLoader imageLoader;
	public UMSocialService umSocialService;
	public String umeng;
	public boolean is_active;
	private ProgressDialog loadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		displayWidth = metrics.widthPixels;
		displayHeight = metrics.heightPixels;
		density = metrics.densityDpi;
		imageLoader = new ImageLoader(R.drawable.loading_common_img);
		umSocialService = new UMSocialService();
		// Null when the starting intent carried no umeng extra.
		umeng = getIntent().getStringExtra("umeng");
	}

	@Override
	protected void onResume() {
		super.onResume();
		is_active = true;
	}

	@Override
	protected void onPause() {
		is_active = false;
		super.onPause();
	}

	public void showLoading() {
		// The dialog is made once and kept, so repeated calls show the same dialog instead of
		// stacking new ones.
		if (loadingDialog == null) {
			loadingDialog = new ProgressDialog(this);
			loadingDialog.setMessage("加载中...");
		}
		loadingDialog.show();
	}

	public void closeLoading() {
		// Does nothing when the dialog was never made or is already hidden, so it may be called on
		// any exit path.
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	/** For a screen whose own content is not part of this app: a title bar with what it was given. */
	protected void showTitleBarOnly(String title) {
		setContentView(R.layout.layout_title_bar);
		((TextView) findViewById(R.id.tv_pre_title)).setText(AppUtils.getBackTitle(getIntent()));
		initTitleBar(title);
	}

	/** The title bar's title, and its back control closing the screen. */
	protected void initTitleBar(String title) {
		((TextView) findViewById(R.id.tv_title_middle)).setText(title);
		// The back control only finishes; no result is set here, so a caller waiting for one gets
		// RESULT_CANCELED.
		findViewById(R.id.ll_title_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/** No screen of this app turns swipe-back on, so there is no gesture to switch. */
	public void setSwipeBackEnable(boolean enable) {
	}

	public boolean checkLogin() {
		// Returns true without any message when a user is held; otherwise it shows a short toast
		// and returns false, and any move to a login screen is left to the caller.
		if (AccountManager.getInstance().user != null) {
			return true;
		}
		Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
		return false;
	}
}
