/*
 * Shows a web page inside the app through WebViewController, which handles loading, navigation,
 * progress and calls from page script. onCreate sets the orientation and builds url from the
 * intent. For a logged-in user on a recipes host, it switches url to https and appends the email
 * and password as un and pw. If the login happens after the page opens, onResume does the same
 * rewrite once, and loggedIn records that it was done. Page script can call nativeMethod and
 * show_srdz. show_srdz opens a bottom dialog built from the PersonTailorJson cached in the config
 * preferences, and the dialog's save action loads a save URL into the same web view.
 */
package com.caltarel.meishi.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.webkit.JavascriptInterface;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.caltarel.meishi.R;
import com.caltarel.meishi.AccountManager;
import com.caltarel.meishi.UserConfig;
import com.caltarel.meishi.adapter.PersonTailorPagerAdapter;
import com.caltarel.meishi.analytics.Analytics;
import com.caltarel.meishi.utils.AppUtils;
import com.caltarel.meishi.utils.DensityUtils;
import com.caltarel.meishi.utils.PersonTailorLoader;
import com.caltarel.meishi.utils.WebViewController;
import com.caltarel.meishi.netresponse.PersonTailorResult;
import com.caltarel.meishi.view.CustomWebView;
import com.caltarel.meishi.view.NoScrollViewpager;
import com.umeng.socialize.sso.e;

import java.net.URLEncoder;

public class MyWebView extends BaseActivity implements OnClickListener {

