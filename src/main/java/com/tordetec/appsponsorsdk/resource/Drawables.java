/*
 * Loads each built-in popup image from the app's assets, named by its constant, as a bitmap
 * drawable.
 */
package com.tordetec.appsponsorsdk.resource;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * The popup's built-in images, kept in the app's assets under their lowercase names.
 */
public enum Drawables {
	FRAME_LANDSCAPE,
	FRAME_PORTRAIT,
	FRAME_SMALL_LANDSCAPE,
	FRAME_SMALL_PORTRAIT,
	CLOSE_BUTTON_SMALL;

	public BitmapDrawable decodeImage(Context context) {
		// Locale.US keeps the lowercase file name the same under every device locale.
		String fileName = name().toLowerCase(Locale.US) + ".png";
		try {
			InputStream is = context.getAssets().open(fileName);
			try {
				return new BitmapDrawable(context.getResources(), is);
			} finally {
				is.close();
			}
		} catch (IOException e) {
			// A missing asset becomes an unchecked exception.
			throw new IllegalStateException("Missing asset " + fileName, e);
		}
	}
}
