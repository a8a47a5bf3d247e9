/*
 * Inflates its layout into itself and sends the four control clicks to one StepActionListener,
 * which does any reordering or removing; the view never moves or removes itself. Title and
 * description are read live from the EditTexts, while the picture is the SendImageInfo last given
 * to setPic.
 */
package com.caltarel.meishi.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.caltarel.meishi.R;
import com.caltarel.meishi.mode.SendImageInfo;
import com.caltarel.meishi.util.ImageLoader;

/** One step of a recipe: picture, title and description, with the controls to move, delete and picture it. */
public class DishStepView extends LinearLayout implements View.OnClickListener {

	public interface StepActionListener {
		void onMoveUp(DishStepView step);

		void onMoveDown(DishStepView step);

		void onDelete(DishStepView step);

		void onAddPic(DishStepView step);
	}

	private final ImageView picView;
	private final EditText titleEdit;
	private final EditText descEdit;
	private final View alterBar;
	private SendImageInfo pic;
	/**
	 * Must be set before any control is clicked, since onClick calls it directly.
	 */
	private StepActionListener listener;

	public DishStepView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.view_dish_step, this);
		picView = (ImageView) findViewById(R.id.iv_step_pic);
		titleEdit = (EditText) findViewById(R.id.et_step_title);
		descEdit = (EditText) findViewById(R.id.et_step_desc);
		alterBar = findViewById(R.id.ll_step_alter);
		// One click handler serves all four controls; onClick tells them apart by id.
		for (int id : new int[] { R.id.tv_step_up, R.id.tv_step_down, R.id.tv_step_delete, R.id.tv_step_pic }) {
			findViewById(id).setOnClickListener(this);
		}
	}

	public void setOnDishStepChangeListener(StepActionListener listener) {
		this.listener = listener;
	}

	/** Shows the picture; null takes it away. */
	public void setPic(SendImageInfo info) {
		pic = info;
		// A new loader is made on each call. Null shows only the upload placeholder, and
		// locationUrl may be a local path or an http(s) URL.
		new ImageLoader(R.drawable.rela_dish_upload_result).displayImage(info == null ? null : info.locationUrl, picView);
	}

	/**
	 * Returns the SendImageInfo last set, or null.
	 */
	public SendImageInfo getImgUrl() {
		return pic;
	}

	public void setTitle(String title) {
		titleEdit.setText(title);
	}

	public String getTitle() {
		return titleEdit.getText().toString();
	}

	public void setDesc(String desc) {
		descEdit.setText(desc);
	}

	public String getDesc() {
		return descEdit.getText().toString();
	}

	/** Shows or hides the move, delete and picture controls. */
	public void setOpenAlter(boolean open) {
		alterBar.setVisibility(open ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tv_step_up) {
			listener.onMoveUp(this);
		} else if (v.getId() == R.id.tv_step_down) {
			listener.onMoveDown(this);
		} else if (v.getId() == R.id.tv_step_delete) {
			listener.onDelete(this);
		} else {
			listener.onAddPic(this);
		}
	}
}
