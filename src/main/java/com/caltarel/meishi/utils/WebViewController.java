/*
 * Wraps one CustomWebView for its activity. The constructor sets everything up, so the activity
 * only calls loadUrl and passes on its navigation and teardown. The progress bar is optional and
 * may be attached after loading starts, since the chrome client reads the field on each progress
 * event. pageName and srcType only label analytics events.
 */
package com.caltarel.meishi.utils;

import android.app.Activity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.caltarel.meishi.analytics.Analytics;
import com.caltarel.meishi.view.CustomWebView;
import com.umeng.socialize.controller.UMSocialService;

/**
 * Runs a screen's web page: links open in the page, the progress bar follows loading, and the
 * activity's @JavascriptInterface methods are reachable from the page as window.app.
 */
public class WebViewController {
	private final Activity activity;
	private final CustomWebView webView;
	private final String pageName;
	private final String srcType;
	private ProgressBar progressBar;

	public WebViewController(Activity activity, CustomWebView webView, UMSocialService socialService,
			String pageName, String srcType) {
		this.activity = activity;
		this.webView = webView;
		this.pageName = pageName;
		this.srcType = srcType;
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(activity, "app");
		webView.setWebViewClient(new WebViewClient());
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				if (progressBar != null) {
					progressBar.setProgress(newProgress);
					// The bar hides at 100 and shows again when a new load reports less.
					progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
				}
			}
		});
	}

	public void setProgressBar(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}

	public void loadUrl(String url) {
		webView.loadUrl(url);
	}

	/** Back in the page's history, else closes the screen. */
	public void goBack() {
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			activity.finish();
		}
	}

	public void goForward() {
		if (webView.canGoForward()) {
			webView.goForward();
		}
	}

	public void refresh() {
		webView.reload();
	}

	public void destroy() {
		// A destroyed WebView cannot be used again, so this call belongs at the end of the
		// activity's life.
		webView.destroy();
	}

	/** The page's call into the app: the social service is not rebuilt, so the call is counted for the page. */
	public void handleNativeCall(String text) {
		// The event id is srcType, then native_, then the text: srcType "a_" with text "share"
		// gives "a_native_share".
		Analytics.onEvent(activity, pageName, srcType + "native_" + text);
	}
}
