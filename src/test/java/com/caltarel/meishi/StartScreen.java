/*
 * Runs one screen by hand from system properties. start signs a user in, builds the intent and any
 * draft, creates the screen, then passes each action to act and prints the screen after it with
 * show. show also records the last started intent, which the open and picture actions use, and the
 * below stack lets open and result move between a screen and the one it started. The stub server
 * runs for the whole session and stops at the end.
 */
package com.caltarel.meishi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.caltarel.meishi.draft.DraftHolder;
import com.caltarel.meishi.netresponse.SendResponseMode;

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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;

/**
 * Starts one screen under Robolectric beside the stub API server, plays the asked actions and prints
 * what the screen shows after each. Run it as the README says, with -Dscreen, -Dextras, -Duser, -Ddraft (name:src) and -Dactions.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {
	private StubApiServer server;
	private Activity activity;
	private ActivityController<? extends Activity> controller;
	/**
	 * Lets show print a toast only when it differs from the one printed last.
	 */
	private String lastToast;
	/** What the current screen last opened; the screens under it. */
	private Intent lastStarted;
	private final ArrayDeque<Activity> below = new ArrayDeque<Activity>();

	@Test
	public void start() throws Exception {
		server = StubApiServer.start();
		// user is email:password, split at the first colon, so a@b:x:y gives the email a@b and the
		// password x:y.
		String user = System.getProperty("user", "");
		if (!user.isEmpty()) {
			TestSupport.signIn(user.substring(0, user.indexOf(':')), user.substring(user.indexOf(':') + 1));
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(),
				Class.forName("com.caltarel.meishi.ui." + System.getProperty("screen")));
		// extras look like dish_id=9;step_number=int:2. Each entry splits at its first =, an int:
		// prefix makes an int extra, and entries without = are skipped.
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
		String[] draft = System.getProperty("draft", "").split(":");
		// draft is name:src, for example 红烧肉:1; a value that does not split into exactly two parts
		// leaves no draft.
		if (draft.length == 2) {
			// As the release flow's first page leaves it.
			DraftHolder.current = new SendResponseMode();
			DraftHolder.current.dish_name = draft[0];
			DraftHolder.current.src = Integer.parseInt(draft[1]);
			// The time also keys the saved draft, and DishReleaseTwoActivityTest reads drafts back
			// under their time.
			DraftHolder.current.time = String.valueOf(System.currentTimeMillis());
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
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
		// actions look like tap:确定;back. The verb ends at the first colon, and the rest, which may
		// contain colons, is the argument.
		for (String action : System.getProperty("actions", "").split(";")) {
			if (!action.isEmpty()) {
				act(action.substring(0, action.indexOf(':') < 0 ? action.length() : action.indexOf(':')),
						action.indexOf(':') < 0 ? "" : action.substring(action.indexOf(':') + 1));
				show(action);
			}
		}
		server.stop();
	}

	private void act(String verb, String arg) throws Exception {
		switch (verb) {
		case "tap":
			// A showing dialog is over the screen: its views are tried first.
			Dialog dialog = ShadowDialog.getLatestDialog();
			// Short-circuits, so the screen is searched only when the dialog did not take the tap.
			if (!(dialog != null && dialog.isShowing() && TestSupport.tap(dialog.getWindow().getDecorView(), arg))
					&& !TestSupport.tap(activity.getWindow().getDecorView(), arg)) {
				System.out.println("nothing to tap shows " + arg);
			}
			break;
		case "click":
			// arg is an id name from the app's resources.
			activity.findViewById(id(arg)).performClick();
			break;
		case "pull":
			// pull and release are separate actions, so the screen can be printed in the middle of
			// a pull.
			TestSupport.pull(list(arg));
			break;
		case "release":
			TestSupport.release(list(arg));
			break;
		case "back":
			// Both halves of a key press are sent, as a real press would send them.
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			break;
		case "broadcast":
			// arg is the broadcast's action.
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
			// Splits into two parts at most, so the text may itself contain colons.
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
		case "type":
			// type is id=text, split at the first =.
			String[] field = arg.split("=", 2);
			((TextView) activity.findViewById(activity.getResources().getIdentifier(field[0], "id", activity.getPackageName())))
					.setText(field[1]);
			break;
		case "open":
			// Opens what show last recorded as started and keeps the current screen underneath;
			// setup runs the whole lifecycle. Without an earlier start there is nothing to open.
			below.push(activity);
			activity = Robolectric.buildActivity(Class.forName(lastStarted.getComponent().getClassName())
					.asSubclass(Activity.class), lastStarted).setup().get();
			break;
		case "result":
			Activity done = activity;
			activity = below.pop();
			// Hands the finished screen's result to the screen below, with the finished screen's
			// starting intent as the request.
			shadowOf(activity).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
			break;
		case "picture":
			// WxH, where the camera was asked to put it (then the camera returns), else on external storage
			Uri output = lastStarted == null ? null : (Uri) lastStarted.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			File file = new File(output != null ? output.getPath() : Environment.getExternalStorageDirectory() + "/DCIM/" + arg + ".jpg");
			file.getParentFile().mkdirs();
			String[] size = arg.split("x");
			try (FileOutputStream out = new FileOutputStream(file)) {
				// A blank RGB_565 bitmap of that size, saved as a JPEG at quality 90.
				Bitmap.createBitmap(Integer.parseInt(size[0]), Integer.parseInt(size[1]), Bitmap.Config.RGB_565)
						.compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
			if (output != null) {
				// Only a camera request gets a result; an album picture is simply left on storage.
				shadowOf(activity).receiveResult(lastStarted, Activity.RESULT_OK, null);
			}
			break;
		default:
			System.out.println("unknown action " + verb);
		}
	}

	private ListView list(String idName) {
		return (ListView) activity.findViewById(id(idName));
	}

	private WebView webView() {
		// null when the screen has no myweb view or that view is not a WebView, so the web steps
		// are skipped.
		return activity.findViewById(id("myweb")) instanceof WebView ? (WebView) activity.findViewById(id("myweb")) : null;
	}

	private int id(String name) {
		return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
	}

	/**
	 * The fixed 1.5 s wait gives server answers time to arrive before anything is printed.
	 */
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
		// getNextStartedActivity removes each intent it returns, so every start is printed once;
		// the last one is kept for open and picture.
		while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
			System.out.println("opens " + (started.getComponent() == null ? started.getAction()
					: started.getComponent().getShortClassName()) + " " + started.getExtras());
			lastStarted = started;
		}
		if (activity.isFinishing()) {
			System.out.println("the screen closes");
		}
	}
}
