/*
 * Second page of the recipe-publishing flow: edits the draft object kept in the static
 * DraftHolder.current, or the copy restored from saved state, and writes the form back into that
 * same SendResponseMode. Ingredient rows, step views and result-image slots are built from the
 * draft. Edits round-trip through DishLiaoInputActivity, ImgSelectActivity, TakePhotoActivity and
 * CropImageActivity, and picTarget and pendingStepView record which slot a returned picture
 * belongs to. Publishing checks the form and hands the draft to the application's release manager,
 * while saving stores it as JSON in preferences. Both paths clear DraftHolder.current and
 * broadcast an action that finishes every page registered for it, this one included. Each step
 * view's id is kept equal to its position in stepContainer, and that id carries the step order.
 */
package com.caltarel.meishi.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltarel.meishi.AccountManager;
import com.caltarel.meishi.AppConstants;
import com.caltarel.meishi.R;
import com.caltarel.meishi.UILApplication;
import com.caltarel.meishi.analytics.Analytics;
import com.caltarel.meishi.codec.Base64Encoder;
import com.caltarel.meishi.draft.DraftHolder;
import com.caltarel.meishi.mode.DishStepInfo;
import com.caltarel.meishi.mode.FuliaoInfo;
import com.caltarel.meishi.mode.SendImageInfo;
import com.caltarel.meishi.mode.ZhuliaoInfo;
import com.caltarel.meishi.netresponse.RecipeRelateDataResult;
import com.caltarel.meishi.netresponse.SendResponseMode;
import com.caltarel.meishi.network.JsonResponseListener;
import com.caltarel.meishi.util.ApiParams;
import com.caltarel.meishi.utils.AppUtils;
import com.caltarel.meishi.utils.DensityUtils;
import com.caltarel.meishi.util.ImageUtils;
import com.caltarel.meishi.view.DishStepView;
import com.caltarel.meishi.view.LiaoInputRow;
import com.umeng.socialize.utils.e;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.message.BasicNameValuePair;

/**
 * 发布菜谱-- 第二页 .
 */
public class DishReleaseTwoActivity extends BaseActivity implements OnClickListener {

	/**  上传图片的操作类型*/
	private static final int PIC_MODE_STEP = 1; // 设定菜谱步骤图片
	/**
	 * These mode values are stored in picTarget when a picture slot is tapped. onActivityResult
	 * branches on that value to decide whether a returned picture goes to the pending step, to the
	 * cover through cropping, or onto the list of result images.
	 */
	private static final int PIC_MODE_BIG = 2; // 设定菜谱大图
	private static final int PIC_MODE_RESULT = 3; // 添加成菜图片

	/**
	 * Every Analytics call on this screen passes this name, including onPageStart in onResume and
	 * onPageEnd in onPause.
	 */
	static final String pageName = "DishReleaseEdit"; // 页面统计名称

	// 请求码
	/** 编辑主料*/
	static final int REQUEST_ZHULIAO_EDIT = 101;
	/** 添加主料*/
	static final int REQUEST_ZHULIAO_ADD = 102;
	/** 添加辅料*/
	static final int REQUEST_FULIAO_ADD = 103;
	/** 选择图片*/
	static final int REQUEST_PICK_IMAGE = 104;
	/** 拍照*/
	static final int REQUEST_CAMERA = 105;
	/** 裁剪*/
	static final int REQUEST_CROP = 106;

	/** 标题栏*/
	private TextView titleMiddle, titleRight;
	/** 主料添加按钮*/
	private RelativeLayout zhuliaoAddLayout;
	/** 主料编辑按钮*/
	private RelativeLayout zhuliaoAlterLayout;
	/** 辅料添加按钮*/
	private RelativeLayout fuliaoAddLayout;
	/** 辅料编辑按钮*/
	private RelativeLayout fuliaoAlterLayout;
	/** 步骤添加按钮*/
	private RelativeLayout stepAddLayout;
	/** 添加按钮上的文字*/
	private TextView stepAddText;
	/** 步骤编辑按钮*/
	private RelativeLayout stepAlterLayout;
	/** 存草稿*/
	private TextView saveDraftText;
	/** 菜名*/
	private TextView dishNameText;
	/** 步骤编辑文字*/
	private TextView stepAlterText;
	/**
	 * The text of these labels is also state. '编辑' means the section is in normal mode and '完成'
	 * means delete buttons are showing. The row listeners and the add buttons compare against this
	 * text rather than a boolean, so changing the label strings changes behaviour.
	 */
	private TextView fuliaoAlterText;
	private TextView zhuliaoAlterText;

	/** 发布的所有数据*/
	private SendResponseMode dishDraft;
	/** 推荐的菜谱辅助数据*/
	private RecipeRelateDataResult relateData;

	/**
	 * Set to this in onCreate and used as the Context inside anonymous listeners and dialogs.
	 */
	DishReleaseTwoActivity activity;

	/** 主料栏列表*/
	private LinearLayout zhuliaoContainer;
	/** 辅料栏列表*/
	private LinearLayout fuliaoContainer;
	/** 步骤列表*/
	private LinearLayout stepContainer;
	/** 大图*/
	private RelativeLayout bigPicLayout;
	private ImageView bigPicView;
	/**  简介*/
	private EditText descEdit;
	/** 小贴士*/
	private EditText tipsEdit;
	/** 主料区*/
	private LinearLayout zhuliaoSection;
	/** 辅料区*/
	private LinearLayout fuliaoSection;
	/** 步骤区*/
	private LinearLayout stepSection;

	private ListView zhuliaoList;
	private ListView fuliaoList;

	private EditText spareEditOne, spareEditTwo;

	/** 菜谱大图的最小宽度*/
	int minBigPicWidth = 400;

	List<LiaoInputRow> zhuliaoRowCache = new ArrayList<LiaoInputRow>();
	List<LiaoInputRow> fuliaoRowCache = new ArrayList<LiaoInputRow>();

	/** 成菜图片数量*/
	int uploadImageCount = 0;
	/**  最多的图片数量*/
	private final int maxResultImages = 4;
	/** 成菜图片*/
	List<ImageView> resultImageViews = new ArrayList<ImageView>();
	/**
	 * The three result-image lists are index-aligned: slot i uses resultLayouts.get(i),
	 * resultImageViews.get(i) and resultDeleteViews.get(i). findViews fills four entries in each,
	 * matching maxResultImages.
	 */
	List<RelativeLayout> resultLayouts = new ArrayList<RelativeLayout>();
	/** 删除成菜图片按钮*/
	List<ImageView> resultDeleteViews = new ArrayList<ImageView>();

	/** 最近操作项 */
	LiaoInputRow currentLiaoRow; // 主辅料
	/**
	 * Set by showDeleteStepDialog before the dialog shows. The dialog's positive handler is
	 * created once and reads this field, so it always deletes the step passed in most recently.
	 */
	DishStepView currentStep; // 步骤
	/** 删除步骤提示弹窗*/
	private AlertDialog.Builder deleteStepDialogBuilder;
	private AlertDialog deleteDialog;

	/**
	 * 选择图片弹框dialog
	 **/
	Dialog picDialog;
	/** 删除图片隐藏的部分*/
	private View deleteOptionView;

	/** 拍照获得的url*/
	private Uri cameraUri;

	/** 操作类型*/
	private int picTarget; // 记录删除,选择图片的操作类型
	/** 点击一个步骤后记录此步骤*/
	private DishStepView pendingStepView; // 点击一个步骤后点击删除图时用到

	/** 点击步骤区域的状态 默认打开*/
	private boolean stepsEditable = true; // 步骤默认打开

	/**
	 * Used only by the save-draft button, which serializes dishDraft to JSON and stores it in the
	 * 'sp_draftbox' preferences under dishDraft.time as the key.
	 */
	private Gson draftSerializer;
	private SharedPreferences draftPrefs;

