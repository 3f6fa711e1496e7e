/*
 * Shows thumbnails for file rows without blocking the UI thread. loadBitmap serves a bitmap from a
 * soft-reference cache keyed by path, or shows the given icon and queues the path for one
 * background LoaderThread. The thread decodes a thumbnail, caches it and posts it to the main
 * looper if the view still carries that path. The cache map is shared by the caller and the
 * worker. releaseBitmapCache recycles every cached bitmap except the default icon.
 */
package com.ixvodor.unzip.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.ixvodor.unzip.entity.Constant;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

// 异步加载图片
public final class AsynImageLoader {
	// bitmap的内存缓存, shared with the loader thread
	private Map<String, SoftReference<Bitmap>> imageCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
	/**
	 * Created on the first cache miss with that miss as its first task; later misses are queued on
	 * the same thread.
	 */
	private LoaderThread thread;
	/**
	 * Overwritten by every loadBitmap call; the worker uses the latest value as the fallback
	 * result.
	 */
	private Bitmap defaultBitmap;

	public AsynImageLoader() {
	}

	/*
	 * 为文件获取bitmap，如果内存中没有就进入线程获取
	 */
	public void loadBitmap(ImageView imageView, Bitmap icon) {
		defaultBitmap = icon;
		// The tag must hold the path; the worker later compares it by reference to this same
		// String object.
		String imagePath = (String) imageView.getTag();

		// 首先查询bitmap内存缓存
		if (imageCache.containsKey(imagePath)) {
			SoftReference<Bitmap> softReference = imageCache.get(imagePath);
			Bitmap bitmap = softReference.get();
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
				return;
			} else {
				if (Constant.D)
					Log.e("eee", "AsynImageLoader: cache bitmap is null");
				// The soft reference was cleared by the collector, so the entry is dropped and the
				// path is reloaded below.
				imageCache.remove(imagePath);
			}

		}
		// 内存没有就设置默认图片
		imageView.setImageBitmap(icon);
		if (thread == null) {
			thread = new LoaderThread(imageView, imagePath);
			thread.start();
		} else {
			thread.load(imageView, imagePath);
		}

	}

	public void releaseBitmapCache() {
		if (imageCache != null) {
			// Iterating a synchronizedMap needs this manual lock on the map, or the worker's put
			// could race the loop.
			synchronized (imageCache) {
				for (Map.Entry<String, SoftReference<Bitmap>> entry : imageCache
						.entrySet()) {
					Bitmap b = entry.getValue().get();
					// The default icon is cached for files with no thumbnail, and stays in use.
					if (b != null && b != defaultBitmap)
						b.recycle();
				}
				imageCache.clear();
			}
		}
	}

	/*
	 * 通过文件路径生成缩略图，失败或文件过大时返回默认图片
	 */
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.FROYO)
	private Bitmap getBitmap(String imagePath) {
		Bitmap thumbBitmap = null;
		// The whole path is lowercased, so "/a/CLIP.MP4" matches "mp4".
		String ext = imagePath.toLowerCase();
		if (ext.endsWith("mp4") || ext.endsWith("3gp") || ext.endsWith("avi")
				|| ext.endsWith("mov") || ext.endsWith("wmv") || ext.endsWith("rmvb")
				|| ext.endsWith("flv")) {
			thumbBitmap = ThumbnailUtils.createVideoThumbnail(imagePath, 3);
			if (thumbBitmap == null) {
				thumbBitmap = defaultBitmap;
			}
		} else {
			File file = new File(imagePath);
			// 1024 * 1024 * 2 = 2,097,152 bytes; larger images get the default icon and are never
			// decoded.
			if (file.length() > 1024 * 1024 * 2) {
				thumbBitmap = defaultBitmap;
			} else {
				Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
				// Scales to 30x30 and recycles the full decoded bitmap; a failed decode gives null
				// and falls back to the default icon.
				thumbBitmap = ThumbnailUtils.extractThumbnail(
						bitmap, 30, 30,
						ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
				if (thumbBitmap == null) {
					thumbBitmap = defaultBitmap;
				}

			}
		}
		return thumbBitmap;
	}

	/*
	 * 多线程获取bitmap
	 */
	private class LoaderThread extends Thread {
		// 任务表
		LinkedHashMap<String, ImageView> mTaskMap = new LinkedHashMap<String, ImageView>();
		/**
		 * Set by run() just before it waits, so load() knows a notify is needed.
		 */
		private boolean mIsWait;

		public LoaderThread(ImageView imageView, String imagePath) {
			super();
			mTaskMap.put(imagePath, imageView);
		}

		public void load(ImageView imageView, String imagePath) {
			// The task table and the wait flag are shared with run(), under this lock.
			synchronized (this) {
				mTaskMap.remove(imageView);
				// Re-putting a path that is already queued keeps its place in the LinkedHashMap's
				// insertion order.
				mTaskMap.put(imagePath, imageView);
				if (mIsWait) {
					notify();
				}
			}
		}

		@Override
		public void run() {
			while (mTaskMap.size() > 0) {
				mIsWait = false;
				final String path;
				final ImageView imageView;
				synchronized (this) {
					// Takes the oldest queued entry, so tasks run first in, first out.
					path = mTaskMap.keySet().iterator().next();
					imageView = mTaskMap.remove(path);
				}
				// 过滤无效
				if (imageView.getTag() == path) {
					// Reached only while the view's tag is still this String object; views that
					// were given a new path are skipped.
					final Bitmap bitmap = getBitmap(path);
					// Cached even when the result is the default icon.
					imageCache.put(path, new SoftReference<Bitmap>(bitmap));
					// Checked again because decoding can be slow and the view may have been given
					// another path meanwhile.
					if (path == imageView.getTag()) {
						// setImageBitmap has to run on the main thread.
						Handler handler = new Handler(Looper.getMainLooper());
						handler.post(new Runnable() {

							@Override
							public void run() {
								imageView.setImageBitmap(bitmap);
							}
						});
					}
				}

				synchronized (this) {
					// Waits only when the queue is empty; after notify the while condition sees
					// the new task and the loop goes on.
					if (mTaskMap.isEmpty()) {

						try {
							// 任务表为空，就wait
							mIsWait = true;
							wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

					}
				}
			}
		}
	}
}
