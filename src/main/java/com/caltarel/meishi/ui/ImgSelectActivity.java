/*
 * Image picker. onCreate walks external storage once, collecting image files into images, sorts
 * them by modification time, then shows them in a grid. Each tap adds or removes a path in picked,
 * up to maxCount, and every change refreshes both the title count and the grid so that highlights
 * match the picks. The confirm control returns picked as a string ArrayList; the back control
 * returns nothing.
 */
package com.caltarel.meishi.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.caltarel.meishi.R;
import com.caltarel.meishi.adapter.ItemsAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the pictures on external storage, newest first, and returns the picked ones' paths as fileInfo;
 * MaxCount less PicCount (those already picked) may be picked.
 */
public class ImgSelectActivity extends BaseActivity {
	/**
	 * Filled once by findImages and only read afterwards; the adapter and the click handler both
	 * index it by grid position.
	 */
	private final List<File> images = new ArrayList<File>();
	/**
	 * Absolute paths in tap order. A path is held at most once, since a second tap removes it.
	 */
	private final ArrayList<String> picked = new ArrayList<String>();
	private int maxCount;
	private TextView titleText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_img_select);
		// The room left: with MaxCount 9 and PicCount 3 the user may pick 6. A result of zero or
		// less blocks every new pick with the toast.
		maxCount = getIntent().getIntExtra("MaxCount", 1) - getIntent().getIntExtra("PicCount", 0);
		// The null title is replaced at once by showCount, which writes the running count into the
		// same view.
		initTitleBar(null);
		titleText = (TextView) findViewById(R.id.tv_title_middle);
		findImages(Environment.getExternalStorageDirectory());
		Collections.sort(images, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				// Comparing b before a puts the newest file first.
				return Long.valueOf(b.lastModified()).compareTo(a.lastModified());
			}
		});
		final GridView grid = (GridView) findViewById(R.id.gv_images);
		grid.setEmptyView(findViewById(R.id.tv_images_none));
		final ItemsAdapter<File> adapter = new ItemsAdapter<File>(images) {
			@Override
			public View getView(int position, View view, ViewGroup parent) {
				if (view == null) {
					view = getLayoutInflater().inflate(R.layout.item_img_select, parent, false);
				}
				File file = images.get(position);
				imageLoader.displayImage(file.getAbsolutePath(), (ImageView) view.findViewById(R.id.iv_image));
				((TextView) view.findViewById(R.id.tv_image_name)).setText(file.getName());
				// Rows are recycled, so the background is set on every bind, not only for picked
				// images; otherwise an old highlight would stay on a reused row.
				view.setBackgroundColor(picked.contains(file.getAbsolutePath()) ? Color.parseColor("#FF4C39") : Color.TRANSPARENT);
				return view;
			}
		};
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String path = images.get(position).getAbsolutePath();
				// A tap on an image already picked removes it even when the limit is reached.
				if (picked.contains(path)) {
					picked.remove(path);
				} else if (picked.size() < maxCount) {
					picked.add(path);
				} else {
					Toast.makeText(ImgSelectActivity.this, "最多只能选择" + maxCount + "张图片", Toast.LENGTH_SHORT).show();
				}
				showCount();
				adapter.notifyDataSetChanged();
			}
		});
		showCount();
		findViewById(R.id.tv_images_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK, new Intent().putExtra("fileInfo", picked));
				finish();
			}
		});
	}

	private void showCount() {
		titleText.setText("选择图片 " + picked.size() + "/" + maxCount);
	}

	/** Every jpg and png file under dir, hidden folders left out. */
	private void findImages(File dir) {
		File[] files = dir.listFiles();
		// listFiles gives null for folders that cannot be read, and that ends this branch of the
		// walk.
		if (files == null) {
			return;
		}
		for (File file : files) {
			String name = file.getName().toLowerCase();
			// Folders whose names start with a dot are not entered. The match is on the lowercased
			// name, so .JPG and .Png files count too.
			if (file.isDirectory() && !name.startsWith(".")) {
				findImages(file);
			} else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
				images.add(file);
			}
		}
	}
}
