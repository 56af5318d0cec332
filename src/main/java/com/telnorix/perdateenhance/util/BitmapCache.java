/*
 * Caches decoded bitmaps by path string through soft references registered with one
 * ReferenceQueue, so the collector may reclaim them under memory pressure. getBitmap looks up the
 * entry and, if it is absent or its bitmap was reclaimed, decodes a downsampled copy with
 * loadBitmap and stores it. cleanQueue drains the queue before each insert and on clear, removing
 * map entries whose bitmaps are gone. One shared instance is reached through getInstance.
 */
package com.telnorix.perdateenhance.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.Hashtable;

/**
 * 图片缓存：以软引用缓存Bitmap，已被回收的条目通过ReferenceQueue清除
 * 
 */
public class BitmapCache {
	private Hashtable<String, CacheEntry> cache = new Hashtable<String, CacheEntry>();
	private ReferenceQueue<Bitmap> refQueue = new ReferenceQueue<Bitmap>();
	private static BitmapCache instance;

	private BitmapCache() {
	}

	public static BitmapCache getInstance() {
		if (instance == null) {
			instance = new BitmapCache();
		}
		return instance;
	}
	private void cacheBitmap(Bitmap bmp, String imageUri) {
		cleanQueue();
		CacheEntry entry=new CacheEntry(bmp, refQueue, imageUri);
		cache.put(imageUri, entry);
	}

	// 先从软引用缓存中取，没有就加载并缓存，最后用弱引用返回图片
	public Bitmap getBitmap(String imageUri, Context context) {
		
		Bitmap hardBitmap = null;

		if (cache.containsKey(imageUri)) {//用Key去取的时候，其实实际就找的是hashcode，所以如果字符串一样的话，取出来就是同一个
			CacheEntry entry = cache.get(imageUri);
			// get() returns null once the collector has reclaimed the bitmap, which sends control
			// to the reload below.
			hardBitmap = entry.get();
		}

		if (hardBitmap == null) {
			hardBitmap = loadBitmap(imageUri);
			// A failed decode is not cached, so the next call for the same path tries again.
			if (hardBitmap != null) {
				cacheBitmap(hardBitmap, imageUri);
			}
		}
		Bitmap softBitmap = new WeakReference<Bitmap>(hardBitmap).get();
		return softBitmap;
	}

	/**
	 * 移除已被回收的软引用条目
	 */
	private void cleanQueue() {
		CacheEntry entry = null;
		// Entries are enqueued only after their referent is cleared, so each polled entry's key
		// names a dead mapping.
		while ((entry = (CacheEntry) refQueue.poll()) != null) {
			//删除没用的对象
			cache.remove(entry.key);
		}
	}

	// 清理图片
	public void clear() {
		cleanQueue();
		cache.clear();
		System.gc();
		System.runFinalization();
	}

	/**
	 * Keeps the key beside the reference so cleanQueue can find the map entry to delete.
	 */
	private class CacheEntry extends SoftReference<Bitmap> {
		private String key = "0";
		public CacheEntry(Bitmap bitmap, ReferenceQueue<Bitmap> queue,
				String key) {
			super(bitmap, queue);
			this.key = key;
		}
	}

	/**
	 * 加载图片
	 * 
	 * @param path 图片文件路径
	 */
	public Bitmap loadBitmap(String path) {
		//进行像素采样，以大采小
		Bitmap bitmap = null;
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			//“true”也就是不占内存
			BitmapFactory.decodeFile(path, opts);
			opts.inJustDecodeBounds = false;
			final float minSideLength = 480f;
			final float maxSideLength = 800f;
			int i = opts.outWidth;
			int j = opts.outHeight;
			int k = 1;
			// Landscape images are scaled by width over 480 and portrait ones by height over 800,
			// truncated: 1920x1080 gives k = 4, 1080x1920 gives k = 2, and a square image keeps k
			// = 1.
			if ((i > j) && (i > minSideLength)) {
				k = (int) (opts.outWidth / minSideLength);
			} else if ((i < j) && (j > maxSideLength)) {
				k = (int) (opts.outHeight / maxSideLength);
			}
			opts.inSampleSize = k > 0 ? k : 1;

			opts.inPreferredConfig = Bitmap.Config.ARGB_8888;//每像素32位
			opts.inPurgeable = true;
			opts.inInputShareable = true;
			Bitmap bi = null;
			try {
				// An OutOfMemoryError leaves bi null, so loadBitmap returns null.
				bi = BitmapFactory.decodeFile(path, opts);

			} catch (OutOfMemoryError E) {
			}
			bitmap = new WeakReference<Bitmap>(bi).get();
		} catch (Exception e) {
		}
		return bitmap;
	}
}
