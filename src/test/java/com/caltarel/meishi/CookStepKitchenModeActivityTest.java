/*
 * Drives the kitchen-mode step screen under Robolectric. start builds the screen from a steps
 * JSON, and the helpers read the page counter and current page, speak words to the recognizer, or
 * tap views by their text. Each action is followed by a fixed wait on the main looper, so posted
 * work runs before the asserts. The tests cover how steps become pages, paging by swipe and by
 * voice, reading aloud and what stops it, the missing-network answer, the help dialog and how long
 * the call-state listener lives.
 */
package com.caltarel.meishi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.caltarel.meishi.ui.CookStepKitchenModeActivity;
import com.caltarel.meishi.util.FileUtils;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechRecognizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CookStepKitchenModeActivityTest {
	// Step 1 has two texts and two pictures (the first picture after the first text), step 2 is missing,
	// step 4 opens with its picture.
	private static final String STEPS = "[{\"step\":\"1\",\"dt\":\"0\",\"d\":\"洗净\"},{\"step\":\"1\",\"dt\":\"1\",\"d\":\"a.jpg\"},"
			+ "{\"step\":\"1\",\"dt\":\"0\",\"d\":\"切块\"},{\"step\":\"1\",\"dt\":\"1\",\"d\":\"b.jpg\"},"
			+ "{\"step\":\"3\",\"dt\":\"0\",\"d\":\"下锅\"},{\"step\":\"4\",\"dt\":\"1\",\"d\":\"c.jpg\"},{\"step\":\"4\",\"dt\":\"0\",\"d\":\"翻炒\"},{\"step\":\"5\",\"dt\":\"0\",\"d\":\"出锅\"}]";

	private ActivityController<CookStepKitchenModeActivity> controller;

	/**
	 * A null stepNumber leaves the extra out, so the screen's default page is what gets tested.
	 */
	private CookStepKitchenModeActivity start(String steps, Integer stepNumber) throws InterruptedException {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CookStepKitchenModeActivity.class)
				.putExtra("dish_id", "9").putExtra("steps_json", steps);
		if (stepNumber != null) {
			intent.putExtra("step_number", stepNumber.intValue());
		}
		// Kept in the field so tests can pause or destroy the same screen later. A screen that
		// finishes during create is not moved any further, as on a device.
		controller = Robolectric.buildActivity(CookStepKitchenModeActivity.class, intent).create();
		if (!controller.get().isFinishing()) {
			controller.start().postCreate(null).resume().visible();
		}
		// The supplier is always false, so this waits the full 100 ms.
		TestSupport.idle(() -> false, 100);
		return controller.get();
	}

	private static ViewPager pager(CookStepKitchenModeActivity activity) {
		return (ViewPager) activity.findViewById(R.id.viewpager);
	}

	private static ScrollView page(CookStepKitchenModeActivity activity) {
		ViewPager pager = pager(activity);
		// The lookup expects each page view to have its pager position as its id.
		return (ScrollView) pager.findViewById(pager.getCurrentItem());
	}

	private static List<String> counterAndPage(CookStepKitchenModeActivity activity) {
		List<String> shown = new ArrayList<String>();
		// The two counter texts are joined without a separator; the tests expect them to read as
		// 1/4.
		shown.add(activity.currentPageText.getText() + "" + activity.totalPageText.getText());
		// The page's only child is the column that holds the step's pictures and texts.
		ViewGroup column = (ViewGroup) page(activity).getChildAt(0);
		for (int i = 0; i < column.getChildCount(); i++) {
			View view = column.getChildAt(i);
			// Pictures are reported by their tag, for example picture a.jpg, and texts as shown.
			shown.add(view instanceof ImageView ? "picture " + view.getTag() : ((TextView) view).getText().toString());
		}
		return shown;
	}

	private static boolean say(String word) throws InterruptedException {
		// Words are sent in the {"w": word} shape that VoiceCommandParser reads.
		boolean heard = SpeechRecognizer.hear(new RecognizerResult("{\"w\":\"" + word + "\"}"));
		TestSupport.idle(() -> false, 100);
		return heard;
	}

	private static void tap(CookStepKitchenModeActivity activity, String text) throws InterruptedException {
		assertTrue(TestSupport.tap(activity.getWindow().getDecorView(), text));
		TestSupport.idle(() -> false, 100);
	}

	@Test
	public void stepsBecomePagesAndStepNumberOpensItsPage() throws Exception {
		CookStepKitchenModeActivity activity = start(STEPS, null);
		// Steps 1, 3, 4 and 5 make four pages. Step 1 shows its first picture, then both texts
		// joined by a comma, then its second picture.
		assertEquals("[1/4, picture a.jpg, 洗净,切块, picture b.jpg]", counterAndPage(activity).toString());

		// step_number counts pages from 1: 2 opens the second page, which is step 3 because step 2
		// is absent.
		activity = start(STEPS, 2);
		assertEquals("[2/4, 下锅]", counterAndPage(activity).toString());

		// 3 opens step 4, whose picture comes first, as in the JSON.
		activity = start(STEPS, 3);
		assertEquals("[3/4, picture c.jpg, 翻炒]", counterAndPage(activity).toString());

		// Without steps the screen finishes during create.
		assertTrue(start(null, null).isFinishing());
	}

	@Test
	public void swipingMovesTheCounterAndPlayReadsTheStep() throws Exception {
		CookStepKitchenModeActivity activity = start(STEPS, null);
		// The page is changed from code, leaving the pager where a swipe would.
		pager(activity).setCurrentItem(1);
		TestSupport.idle(() -> false, 100);
		assertEquals("[2/4, 下锅]", counterAndPage(activity).toString());
		tap(activity, "播放");
		assertEquals("下锅", activity.synthesizer.saying);
		// A second tap on play stops the reading.
		tap(activity, "播放");
		assertNull(activity.synthesizer.saying);

		tap(activity, "播放");
		pager(activity).setCurrentItem(2);
		TestSupport.idle(() -> false, 100);
		assertNull("a swipe stops the reading", activity.synthesizer.saying);
		tap(activity, "播放");
		assertEquals("翻炒", activity.synthesizer.saying);
		// Page index 3 is step 5, the last page.
		pager(activity).setCurrentItem(3);
		TestSupport.idle(() -> false, 100);
		tap(activity, "播放");
		assertNull("the last page is not read", activity.synthesizer.saying);
	}

	@Test
	public void withoutNetworkNothingIsRead() throws Exception {
		CookStepKitchenModeActivity activity = start(STEPS, null);
		// There is no active network from here on.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		tap(activity, "播放");
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("请检查您的网络", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// A spoken command is still taken, but it is answered with a toast instead of reading.
		assertTrue(say("播放"));
		assertEquals("吃得太撑，稍后再试吧", ShadowToast.getTextOfLatestToast());
		assertNull(activity.synthesizer.saying);
	}

	@Test
	public void voiceCommandsDriveTheScreenUntilItIsPaused() throws Exception {
		CookStepKitchenModeActivity activity = start(STEPS, null);
		SpeechRecognizer recognizer = SpeechRecognizer.latest;
		// The recognizer's grammar is the text of the call.bnf asset, read as UTF-8.
		assertEquals(FileUtils.readAsset(activity, "call.bnf", "utf-8"), recognizer.grammar);
		assertTrue(recognizer.grammar.contains("!grammar call;"));

		StringBuilder pages = new StringBuilder();
		// Starting from page 0, 下一步, 向下 and 向后 each move forward and 上一步, 向上 and 向前 move back,
		// giving pages 1, 2, 3, 2, 1, 0, 1.
		for (String word : new String[] { "下一步", "向下", "向后", "上一步", "向上", "向前", "下一步" }) {
			assertTrue(word, say(word));
			pages.append(pager(activity).getCurrentItem());
		}
		assertEquals("1232101", pages.toString());

		// The pager is now on page 1, so reading starts with step 3's text.
		assertTrue(say("播放"));
		assertEquals("下锅", activity.synthesizer.saying);
		assertTrue(say("上一步"));
		// After moving back to page 0, this voice command reads step 1's joined texts.
		assertTrue(say("语音"));
		assertEquals("洗净,切块", activity.synthesizer.saying);

		// The spoken scroll word moves the current page down.
		assertTrue(say("滚动"));
		// Robolectric draws no frames: the frame after the scroll animation is over is computed here.
		TestSupport.idle(() -> false, 500);
		page(activity).computeScroll();
		assertTrue(page(activity).getScrollY() > 0);

		assertTrue(say("关闭"));
		// The spoken close word finishes the screen.
		assertTrue(activity.isFinishing());
		controller.pause();
		// A word that arrives after pause is still taken once, and after that the recognizer no
		// longer listens.
		assertTrue("the session open when paused still ends", say("下一步"));
		assertFalse(recognizer.isListening());
	}

	@Test
	public void helpDialogCloseButtonAndRingingCall() throws Exception {
		CookStepKitchenModeActivity activity = start(STEPS, null);
		tap(activity, "语音帮助");
		AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(help.isShowing());
		help.getWindow().findViewById(R.id.iv_close).performClick();
		assertFalse(help.isShowing());

		tap(activity, "播放");
		assertEquals("洗净,切块", activity.synthesizer.saying);
		ShadowTelephonyManager telephony = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
		// A ringing call stops the reading.
		telephony.setCallState(TelephonyManager.CALL_STATE_RINGING);
		TestSupport.idle(() -> false, 100);
		assertNull(activity.synthesizer.saying);
		tap(activity, "播放");
		// Starting to read again does not register a second call-state listener.
		assertEquals(1, callListeners(telephony));
		// Passing false ends the reading state directly.
		activity.updateTtsState(false);
		assertNull(activity.synthesizer.saying);

		tap(activity, "关闭");
		assertTrue(activity.isFinishing());
		controller.pause().stop().destroy();
		// Destroying the screen unregisters its listener.
		assertEquals(0, callListeners(telephony));
	}

	private static int callListeners(ShadowTelephonyManager telephony) throws Exception {
		// The shadow's listener lookup is not public, so it is reached by reflection and the
		// listeners for call state are counted.
		Method listeners = ShadowTelephonyManager.class.getDeclaredMethod("getListenersForFlags", int.class);
		listeners.setAccessible(true);
		int count = 0;
		for (Object listener : (Iterable<?>) listeners.invoke(telephony, PhoneStateListener.LISTEN_CALL_STATE)) {
			count++;
		}
		return count;
	}
}