	private CustomWebView webView;
	private ProgressBar progressBar;
	private ImageButton backButton, goButton, refreshButton, fanhuiButton;
	private WebViewController webController;
	private TextView titleBackText;
	/**
	 * Default page when the intent has no url extra. onCreate replaces it with the trimmed extra
	 * and may add account parameters, so afterwards it holds the exact URL that was loaded.
	 */
	private String url = "http://www.recipes.example";
	private Gson gson = new Gson();
	private UserConfig userConfig;
	private static final String pageName = "msj4_msjWeb";
	AlertDialog dialog;
	private boolean landscape;
	/**
	 * True once un and pw are in url; onResume checks it so the parameters are appended at most
	 * once per activity.
	 */
	boolean loggedIn = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mywebview);
		String landorientation = getIntent().getStringExtra("isLandscape");
		try {
			// Boolean.parseBoolean gives true only for "true" in any letter case and false for
			// null or any other text, so a missing extra means portrait.
			landscape = Boolean.parseBoolean(landorientation);
		} catch (Exception e) {
			landscape = false;
		}
		if (landscape) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); // 横屏
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);// 竖屏
		}
		setSwipeBackEnable(false);
		if (getIntent().getStringExtra("url") != null) {
			url = getIntent().getStringExtra("url").trim();
		}
		// 已登录时在url上附加账号参数
		if (AccountManager.getInstance().user != null && isRecipesHost(url)) {
			url = url.replaceFirst("^http:", "https:"); // 账号只经https发送
			if (url.contains("?")) {
				url += "&un=" + URLEncoder.encode(AccountManager.getInstance().user.email)
						+ "&pw=" + URLEncoder.encode(AccountManager.getInstance().user.password);
			} else {
				url += "?un=" + URLEncoder.encode(AccountManager.getInstance().user.email)
						+ "&pw=" + URLEncoder.encode(AccountManager.getInstance().user.password);
			}
			loggedIn = true;
		} else {
			loggedIn = false;
		}
		// Views must be found before the controller is built, because its constructor takes
		// webView and it is handed the progress bar.
		initViews();

		webController = new WebViewController(this, webView, umSocialService,
				pageName, "");
		bindClickListeners();
		webController.setProgressBar(progressBar);
		webController.loadUrl(url);

		// The tailoring data is prefetched only on the user.php page, matched by prefix, so the
		// rewritten URL still matches after parameters are appended.
		if (AccountManager.getInstance().user != null
				&& url.startsWith("https://m.recipes.example/bigdata/user.php")) {
			loadPersonTailor();
		}
	}

	/**
	 * 提供给js调用的方法
	 */
	@JavascriptInterface
	public void nativeMethod(String text) {
		// Every string from page script goes unchanged to the controller, which decides what to do
		// with it.
		webController.handleNativeCall(text);
	}

	/**
	 * Accepts recipes.example itself or any subdomain, ignoring case. m.recipes.example passes,
	 * while notrecipes.example fails because the suffix needs the leading dot. A link without a
	 * host gives null and fails.
	 */
	private static boolean isRecipesHost(String link) {
		String host = Uri.parse(link).getHost();
		return host != null
				&& (host.equalsIgnoreCase("recipes.example") || host.toLowerCase().endsWith(".recipes.example"));
	}

	private void initViews() {
		webView = (CustomWebView) findViewById(R.id.myweb);
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		View titleBack = findViewById(R.id.ll_title_back);
		// The title back area may be missing from the layout, hence the null check; the buttons
		// found below are used without one.
		if (null != titleBack) {
			titleBack.setOnClickListener(this);
		}
		// In landscape the whole title bar is hidden, leaving the screen to the page.
		if (landscape) {
			View titleLayout = findViewById(R.id.title_layout);
			if (titleLayout != null) {
				titleLayout.setVisibility(View.GONE);
			}
		}
		titleBackText = (TextView) findViewById(R.id.tv_back);
		titleBackText.setText(AppUtils.getBackTitle(getIntent()));
		fanhuiButton = (ImageButton) findViewById(R.id.fanhui);
		backButton = (ImageButton) findViewById(R.id.btn_back);
		goButton = (ImageButton) findViewById(R.id.btn_go);
		refreshButton = (ImageButton) findViewById(R.id.btn_refresh);
	}

	private void bindClickListeners() {
		backButton.setOnClickListener(this);
		goButton.setOnClickListener(this);
		refreshButton.setOnClickListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// When umeng equals "umeng", back always closes the activity, even if the page has
		// history. Otherwise back steps through page history and consumes the key, and closes the
		// activity only when there is no history left. Both finishing branches still pass the key
		// on to super.
		if (keyCode == KeyEvent.KEYCODE_BACK && "umeng".equals(umeng)) {
			finish();
		} else if (keyCode == KeyEvent.KEYCODE_BACK && webView != null
				&& webView.canGoBack()) {
			webController.goBack();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// The controller is released before the base class tears down the activity.
		webController.destroy();
		super.onDestroy();
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The title back area closes the activity at once, while btn_back only steps back in page
		// history.
		case R.id.ll_title_back:
			finish();
			break;
		case R.id.btn_back:
			webController.goBack();
			break;
		case R.id.btn_go:
			webController.goForward();
			break;
		case R.id.btn_refresh:
			webController.refresh();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onPause() {
		// The analytics page end is recorded before super and the web view is paused after it;
		// onResume mirrors this order.
		Analytics.onPageEnd(pageName);
		super.onPause();

		if (webView != null) {
			webView.pauseWebView();
		}
	}

	@Override
	protected void onResume() {
		Analytics.onPageStart(pageName);
		super.onResume();
		Analytics.onPageEvent(this, pageName);

		if (webView != null) {
			webView.resumeWebView();
		}

		// 打开页面后才登录的，补上账号参数重新加载
		if (AccountManager.getInstance().user != null && !loggedIn && isRecipesHost(url)) {
			// Catches a login made while the page was open, for example after visiting a login
			// screen and returning. The URL is rewritten as in onCreate and reloaded so the page
			// sees the account.
			url = url.replaceFirst("^http:", "https:"); // 账号只经https发送
			if (url.contains("?")) {
				url += "&un=" + URLEncoder.encode(AccountManager.getInstance().user.email)
						+ "&pw=" + URLEncoder.encode(AccountManager.getInstance().user.password);
			} else {
				url += "?un=" + URLEncoder.encode(AccountManager.getInstance().user.email)
						+ "&pw=" + URLEncoder.encode(AccountManager.getInstance().user.password);
			}
			loggedIn = true;
			webController.loadUrl(url);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		/** 把回调交给SSO授权处理 */
		e ssoHandler = umSocialService
				.c().a(requestCode);
		// Looks up a handler for requestCode through umSocialService; when one is returned, it
		// receives the full result before the base class does.
		if (ssoHandler != null) {
			ssoHandler.a(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Fetches tailoring data only when nothing is cached yet, so the dialog can later open without
	 * waiting.
	 */
	private void loadPersonTailor() {
		SharedPreferences sp = getSharedPreferences("config",
				Context.MODE_PRIVATE);
		String jsonStr = sp.getString("PersonTailorJson", "");
		if (TextUtils.isEmpty(jsonStr)) {
			PersonTailorLoader.load(this, sp, false);
		}
	}

	@JavascriptInterface
	public void show_srdz() {
		// Page script calls this off the UI thread, so the dialog is built through runOnUiThread.
		// hasAttribute is true when the user's attributeid is non-empty. Without a logged-in user
		// the call does nothing.
		if (AccountManager.getInstance().user != null) {
			runOnUiThread(new Runnable() {
				public void run() {
					String attr = AccountManager.getInstance().user.attributeid;
					if (TextUtils.isEmpty(attr)) {
						customDailog(false);
					} else {
						customDailog(true);
					}
				}
			});
		}
	}

	/**
	 * Works only while is_active is set. With cached JSON it parses the data and fills a pager
	 * inside a new dialog. If the cache is empty or fails to parse, it shows the loading view and
	 * asks PersonTailorLoader to fetch again, passing true.
	 */
	public void customDailog(final boolean hasAttribute) {
		if (is_active) {
			SharedPreferences sp = getSharedPreferences("config",
					Context.MODE_PRIVATE);
			String jsonStr = sp.getString("PersonTailorJson", "");
			if (!AppUtils.isEmpty(jsonStr)) {
				try {
					final PersonTailorResult tailorResult = gson.fromJson(jsonStr,
							PersonTailorResult.class);
					// is_active is checked again right before the dialog is created.
					if (is_active) {
						dialog = new AlertDialog.Builder(this).create();
						// The window is changed only after show(), because AlertDialog installs
						// its own layout when first shown and would replace content set earlier.
						dialog.show();
						Window window = dialog.getWindow();
						LayoutParams lp = window.getAttributes();

						lp.width = LayoutParams.FILL_PARENT;
						// Leaves space above the dialog. For example, displayHeight 1920, minus
						// 270px from dipToPx for 90dp, minus a 72px status bar, gives 1578px,
						// anchored to the bottom.
						lp.height = displayHeight
								- DensityUtils.dipToPx(MyWebView.this, 90.0F)
								- DensityUtils.getStatusBarHeight(MyWebView.this);
						lp.gravity = Gravity.BOTTOM;
						window.setAttributes(lp);
						window.setContentView(R.layout.dialog_list_custom);
						window.setWindowAnimations(R.style.mystyle);
						dialog.setCanceledOnTouchOutside(true);
						NoScrollViewpager mViewPager = (NoScrollViewpager) window
								.findViewById(R.id.nvp_context);
						PersonTailorPagerAdapter adapter = new PersonTailorPagerAdapter(
								MyWebView.this, pageName,
								tailorResult.obj, mViewPager, hasAttribute,
								new PersonTailorPagerAdapter.OnTailorActionListener() {

									@Override
									public void onSave(String region, String material,
											String taste, String method) {
										// The user may have logged out while the dialog was open;
										// then saving does nothing.
										if (AccountManager.getInstance().user == null) {
											return; // 已退出登录
										}
										// The four choices are inserted as given. The account
										// parameters are then added as for the page URL, and the
										// result replaces the current page in the same web view.
										String urls = "https://m.recipes.example/bigdata/user.php"
												+ "?uid="
												+ AccountManager.getInstance().user.user_id
												+ "&act=save" + "&region=" + region
												+ "&material=" + material
												+ "&kouwei=" + taste
												+ "&gongyi=" + method;
										if (AccountManager.getInstance().user != null) {
											if (urls.contains("?")) {
												urls += "&un="
														+ URLEncoder
																.encode(AccountManager
																		.getInstance().user.email)
														+ "&pw="
														+ URLEncoder.encode(AccountManager.getInstance().user.password);
											} else {
												urls += "?un="
														+ URLEncoder
																.encode(AccountManager
																		.getInstance().user.email)
														+ "&pw="
														+ URLEncoder.encode(AccountManager.getInstance().user.password);
											}
										}
										webController.loadUrl(urls);
									}

									@Override
									public void onDismiss() {
										// Lets the pager close the dialog it lives in.
										customDailogDissmiss();
									}

								});
						mViewPager.setAdapter(adapter);
					}
				} catch (JsonSyntaxException e) {
					// 缓存的数据无法解析，重新获取
					showLoading();
					PersonTailorLoader.load(this, sp, true);
				}
			} else {
				showLoading();
				PersonTailorLoader.load(this, sp, true);
			}

		}
	}

	/**
	 * Dismisses only the most recent dialog, since each call to customDailog replaces the dialog
	 * field.
	 */
	public void customDailogDissmiss() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reloads url, which already carries the account parameters when loggedIn is true.
		webController.loadUrl(url);
	}

}
