package com.brilazo.common.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * In-memory bitmap cache keyed by string. Values are held through soft references, so the VM may
 * reclaim a bitmap under memory pressure; such entries read as misses.
 */
public class ImageCache {
	private static final String TAG = "ImageCache";

	// Default memory cache size
	private static final int DEFAULT_MEM_CACHE_SIZE = 1024 * 1024 * 5; // 5MB

	// Default disk cache size
	private static final int DEFAULT_DISK_CACHE_SIZE = 1024 * 1024 * 5; // 5MB

	// Compression settings when writing images to disk cache
	private static final Bitmap.CompressFormat DEFAULT_COMPRESS_FORMAT = Bitmap.CompressFormat.JPEG;
	private static final int DEFAULT_COMPRESS_QUALITY = 100;

	// Constants to easily toggle various caches
	private static final boolean DEFAULT_MEM_CACHE_ENABLED = true;
	private static final boolean DEFAULT_DISK_CACHE_ENABLED = false;
	private static final boolean DEFAULT_CLEAR_DISK_CACHE_ON_START = false;

	private HashMap<String, SoftReference<Bitmap>> mMemoryCache;

	/**
	 * Creating a new ImageCache object using the specified parameters.
	 * 
	 * @param context
	 *            The context to use
	 * @param cacheParams
	 *            The cache parameters to use to initialize the cache
	 */
	public ImageCache(Context context, ImageCacheParams cacheParams) {
		init(context, cacheParams);
	}

	/**
	 * Creating a new ImageCache object using the default parameters.
	 * 
	 * @param context
	 *            The context to use
	 */
	public ImageCache(Context context) {
		init(context, new ImageCacheParams());
	}

	/**
	 * The string becomes ImageCacheParams.uniqueName; all other settings keep their defaults.
	 */
	public ImageCache(Context context, String param) {
		init(context, new ImageCacheParams(param));
	}

	/**
	 * Initialize the cache.
	 */
	private void init(Context context, ImageCacheParams cacheParams) {

		// Set up memory cache
		if (cacheParams.memoryCacheEnabled) {
			// With the memory cache disabled the map stays null, so adds are ignored and every
			// lookup returns null.
			mMemoryCache = new HashMap<String, SoftReference<Bitmap>>();
		}

	}

	/**
	 * Adds a bitmap to the memory cache.
	 * 
	 * @param data
	 *            Unique identifier for the bitmap to store
	 * @param bitmap
	 *            The bitmap to store
	 */
	public void addBitmapToCache(String data, Bitmap bitmap) {

		if (data == null || bitmap == null) {
			return;
		}

		// Add to memory cache
		if (mMemoryCache != null && mMemoryCache.get(data) == null) {
			mMemoryCache.put(data, new SoftReference<Bitmap>(bitmap));
		}

	}

	/**
	 * Get from memory cache.
	 * 
	 * @param data
	 *            Unique identifier for which item to get
	 * @return The bitmap if found in cache, null otherwise
	 */
	public Bitmap getBitmapFromMemCache(String data) {
		if (mMemoryCache != null && mMemoryCache.containsKey(data)) {
			Bitmap memBitmap = mMemoryCache.get(data).get();
			if (memBitmap != null) {
				// Bitmap found in memory cache
				Log.i(TAG, "get from cache");
				return memBitmap;
			}else{
				// Dropping the reclaimed entry lets the next addBitmapToCache store a fresh bitmap
				// under this key.
				mMemoryCache.remove(data);
			}
		}

		return null;
	}

	/**
	 * Does nothing.
	 */
	public synchronized void clearCaches() {
	}

	/**
	 * A holder class that contains cache parameters.
	 */
	public static class ImageCacheParams {
		/**
		 * Of these settings, this cache reads only memoryCacheEnabled.
		 */
		public int memCacheSize = DEFAULT_MEM_CACHE_SIZE;
		public int diskCacheSize = DEFAULT_DISK_CACHE_SIZE;
		public Bitmap.CompressFormat compressFormat = DEFAULT_COMPRESS_FORMAT;
		public int compressQuality = DEFAULT_COMPRESS_QUALITY;
		public boolean memoryCacheEnabled = DEFAULT_MEM_CACHE_ENABLED;
		public boolean diskCacheEnabled = DEFAULT_DISK_CACHE_ENABLED;
		public boolean clearDiskCacheOnStart = DEFAULT_CLEAR_DISK_CACHE_ON_START;
		public String uniqueName;

		public ImageCacheParams() {
		}

		public ImageCacheParams(String uniqueName) {
			this.uniqueName = uniqueName;
		}
	}

}
