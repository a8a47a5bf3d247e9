/*
 * Reads the draft from the static DraftHolder.current, so that field must be set before this
 * screen starts. Nothing is passed through the intent and nothing is written back.
 */
package com.caltarel.meishi.ui;

import android.os.Bundle;
import android.widget.TextView;

import com.caltarel.meishi.R;
import com.caltarel.meishi.draft.DraftHolder;
import com.caltarel.meishi.mode.DishStepInfo;
import com.caltarel.meishi.mode.FuliaoInfo;
import com.caltarel.meishi.mode.ZhuliaoInfo;
import com.caltarel.meishi.netresponse.SendResponseMode;

/** Shows the draft being released as it will read: name, description, ingredients, steps and tips. */
public class DishReleasePreviewActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dish_preview);
		initTitleBar("预览");
		SendResponseMode draft = DraftHolder.current;
		((TextView) findViewById(R.id.tv_preview_name)).setText(draft.dish_name);
		((TextView) findViewById(R.id.tv_preview_desc)).setText(draft.content);
		// Main and other ingredients share one text block. Each section has a heading, and each
		// ingredient sits on its own line as name, two spaces, then amount.
		StringBuilder liao = new StringBuilder("主料");
		for (ZhuliaoInfo info : draft.zhuliao) {
			liao.append('\n').append(info.zlsc).append("  ").append(info.zlyl);
		}
		liao.append("\n辅料");
		for (FuliaoInfo info : draft.fuliao) {
			liao.append('\n').append(info.flsc).append("  ").append(info.flyl);
		}
		((TextView) findViewById(R.id.tv_preview_liao)).setText(liao);
		StringBuilder steps = new StringBuilder();
		for (int i = 0; i < draft.dishstep.size(); i++) {
			DishStepInfo step = draft.dishstep.get(i);
			// Steps are numbered from 1. An empty title leaves only the description: a step with
			// title "" and desc "Boil" reads "1. Boil".
			steps.append(i + 1).append(". ").append(step.title.length() > 0 ? step.title + "：" : "").append(step.desc).append('\n');
		}
		((TextView) findViewById(R.id.tv_preview_steps)).setText(steps);
		((TextView) findViewById(R.id.tv_preview_tips)).setText("小贴士：" + draft.tips);
	}
}
