package com.brilazo.common.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads bitmaps into ImageViews off the main thread. The view shows the loading image until the
 * bitmap is ready; a bitmap that fails to load leaves the loading image in place. Subclasses
 * produce the bitmap for a data key in processBitmap; android.net.Uri keys (android.resource://,
 * content://) are read through the ContentResolver instead.
 */
public abstract class ImageWorker {
	private static final String TAG = "ImageWorker";
	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);

	protected Context mContext;
	private ImageCache mImageCache;
	private Bitmap mLoadingBitmap;
	private int mLoadingResId;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	// The last key asked for per view. A list row that is reused for another item must not get
	// the bitmap of its earlier item. Only touched on the main thread.
	private final Map<ImageView, String> mPendingKeys = new WeakHashMap<ImageView, String>();

	public ImageWorker(Context context) {
		mContext = context;
	}

	/**
	 * Produces the bitmap for data, decoded to about widthHeight pixels, or null.
	 */
	protected abstract Bitmap processBitmap(Object data, int widthHeight);

	public void setLoadingImage(int resId) {
		mLoadingResId = resId;
		mLoadingBitmap = null;
	}

	public void setLoadingImage(Bitmap bitmap) {
		mLoadingBitmap = bitmap;
		mLoadingResId = 0;
	}

	public void setImageCache(ImageCache imageCache) {
		mImageCache = imageCache;
	}

	/**
	 * Shows the loading image with loadingScale, then the loaded bitmap with loadedScale. A bitmap
	 * already in the memory cache is shown at once.
	 */
	public void loadImage(final Object data, final ImageView imageView, ImageView.ScaleType loadingScale,
			final ImageView.ScaleType loadedScale) {
		final String key = String.valueOf(data);
		Bitmap cached = mImageCache == null ? null : mImageCache.getBitmapFromMemCache(key);
		if (cached != null) {
			mPendingKeys.remove(imageView);
			imageView.setScaleType(loadedScale);
			imageView.setImageBitmap(cached);
			return;
		}
		imageView.setScaleType(loadingScale);
		if (mLoadingBitmap != null) {
			imageView.setImageBitmap(mLoadingBitmap);
		} else {
			imageView.setImageResource(mLoadingResId);
		}
		mPendingKeys.put(imageView, key);
		// Decoded no larger than about the screen width.
		final int widthHeight = mContext.getResources().getDisplayMetrics().widthPixels;
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = data instanceof Uri ? decodeUri((Uri) data) : processBitmap(data, widthHeight);
				if (bitmap != null && mImageCache != null) {
					mImageCache.addBitmapToCache(key, bitmap);
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (bitmap != null && key.equals(mPendingKeys.get(imageView))) {
							mPendingKeys.remove(imageView);
							imageView.setScaleType(loadedScale);
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	private Bitmap decodeUri(Uri uri) {
		try (InputStream in = mContext.getContentResolver().openInputStream(uri)) {
			return BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			Log.e(TAG, "decodeUri - " + uri, e);
			return null;
		}
	}

	/**
	 * The largest power of two that, used as inSampleSize, keeps both sides at least as large as
	 * the requested size.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		while (options.outWidth / (inSampleSize * 2) >= reqWidth
				&& options.outHeight / (inSampleSize * 2) >= reqHeight) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}
}
