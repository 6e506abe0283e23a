/*
 * Shows a remote image in an ImageView, using a bitmap cache shared by the whole process and keyed
 * by the lower-cased URL. On a cache miss it shows the pentogonal0 drawable and starts a
 * DownloadTask, unless that URL's retry deadline is still in the future. The task fetches and
 * decodes the image in the background. Back on the UI thread it stores the image in the cache,
 * clears the deadline, sets the view and calls the adapter's notifyDataSetChanged.
 */
package tools.taxi.indigo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.widget.ImageView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

public class AsyncImageLoader {
	/** Tag for the logger */
	String tag = "DownloadImageLib";
	/**
	 * Shared by every loader and task. Keys are lower-cased, so URLs that differ only in case
	 * share one entry. Only non-null bitmaps are ever put here.
	 */
	static Map<String, Bitmap> bitmapCache = new ConcurrentHashMap<String, Bitmap>();
	/**
	 * Holds, per lower-cased URL, an elapsedRealtime deadline before which no new download starts.
	 * It is set when a download starts and removed only on success. For example, a start at 100000
	 * ms blocks retries until 115000 ms.
	 */
	static Map<String, Long> timeCache = new ConcurrentHashMap<String, Long>();

	/**
	 * All the work happens in the constructor. A null image view, or a null or empty URL, makes it
	 * return without touching anything.
	 */
	AsyncImageLoader(ImageView imageView, String URL, Navigator2 adapt) {
		if (imageView == null)
			return;
		if (URL == null)
			return;
		if ("".equals(URL))
			return;
		if (bitmapCache.containsKey(URL.toLowerCase())) {
			imageView.setImageBitmap(bitmapCache.get(URL.toLowerCase()));
		} else {
			imageView.setImageResource(R.drawable.pentogonal0);
			// Если время ожидания еще не истекло, попыток достучатся больше не предпринимаем.
			if (!timeCache.containsKey(URL.toLowerCase()) || timeCache.containsKey(URL.toLowerCase())
					&& timeCache.get(URL.toLowerCase()) < SystemClock.elapsedRealtime()) {
				// Попытка снова дозапросить ресурс не ранее чем через 15 секунд
				timeCache.put(URL.toLowerCase(), SystemClock.elapsedRealtime() + 15 * 1000);
				// The task gets the URL with its original case, so the request uses it as given
				// while cache keys use the lower-cased form.
				new DownloadTask(imageView, adapt).execute(URL);
			}
		}
	}

	private class DownloadTask extends AsyncTask<String, Void, Bitmap> {
		ImageView imageView;
		Navigator2 adapter;
		/**
		 * Set in doInBackground and read afterwards in onPostExecute to find the cache key.
		 */
		String url = "";

		@Override
		protected void onPostExecute(Bitmap incomeBitmap) {
			super.onPostExecute(incomeBitmap);
			// A failed download leaves the retry deadline in timeCache, so the URL is not
			// requested again for 15 seconds.
			if (incomeBitmap == null) {
				imageView.setImageResource(R.drawable.pentogonal0);
				adapter.notifyDataSetChanged();
			} else {

				// An older bitmap under the same key is removed and recycled before the new one is
				// stored. An exception from this is only printed.
				if (bitmapCache.containsKey(url.toLowerCase()))
					try {
						bitmapCache.remove(url.toLowerCase()).recycle();
					} catch (Exception e) {
						e.printStackTrace();
					}
				bitmapCache.put(url.toLowerCase(), incomeBitmap);
				if (timeCache.containsKey(url.toLowerCase()))
					timeCache.remove(url.toLowerCase());
				imageView.setImageBitmap(incomeBitmap);
				adapter.notifyDataSetChanged();
			}
		}

		public DownloadTask(ImageView imageView, Navigator2 adapt) {
			this.imageView = imageView;
			this.adapter = adapt;
		}

		protected Bitmap doInBackground(String... param) {
			url = param[0];
			Bitmap incomeBitmap = null;
			try {
				URL mUrl = new URL(url);

				HttpURLConnection conn = (HttpURLConnection) mUrl.openConnection();
				// Redirects are followed for this connection only. A 301/302 that cannot be
				// followed (another protocol) is decoded as is, and decodeStream returns null.
				conn.setInstanceFollowRedirects(true);
				conn.setConnectTimeout(5 * 1000);
				conn.setReadTimeout(5 * 1000);
				conn.setRequestMethod("GET");

				conn.setRequestProperty("User-Agent",
						"Mozilla/5.0 (Windows; U; Windows NT 6.0; en-US; rv:1.9.1.2) Gecko/20090729 Firefox/3.5.2 (.NET CLR 3.5.30729)");
				int response = conn.getResponseCode();
				// Only a 200, 301 or 302 response is decoded. Any other code returns null and
				// takes the failure path in onPostExecute.
				if (response == HttpURLConnection.HTTP_OK || response == HttpURLConnection.HTTP_MOVED_TEMP
						|| response == HttpURLConnection.HTTP_MOVED_PERM)
				{
					if ("gzip".equalsIgnoreCase(conn.getHeaderField("Content-Encoding"))) {
						GZIPInputStream gin = new GZIPInputStream(conn.getInputStream());
						incomeBitmap = BitmapFactory.decodeStream(gin);
					} else
						incomeBitmap = BitmapFactory.decodeStream(conn.getInputStream());
				}
				conn.disconnect();

			} catch (Exception e) {
				// Any failure, including a timeout after 5 seconds, yields a null bitmap.
				e.printStackTrace();
			}
			return incomeBitmap;
		}

	}
}
