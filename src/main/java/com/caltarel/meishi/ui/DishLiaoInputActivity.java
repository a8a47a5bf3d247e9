/*
 * Ingredient editor. The given Name and Quantity fill the two fields, and the confirm control
 * returns both, trimmed, with RESULT_OK. Leaving through the title bar's back control finishes
 * with no result data.
 */
package com.caltarel.meishi.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.caltarel.meishi.R;

/** Asks for an ingredient's name and amount (type 1 main, 2 other) and returns them as Name and Quantity. */
public class DishLiaoInputActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_liao_input);
		// Any type other than 1 gets the other-ingredient title.
		initTitleBar(getIntent().getIntExtra("type", 1) == 1 ? "主料" : "辅料");
		final EditText name = (EditText) findViewById(R.id.et_input_name);
		final EditText quantity = (EditText) findViewById(R.id.et_input_quantity);
		name.setText(getIntent().getStringExtra("Name"));
		quantity.setText(getIntent().getStringExtra("Quantity"));
		findViewById(R.id.tv_input_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra("Name", name.getText().toString().trim());
				data.putExtra("Quantity", quantity.getText().toString().trim());
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}
}
