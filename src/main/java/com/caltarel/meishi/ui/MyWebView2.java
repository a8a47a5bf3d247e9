/*
 * Shows a web page through WebViewController and tags its analytics with a srcType taken from the
 * intent. For a logged-in user on a recipes host, it switches the URL to https and appends the
 * email and password as un and pw. This happens in onCreate, or once in onResume if the login came
 * later, with loggedIn recording that it was done. A right button appears only when the isfeel
 * extra is "1" and opens MasterReportActivity with the intent's icon, title, date and id. Page
 * script can call nativeMethod and show_srdz. show_srdz opens a tailoring dialog from the
 * PersonTailorJson cache, and its save loads a save URL into the web view.
 */
package com.caltarel.meishi.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.webkit.JavascriptInterface;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.caltarel.meishi.R;
import com.caltarel.meishi.AccountManager;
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

public class MyWebView2 extends BaseActivity implements OnClickListener {

	private CustomWebView webView;
	private ProgressBar progressBar;
	private WebViewController webController;
	/**
	 * Default when there is no url extra; after onCreate it holds the URL actually loaded,
	 * including any account parameters.
	 */
	private String url = "http://www.recipes.example";
	private Gson gson = new Gson();
	private static final String pageName = "msj4_msjWeb2";
	AlertDialog dialog;
	/**
	 * True once un and pw are in url, so the onResume rewrite runs at most once per activity.
	 */
	boolean loggedIn = false;
	/**
	 * Normalised by AppUtils.parseSrcType and passed to the controller. It is also forwarded to
	 * MasterReportActivity and used as the prefix of the report click event name.
	 */
	public String srcType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mywebview2);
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
		initViews();
		// srcType is read before the controller is built, because the controller takes it in its
		// constructor.
		srcType = AppUtils.parseSrcType(getIntent().getStringExtra("srcType"));
		webController = new WebViewController(this, webView, umSocialService, pageName, srcType);
		webController.setProgressBar(progressBar);
		webController.loadUrl(url);

		// Matched by prefix, so the user.php page still qualifies after account parameters are
		// appended.
		if (AccountManager.getInstance().user != null && url.startsWith("https://m.recipes.example/bigdata/user.php")) {
			loadPersonTailor();
		}
	}

	/**
	 * 提供给js调用的方法
	 */
	@JavascriptInterface
	public void nativeMethod(String text) {
		// Every string from page script goes unchanged to the controller.
		webController.handleNativeCall(text);
	}

	/**
	 * Accepts recipes.example or any subdomain, ignoring case. notrecipes.example fails because
	 * the suffix needs the leading dot, and a link without a host fails on null.
	 */
	private static boolean isRecipesHost(String link) {
		String host = Uri.parse(link).getHost();
		return host != null
				&& (host.equalsIgnoreCase("recipes.example") || host.toLowerCase().endsWith(".recipes.example"));
	}

	private void initViews() {
		webView = (CustomWebView) findViewById(R.id.myweb);
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		View backButton = findViewById(R.id.back);
		// Both views are used without a null check, so activity_mywebview2 must contain back and
		// ibtn_right.
		backButton.setOnClickListener(this);
		View rightButton = findViewById(R.id.ibtn_right);
		rightButton.setOnClickListener(this);
		String isFeel = getIntent().getStringExtra("isfeel");

		// The right button shows only when isfeel is exactly "1"; null or any other value hides
		// it.
		if ("1".equals(isFeel)) {
			rightButton.setVisibility(View.VISIBLE);
		} else {
			rightButton.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// When umeng equals "umeng", back always closes the activity. Otherwise back walks page
		// history and consumes the key, and finishes only when there is no history left.
		if (keyCode == KeyEvent.KEYCODE_BACK && "umeng".equals(umeng)) {
			finish();
		} else if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
			webController.goBack();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		webController.destroy();
		super.onDestroy();
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		// Unlike the back key, the title back button never finishes the activity; it only asks the
		// controller to go back in page history.
		case R.id.back:
			Analytics.onEvent(this, pageName, "top_left_back");
			webController.goBack();
			break;
		case R.id.ibtn_right:
			// Acts only when checkLogin() returns true. With srcType "abc" the event name is
			// "abcwriteReport_click". The report screen receives srcType plus icon, title, date
			// and id copied from this activity's intent.
			if (checkLogin()) {
				Analytics.onEvent(this, pageName, srcType + "writeReport_click");
				Intent i = getIntent();
				intent = new Intent(this, MasterReportActivity.class);
				intent.putExtra("srcType", srcType);
				intent.putExtra("icon", i.getStringExtra("icon"));
				intent.putExtra("title", i.getStringExtra("title"));
				intent.putExtra("date", i.getStringExtra("date"));
				intent.putExtra("id", i.getStringExtra("id"));
				startActivity(intent);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onPause() {
		Analytics.onPageEnd(pageName);
		super.onPause();
		// WebView.onPause exists only from API 11 (HONEYCOMB), so older systems skip it.
		if (webView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webView.onPause();
		}
	}

	@Override
	protected void onResume() {
		Analytics.onPageStart(pageName);
		super.onResume();
		Analytics.onEvent(this, pageName, "page_show");
		if (webView != null) {
			webView.resumeWebView();
		}
		// 打开页面后才登录的，补上账号参数重新加载
		if (AccountManager.getInstance().user != null && !loggedIn && isRecipesHost(url)) {
			// Handles a login made after the page opened: the URL is rewritten as in onCreate and
			// reloaded so the page sees the account.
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
		e ssoHandler = umSocialService.c()
				.a(requestCode);
		// Looks up a handler for requestCode through umSocialService; when one is returned, it
		// gets the result before the base class.
		if (ssoHandler != null) {
			ssoHandler.a(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Fetches tailoring data only when the cache is empty, so the dialog can open later without
	 * waiting.
	 */
	private void loadPersonTailor() {
		SharedPreferences sp = getSharedPreferences("config", Context.MODE_PRIVATE);
		String jsonStr = sp.getString("PersonTailorJson", "");
		if (TextUtils.isEmpty(jsonStr)) {
			PersonTailorLoader.load(this, sp, false);
		}
	}

	@JavascriptInterface
	public void show_srdz() {
		// With no logged-in user the call is ignored. Otherwise the dialog is built on the UI
		// thread, since calls from page script arrive on another thread.
		if (AccountManager.getInstance().user == null) {

		} else {
			runOnUiThread(new Runnable() {
				public void run() {
					String attr = AccountManager.getInstance().user.attributeid;
					if (TextUtils.isEmpty(attr)) {
						showPersonTailorDialog(false);
					} else {
						showPersonTailorDialog(true);
					}
				}
			});
		}
	}

	/**
	 * Works only while is_active is set. It shows a bottom dialog from the cached JSON. If the
	 * cache is empty or unparsable, it shows the loading view and asks PersonTailorLoader to fetch
	 * again, passing true.
	 */
	public void showPersonTailorDialog(final boolean hasAttribute) {
		if (is_active) {
			SharedPreferences sp = getSharedPreferences("config", Context.MODE_PRIVATE);
			String jsonStr = sp.getString("PersonTailorJson", "");
			if (!AppUtils.isEmpty(jsonStr)) {
				try {
					final PersonTailorResult tailorResult = gson.fromJson(jsonStr, PersonTailorResult.class);
					if (is_active) {
						dialog = new AlertDialog.Builder(MyWebView2.this).create();
						// The window is changed only after show(), because AlertDialog installs
						// its own layout on first show and would replace earlier content.
						dialog.show();
						Window window = dialog.getWindow();
						LayoutParams lp = window.getAttributes();

						lp.width = LayoutParams.FILL_PARENT;
						// For example, displayHeight 1920, minus 270px returned for 90dp, minus a
						// 72px status bar, gives a 1578px dialog anchored to the bottom.
						lp.height = displayHeight - DensityUtils.dipToPx(MyWebView2.this, 90.0F)
								- DensityUtils.getStatusBarHeight(MyWebView2.this);
						lp.gravity = Gravity.BOTTOM;
						window.setAttributes(lp);
						window.setContentView(R.layout.dialog_list_custom);
						window.setWindowAnimations(R.style.mystyle);
						dialog.setCanceledOnTouchOutside(true);
						NoScrollViewpager mViewPager = (NoScrollViewpager) window.findViewById(R.id.nvp_context);
						PersonTailorPagerAdapter adapter = new PersonTailorPagerAdapter(
								MyWebView2.this, pageName, tailorResult.obj,
								mViewPager, hasAttribute, new PersonTailorPagerAdapter.OnTailorActionListener() {

									@Override
									public void onSave(String region, String material,
											String taste, String method) {
										// The user may have logged out while the dialog was open;
										// then saving does nothing.
										if (AccountManager.getInstance().user == null) {
											return; // 已退出登录
										}
										// Choices are inserted as given, account parameters are
										// added as for the page URL, and the result replaces the
										// current page.
										String urls = "https://m.recipes.example/bigdata/user.php" + "?uid="
												+ AccountManager.getInstance().user.user_id
												+ "&act=save"
												+ "&region=" + region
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
										// Lets the pager close the dialog that holds it.
										dismissDialog();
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
	 * Only the latest dialog is dismissed, because each showPersonTailorDialog call replaces the
	 * field.
	 */
	public void dismissDialog() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}

}
