/*
 * Loads remote images into one process-wide memory cache. loadImage queues a download on a shared
 * three-thread pool and caches any decoded bitmap. It then posts the callback to the main thread,
 * where the url's entry is removed from this instance's task map. loadImage, cancelTasks and
 * getTaskCollection share that map, and this class changes it only while holding its lock. Callers
 * can check getBitmapCache first to skip downloading a url that is already cached.
 */
package com.evretix.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 图片下载: 内存缓存(LruCache) + 后台线程下载, 下载完成后在主线程回调
 */
public class ImageDownLoader {
	/** 所有实例共用的内存缓存, 占最大内存的1/8 */
	private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
			(int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			// Entries are sized in bytes, so the limit is a byte budget: a 256 MB heap gives a 32
			// MB cache.
			return value.getByteCount();
		}
	};
	/**
	 * Shared by every loader instance, so at most three downloads run at once and the rest wait in
	 * the queue.
	 */
	private static final ExecutorService pool = Executors.newFixedThreadPool(3);
	private final Handler handler = new Handler(Looper.getMainLooper());
	/** 正在下载的任务, 以url为键 */
	private final Map<String, Future<?>> tasks = new HashMap<String, Future<?>>();

	public ImageDownLoader(Context context) {
	}

	public interface AsyncImageLoaderListener {
		void onImageLoader(Bitmap bitmap);
	}

	/**
	 * Returns null when the url was never loaded or its bitmap has since been evicted.
	 */
	public Bitmap getBitmapCache(String url) {
		return cache.get(url);
	}

	/**
	 * Returns the live map rather than a copy; this class itself reads and writes it only while
	 * holding its lock.
	 */
	public Map<String, Future<?>> getTaskCollection() {
		return tasks;
	}

	/**
	 * 后台下载url的图片, 存入缓存后在主线程回调(失败时回调null)
	 */
	public void loadImage(final String url, final AsyncImageLoaderListener listener) {
		synchronized (tasks) {
			// The Future is stored while the lock is held, and the callback's removal takes the
			// same lock, so the removal can't run before the insertion.
			tasks.put(url, pool.submit(new Runnable() {
				@Override
				public void run() {
					final Bitmap bitmap = download(url);
					// Failed downloads aren't cached, so a later loadImage for the same url tries
					// again.
					if (bitmap != null) {
						cache.put(url, bitmap);
					}
					// The callback always runs through the main-thread handler, even on failure,
					// and then receives null.
					handler.post(new Runnable() {
						@Override
						public void run() {
							synchronized (tasks) {
								tasks.remove(url);
							}
							listener.onImageLoader(bitmap);
						}
					});
				}
			}));
		}
	}

	/**
	 * 取消正在下载的任务
	 */
	public void cancelTasks() {
		synchronized (tasks) {
			for (Future<?> f : tasks.values()) {
				// cancel(true) interrupts downloads that are running; a task that has already
				// posted its callback still delivers it.
				f.cancel(true);
			}
			tasks.clear();
		}
	}

	private static Bitmap download(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Connect and read each get 10 s; a timeout lands in the catch below and yields null.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			try {
				// decodeStream returns null for data it can't decode, and the caller treats that
				// like a failed download.
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null) {
				// Disconnecting in finally frees the connection on every path, including the early
				// return on a non-200 status.
				conn.disconnect();
			}
		}
	}
}
