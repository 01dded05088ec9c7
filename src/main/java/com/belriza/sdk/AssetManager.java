/*
 * Downloads remote files into a cache directory, one file per key, and reports each result to an
 * optional listener. fetchItem starts one background task per call. The task reuses a cached file
 * younger than a day; otherwise it fetches the URL with the API client's HTTP client and writes
 * the body to the key's file. The listener is held weakly and called on the main thread with the
 * same FetchItem, whose reference lets the caller tie the result back to its own object.
 */
package com.belriza.sdk;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class AssetManager {

	public static class FetchItem {
		private String key;
		private String url;

		/**
		 * Set only when a download is written; it stays null when a fresh cached file is reused.
		 */
		private File path;

		/**
		 * The reference object is held until the download completes, so its result always has it.
		 * A weak reference keeps a pending download from holding the listener in memory; if it is
		 * collected, the result is not delivered.
		 */
		private Object reference;

		private WeakReference<FetchListener> listener;

		private boolean success;

		public FetchListener getListener() {
			if (this.listener == null) {
				return null;
			}

			return this.listener.get();
		}

		public String getUrl() {
			return this.url;
		}

		public String getKey() {
			return this.key;
		}

		public File getPath() {
			return this.path;
		}

		public Object getReference() {
			return this.reference;
		}

		public boolean isSuccess() {
			return this.success;
		}
	}

	public static interface FetchListener {
		public void onFetchComplete(boolean success, FetchItem fetchItem);
	}

	private static final String TAG = AssetManager.class.getSimpleName();

	/**
	 * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000, which fits in an int.
	 */
	private static final int ASSET_CACHE_PERIOD = 24 * 60 * 60 * 1000;

	private File mCachePath;

	/**
	 * Throws FileNotFoundException when the directory can't be created or isn't writable, so a
	 * constructed manager always has a writable cache path.
	 */
	public AssetManager(File cachePath) throws FileNotFoundException {
		mCachePath = cachePath;
		if (!mCachePath.exists()) {
			if (!mCachePath.mkdirs()) {
				throw new FileNotFoundException("Could not create cache path: " + cachePath);
			}
		}

		if (!mCachePath.canWrite()) {
			throw new FileNotFoundException("Cache path: " + cachePath + " is not writable");
		}
	}

	public void fetchStaticAssets() {
		for (StaticAsset item : StaticAsset.values()) {
			// No listener or reference is given, so these downloads only fill the cache.
			fetchItem(item.getAssetKey(), item.getRemoteURL());
		}
	}

	public void fetchItem(String key, String uri, Object reference, FetchListener listener) {
		FetchItem fetchItem = new FetchItem();
		fetchItem.key = key;
		fetchItem.url = uri;
		if (listener != null) {
			fetchItem.listener = new WeakReference<AssetManager.FetchListener>(listener);
		}

		fetchItem.reference = reference;

		FetchTask fetchTask = new FetchTask();
		fetchTask.execute(fetchItem);
	}

	public void fetchItem(String key, String uri) {
		fetchItem(key, uri, null, null);
	}

	public File getCachedFile(String key) {
		// The key is used directly as the file name, and any readable file counts, whatever its
		// age; freshness is checked only in FetchTask.
		File path = new File(mCachePath, key);
		if (path.canRead()) {
			return path;
		}

		return null;
	}

	public void cleanup(String key) {
		File cachedFile = getCachedFile(key);
		if (cachedFile == null) {
			return;
		}

		if (cachedFile.exists()) {
			// Deletion happens only when the process exits, so until then the file still reads as
			// cached.
			cachedFile.deleteOnExit();
		}
	}

	private class FetchTask extends AsyncTask<FetchItem, Void, FetchItem> {

		@Override
		protected FetchItem doInBackground(FetchItem... params) {
			if (params.length == 0) {
				return null;
			}

			FetchItem item = params[0];

			// Check whether we have a fresh file already
			File cachedFile = getCachedFile(item.getKey());
			if (cachedFile != null) {
				long age = System.currentTimeMillis() - cachedFile.lastModified();
				// Example: a file written 2 hours ago is reused without a request; one 25 hours
				// old is downloaded again.
				if (age < ASSET_CACHE_PERIOD) {
					item.success = true;
					return item;
				}
			}

			Log.v(TAG, "Fetching item: " + item.getKey());

			HttpClient client = VoxelSDK.getApiClient().getHttpClient();

			HttpGet request = new HttpGet();
			request.setURI(URI.create(item.getUrl()));

			// Starts false, so every early return below reports failure, including a request whose
			// exception left the response null.
			item.success = false;
			HttpResponse response = null;
			try {
				response = client.execute(request);
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			}

			if (response == null) {
				return item;
			}

			HttpEntity entity = response.getEntity();
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				// The body is consumed unread, which releases the connection.
				if (entity != null) {
					try {
						entity.consumeContent();
					} catch (IOException e) {
					}
				}
				return item;
			}

			if (entity == null) {
				return item;
			}

			try {
				item.path = new File(mCachePath, item.key);
				if (!item.path.exists()) {
					item.path.createNewFile();
				}

				InputStream is = entity.getContent();
				// The stream opens with append off, so an older copy under the same key is
				// overwritten from the start.
				FileOutputStream output = new FileOutputStream(item.path, false);

				int n;
				byte[] buffer = new byte[2048];
				while ((n = is.read(buffer)) >= 0) {
					output.write(buffer, 0, n);
				}

				is.close();
				output.close();

				// The modification time is set explicitly so the file's age counts from this
				// download.
				item.path.setLastModified(System.currentTimeMillis());

				item.success = true;
				Log.v(TAG, "Successfully fetched " + item.getKey());
			} catch (IllegalStateException | IOException e) {
				// A partly written file would pass as fresh, so it goes.
				item.path.delete();
			}

			return item;
		}

		@Override
		protected void onPostExecute(FetchItem result) {
			// fetchItem always passes exactly one item, so the result is not null here; a listener
			// that was garbage collected gets no callback.
			FetchListener listener = result.getListener();
			if (listener == null) {
				return;
			}

			listener.onFetchComplete(result.isSuccess(), result);
		}
	}
}
