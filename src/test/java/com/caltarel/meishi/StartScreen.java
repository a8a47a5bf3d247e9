package com.caltarel.meishi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ListView;

import com.caltarel.meishi.stub.StubApiServer;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechRecognizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts one screen under Robolectric beside the stub API server, plays the asked actions and prints
 * what the screen shows after each. Run it as the README says, with -Dscreen, -Dextras, -Duser and -Dactions.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {
	private StubApiServer server;
	private Activity activity;
	private ActivityController<? extends Activity> controller;
	private String lastToast;

	@Test
	public void start() throws Exception {
		server = StubApiServer.start();
		String user = System.getProperty("user", "");
		if (!user.isEmpty()) {
			TestSupport.signIn(user.substring(0, user.indexOf(':')), user.substring(user.indexOf(':') + 1));
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(),
				Class.forName("com.caltarel.meishi.ui." + System.getProperty("screen")));
		for (String extra : System.getProperty("extras", "").split(";")) {
			if (extra.contains("=")) {
				String name = extra.substring(0, extra.indexOf('='));
				String value = extra.substring(extra.indexOf('=') + 1);
				if (value.startsWith("int:")) {
					intent.putExtra(name, Integer.parseInt(value.substring(4)));
				} else {
					intent.putExtra(name, value);
				}
			}
		}
		controller = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).create();
		activity = controller.get();
		// A screen that closes itself while it is created is not started, as on a device.
		if (!activity.isFinishing()) {
			controller.start().postCreate(null).resume().visible();
		}
		if (webView() != null) {
			// the page's history starts at the page loaded
			shadowOf(webView()).pushEntryToHistory(webView().getUrl());
		}
		show("start " + System.getProperty("screen"));
		for (String action : System.getProperty("actions", "").split(";")) {
			if (!action.isEmpty()) {
				act(action.substring(0, action.indexOf(':') < 0 ? action.length() : action.indexOf(':')),
						action.indexOf(':') < 0 ? "" : action.substring(action.indexOf(':') + 1));
				show(action);
			}
		}
		server.stop();
	}

	private void act(String verb, String arg) {
		switch (verb) {
		case "tap":
			// A showing dialog is over the screen: its views are tried first.
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (!(dialog != null && dialog.isShowing() && TestSupport.tap(dialog.getWindow().getDecorView(), arg))
					&& !TestSupport.tap(activity.getWindow().getDecorView(), arg)) {
				System.out.println("nothing to tap shows " + arg);
			}
			break;
		case "click":
			activity.findViewById(id(arg)).performClick();
			break;
		case "pull":
			TestSupport.pull(list(arg));
			break;
		case "release":
			TestSupport.release(list(arg));
			break;
		case "back":
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			break;
		case "broadcast":
			activity.sendBroadcast(new Intent(arg));
			break;
		case "signin":
			// signs in elsewhere and comes back
			controller.pause();
			TestSupport.signIn(arg.substring(0, arg.indexOf(':')), arg.substring(arg.indexOf(':') + 1));
			controller.resume();
			break;
		case "link":
			// follows a link in the page
			shadowOf(webView()).pushEntryToHistory(arg);
			break;
		case "js":
			// the page calls the app: js:<method>[:<text>]
			Object app = shadowOf(webView()).getJavascriptInterface("app");
			String[] call = arg.split(":", 2);
			try {
				if (call.length == 1) {
					app.getClass().getMethod(call[0]).invoke(app);
				} else {
					app.getClass().getMethod(call[0], String.class).invoke(app, call[1]);
				}
			} catch (ReflectiveOperationException e) {
				System.out.println("the page cannot call " + arg);
			}
			break;
		case "say":
			// The speech stand-in hears nothing by itself: the word goes to the listening recognizer as its result.
			if (!SpeechRecognizer.hear(new RecognizerResult("{\"w\":\"" + arg + "\"}"))) {
				System.out.println("nobody listens for " + arg);
			}
			break;
		case "stopserver":
			server.stop();
			break;
		default:
			System.out.println("unknown action " + verb);
		}
	}

	private ListView list(String idName) {
		return (ListView) activity.findViewById(id(idName));
	}

	private WebView webView() {
		return activity.findViewById(id("myweb")) instanceof WebView ? (WebView) activity.findViewById(id("myweb")) : null;
	}

	private int id(String name) {
		return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
	}

	private void show(String step) throws InterruptedException {
		TestSupport.idle(() -> false, 1500);
		System.out.println("== " + step);
		System.out.println(String.join(" | ", TestSupport.texts(activity)));
		if (webView() != null) {
			System.out.println("page: " + webView().getUrl());
		}
		String toast = ShadowToast.getTextOfLatestToast();
		if (toast != null && !toast.equals(lastToast)) {
			System.out.println("toast: " + toast);
		}
		lastToast = toast;
		Intent started;
		while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
			System.out.println("opens " + started.getComponent().getShortClassName() + " " + started.getExtras());
		}
		if (activity.isFinishing()) {
			System.out.println("the screen closes");
		}
	}
}
