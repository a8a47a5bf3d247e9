/*
 * Text helpers: readAsset loads a whole asset into a string in the given charset, and
 * formatSpeechText collapses whitespace.
 */
package com.caltarel.meishi.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {

	public static String readAsset(Context context, String name, String charset) {
		try {
			InputStream in = context.getAssets().open(name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toString(charset);
		} catch (IOException e) {
			// Any IOException, a missing asset included, is rethrown unchecked, so callers never
			// get null.
			throw new IllegalStateException(e);
		}
	}

	/** The text as the synthesizer gets it: empty for none, line breaks and runs of spaces as one space. */
	public static String formatSpeechText(String text) {
		return text == null ? "" : text.replaceAll("\\s+", " ").trim();
	}
}
