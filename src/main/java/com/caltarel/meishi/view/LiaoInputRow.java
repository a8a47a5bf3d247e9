/*
 * An ingredient row that inflates its layout into itself. setOnClickEventListener wires both the
 * whole-row click and the delete control to one LiaoActionListener and passes this row to it. With
 * setInput(false) the fields take no touches, so taps fall through to the row and reach OnClick,
 * where a screen can open its own editor.
 */
package com.caltarel.meishi.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.caltarel.meishi.R;

/** An ingredient row: name and amount, typed in place or through the row's click, with a delete control. */
public class LiaoInputRow extends LinearLayout {

	public interface LiaoActionListener {
		void onDeleteClick(View row);

		void OnClick(View row);
	}

	private final EditText nameEdit;
	private final EditText quantityEdit;
	private final View deleteView;

	public LiaoInputRow(Context context) {
		super(context);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.view_liao_row, this);
		nameEdit = (EditText) findViewById(R.id.et_liao_name);
		quantityEdit = (EditText) findViewById(R.id.et_liao_quantity);
		deleteView = findViewById(R.id.tv_liao_delete);
	}

	/** The first row of a list has no divider above it. */
	public void markAsFirst() {
		findViewById(R.id.v_liao_divider).setVisibility(View.GONE);
	}

	public void setName(String name) {
		nameEdit.setText(name);
	}

	public void setQuantity(String quantity) {
		quantityEdit.setText(quantity);
	}

	public void setHint(String nameHint, String quantityHint) {
		nameEdit.setHint(nameHint);
		quantityEdit.setHint(quantityHint);
	}

	/** Whether the fields take typing; when not, a tap on them is the row's click. */
	public void setInput(boolean input) {
		// A disabled but clickable view still swallows touches, so clickable and long-clickable
		// are cleared as well and the tap reaches the row.
		for (EditText edit : new EditText[] { nameEdit, quantityEdit }) {
			edit.setEnabled(input);
			edit.setClickable(input);
			edit.setLongClickable(input);
		}
	}

	public String getLiaoName() {
		return nameEdit.getText().toString();
	}

	public String getLiaoQuantity() {
		return quantityEdit.getText().toString();
	}

	/**
	 * Takes a View visibility constant, such as View.GONE to hide the delete control.
	 */
	public void setDeleteVisibility(int visibility) {
		deleteView.setVisibility(visibility);
	}

	/**
	 * Replaces any earlier row click listener. The listener receives this row, not the child that
	 * was tapped.
	 */
	public void setOnClickEventListener(final LiaoActionListener listener) {
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.OnClick(LiaoInputRow.this);
			}
		});
		deleteView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onDeleteClick(LiaoInputRow.this);
			}
		});
	}
}
