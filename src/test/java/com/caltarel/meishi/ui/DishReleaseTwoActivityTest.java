/*
 * Tests the second page of the dish release flow, which fills in the ingredients, steps, pictures,
 * description and tips of the draft in DraftHolder. start seeds the draft as the first page would
 * and waits for the ingredient rows. open, back and pick follow the screen into its input, album,
 * crop and camera screens and hand their results back. The stub API server answers ingredient
 * lookups and release posts, and each test starts signed out, with external storage mounted for
 * picture files.
 */
package com.caltarel.meishi.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import android.app.*;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.*;

import com.google.gson.Gson;
import com.caltarel.meishi.*;
import com.caltarel.meishi.draft.DraftHolder;
import com.caltarel.meishi.mode.SendImageInfo;
import com.caltarel.meishi.netresponse.SendResponseMode;
import com.caltarel.meishi.stub.StubApiServer;
import com.caltarel.meishi.view.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.*;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DishReleaseTwoActivityTest {
	private StubApiServer server;

	@Before
	public void setUp() throws Exception {
		server = StubApiServer.start();
		TestSupport.signIn(null, null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void tearDown() {
		server.stop();
		// DraftHolder is static, so clearing it keeps one test's draft out of the next.
		DraftHolder.current = null;
	}

	/**
	 * The draft must exist before the screen is built.
	 */
	private DishReleaseTwoActivity start(String name, int src) throws InterruptedException {
		DraftHolder.current = new SendResponseMode();
		DraftHolder.current.dish_name = name;
		DraftHolder.current.src = src;
		// time is the key under which a saved draft is stored in sp_draftbox.
		DraftHolder.current.time = "t1";
		DishReleaseTwoActivity a = Robolectric.buildActivity(DishReleaseTwoActivity.class).setup().get();
		// Waits until the side-ingredient box has a row; the cases in fillsIngredientRows show it
		// gets one even when the lookup finds nothing or the server is down.
		TestSupport.idleUntil(() -> box(a, R.id.ll_dish_fuliao_content).getChildCount() > 0);
		return a;
	}

	private static LinearLayout box(Activity a, int id) {
		return (LinearLayout) a.findViewById(id);
	}

	private static boolean tap(Activity a, String text) {
		return TestSupport.tap(a.getWindow().getDecorView(), text);
	}

	private static void tapDialog(String text) {
		TestSupport.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
	}

	private static <T extends Activity> T open(Activity from, Class<T> type) {
		// Builds the screen that the last one started, consuming that intent, and runs its whole
		// lifecycle.
		return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
	}

	private static void back(Activity from, Activity done) {
		// Delivers done's result to from as if done had just finished, using done's own intent as
		// the request.
		shadowOf(from).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
	}

	/**
	 * Tapping an add button opens the input screen, and the name and amount typed there come back
	 * as a row.
	 */
	private static void addLiao(Activity a, String button, String name, String quantity) {
		tap(a, button);
		var input = open(a, DishLiaoInputActivity.class);
		((EditText) input.findViewById(R.id.et_input_name)).setText(name);
		((EditText) input.findViewById(R.id.et_input_quantity)).setText(quantity);
		tap(input, "确定");
		back(a, input);
	}

	private static void pick(Activity a, String fileName) {
		// The picture-source dialog must already be showing.
		tapDialog("从相册选择");
		var album = open(a, ImgSelectActivity.class);
		tap(album, fileName);
		tap(album, "确定");
		back(a, album);
	}

	private static void crop(Activity a) {
		var crop = open(a, CropImageActivity.class);
		tap(crop, "确定");
		back(a, crop);
	}

	private static String picture(String name, int width, int height) throws Exception {
		// An absolute path, such as a camera output, is used as it is; any other name is placed
		// under external storage.
		File file = name.startsWith("/") ? new File(name) : new File(Environment.getExternalStorageDirectory(), name);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file.getPath();
	}

	/**
	 * Renames the first rows in order; rows past the given names keep their names.
	 */
	private static void names(LinearLayout rows, String... names) {
		for (int i = 0; i < names.length; i++) {
			((LiaoInputRow) rows.getChildAt(i)).setName(names[i]);
		}
	}

	@Test
	public void fillsIngredientRows() throws Exception {
		// This name with src 222 gets its rows from the server.
		var a = start("番茄炒蛋", 222);
		assertTrue(TestSupport.texts(a).containsAll(List.of("番茄炒蛋", "番茄", "2个", "鸡蛋", "3个", "白糖", "5克")));
		assertEquals(1, box(a, R.id.ll_dish_step_content).getChildCount());

		// no related data; another src; the server down
		String[][] cases = { { "白菜豆腐", "222" }, { "红烧肉", "1" }, { "红烧肉", "0" } };
		for (String[] c : cases) {
			if (c[1].equals("0")) {
				server.stop();
			}
			a = start(c[0], c[1].equals("1") ? 1 : 222);
			assertEquals(1, box(a, R.id.ll_dish_zhuliao_content).getChildCount());
			assertEquals(1, box(a, R.id.ll_dish_fuliao_content).getChildCount());
			// The single rows that remain are empty, so nothing is collected.
			assertTrue(a.collectZhuliao().isEmpty() && a.collectFuliao().isEmpty());
		}
	}

	@Test
	public void ingredientsAddEditDelete() throws Exception {
		var a = start("家常菜", 1);
		LinearLayout zhuliao = box(a, R.id.ll_dish_zhuliao_content);
		addLiao(a, "添加主料", "鸡蛋", "2个");
		// The first add fills the empty starting row instead of adding a new one.
		assertEquals(1, zhuliao.getChildCount());
		addLiao(a, "添加主料", "葱", "1根");
		addLiao(a, "添加辅料", "盐", "3克");
		assertEquals("葱", ((LiaoInputRow) zhuliao.getChildAt(1)).getLiaoName());
		assertEquals("盐", a.collectFuliao().get(0).flsc);

		// Tapping a row opens the input screen again so the row can be changed.
		tap(a, "鸡蛋");
		var input = open(a, DishLiaoInputActivity.class);
		EditText quantity = (EditText) input.findViewById(R.id.et_input_quantity);
		quantity.setText("3个");
		tap(input, "确定");
		back(a, input);
		assertEquals("3个", ((LiaoInputRow) zhuliao.getChildAt(0)).getLiaoQuantity());

		// In edit mode the add button opens nothing.
		tap(a, "编辑");
		tap(a, "添加主料");
		assertNull(shadowOf(a).getNextStartedActivity());
		zhuliao.getChildAt(0).findViewById(R.id.tv_liao_delete).performClick();
		assertEquals("葱", ((LiaoInputRow) zhuliao.getChildAt(0)).getLiaoName());
		// Deleting the last main ingredient is refused with a toast, and one row is kept.
		zhuliao.getChildAt(0).findViewById(R.id.tv_liao_delete).performClick();
		assertEquals(1, zhuliao.getChildCount());
		assertEquals("做菜最少需要一种主料的哦", getTextOfLatestToast());
	}

	@Test
	public void stepsAddMoveDeleteAndPicture() throws Exception {
		String pic = picture("step.jpg", 500, 400);
		var a = start("家常菜", 1);
		LinearLayout steps = box(a, R.id.ll_dish_step_content);
		// One step row exists from the start, so this makes two.
		tap(a, "添加步骤");
		((EditText) steps.getChildAt(0).findViewById(R.id.et_step_desc)).setText("一");
		((EditText) steps.getChildAt(1).findViewById(R.id.et_step_desc)).setText("二");

		tap(a, "编辑步骤");
		// Edit mode blocks adding steps too.
		tap(a, "添加步骤");
		assertEquals(2, steps.getChildCount());
		// Moving the second step up makes 二 first; moving it down again restores the order.
		steps.getChildAt(1).findViewById(R.id.tv_step_up).performClick();
		assertEquals("二", a.collectSteps().get(0).desc);
		steps.getChildAt(0).findViewById(R.id.tv_step_down).performClick();
		assertEquals("一", a.collectSteps().get(0).desc);

		// Each delete asks for confirmation. The first leaves one row; the second is refused with
		// a toast, leaving 二 renumbered to index 0.
		for (int i = 0; i < 2; i++) {
			steps.getChildAt(0).findViewById(R.id.tv_step_delete).performClick();
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			TestSupport.idle(() -> false, 100);
			assertEquals(1, steps.getChildCount());
		}
		assertEquals("二", a.collectSteps().get(0).desc);
		assertEquals(0, a.collectSteps().get(0).index);
		assertEquals("做菜可不能没有步骤的哦~亲", getTextOfLatestToast());

		DishStepView step = (DishStepView) steps.getChildAt(0);
		step.findViewById(R.id.tv_step_pic).performClick();
		// A step picture comes from the album without cropping.
		pick(a, "step.jpg");
		assertEquals(pic, step.getImgUrl().locationUrl);
	}

	@Test
	public void bigAndResultPictures() throws Exception {
		// Relative names go under external storage, which is how big.jpg is found in DCIM.
		picture("DCIM/big.jpg", 800, 600);
		picture("small.png", 300, 200);
		var a = start("家常菜", 1);
		ImageView big = (ImageView) a.findViewById(R.id.iv_dish_big_pic);

		tap(a, "添加菜谱大图");
		pick(a, "small.png");
		// A picture that is too small is refused before any crop screen opens.
		assertEquals("图片太小哦，亲", getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());

		tap(a, "添加菜谱大图");
		pick(a, "big.jpg");
		Intent c = shadowOf(a).peekNextStartedActivity();
		// The crop is requested in the ratio 328:440.
		assertEquals(328, c.getIntExtra("AspectRatioX", 0));
		assertEquals(440, c.getIntExtra("AspectRatioY", 0));
		crop(a);
		assertEquals(447, ((BitmapDrawable) big.getDrawable()).getBitmap().getWidth());
		String cover = DraftHolder.current.bigpic.locationUrl;
		tap(a, "添加菜谱大图");
		pick(a, "big.jpg");
		// Comes back from the crop screen without confirming.
		back(a, open(a, CropImageActivity.class));
		assertEquals("a cancelled crop keeps the cover", cover, DraftHolder.current.bigpic.locationUrl);

		tap(a, "添加菜谱大图");
		tapDialog("拍照");
		var camera = open(a, TakePhotoActivity.class);
		// The photo screen starts the camera with an output URI; the test writes the photo there
		// and returns OK.
		Intent capture = shadowOf(camera).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		picture(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath(), 1200, 900);
		shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
		back(a, camera);
		crop(a);
		assertEquals(880, ((BitmapDrawable) big.getDrawable()).getBitmap().getHeight());

		// finished-dish pictures
		int[] slots = { R.id.rl_dish_result_img1, R.id.rl_dish_result_img2, R.id.rl_dish_result_img3, R.id.rl_dish_result_img4 };
		for (int slot : slots) {
			a.findViewById(slot).performClick();
			pick(a, "big.jpg");
			// A filled slot stops taking clicks.
			assertFalse(a.findViewById(slot).isClickable());
		}
		assertEquals(4, DraftHolder.current.uploadImg_infos.size());

		a.findViewById(R.id.iv_dish_result_img2_del).performClick();
		// After the second picture is deleted, three remain and the fourth slot is free again.
		assertEquals(3, DraftHolder.current.uploadImg_infos.size());
		assertEquals(View.GONE, a.findViewById(R.id.iv_dish_result_img4_del).getVisibility());
		assertTrue(a.findViewById(R.id.rl_dish_result_img4).isClickable());
	}

	@Test
	public void saveDraftAndBackKeepTheForm() throws Exception {
		var a = start("红烧肉", 1);
		((EditText) a.findViewById(R.id.et_dish_desc)).setText("香");
		tap(a, "存草稿");
		TestSupport.idle(() -> false, 50);
		// Saving ends the screen at once and clears the holder.
		assertTrue(a.isFinishing());
		assertNull(DraftHolder.current);
		// The first broadcast tells the release flow to leave.
		assertEquals("com.caltarel.meishi.action.dish.release.out", shadowOf(a).getBroadcastIntents().get(0).getAction());
		// The draft is stored as Gson JSON in sp_draftbox under its time, t1.
		var saved = new Gson().fromJson(a.getSharedPreferences("sp_draftbox", 0).getString("t1", ""), SendResponseMode.class);
		assertEquals("红烧肉", saved.dish_name);
		assertEquals("香", saved.content);

		a = start("红烧肉", 1);
		((EditText) a.findViewById(R.id.et_dish_tips)).setText("小火");
		// Back finishes the screen but keeps the form in the holder, marked by isBackPressed.
		a.onBackPressed();
		assertTrue(a.isFinishing());
		assertEquals("小火", DraftHolder.current.tips);
		assertTrue(DraftHolder.current.isBackPressed);
	}

	@Test
	public void previewAndRelease() throws Exception {
		var a = start("红烧肉", 222);
		EditText desc = (EditText) a.findViewById(R.id.et_dish_desc);
		LinearLayout zhuliao = box(a, R.id.ll_dish_zhuliao_content);
		LinearLayout fuliao = box(a, R.id.ll_dish_fuliao_content);
		// findViewById returns the first step's description field.
		EditText stepDesc = (EditText) a.findViewById(R.id.et_step_desc);
		// Each case first fills every required field and then blanks one: the description, the
		// cover, the main ingredient, both side ingredients or the step text.
		Runnable[] gaps = { () -> desc.setText(""), () -> DraftHolder.current.bigpic = null,
				() -> names(zhuliao, ""), () -> names(fuliao, "", ""), () -> stepDesc.setText("") };
		SendImageInfo bigpic = new SendImageInfo();
		bigpic.locationUrl = picture("big.jpg", 800, 600);
		for (Runnable gap : gaps) {
			desc.setText("香");
			DraftHolder.current.bigpic = bigpic;
			names(zhuliao, "五花肉");
			names(fuliao, "冰糖", "生姜");
			stepDesc.setText("切块");
			gap.run();
			// Both the preview and the release button must refuse with the same toast.
			for (int button : new int[] { R.id.btn_pre_dish, R.id.tv_title_right }) {
				// Clears earlier toasts so a stale one cannot pass the check.
				ShadowToast.reset();
				a.findViewById(button).performClick();
				assertEquals("请完善信息", getTextOfLatestToast());
			}
		}
		// No case opened another screen or closed this one.
		assertNull(shadowOf(a).getNextStartedActivity());
		assertFalse(a.isFinishing());

		stepDesc.setText("切块");
		((EditText) a.findViewById(R.id.et_dish_tips)).setText("小火");
		tap(a, "预览");
		// The preview texts, joined with |, show the name, description, ingredients, numbered step
		// and tips.
		String shown = String.join("|", TestSupport.texts(open(a, DishReleasePreviewActivity.class)));
		assertTrue(shown, shown.contains("红烧肉|香|主料\n五花肉  500克") && shown.contains("1. 切块") && shown.contains("小火"));

		// The release is made by a signed-in user, whose credentials are sent as Basic
		// authorization.
		TestSupport.signIn("cook@example.com", "pw");
		// Kept so the same draft can be sent again after the server stops.
		var draft = DraftHolder.current;
		tap(a, "发布");
		// The screen closes at once, and the result arrives later as a toast.
		assertTrue(a.isFinishing());
		TestSupport.idleUntil(() -> "发布成功".equals(getTextOfLatestToast()));
		assertEquals("发布成功", getTextOfLatestToast());
		var sent = server.released.get(0);
		assertEquals("红烧肉", sent.get("dish_name"));
		assertTrue(sent.get("zhuliao").contains("五花肉") && sent.get("dishstep").contains("切块"));
		assertFalse(sent.get("bigpic").isEmpty());
		assertTrue(server.lastAuthorization.startsWith("Basic "));

		server.stop();
		// Sending through the application's release manager while the server is down ends in the
		// failure toast.
		UILApplication.getInstance().dishReleaseManager.startRelease(draft);
		TestSupport.idleUntil(() -> "发布失败，请稍后重试".equals(getTextOfLatestToast()));
		assertEquals("发布失败，请稍后重试", getTextOfLatestToast());
	}
}
