/*
 * Helpers shared by the tests and StartScreen. idle runs Robolectric's main looper in 20 ms steps
 * while real time passes. texts and tap walk a view tree the way a user reads and touches it,
 * including list rows that are out of sight, and pull and release send a finger's gesture to a
 * list.
 */
package com.caltarel.meishi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.caltarel.meishi.mode.UserInfo;

import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the tests and the start command share: waiting for answers, signing in, reading a screen. */
public class TestSupport {

	/** Runs the main looper until done holds (answers from the server arrive there), for up to 5 s. */
	public static void idleUntil(BooleanSupplier done) throws InterruptedException {
		idle(done, 5000);
	}

	/** Runs the main looper until done holds or the time is up. */
	public static void idle(BooleanSupplier done, long millis) throws InterruptedException {
		// Real time bounds the wait. Each step moves the looper clock on by 20 ms and also sleeps
		// 20 ms, so work on other threads can post to the looper.
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			// done is checked only after a step, so at least one step runs even when it already
			// holds; with () -> false the full time passes.
			if (done.getAsBoolean() || System.currentTimeMillis() > end) {
				return;
			}
			Thread.sleep(20);
		}
	}

	/** Signs a user in, as the sign-in screen (not part of this app) would; null signs out. */
	public static void signIn(String email, String password) {
		UserInfo user = null;
		if (email != null) {
			user = new UserInfo();
			// Every signed-in user gets the same id, 7.
			user.user_id = "7";
			user.email = email;
			user.password = password;
		}
		// A null email leaves user null, which signs the user out.
		AccountManager.getInstance().user = user;
	}

	/** The texts a user sees on the screen and on a dialog over it, in layout order. */
	public static List<String> texts(Activity activity) {
		List<String> texts = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), texts);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			collect(dialog.getWindow().getDecorView(), texts);
		}
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// An invisible or gone view hides its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
			// Every row of a list, also those scrolled out of sight.
			AdapterView<?> list = (AdapterView<?>) view;
			// Rows are built fresh from the adapter with no view to reuse, and the list's own
			// children are not visited, so no row is counted twice.
			for (int i = 0; i < list.getCount(); i++) {
				collect(list.getAdapter().getView(i, null, list), texts);
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	/** Pulls a list down from its top, as a finger would, without letting go. */
	public static void pull(ListView list) {
		long time = SystemClock.uptimeMillis();
		// All events share one time. The finger goes down at y 10 and then moves to 600 in 50 px
		// steps, which makes twelve moves.
		list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 10, 0));
		for (int y = 50; y <= 600; y += 50) {
			list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 10, y, 0));
		}
	}

	public static void release(ListView list) {
		long time = SystemClock.uptimeMillis();
		// Lifts at y 600, where the pull ended, so the release adds no travel.
		list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 10, 600, 0));
	}

	/** Taps the view that shows this text as a user would: its nearest clickable view, else its list row. */
	public static boolean tap(View view, String text) {
		return tap(view, text, null, -1);
	}

	private static boolean tap(View view, String text, AdapterView<?> list, int position) {
		if (view.getVisibility() != View.VISIBLE) {
			return false;
		}
		// Only an exact match of the whole text counts.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			View v = view;
			// Climbs to the nearest view with a click listener but stops below the list, so a tap
			// on a row's inner text never reaches the list or anything around it.
			while (!v.hasOnClickListeners() && v.getParent() instanceof View && v.getParent() != list) {
				v = (View) v.getParent();
			}
			if (v.hasOnClickListeners()) {
				return v.performClick();
			}
			// A row with no click listener is clicked as a list item at its position; outside a
			// list, the tap fails.
			return list != null && list.performItemClick(v, position, list.getItemIdAtPosition(position));
		}
		if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
			AdapterView<?> rows = (AdapterView<?>) view;
			for (int i = 0; i < rows.getCount(); i++) {
				// The adapter makes these rows, so any listeners it sets are on them, even for
				// rows not on screen.
				if (tap(rows.getAdapter().getView(i, null, rows), text, rows, i)) {
					return true;
				}
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (tap(((ViewGroup) view).getChildAt(i), text, list, position)) {
					return true;
				}
			}
		}
		return false;
	}
}