	/** 删除按钮操作接口*/
	LiaoInputRow.LiaoActionListener zhuliaoRowListener = new LiaoInputRow.LiaoActionListener() {
		@Override
		public void onDeleteClick(View row) { // 删除
			// Deletion only proceeds while the label is not '编辑', i.e. after toggleZhuliaoEdit
			// switched it to '完成'. When just one row is left it is kept and a toast is shown
			// instead, so this path never empties the section.
			if (!"编辑".equals(zhuliaoAlterText.getText().toString())) { // 限制条件
				if (zhuliaoContainer.getChildCount() == 1) {
					Toast.makeText(activity, "做菜最少需要一种主料的哦", Toast.LENGTH_SHORT).show();
				} else {
					Analytics.onEvent(activity, pageName, "del_zhuliao_click");
					ViewGroup parent = (ViewGroup) row.getParent();
					parent.removeView(row);
					// After a removal, the row now at position 0 is marked as first, but only when
					// at least two rows remain.
					if (zhuliaoContainer.getChildCount() > 1) {
						((LiaoInputRow) zhuliaoContainer.getChildAt(0)).markAsFirst();
					}

					if (parent.getChildCount() == 0) {
						zhuliaoAlterLayout.performClick();
					}
				}
			}
		}

		@Override
		public void OnClick(View row) { // 根据点击的row获得名称和用量,弹窗编辑主料
			Analytics.onEvent(activity, pageName, "edit_zhuliao_click");
			// The tapped row is remembered so that the REQUEST_ZHULIAO_EDIT result can write the
			// returned name and quantity into it. The current values are passed through
			// AppUtils.nullToEmpty as initial input.
			currentLiaoRow = (LiaoInputRow) row;
			Intent intent = new Intent(activity, DishLiaoInputActivity.class);
			// The type extra is 1 for main ingredients; the secondary-ingredient listener and add
			// button send 2.
			intent.putExtra("type", 1);
			intent.putExtra("Name", AppUtils.nullToEmpty(currentLiaoRow.getLiaoName()));
			intent.putExtra("Quantity", AppUtils.nullToEmpty(currentLiaoRow.getLiaoQuantity()));
			startActivityForResult(intent, REQUEST_ZHULIAO_EDIT);
		}
	};
	
	/** 删除按钮操作接口*/	
	LiaoInputRow.LiaoActionListener fuliaoRowListener = new LiaoInputRow.LiaoActionListener() {
		
		@Override
		public void onDeleteClick(View row) {// 删除
			// Same rules as the main-ingredient delete: it only works in '完成' mode, and a single
			// remaining row cannot be removed.
			if (!"编辑".equals(fuliaoAlterText.getText().toString())) { // 限制条件
				if (fuliaoContainer.getChildCount() == 1) {
					Toast.makeText(activity, "做菜最少需要一辅料的哦", Toast.LENGTH_SHORT).show();
				} else {
					Analytics.onEvent(activity, pageName, "del_fuliao_click");
					ViewGroup parent = (ViewGroup) row.getParent();
					parent.removeView(row);
					// When the container ends up empty, the label is set back to '编辑' directly
					// rather than by calling toggleFuliaoEdit.
					if (parent.getChildCount() == 0) {
						fuliaoAlterText.setText("编辑");
					}

					if (fuliaoContainer.getChildCount() > 1) {
						((LiaoInputRow) fuliaoContainer.getChildAt(0)).markAsFirst();
					}
				}
			}
		}

		@Override
		public void OnClick(View v) { // 根据点击的row获得名称和用量,弹窗编辑辅料
			Analytics.onEvent(activity, pageName, "edit_fuliao_click");
			// Secondary rows also start REQUEST_ZHULIAO_EDIT. The result branch writes into
			// currentLiaoRow whichever section that row belongs to, so one request code serves
			// both sections.
			currentLiaoRow = (LiaoInputRow) v;
			Intent intent = new Intent(activity, DishLiaoInputActivity.class);
			intent.putExtra("type", 2);
			intent.putExtra("Name", AppUtils.nullToEmpty(currentLiaoRow.getLiaoName()));
			intent.putExtra("Quantity", AppUtils.nullToEmpty(currentLiaoRow.getLiaoQuantity()));
			startActivityForResult(intent, REQUEST_ZHULIAO_EDIT);
		}
		
	};

	/** 删除和选择图片的回调接口*/
	DishStepView.StepActionListener stepListener = new DishStepView.StepActionListener() {

		@Override
		public void onMoveUp(DishStepView step) { // 往上移动: 与上一个步骤交换id, 并移到新的位置
			// A step's id equals its index in stepContainer. Moving up swaps ids with the
			// neighbour at index-1 and re-inserts the view there. For example, step id 2 becomes 1
			// and the old step 1 becomes 2. The first step (id 0) does not move.
			int index = step.getId();
			if (index != 0) {
				int newIndex = index - 1;
				step.setId(newIndex);
				stepContainer.getChildAt(newIndex).setId(index);
				// The view must be removed before addView, because Android rejects adding a child
				// that still has a parent.
				stepContainer.removeView(step);
				stepContainer.addView(step, newIndex);
				Analytics.onEvent(activity, pageName, "step_up_click");
			}
		}

		@Override
		public void onMoveDown(DishStepView step) { // 往下移动: 除了最后一个, 与下一个步骤交换id, 并移到新的位置
			int index = step.getId();
			// The last step cannot move further down. Any other step swaps ids with the step at
			// index+1 and is re-inserted at that position.
			if (index < stepContainer.getChildCount() - 1) {
				int newIndex = index + 1;
				step.setId(newIndex);
				stepContainer.getChildAt(newIndex).setId(index);
				stepContainer.removeView(step);
				stepContainer.addView(step, newIndex);
				Analytics.onEvent(activity, pageName, "step_down_click");
			}
		}

		@Override
		public void onDelete(DishStepView step) { // 删除步骤
			Analytics.onEvent(activity, pageName, "step_del_click");
			showDeleteStepDialog(step);
		}

		@Override
		public void onAddPic(DishStepView step) { // 添加图片
			// pendingStepView and picTarget are read later in onActivityResult (through
			// setStepPic) and by the dialog's delete button, so both must be set before the dialog
			// is shown.
			pendingStepView = step;
			picTarget = PIC_MODE_STEP;
			Analytics.onEvent(activity, pageName, "step_add_pic_click");
			showPicSelectDialog();
		}
	};

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Form values are copied into dishDraft first, so the 'temp' bundle entry holds the
		// current edits. onCreate reads the same key back after the activity is recreated.
		super.onSaveInstanceState(outState);
		// 保存Form到草稿
		saveFormToDraft();

