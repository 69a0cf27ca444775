// Small replacement for the maker's own graphics library: downloads bitmaps in the background,
// keeps them in a folder of their own under the cache folder and in memory, and hands them over
// on the main thread. Part of stubs/.
package es.projectfarm.android.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;

public class BitmapDownloadManager {
	public interface BitmapConsumer {
		/** Called on the main thread with the requested URL; bitmap is null when it could not be had. */
		void onBitmapAvailable(URL url, Bitmap bitmap);
	}

	public interface OnBitmapCacheDirCleanListener {
		void onBitmapCacheDirCleanFinished(int filesDeleted);
	}

	private static final int TIMEOUT_MILLIS = 15000;
	private static BitmapDownloadManager instance;

	private final Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/** Decoded bitmaps by URL text; the system may drop them when memory runs low. */
	private final Map<String, SoftReference<Bitmap>> memoryCache = new HashMap<String, SoftReference<Bitmap>>();
	private volatile File cacheDir;

	private BitmapDownloadManager() {
	}

	public static synchronized BitmapDownloadManager getInstance() {
		if (instance == null) {
			instance = new BitmapDownloadManager();
		}
		return instance;
	}

	/** Bitmaps are kept in a folder of their own inside dir, so other files there are never touched. */
	public void setCacheDir(File dir) {
		cacheDir = new File(dir, "bitmaps");
	}

	/**
	 * With useCache, a bitmap held in memory is handed over at once (before this returns when
	 * called on the main thread), and one in the cache folder is read from there; else it is
	 * downloaded again.
	 */
	public void requestBitmap(final URL url, final boolean useCache, final BitmapConsumer consumer) {
		final String key = url.toString();
		Bitmap cached = useCache ? fromMemory(key) : null;
		if (cached != null) {
			deliver(url, cached, consumer);
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = load(url, key, useCache);
				if (bitmap != null) {
					synchronized (memoryCache) {
						memoryCache.put(key, new SoftReference<Bitmap>(bitmap));
					}
				}
				deliver(url, bitmap, consumer);
			}
		});
	}

	/**
	 * Deletes, in the background, the cached files last written before time (ms since 1970), and
	 * reports how many on the main thread.
	 */
	public void clearCacheDirFilesModifiedBefore(final long time, final OnBitmapCacheDirCleanListener listener) {
		final File dir = cacheDir;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				int deleted = 0;
				File[] files = dir != null ? dir.listFiles() : null;
				if (files != null) {
					for (File file : files) {
						if (file.isFile() && file.lastModified() < time && file.delete()) {
							deleted++;
						}
					}
				}
				final int count = deleted;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (listener != null) {
							listener.onBitmapCacheDirCleanFinished(count);
						}
					}
				});
			}
		});
	}

	/** Forgets the memory entries whose bitmaps the system has dropped. */
	public void discardUnusedCacheKeys() {
		synchronized (memoryCache) {
			Iterator<SoftReference<Bitmap>> entries = memoryCache.values().iterator();
			while (entries.hasNext()) {
				if (entries.next().get() == null) {
					entries.remove();
				}
			}
		}
	}

	private Bitmap fromMemory(String key) {
		synchronized (memoryCache) {
			SoftReference<Bitmap> reference = memoryCache.get(key);
			return reference != null ? reference.get() : null;
		}
	}

	private void deliver(final URL url, final Bitmap bitmap, final BitmapConsumer consumer) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			consumer.onBitmapAvailable(url, bitmap);
			return;
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				consumer.onBitmapAvailable(url, bitmap);
			}
		});
	}

	/**
	 * Reads the cached file, or downloads it into the cache folder (into memory when there is
	 * none); null on any failure.
	 */
	private Bitmap load(URL url, String key, boolean useCache) {
		File dir = cacheDir;
		File file = dir != null
				? new File(dir, UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString()) : null;
		if (useCache && file != null && file.isFile()) {
			Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
			if (bitmap != null) {
				return bitmap;
			}
		}
		try {
			URLConnection connection = url.openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			if (connection instanceof HttpURLConnection
					&& ((HttpURLConnection) connection).getResponseCode() != HttpURLConnection.HTTP_OK) {
				((HttpURLConnection) connection).disconnect();
				return null;
			}
			InputStream in = connection.getInputStream();
			try {
				if (file == null || !(dir.isDirectory() || dir.mkdirs())) {
					return BitmapFactory.decodeStream(in);
				}
				// Written under a temporary name first, so a reader never sees half a file.
				File part = File.createTempFile("download", ".part", dir);
				OutputStream out = new FileOutputStream(part);
				try {
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) != -1;) {
						out.write(buffer, 0, n);
					}
				} finally {
					out.close();
				}
				Bitmap bitmap = BitmapFactory.decodeFile(part.getPath());
				if (bitmap == null || !part.renameTo(file)) {
					part.delete();
				}
				return bitmap;
			} finally {
				in.close();
			}
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}
}
