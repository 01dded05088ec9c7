package com.tordetec.appsponsorsdk;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.tordetec.appsponsorsdk.utils.IOUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one image in the background and hands it back, Base64-encoded, under its URL. An empty
 * URL or a failed download gives an empty value, so the ad can still be shown without it.
 */
public class ImageCacheTask extends AsyncTask<String, Void, String> {

	private static final String TAG = "ImageCacheTask";

	public static interface ImageCacheTaskCallback {
		public void onTaskDone(String key, String value);
	}

	private ImageCacheTaskCallback callback;
	private String url = "";

	public ImageCacheTask(ImageCacheTaskCallback callback) {
		this.callback = callback;
	}

	@Override
	protected String doInBackground(String... urls) {
		url = urls[0];
		if (url == null || url.length() == 0) {
			return "";
		}
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return "";
				}
				byte[] image = IOUtils.toByteArray(connection.getInputStream());
				return Base64.encodeToString(image, Base64.NO_WRAP);
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			Log.w(TAG, "Could not cache image " + url + ": " + e.getMessage());
			return "";
		}
	}

	@Override
	protected void onPostExecute(String value) {
		callback.onTaskDone(url, value);
	}
}
