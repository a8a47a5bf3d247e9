/*
 * The crop runs once in onCreate and its result is held in cropped until save writes it. A picture
 * that cannot be decoded ends the screen with a toast and no result. The title bar comes from
 * BaseActivity.initTitleBar, so leaving by its back control returns RESULT_CANCELED with no path.
 */
package com.caltarel.meishi.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.caltarel.meishi.AppConstants;
import com.caltarel.meishi.R;
import com.caltarel.meishi.util.ImageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Crops the picture at path to the largest centred part of ratio AspectRatioX:AspectRatioY, scaled to
 * scaleWidth x scaleHeight when given, shows it, and on 确定 saves it under PHOTO_DIR and returns it as img.
 */
public class CropImageActivity extends BaseActivity {
	private Bitmap cropped;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crop_image);
		initTitleBar("裁剪图片");
		Intent intent = getIntent();
		Bitmap source = ImageUtils.decodeBitmap(intent.getStringExtra("path"));
		if (source == null) {
			Toast.makeText(this, "读取图片失败", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		int ratioX = intent.getIntExtra("AspectRatioX", 1);
		int ratioY = intent.getIntExtra("AspectRatioY", 1);
		int width = source.getWidth();
		int height = source.getHeight();
		// Compares width:height with ratioX:ratioY by cross-multiplying, so no fractions are lost.
		// For a 1200x800 picture at 1:1, 1200*1 > 800*1, so the width shrinks to 800 and the crop
		// is 800x800.
		if (width * ratioY > height * ratioX) {
			width = height * ratioX / ratioY;
		} else {
			height = width * ratioY / ratioX;
		}
		// The offsets centre the crop: in the 1200x800 example x starts at (1200-800)/2 = 200 and
		// y at 0.
		cropped = Bitmap.createBitmap(source, (source.getWidth() - width) / 2, (source.getHeight() - height) / 2, width,
				height);
		int scaleWidth = intent.getIntExtra("scaleWidth", 0);
		int scaleHeight = intent.getIntExtra("scaleHeight", 0);
		// Both sizes must be positive; with either one missing the crop keeps its own size. A
		// scale size of a different ratio stretches the crop to fit it.
		if (scaleWidth > 0 && scaleHeight > 0) {
			cropped = Bitmap.createScaledBitmap(cropped, scaleWidth, scaleHeight, true);
		}
		((ImageView) findViewById(R.id.iv_crop)).setImageBitmap(cropped);
		findViewById(R.id.tv_crop_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
	}

	private void save() {
		File dir = new File(AppConstants.PHOTO_DIR);
		dir.mkdirs();
		// The millisecond stamp gives each save its own file name.
		File file = new File(dir, "crop_" + System.currentTimeMillis() + ".jpg");
		try {
			FileOutputStream out = new FileOutputStream(file);
			cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (IOException e) {
			Toast.makeText(this, "保存图片失败", Toast.LENGTH_SHORT).show();
			return;
		}
		setResult(RESULT_OK, new Intent().putExtra("img", file.getAbsolutePath()));
		finish();
	}
}
