/*
 * The view's tag records the last uri asked for, so a late network response lands only if the view
 * still wants that image. Local files are decoded at once on the calling thread.
 */
package com.caltarel.meishi.util;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;
import com.caltarel.meishi.UILApplication;

/**
 * Shows the placeholder, then the image: a local path decoded with sampling, an http(s) URL fetched.
 */
public class ImageLoader {
	private final int placeholderRes;

	public ImageLoader(int placeholderRes) {
		this.placeholderRes = placeholderRes;
	}

	public void displayImage(final String uri, final ImageView view) {
		view.setImageResource(placeholderRes);
		view.setTag(uri);
		if (uri == null || uri.length() == 0) {
			return;
		}
		if (!uri.startsWith("http://") && !uri.startsWith("https://")) {
			Bitmap bitmap = ImageUtils.decodeBitmap(uri);
			if (bitmap != null) {
				view.setImageBitmap(bitmap);
			}
			return;
		}
		UILApplication.requestManager.queue.add(new ImageRequest(uri, new Response.Listener<Bitmap>() {
			@Override
			public void onResponse(Bitmap bitmap) {
				// A recycled row may show another image by now.
				if (uri.equals(view.getTag())) {
					view.setImageBitmap(bitmap);
				}
			}
		}, 0, 0, Bitmap.Config.RGB_565, null));
	}
}