		outState.putSerializable("temp", dishDraft);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_release_dish_two);
		// 关闭滑动返回
		setSwipeBackEnable(false);

		activity = this;

		// The draft comes through the static DraftHolder.current, filled before this page starts.
		// A saved-state copy replaces it below and is written back to the holder, so code that
		// reads the holder sees the same object.
		dishDraft = DraftHolder.current;

		draftPrefs = this.getSharedPreferences("sp_draftbox", Context.MODE_PRIVATE);
		draftSerializer = new Gson();

		e.a("1111", "onCreate");
		if (savedInstanceState != null) {
			e.a("1111", "onRestoreInstanceState_onCreate");
			SendResponseMode backUp = (SendResponseMode) savedInstanceState.getSerializable("temp");
			// A backup replaces the draft only when it is non-null; otherwise the holder's object
			// is kept.
			if (backUp != null) {
				dishDraft = backUp;
				DraftHolder.current = dishDraft;
			}
		}

		// 发布的第二步
		dishDraft.step = 77;
		// Order matters here. Views must be found before listeners are bound and before
		// fillViewsFromDraft writes into them. The receiver is registered last and unregistered in
		// onDestroy.
		findViews();
		bindClickListeners();
		fillViewsFromDraft();
		registerReleaseReceiver();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	// 为部分view添加点击监听------------------------------------------------------------------------------------------------------------------
	private void bindClickListeners() {
		// Every control listed here goes to this activity's onClick switch, which tells them apart
		// by view id. The back arrow instead calls onBackPressed, so it copies the form into the
		// draft just as the system back key does.
		titleRight.setOnClickListener(this);
		saveDraftText.setOnClickListener(this);
		zhuliaoAddLayout.setOnClickListener(this);
		zhuliaoAlterLayout.setOnClickListener(this);
		fuliaoAddLayout.setOnClickListener(this);
		fuliaoAlterLayout.setOnClickListener(this);
		stepAddLayout.setOnClickListener(this);
		stepAlterLayout.setOnClickListener(this);
		findViewById(R.id.btn_pre_dish).setOnClickListener(this);
		findViewById(R.id.ll_title_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Analytics.onEvent(activity, pageName, "top_left_back");
				onBackPressed();
			}
		});
	}

	// 填充草稿数据到View --------------------------------------------------------------------------------------------------------------------
	private void fillViewsFromDraft() {
		// Rebuilds each section from dishDraft. Saved ingredient lists are added first.
		// Recommended data or default placeholders only fill a container that is still empty
		// afterwards.
		titleMiddle.setText("编辑菜谱");
		titleRight.setText("发布");

		// 简介
		if (dishDraft != null && !AppUtils.isEmpty(dishDraft.content)) {
			descEdit.setText(dishDraft.content);
		}

		if(dishDraft != null){
			dishNameText.setText(dishDraft.dish_name);
		}
		// 主料辅料--------------------------------
		if (dishDraft != null) {
			// 读取到草稿数据
			if (dishDraft.zhuliao != null && dishDraft.zhuliao.size() > 0) {
				addZhuliaoRows(dishDraft.zhuliao);
			}

			if (dishDraft.fuliao != null && dishDraft.fuliao.size() > 0) {
				addFuliaoRows(dishDraft.fuliao);
			}

			// 如果来源为222 直接请求推荐数据
			if (dishDraft.src == 222) {
				// 载入与此菜名相关的主料辅料
				loadRelateData(dishDraft.dish_name);
			} else {
				// Without recommended data, an empty section still gets one blank placeholder row
				// so there is something to tap.
				if (zhuliaoContainer.getChildCount() == 0) {
					addDefaultZhuliao();
				}

				if (fuliaoContainer.getChildCount() == 0) {
					addDefaultFuliao();
				}
			}
		} else {
			// 数据异常
			if (dishDraft == null) {
				Toast.makeText(activity, "数据出错", Toast.LENGTH_SHORT).show();
			}
		}

		// 步骤
		if (dishDraft != null && dishDraft.dishstep != null && dishDraft.dishstep.size() > 0) {
			// 草稿包含数据
			addStepViews(dishDraft.dishstep);
		} else {
			// 草稿无数据
			addDefaultStep();
		}

		// 小贴士
		if (!AppUtils.isEmpty(dishDraft.tips)) {
			// Tips are only written when non-empty, so the hint text stays visible for an empty
			// draft.
			tipsEdit.setText(dishDraft.tips);
		}

		// 图片成菜
		if (dishDraft.uploadImg_infos.size() > 0) {
			// 数据源的数量
			uploadImageCount = dishDraft.uploadImg_infos.size();
			// uploadImageCount mirrors the list size. removeResultImage uses it to find the last
			// filled slot, and the add paths increment it.
			refreshUploadImages();
		}

		if(dishDraft.bigpic != null){
			// loadBigPic validates a local file again and clears bigpic if it cannot be read or is
			// too narrow.
			loadBigPic();
		}
	}

	// 获取View对象---------------------------------------------------------------------------------------------------------------------------------------
	private void findViews() {
		// The cover layout gets its click listener here rather than in bindClickListeners; both
		// lead to onClick.
		bigPicLayout = (RelativeLayout) findViewById(R.id.rl_dish_big_pic);
		bigPicView = (ImageView) findViewById(R.id.iv_dish_big_pic);
		bigPicLayout.setOnClickListener(this);

		descEdit = (EditText) findViewById(R.id.et_dish_desc);

		titleMiddle = (TextView) findViewById(R.id.tv_title_middle);

		titleRight = (TextView) findViewById(R.id.tv_title_right);
		dishNameText = (TextView) findViewById(R.id.tv_dish_name);

		zhuliaoAlterText = (TextView) findViewById(R.id.tv_dish_zhuliao_alter);
		fuliaoAlterText = (TextView) findViewById(R.id.tv_dish_fuliao_alter);
		stepAlterText = (TextView) findViewById(R.id.tv_dish_step_alter);
		saveDraftText = (TextView) findViewById(R.id.tv_dish_save_box);

		zhuliaoSection = (LinearLayout) findViewById(R.id.layout_dish_zhuliao);
		fuliaoSection = (LinearLayout) findViewById(R.id.layout_dish_fuliao);
		stepSection = (LinearLayout) findViewById(R.id.layout_dish_step);

		stepContainer = (LinearLayout) findViewById(R.id.ll_dish_step_content);
		zhuliaoContainer = (LinearLayout) findViewById(R.id.ll_dish_zhuliao_content);
		fuliaoContainer = (LinearLayout) findViewById(R.id.ll_dish_fuliao_content);

		zhuliaoAddLayout = (RelativeLayout) findViewById(R.id.rl_dish_zhuliao_add);
		zhuliaoAlterLayout = (RelativeLayout) findViewById(R.id.rl_dish_zhuliao_alter);
		fuliaoAddLayout = (RelativeLayout) findViewById(R.id.rl_dish_fuliao_add);
		fuliaoAlterLayout = (RelativeLayout) findViewById(R.id.rl_dish_fuliao_alter);

		tipsEdit = (EditText) findViewById(R.id.et_dish_tips);

		stepAddLayout = (RelativeLayout) findViewById(R.id.rl_dish_step_add);
		stepAddText = (TextView) findViewById(R.id.tv_dish_step_add);
		stepAlterLayout = (RelativeLayout) findViewById(R.id.rl_dish_step_alter);
		LinearLayout resultImgLayout = (LinearLayout) findViewById(R.id.layout_dish_result_img);
		LinearLayout resultImgLayoutLine1 = (LinearLayout) findViewById(R.id.layout_dish_result_img_line1);
		LinearLayout resultImgLayoutLine2 = (LinearLayout) findViewById(R.id.layout_dish_result_img_line2);

		// 添加 4 个rl
		resultLayouts.add((RelativeLayout) findViewById(R.id.rl_dish_result_img1));
		resultLayouts.add((RelativeLayout) findViewById(R.id.rl_dish_result_img2));
		resultLayouts.add((RelativeLayout) findViewById(R.id.rl_dish_result_img3));
		resultLayouts.add((RelativeLayout) findViewById(R.id.rl_dish_result_img4));

		// Each result slot is a square whose side is half of displayWidth minus 30dp, so two fit
		// on each row. For example, with displayWidth 1080 and dipToPx returning 90, the side is
		// (1080-90)/2 = 495px.
		int width = (displayWidth - DensityUtils.dipToPx(this, 30)) / 2;

		resultImageViews.add((ImageView) findViewById(R.id.iv_dish_result_img1));
		resultImageViews.add((ImageView) findViewById(R.id.iv_dish_result_img2));
		resultImageViews.add((ImageView) findViewById(R.id.iv_dish_result_img3));
		resultImageViews.add((ImageView) findViewById(R.id.iv_dish_result_img4));
		resultDeleteViews.add((ImageView) findViewById(R.id.iv_dish_result_img1_del));
		resultDeleteViews.add((ImageView) findViewById(R.id.iv_dish_result_img2_del));
		resultDeleteViews.add((ImageView) findViewById(R.id.iv_dish_result_img3_del));
		resultDeleteViews.add((ImageView) findViewById(R.id.iv_dish_result_img4_del));

		for (int i = 0; i < resultLayouts.size(); i++) {
			resultLayouts.get(i).getLayoutParams().width = width;
			resultLayouts.get(i).getLayoutParams().height = width;
			resultLayouts.get(i).setOnClickListener(resultImageClickListener);

			resultImageViews.get(i).getLayoutParams().width = width;
			resultImageViews.get(i).getLayoutParams().height = width;

			// Only the first slot starts visible. refreshUploadImages reveals the next empty slot
			// as images are added.
			if (i > 0) {
				resultLayouts.get(i).setVisibility(View.GONE);
			}
		}

		// Delete icons start hidden and share resultImageClickListener with the slot layouts; the
		// listener tells them apart by view id.
		for (int i = 0; i < resultDeleteViews.size(); i++) {
			resultDeleteViews.get(i).setClickable(true);
			resultDeleteViews.get(i).setOnClickListener(resultImageClickListener);
			resultDeleteViews.get(i).setVisibility(View.GONE);
		}

		// Applies the initial tab styles from stepsEditable, which starts true, so the add tab is
		// highlighted.
		updateStepTabStyle();
	}

	// 添加默认步骤
	private void addDefaultStep() {

		// The loop runs once and adds a single empty step. Its id 0 is set after addView and must
		// match its position for the move and delete handlers.
		for (int i = 0; i < 1; i++) {
			// 添加一个空步骤
			DishStepView stepView = new DishStepView(this);
			stepView.setOnDishStepChangeListener(stepListener);
			stepContainer.addView(stepView);
			stepView.setId(i); // 区别步骤
		}
	}

	// 添加默认辅料
	private void addDefaultFuliao() {
		// Builds one blank placeholder row marked as first, with hint text and setInput(false).
		// Taps on it open DishLiaoInputActivity through fuliaoRowListener, and the first add
		// result fills it in place.
		for (int i = 0; i < 1; i++) {
			LiaoInputRow liaoRow = new LiaoInputRow(this);
			if (i == 0) {
				liaoRow.markAsFirst();
			}
			liaoRow.setHint("添加辅料", "添加用量");
			liaoRow.setInput(false);
			fuliaoContainer.addView(liaoRow);
			liaoRow.setOnClickEventListener(fuliaoRowListener);
		}
	}

	// 添加默认主料---------------------------------------------------------------------------------------------------------------------------------------
	private void addDefaultZhuliao() {
		// Same placeholder as the secondary section, wired to zhuliaoRowListener, so tapping it
		// opens the editor with type 1.
		for (int i = 0; i < 1; i++) {
			LiaoInputRow liaoRow = new LiaoInputRow(this);
			if (i == 0) {
				liaoRow.markAsFirst();
			}
			liaoRow.setHint("添加主料", "添加用量");
			liaoRow.setInput(false);
			zhuliaoContainer.addView(liaoRow);
			liaoRow.setOnClickEventListener(zhuliaoRowListener);
		}
	}

	// 收集布局上所有的主料
	public List<ZhuliaoInfo> collectZhuliao() {
		// Rows missing either a name or a quantity are skipped. The blank placeholder therefore
		// adds nothing, and the result may be empty, which the publish and preview checks reject.
		List<ZhuliaoInfo> info = new ArrayList<ZhuliaoInfo>();
		int count = zhuliaoContainer.getChildCount();
		for (int i = 0; i < count; i++) {
			LiaoInputRow ll = (LiaoInputRow) zhuliaoContainer.getChildAt(i);
			ZhuliaoInfo liaoTemp = new ZhuliaoInfo();
			if (!AppUtils.isEmpty(ll.getLiaoName()) && !AppUtils.isEmpty(ll.getLiaoQuantity())) {
				liaoTemp.zlsc = ll.getLiaoName();
				liaoTemp.zlyl = ll.getLiaoQuantity();
				info.add(liaoTemp);
			}
		}
		return info;
	}

	public List<FuliaoInfo> collectFuliao() {
		// Same filtering as collectZhuliao, writing flsc and flyl instead.
		List<FuliaoInfo> info = new ArrayList<FuliaoInfo>();
		int count = fuliaoContainer.getChildCount();
		for (int i = 0; i < count; i++) {
			LiaoInputRow ll = (LiaoInputRow) fuliaoContainer.getChildAt(i);
			FuliaoInfo liaoTemp = new FuliaoInfo();
			if (!AppUtils.isEmpty(ll.getLiaoName()) && !AppUtils.isEmpty(ll.getLiaoQuantity())) {
				liaoTemp.flsc = ll.getLiaoName();
				liaoTemp.flyl = ll.getLiaoQuantity();
				info.add(liaoTemp);
			}
		}
		return info;
	}

	// 收集菜谱所有步骤
	public List<DishStepInfo> collectSteps() {
		// Unlike the ingredient collectors, every step view is included, even empty ones. index
		// comes from the view id, which the move and delete handlers keep equal to the child
		// position. Publishing then rejects any step whose desc is empty.
		List<DishStepInfo> list = new ArrayList<DishStepInfo>();
		int size = stepContainer.getChildCount();
		for (int i = 0; i < size; i++) {
			DishStepInfo info = new DishStepInfo();
			DishStepView stepView = (DishStepView) stepContainer.getChildAt(i);
			info.desc = stepView.getDesc();
			info.index = stepView.getId();
			info.title = stepView.getTitle();
			info.img_info = stepView.getImgUrl();
			list.add(info);
		}
		return list;
	}

	// 接收选择图片的回调---------------------------------------------------------------------------------------------------------
	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 如果返回Ok 或者表示添加和保存相应的返回码
		if (resultCode == Activity.RESULT_OK || resultCode == 2 || resultCode == 100) {
			// RESULT_OK and the result codes 2 and 100 are all accepted for every request. Any
			// other result, including a cancel, is ignored completely.
			switch (requestCode) {
			case REQUEST_ZHULIAO_EDIT:
				// 将返回的名称和用量设置到当前项
				if (data != null) {
					// Applies to whichever row currentLiaoRow holds, main or secondary, since both
					// row listeners start this request.
					String name = data.getStringExtra("Name");
					String quantity = data.getStringExtra("Quantity");

					if (currentLiaoRow != null) {
						currentLiaoRow.setName(name);
						currentLiaoRow.setQuantity(quantity);
					}
				}
				break;

			case REQUEST_ZHULIAO_ADD:
				if (data != null) {
					String name = data.getStringExtra("Name");
					String quantity = data.getStringExtra("Quantity");

					// A result with both fields empty adds nothing. If the last row is an empty
					// placeholder, it is filled in place instead of appending, so the default
					// blank row is reused. Otherwise a new row is appended; it is not marked as
					// first.
					if (AppUtils.isEmpty(name) && AppUtils.isEmpty(quantity)) {
						return;
					} else {
						// 最后一项为空时直接填入
						if (zhuliaoContainer.getChildCount() > 0) {
							LiaoInputRow row = (LiaoInputRow) zhuliaoContainer.getChildAt(zhuliaoContainer
									.getChildCount() - 1);
							if (AppUtils.isEmpty(row.getLiaoName()) && AppUtils.isEmpty(row.getLiaoQuantity())) {
								row.setName(name);
								row.setQuantity(quantity);
								return;
							}
						}
						// 将主料添加到列表
						LiaoInputRow liaoRow = new LiaoInputRow(this);
						liaoRow.setName(name);
						liaoRow.setQuantity(quantity);
						liaoRow.setOnClickEventListener(zhuliaoRowListener);
						zhuliaoContainer.addView(liaoRow);
					}
				}
				break;

			case REQUEST_FULIAO_ADD:
				if (data != null) {
					String name = data.getStringExtra("Name");
					String quantity = data.getStringExtra("Quantity");

					// Same flow as the main-ingredient add, applied to fuliaoContainer with
					// fuliaoRowListener.
					if (AppUtils.isEmpty(name) && AppUtils.isEmpty(quantity)) {
						return;
					} else {
						// 最后一项为空时直接填入
						if (fuliaoContainer.getChildCount() > 0) {
							LiaoInputRow row = (LiaoInputRow) fuliaoContainer.getChildAt(fuliaoContainer
									.getChildCount() - 1);
							if (AppUtils.isEmpty(row.getLiaoName()) && AppUtils.isEmpty(row.getLiaoQuantity())) {
								row.setName(name);
								row.setQuantity(quantity);
								return;
							}
						}
						// 将辅料添加到列表
						LiaoInputRow liaoRow = new LiaoInputRow(this);
						liaoRow.setName(name);
						liaoRow.setQuantity(quantity);
						liaoRow.setOnClickEventListener(fuliaoRowListener);
						fuliaoContainer.addView(liaoRow);
					}
				}

				break;

			case REQUEST_PICK_IMAGE:
				// 选择图片的返回
				if (data != null) {
					// 获得本地图片路径
					List<String> paths = (List<String>) data.getSerializableExtra("fileInfo");
					if (paths != null && paths.size() > 0) {
						String path = paths.get(0);
						if (AppUtils.isEmpty(path)) {
							Toast.makeText(activity, "选择图片失败", Toast.LENGTH_SHORT).show();
						} else {
							BitmapFactory.Options options = null;
							switch (picTarget) {
							case PIC_MODE_STEP:
								//分步步骤的图片
								setStepPic(path);
								break;

							case PIC_MODE_BIG: 
								//设置大图
								options = new BitmapFactory.Options();
								options.inJustDecodeBounds = true;
								BitmapFactory.decodeFile(path, options);
								if (options.outWidth == 0 || options.outHeight == 0) {
									Toast.makeText(this, "读取图片失败", Toast.LENGTH_SHORT).show();
									break;
								}
								if (options.outWidth < minBigPicWidth) {
									Toast.makeText(this, "图片太小哦，亲", Toast.LENGTH_SHORT).show();
									break;
								}
								// 打开裁剪窗口, 裁剪完成后才换大图
								if (!AppUtils.isEmpty(path)) {
									// The cover changes only after CropImageActivity returns under
									// REQUEST_CROP, using a 328:440 crop aspect.
									Intent intent = new Intent(this, CropImageActivity.class);
									intent.putExtra("AspectRatioX", 328);
									intent.putExtra("AspectRatioY", 440);
									intent.putExtra("path", path);
									startActivityForResult(intent, REQUEST_CROP);
								} else {
									Toast.makeText(this, "选择图片失败", Toast.LENGTH_SHORT).show();
								}
								break;

							case PIC_MODE_RESULT:
								//添加成菜图片
								options = new BitmapFactory.Options();
								options.inJustDecodeBounds = true;
								BitmapFactory.decodeFile(path, options);
								if (options.outWidth == 0 || options.outHeight == 0) {
									Toast.makeText(this, "读取图片失败", Toast.LENGTH_SHORT).show();
								}
								if (options.outWidth < minBigPicWidth) {
									Toast.makeText(this, "图片太小哦，亲", Toast.LENGTH_SHORT).show();
									break;
								}
								if (!AppUtils.isEmpty(path)) {
									if (!path.startsWith("http")) {
										Bitmap bitmap = ImageUtils.decodeBitmap(path);
										if (bitmap == null) {
											Toast.makeText(this, "图片格式错误", Toast.LENGTH_SHORT).show();
											break;
										}
									}
									SendImageInfo info = new SendImageInfo();
									info.locationUrl = path;
									info.step_img_h = options.outHeight;
									info.step_img_w = options.outWidth;
									dishDraft.uploadImg_infos.add(info);
									uploadImageCount++;
									refreshUploadImages();
								} else {
									Toast.makeText(this, "选择图片失败", Toast.LENGTH_SHORT).show();
								}
								break;
							}
						}
					}
				}
				break;
			case REQUEST_CAMERA: {
				// 获得了本地图片路径
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
						&& cameraUri != null && !TextUtils.isEmpty(cameraUri.toString())) {
					// The camera path comes from cameraUri, set when the camera button was
					// pressed, with the file scheme prefix removed. Nothing happens unless
					// external storage is mounted and the file exists.
					String imgUrl = cameraUri.toString().replace("file://", "");

					File f = new File(imgUrl);
					if (f.exists()) {
						switch (picTarget) {
						case PIC_MODE_STEP:
							// 添加图片
							setStepPic(imgUrl);
							break;
						case PIC_MODE_BIG: {
							// 大图, 打开裁剪窗口, 裁剪完成后才换大图
							File file = new File(imgUrl);
							if (!file.exists()) {
								break;
							}
							Intent intent = new Intent(this, CropImageActivity.class);
							// Camera covers are cropped at 656:880, which is exactly twice 328:440
							// and so the same ratio as the album crop. Scale extras of the same
							// size are passed as well.
							intent.putExtra("scaleWidth", 656);
							intent.putExtra("scaleHeight", 880);
							intent.putExtra("AspectRatioX", 656);
							intent.putExtra("AspectRatioY", 880);
							intent.putExtra("path", imgUrl);
							startActivityForResult(intent, REQUEST_CROP);
						}
							break;
						case PIC_MODE_RESULT: {
							// 成菜
							SendImageInfo info = new SendImageInfo();
							info.locationUrl = imgUrl;
							// Camera result images are not measured; fixed dimensions are recorded
							// for them instead.
							info.step_img_h = 880; // 3 : 4
							info.step_img_w = 656;
							dishDraft.uploadImg_infos.add(info);
							uploadImageCount++;
							refreshUploadImages();
						}
							break;
						}
					}
				}
			}
				break;
			case REQUEST_CROP:
				// Only the cover uses cropping, so only PIC_MODE_BIG is handled here. The cropped
				// file path comes back in the 'img' extra.
				switch (picTarget) {
				case PIC_MODE_BIG:
					// 此页面的大图
					if (data != null) {
						String path = data.getStringExtra("img");
						if (!AppUtils.isEmpty(path)) {
							// A new SendImageInfo is created only when there is no cover yet. An
							// existing one keeps its object but has NetUrl cleared, so only the
							// new locationUrl describes the cover.
							if (dishDraft.bigpic == null) {
								dishDraft.bigpic = new SendImageInfo();
							}
							// from net
							else {
								dishDraft.bigpic.NetUrl = null;
							}
							dishDraft.bigpic.locationUrl = path;
							loadBigPic();
						}
					}
					break;
				}

				break;
			}
		}
	}

	/**
	 * Attaches the picture to the step that opened the dialog, then clears pendingStepView so the
	 * dialog's delete button no longer targets that step. picDialog already exists here, because
	 * the step's add request showed it.
	 */
	private void setStepPic(String path) {
		if (pendingStepView != null) {
			SendImageInfo info = new SendImageInfo();
			info.locationUrl = path;
			pendingStepView.setPic(info);
			pendingStepView = null;
			picDialog.dismiss();
		}
	}

	// 将数据源的图片刷新到界面,此方法在图片数据发生改变时调用--------------------------------------------------------------------------------------------------
	private void refreshUploadImages() {
		// For each stored image i, slot i displays it, stops being clickable and shows its delete
		// icon. Slot i+1 is revealed as the next add target unless i is 3, the last slot. For
		// example, two images leave slots 0 and 1 filled and slot 2 empty and visible.
		for (int i = 0; i < dishDraft.uploadImg_infos.size(); i++) {
			SendImageInfo info = dishDraft.uploadImg_infos.get(i);
			// 显示i+1个的RL
			if (i != 3) {
				resultLayouts.get(i + 1).setVisibility(View.VISIBLE);
				resultImageViews.get(i + 1).setVisibility(View.VISIBLE);
			}
			resultLayouts.get(i).setClickable(false);
			imageLoader.displayImage(info.locationUrl, resultImageViews.get(i));
			// 显示删除按钮
			resultDeleteViews.get(i).setVisibility(View.VISIBLE);
		}
	}

	// 加载大图---------------------------------------------------------------------------------------------------------------------------
	private void loadBigPic() {
		// Remote URLs (those starting with http) go straight to imageLoader. Local files are
		// measured first, then fully decoded with a sample size targeting 1000x1000 only to prove
		// they decode, and that bitmap is recycled at once. Any failure clears dishDraft.bigpic,
		// so publishing will then report missing information.
		if (dishDraft.bigpic != null && !AppUtils.isEmpty(dishDraft.bigpic.locationUrl)) {

			// 非网络加载
			if (!dishDraft.bigpic.locationUrl.startsWith("http")) {
				// 先获得大小 如果过大则抽样处理
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(dishDraft.bigpic.locationUrl, options);
				// 宽高判断
				if (options.outWidth == 0 || options.outHeight == 0) {
					Toast.makeText(this, "读取图片失败", Toast.LENGTH_SHORT).show();
					dishDraft.bigpic = null;
					return;
				}
				if (options.outWidth < minBigPicWidth) {
					Toast.makeText(this, "图片太小哦，亲", Toast.LENGTH_SHORT).show();
					dishDraft.bigpic = null;
					return;
				}

				options.inSampleSize = ImageUtils.calculateInSampleSize(options, 1000, 1000);
				options.inJustDecodeBounds = false;
				Bitmap bitmap = BitmapFactory.decodeFile(dishDraft.bigpic.locationUrl, options);

				// 解释失败
				if (bitmap == null) {
					dishDraft.bigpic = null;
					Toast.makeText(this, "解释图片失败", Toast.LENGTH_SHORT).show();
					return;
				}
				bitmap.recycle();
			}

			imageLoader.displayImage(dishDraft.bigpic.locationUrl, bigPicView);
		}
	}

	/**
	 * 步骤删除提示dialog
	 */
	public void showDeleteStepDialog(DishStepView step) {
		// The builder is created on first use and reused. Its positive handler reads currentStep,
		// which is updated on every call.
		if (step != null) {
			this.currentStep = step;
			if (this.deleteStepDialogBuilder == null) {
				this.deleteStepDialogBuilder = new AlertDialog.Builder(activity);
				this.deleteStepDialogBuilder.setTitle("提示");
				this.deleteStepDialogBuilder.setMessage("您确定要删除该步骤吗？");
				// 取消
				this.deleteStepDialogBuilder.setNegativeButton("取消", null);
				// 确定
				this.deleteStepDialogBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 删除步骤
						int index = currentStep.getId();
						int stepsCount = stepContainer.getChildCount();
						if (stepsCount != 1) { // 至少保留一个步骤
							for (int i = index; i < stepsCount; i++) {
								DishStepView temp = (DishStepView) stepContainer.getChildAt(i);
								temp.setId(temp.getId() - 1);
							}
							stepContainer.removeView(currentStep);
						} else {
							Toast.makeText(activity, "做菜可不能没有步骤的哦~亲", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
			this.deleteStepDialogBuilder.show();

		}
	}

	/**
	 * 根据点击的步骤编辑按钮状态, 修改步骤的样式
	 */
	private void updateStepTabStyle() {
		// 当前步骤为 编辑步骤
		if (!stepsEditable) {
			// 添加步骤
			stepAddLayout.setBackgroundResource(R.drawable.shape_1dp_round_f51_bg);
			// In edit mode (stepsEditable false) the alter tab gets the filled shape with white
			// text and the add tab is outlined; the else branch swaps the two styles.
			stepAddText.setTextColor(Color.parseColor("#ff4c39"));
			// 编辑步骤
			stepAlterLayout.setBackgroundResource(R.drawable.shape_dish_step_ok);
			stepAlterText.setTextColor(Color.parseColor("#ffffff"));
		} else {
			stepAddLayout.setBackgroundResource(R.drawable.shape_dish_step_ok);
			stepAddText.setTextColor(Color.parseColor("#ffffff"));

			stepAlterLayout.setBackgroundResource(R.drawable.shape_1dp_round_f51_bg);
			stepAlterText.setTextColor(Color.parseColor("#ff4c39"));
		}
	}

	//点击监听------------------------------------------------------------------------------------------------------------------
	@Override
	public void onClick(View v) {
		// Dispatches by view id; intent is shared by the branches that launch activities.
		Intent intent;
		switch (v.getId()) {
		case R.id.tv_title_right:
			// 完成
			Analytics.onEvent(activity, pageName, "next_click");

			// Publish checks, in order: the description, the cover image, at least one complete
			// main and one complete secondary ingredient, and at least one step, with every step's
			// desc non-empty. On the first failure the same toast is shown and the method returns,
			// but the fields collected so far are already written into the draft.
			dishDraft.content = descEdit.getText().toString();
			if (AppUtils.isEmpty(dishDraft.content)) {
				Toast.makeText(this, "请完善信息", Toast.LENGTH_SHORT).show();
				return;
			}
			// 大图
			if (dishDraft.bigpic == null || AppUtils.isEmpty(dishDraft.bigpic.locationUrl)) {
				Toast.makeText(this, "请完善信息", Toast.LENGTH_SHORT).show();
				return;
			}
			// 主料

			dishDraft.zhuliao = collectZhuliao();
			if (dishDraft.zhuliao.size() < 1) {
				Toast.makeText(activity, "请完善信息", Toast.LENGTH_SHORT).show();
				return;
			}

			// 辅料
			dishDraft.fuliao = collectFuliao();
			if (dishDraft.fuliao.size() < 1) {
				Toast.makeText(activity, "请完善信息", Toast.LENGTH_SHORT).show();
				return;
			}

			// 步骤
			dishDraft.dishstep = collectSteps();
			if (dishDraft.dishstep.size() < 1) {
				Toast.makeText(activity, "请完善信息", Toast.LENGTH_SHORT).show();
				return;
			} else {
				for (int i = 0; i < dishDraft.dishstep.size(); i++) {
					if (AppUtils.isEmpty(dishDraft.dishstep.get(i).desc)) {
						Toast.makeText(activity, "请完善信息", Toast.LENGTH_SHORT).show();
						return;
					}
				}
			}

			// 小贴士
			dishDraft.tips = tipsEdit.getText().toString();

			// 传入到UILApplication使用
			DraftHolder.current = null;
			// The draft holder is cleared before the draft goes to the release manager. The
			// broadcast then finishes every page registered for the action, including this one
			// through releaseReceiver.
			UILApplication.getInstance().dishReleaseManager.startRelease(dishDraft);
			sendBroadcast(new Intent("com.caltarel.meishi.action.dish.release.out"));
			finish();
			break;
		case R.id.rl_dish_big_pic:
			// 大图
			picTarget = PIC_MODE_BIG;
			showPicSelectDialog();
			break;

		case R.id.btn_pre_dish:

			// Preview runs the same checks as publish. It passes no extras and leaves
			// DraftHolder.current set, so the filled draft object stays shared.
			dishDraft.content = descEdit.getText().toString();
			if (AppUtils.isEmpty(dishDraft.content)) {
				Toast.makeText(this, "请完善信息", Toast.LENGTH_SHORT).show();
				return;
			}

			// 大图
			if (dishDraft.bigpic == null || AppUtils.isEmpty(dishDraft.bigpic.locationUrl)) {
				Toast.makeText(this, "请完善信息", Toast.LENGTH_SHORT).show();
				return;
			}

			// 主料
			dishDraft.zhuliao = collectZhuliao();
			if (dishDraft.zhuliao.size() < 1) {
				Toast.makeText(activity, "请完善信息", Toast.LENGTH_SHORT).show();
				return;
			}

			// 辅料
			dishDraft.fuliao = collectFuliao();
			if (dishDraft.fuliao.size() < 1) {
				Toast.makeText(activity, "请完善信息", Toast.LENGTH_SHORT).show();
				return;
			}

			// 步骤
			dishDraft.dishstep = collectSteps();
			if (dishDraft.dishstep.size() < 1) {
				Toast.makeText(activity, "请完善信息", Toast.LENGTH_SHORT).show();
				return;
			} else {
				for (int i = 0; i < dishDraft.dishstep.size(); i++) {
					if (AppUtils.isEmpty(dishDraft.dishstep.get(i).desc)) {
						Toast.makeText(activity, "请完善信息", Toast.LENGTH_SHORT).show();
						return;
					}
				}
			}

			// 小贴士
			dishDraft.tips = tipsEdit.getText().toString();

			// 预览菜谱
			intent = new Intent(this, DishReleasePreviewActivity.class);
			startActivity(intent);
			break;

		case R.id.rl_dish_zhuliao_add:
			// Adding is blocked while the section is in delete mode ('完成').
			if (!"完成".equals(zhuliaoAlterText.getText().toString())) { // 限制条件
				Analytics.onEvent(activity, pageName, "add_zhuliao_click");
				intent = new Intent(activity, DishLiaoInputActivity.class);
				intent.putExtra("type", 1);
				startActivityForResult(intent, REQUEST_ZHULIAO_ADD);
			}
			break;
		case R.id.rl_dish_zhuliao_alter:
			toggleZhuliaoEdit();
			break;

		case R.id.rl_dish_fuliao_add:
			if (!"完成".equals(fuliaoAlterText.getText().toString())) { // 限制条件
				Analytics.onEvent(activity, pageName, "add_fuliao_click");
				intent = new Intent(activity, DishLiaoInputActivity.class);
				intent.putExtra("type", 2);
				startActivityForResult(intent, REQUEST_FULIAO_ADD);
			}
			break;
		case R.id.rl_dish_fuliao_alter:
			toggleFuliaoEdit();
			break;
		case R.id.rl_dish_step_alter:
			// The label text decides the direction. '编辑步骤' puts the steps into edit mode
			// (stepsEditable false and setOpenAlter(true) on each step); any other text switches
			// them back.
			String oldText = stepAlterText.getText().toString();
			int count = stepContainer.getChildCount();
			if ("编辑步骤".equals(oldText)) {
				stepsEditable = false;
				stepAlterText.setText("完成");
				Analytics.onEvent(activity, pageName, "alter_ok_step_click");

				for (int i = 0; i < count; i++) {
					DishStepView ll = (DishStepView) stepContainer.getChildAt(i);
					ll.setOpenAlter(true);
				}

			} else {
				stepsEditable = true;
				Analytics.onEvent(activity, pageName, "alter_step_click");
				stepAlterText.setText("编辑步骤");
				for (int i = 0; i < count; i++) {
					DishStepView ll = (DishStepView) stepContainer.getChildAt(i);
					ll.setOpenAlter(false);
				}
			}
			updateStepTabStyle();
			break;
		case R.id.rl_dish_step_add:
			// New steps can only be added outside edit mode. The new view's id is the previous
			// child count, which is its position at the end.
			if (stepsEditable) {
				Analytics.onEvent(activity, pageName, "add_step_click");
				int size = stepContainer.getChildCount();
				// 添加步骤
				DishStepView stepView = new DishStepView(activity);
				stepView.setOnDishStepChangeListener(stepListener);
				stepContainer.addView(stepView);
				stepView.setId(size);
			}
			break;

		// 保存到本地草稿箱 并退出此页面
		case R.id.tv_dish_save_box:
			// 保存Form到草稿
			saveFormToDraft();

			Analytics.onEvent(activity, pageName, "save_box_click");
			Toast.makeText(activity, "已经保存到草稿箱！", Toast.LENGTH_SHORT).show();
			// The entry under dishDraft.time is removed and rewritten in the same edit, then
			// committed synchronously before the page finishes. Saving again with the same time
			// overwrites the earlier draft. No field checks are made, so incomplete drafts are
			// stored too.
			SharedPreferences.Editor editor = draftPrefs.edit();
			editor.remove(dishDraft.time);
			editor.putString(dishDraft.time, draftSerializer.toJson(dishDraft));
			editor.commit();

			DraftHolder.current = null;

			sendBroadcast(new Intent("com.caltarel.meishi.action.dish.release.out"));
			finish();

			break;

		}
	}

	// 加载这个菜的推荐数据的主料辅料 -> 编辑列表------------------------------------------------------------------------------------------------------------------
	private void loadRelateData(String dishName) {
		// Requests recommended ingredients for the dish name. Either callback closes the loading
		// indicator and fills only empty containers, falling back to default rows when the
		// response has no list or the request fails.
		showLoading();
		if (!AppUtils.isEmpty(dishName)) {
			List<BasicNameValuePair> nameValuePairs = ApiParams.getCommonParams();

			nameValuePairs.add(new BasicNameValuePair("recipe_title", dishName));

			// The user agent combines the app version name and deviceId.
			String userAgent = "model:android;Version:recipeapp" + AppUtils.getVersionName(this) + ";udid:" + deviceId;

			HashMap<String, String> headers = new HashMap<String, String>();
			// When a user is logged in, an HTTP Basic Authorization header is built from the email
			// and password joined by a colon, encoded as UTF-8 and then as Base64.
			if (AccountManager.getInstance().user != null) {
				try {
					String token = "";
					String email = AccountManager.getInstance().user.email;
					String pwd = AccountManager.getInstance().user.password;
					if (AccountManager.getInstance().user != null) {
						token = "Basic " + Base64Encoder.encode((email + ":" + pwd).getBytes("utf-8"));
						headers.put("Authorization", token);
					}

				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
			}

			// The response is parsed into RecipeRelateDataResult and given to onBaseResponse as an
			// Object.
			UILApplication.requestManager.request("https://api.recipes.example/v5/recipe_relate_data.php",
					RecipeRelateDataResult.class, userAgent, headers,
					nameValuePairs, new JsonResponseListener(this, "") {

						@Override
						public void onBaseResponse(Object o) {
							closeLoading();
							relateData = (RecipeRelateDataResult) o;
							if (relateData != null) {
								// 使用推荐
								if (relateData.zhuliao == null || relateData.zhuliao.size() <= 0) {
									// 默认
									if (zhuliaoContainer.getChildCount() == 0) {
										addDefaultZhuliao();
									}
								} else {
									if (zhuliaoContainer.getChildCount() == 0) {
										addZhuliaoRows(relateData.zhuliao);
									}
								}

								// 使用推荐
								if (relateData.fuliao == null || relateData.fuliao.size() <= 0) {
									if (fuliaoContainer.getChildCount() == 0) {
										addDefaultFuliao();
									}
								} else {
									if (fuliaoContainer.getChildCount() == 0) {
										addFuliaoRows(relateData.fuliao);
									}
								}
							}

						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							// On failure, each empty section still receives its default
							// placeholder row.
							closeLoading();
							if (zhuliaoContainer.getChildCount() == 0) {
								addDefaultZhuliao();
							}

							if (fuliaoContainer.getChildCount() == 0) {
								addDefaultFuliao();
							}
						}
					});

		}
	}

	// 保存Form到草稿
	protected void saveFormToDraft() {
		// 简介
		dishDraft.content = descEdit.getText().toString();

		// 小贴士
		dishDraft.tips = tipsEdit.getText().toString();

		// 主料
		dishDraft.zhuliao = collectZhuliao();

		// 辅料
		dishDraft.fuliao = collectFuliao();

		// 步骤
		dishDraft.dishstep = collectSteps();
	}

	/**
	 * Appends one row per saved ingredient in list order and marks only the first. Nothing is
	 * cleared beforehand; the shown callers use it at startup or on an empty container.
	 */
	protected void addZhuliaoRows(List<ZhuliaoInfo> zhuliao) {
		for (int i = 0; i < zhuliao.size(); i++) {
			ZhuliaoInfo info = zhuliao.get(i);
			LiaoInputRow liaoRow = new LiaoInputRow(this);
			if (i == 0) {
				liaoRow.markAsFirst();
			}
			liaoRow.setName(info.zlsc);
			liaoRow.setQuantity(info.zlyl);
			zhuliaoContainer.addView(liaoRow);
			liaoRow.setOnClickEventListener(zhuliaoRowListener);
		}
	}
	
	/**
	 * Same as addZhuliaoRows for secondary ingredients, wired to fuliaoRowListener.
	 */
	protected void addFuliaoRows(List<FuliaoInfo> fuliao) {
		for (int i = 0; i < fuliao.size(); i++) {
			FuliaoInfo info = fuliao.get(i);
			LiaoInputRow liaoRow = new LiaoInputRow(this);
			if (i == 0) {
				liaoRow.markAsFirst();
			}
			liaoRow.setName(info.flsc);
			liaoRow.setQuantity(info.flyl);
			fuliaoContainer.addView(liaoRow);
			liaoRow.setOnClickEventListener(fuliaoRowListener);
		}
	}

	// 用步骤数据 添加多个步骤
	private void addStepViews(List<DishStepInfo> steps) {
		// Rebuilds the steps in saved order and assigns ids 0..n-1 by position, not from the saved
		// index field. A picture is attached only when its locationUrl is non-empty.
		for (int i = 0; i < steps.size(); i++) {
			DishStepInfo info = steps.get(i);
			// 添加步骤
			DishStepView stepView = new DishStepView(this);
			stepView.setOnDishStepChangeListener(stepListener);
			if (info.img_info != null && !AppUtils.isEmpty(info.img_info.locationUrl)) {
				stepView.setPic(info.img_info);
			}
			if (!AppUtils.isEmpty(info.desc)) {
				stepView.setDesc(info.desc);
			}

			if (!AppUtils.isEmpty(info.title)) {
				stepView.setTitle(info.title);
			}

			stepContainer.addView(stepView);
			stepView.setId(i);
		}
	}

	// 返回按钮监听------------------------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public void onBackPressed() {
		// Copies the form into the shared draft and sets isBackPressed before the default back
		// handling finishes this page. The cover and result images already live in dishDraft, so
		// they are kept without being copied.
		if (dishDraft != null) {
			dishDraft.isBackPressed = true;
			dishDraft.tips = tipsEdit.getText().toString();
			dishDraft.zhuliao = collectZhuliao();
			dishDraft.fuliao = collectFuliao();
			dishDraft.dishstep = collectSteps();

			dishDraft.content = descEdit.getText().toString();

		}

		super.onBackPressed();
	}

	// 显示选择图片dialog-----------------------------------------------------------------------------------------------------------------
	private void showPicSelectDialog() {
		// The dialog is built on first use and reused afterwards, and each button dismisses it.
		// The delete option is made visible only for step pictures, just before every show.
		if (picDialog == null) {
			picDialog = new Dialog(this, R.style.dialog_translucent3);
			picDialog.setContentView(R.layout.dialog_dish_pic_select);
			picDialog.show();
			deleteOptionView = picDialog.findViewById(R.id.layout_delete);
			picDialog.findViewById(R.id.rl_root).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (picDialog != null && picDialog.isShowing())
						picDialog.dismiss();
				}
			});
			picDialog.findViewById(R.id.btn_cancel).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (picDialog.isShowing()) {
						Analytics.onEvent(DishReleaseTwoActivity.this, "ReleaseTopic", "img_cancel_click");
						picDialog.dismiss();
					}
				}
			});
			picDialog.findViewById(R.id.btn_album).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Analytics.onEvent(DishReleaseTwoActivity.this, pageName, "img_album_click");

					// 刷新图片
					Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					// A media-scan broadcast for the external storage root is sent before
					// ImgSelectActivity opens, limited to one picture.
					String path = Environment.getExternalStorageDirectory().getAbsolutePath();
					intent.setData(Uri.fromFile(new File(path)));
					sendBroadcast(intent);
					// 打开图片选择器
					Intent intent1 = new Intent(activity, ImgSelectActivity.class);
					intent1.putExtra("PicCount", 0);
					intent1.putExtra("MaxCount", 1);
					startActivityForResult(intent1, REQUEST_PICK_IMAGE);
					picDialog.dismiss();
					picDialog.dismiss();
				}
			});
			picDialog.findViewById(R.id.btn_camera).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Analytics.onEvent(DishReleaseTwoActivity.this, pageName, "img_camera_click");

					Intent intent = new Intent(DishReleaseTwoActivity.this, TakePhotoActivity.class);
					DateFormat df = new DateFormat();
					// The photo is named from the current date and time and stored under
					// AppConstants.PHOTO_DIR, which is created if missing. The URI is kept in
					// cameraUri because the REQUEST_CAMERA branch reads that file rather than the
					// returned intent.
					String name = df.format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA)) + ".jpg";
					File f = new File(AppConstants.PHOTO_DIR);
					if (!f.exists()) {
						f.mkdirs();
					}

					File saveFile = new File(f, name);
					cameraUri = Uri.parse("file://" + saveFile.getAbsolutePath());
					intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
					startActivityForResult(intent, REQUEST_CAMERA);
					picDialog.dismiss();
				}
			});
			picDialog.findViewById(R.id.btn_delete).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// 如果是删除步骤图片的操作
					if (pendingStepView != null) {
						// Only a pending step picture can be removed this way; for other targets
						// this option is hidden.
						pendingStepView.setPic(null);
					}
					Analytics.onEvent(DishReleaseTwoActivity.this, pageName, "img_del_click");
					picDialog.dismiss();
				}
			});
		}

		if (picTarget == PIC_MODE_STEP) {
			deleteOptionView.setVisibility(View.VISIBLE);
		} else {
			deleteOptionView.setVisibility(View.GONE);
		}
		picDialog.show();
	}

	/**
	 * @param uri
	 * @return 路径
	 * @description 兼容4.4以上获得照片
	 */
	private String resolveImagePath(Uri uri) {
		String path = null;

		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				path = PicturesActivity.PathUtils.getPath(activity, uri);
			} else {
				if (uri.getScheme().compareTo("content") == 0) {
					ContentResolver cr = this.getContentResolver();
					Cursor cursor = cr.query(uri, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null,
							null);

					if (cursor.moveToFirst()) {
						path = cursor.getString(0);
					}
				} else if (uri.getScheme().compareTo("file") == 0) {
					path = uri.toString();
					path = uri.toString().replace("file://", "");
					if (!path.startsWith("/mnt")) {
						path = "/mnt" + path;
					}
				}
			}

		} catch (Exception ex) {
		}

		return path;
	}

	// 开始编辑辅料----------------------------------------------------------------------------------------------------------------------
	public void toggleFuliaoEdit() {
		// Toggles delete mode from the label text. '编辑' shows every row's delete button, colours
		// the button and changes the label to '完成'; any other text hides the buttons and restores
		// '编辑'. An empty section only shows a toast.
		String alterText = fuliaoAlterText.getText().toString();
		int count = fuliaoContainer.getChildCount();
		if (count == 0) {
			Toast.makeText(activity, "请添加辅料哦,亲", Toast.LENGTH_SHORT).show();
		} else {
			if ("编辑".equals(alterText)) {
				fuliaoAlterText.setText("完成");
				Analytics.onEvent(activity, pageName, "alter_ok_fuliao_click");
				fuliaoAlterLayout.setBackgroundResource(R.drawable.shape_hot_bg_alter); // 改为红色按钮
				fuliaoAlterText.setTextColor(Color.WHITE);
				for (int i = 0; i < count; i++) {
					LiaoInputRow ll = (LiaoInputRow) fuliaoContainer.getChildAt(i);
					ll.setDeleteVisibility(View.VISIBLE);
				}
			} else {
				Analytics.onEvent(activity, pageName, "alter_fuliao_click");
				fuliaoAlterLayout.setBackgroundResource(R.drawable.shape_hot_bg); // 改为灰色按钮
				fuliaoAlterText.setTextColor(Color.parseColor("#999999"));
				fuliaoAlterText.setText("编辑");
				for (int i = 0; i < count; i++) {
					LiaoInputRow ll = (LiaoInputRow) fuliaoContainer.getChildAt(i);
					ll.setDeleteVisibility(View.GONE);
				}
			}
		}
	}

	// 开始编辑主料--------------------------------------------------------------------------------------------
	public void toggleZhuliaoEdit() {
		// Same toggle as toggleFuliaoEdit, except that an empty section is ignored without a
		// toast.
		String alterText = zhuliaoAlterText.getText().toString();
		int count = zhuliaoContainer.getChildCount();
		if (count != 0) {
			if ("编辑".equals(alterText)) {
				// 状态为编辑
				Analytics.onEvent(activity, pageName, "alter_ok_zhuliao_click");
				zhuliaoAlterLayout.setBackgroundResource(R.drawable.shape_hot_bg_alter); // 改为红色按钮
				zhuliaoAlterText.setTextColor(Color.WHITE);
				zhuliaoAlterText.setText("完成");
				for (int i = 0; i < count; i++) {
					LiaoInputRow ll = (LiaoInputRow) zhuliaoContainer.getChildAt(i);
					ll.setDeleteVisibility(View.VISIBLE);
				}

			} else {
				// 状态时完成
				Analytics.onEvent(activity, pageName, "alter_zhuliao_click");
				zhuliaoAlterLayout.setBackgroundResource(R.drawable.shape_hot_bg); // 改为灰色按钮
				zhuliaoAlterText.setTextColor(Color.parseColor("#999999"));
				zhuliaoAlterText.setText("编辑");
				for (int i = 0; i < count; i++) {
					LiaoInputRow ll = (LiaoInputRow) zhuliaoContainer.getChildAt(i);
					ll.setDeleteVisibility(View.GONE);
				}
			}
		}
	}

	// ---------------------------------------------------------------------------------------------------
	/**
	 * 删除成菜图片
	 */
	private void removeResultImage(int index) {

		// 首先将数据更新
		uploadImageCount--;

		// 隐藏最后一位
		resultDeleteViews.get(uploadImageCount).setVisibility(View.GONE);

		// uploadImageCount was already decremented, so it now indexes the last filled slot, whose
		// delete icon was hidden. Removing the entry and redrawing the remaining images into slots
		// 0..n-1 shifts later images left. For example, deleting index 0 of three images leaves
		// count 2: slots 0 and 1 are redrawn and slot 2 becomes the clickable add placeholder.
		dishDraft.uploadImg_infos.remove(index);

		for (int i = 0; i < dishDraft.uploadImg_infos.size(); i++) {
			imageLoader.displayImage(dishDraft.uploadImg_infos.get(i).locationUrl, resultImageViews.get(i));
		}

		// 替换位置item的图
		resultImageViews.get(uploadImageCount).setImageResource(R.drawable.rela_dish_upload_result);

		if (uploadImageCount < maxResultImages) {
			resultLayouts.get(uploadImageCount).setVisibility(View.VISIBLE);
			resultLayouts.get(uploadImageCount).setClickable(true);
		}

		// The slot after the new empty one is hidden, so only one empty add slot shows; with the
		// count at 3 there is no next slot to hide.
		if (uploadImageCount + 1 < maxResultImages) {
			resultLayouts.get(uploadImageCount + 1).setVisibility(View.GONE);
		}
	}

	/**
	 * 删除与选择成菜图片
	 */
	OnClickListener resultImageClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Any slot layout opens the picture dialog for a result image. Filled slots were made
			// non-clickable by refreshUploadImages, so only the empty slot reacts. Each delete
			// icon maps to its fixed slot index.
			switch (v.getId()) {
			case R.id.rl_dish_result_img1:
			case R.id.rl_dish_result_img2:
			case R.id.rl_dish_result_img3:
			case R.id.rl_dish_result_img4:
				//添加成菜图片
				Analytics.onEvent(activity, pageName, "addPic_result_click");
				picTarget = PIC_MODE_RESULT;
				showPicSelectDialog();
				break;
			case R.id.iv_dish_result_img1_del:
				Analytics.onEvent(activity, pageName, "result_del_click");
				removeResultImage(0);
				break;
			case R.id.iv_dish_result_img2_del:
				Analytics.onEvent(activity, pageName, "result_del_click");
				removeResultImage(1);
				break;
			case R.id.iv_dish_result_img3_del:
				Analytics.onEvent(activity, pageName, "result_del_click");
				removeResultImage(2);
				break;
			case R.id.iv_dish_result_img4_del:
				Analytics.onEvent(activity, pageName, "result_del_click");
				removeResultImage(3);
				break;
			}
		}
	};

	// ---------------------------------------------------------------------------------
	@Override
	protected void onResume() {
		e.a("1111", "onResume");
		// Page analytics bracket the visible period: onPageStart here and onPageEnd in onPause,
		// both with pageName.
		Analytics.onPageStart(pageName);
		Analytics.onEvent(this, pageName, "page_show");
		super.onResume();
		Analytics.onResume(this);
	}

	@Override
	protected void onPause() {
		Analytics.onPageEnd(pageName);
		super.onPause();
		Analytics.onPause(this);
	}

	// ---------------------------------------------------------------------------------
	public void registerReleaseReceiver() {
		// Publish and save-draft broadcast this same action. On receipt, this page clears
		// DraftHolder.current and finishes.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.caltarel.meishi.action.dish.release.out");
		registerReceiver(releaseReceiver, intentFilter);
	}

	BroadcastReceiver releaseReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			DraftHolder.current = null;
			finish();
		}
	};

	@Override
	protected void onDestroy() {
		// Pairs with registerReleaseReceiver called in onCreate.
		unregisterReceiver(releaseReceiver);
		super.onDestroy();
	}
}
