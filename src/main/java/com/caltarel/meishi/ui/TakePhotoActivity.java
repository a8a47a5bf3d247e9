/*
 * Camera relay. The capture starts only on first creation, not after a restore, so a recreated
 * screen waits for the pending result instead of opening the camera again. Whatever comes back is
 * passed to the caller unchanged.
 */
package com.caltarel.meishi.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

/** Hands the output Uri it was given to the device's camera and returns the camera's result. */
public class TakePhotoActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			capture.putExtra(MediaStore.EXTRA_OUTPUT, (Uri) getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT));
			startActivityForResult(capture, 1);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		setResult(resultCode, data);
		finish();
	}
}
