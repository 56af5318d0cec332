/*
 * Loads bitmaps by mapping each request key to a file in an external "http" cache directory,
 * downloading the file only when it is absent, then decoding it downsampled to the requested size.
 * processBitmap drives this path: downloadBitmap supplies the file, decodeSampledBitmapFromFile
 * decodes it, and one failed decode causes a delete and a single re-download.
 * getImageLoaderInstance lazily builds one shared instance and attaches a default ImageCache and a
 * loading image. The constructor also shows a toast when no network is active.
 */
package com.brilazo.common.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import com.telnorix.perdateenhance.R;

import java.io.File;
import java.lang.reflect.Field;

public class ImageLoader extends ImageWorker {

	private static final String TAG = "imageLoader";
	/**
	 * Shared instance handed out by getImageLoaderInstance; once it is set, later calls ignore
	 * their context argument.
	 */
	private static ImageLoader mImageWorker = null;

	public ImageLoader(Context context) {
		super(context);
		cacheDir = Util.createExternalCacheDir(context, HTTP_CACHE_DIR);
		Log.i(TAG, cacheDir);
		checkConnection(context);
	}

	/**
	 * Returns this so the loading image can be chained onto construction or
	 * getImageLoaderInstance.
	 */
	public ImageLoader defaultImage(int resId) {
		setLoadingImage(resId);
		return this;
	}

	public ImageLoader defaultImage(Bitmap bitmap) {
		setLoadingImage(bitmap);
		return this;
	}

	/**
	 * Assigned once in the constructor; every downloadBitmap call resolves its cache file under
	 * this directory.
	 */
	public final String cacheDir;
	public static final String HTTP_CACHE_DIR = "http";

	@Override
	protected Bitmap processBitmap(Object data, int widthHeight) {
		// The same value serves as width and height, so requests are square bounds. A null key
		// becomes the string "null" through String.valueOf.
		return processBitmap(String.valueOf(data), widthHeight, widthHeight);
	}

	private Bitmap processBitmap(String param, int width, int height) {
		Bitmap bitmap = null;

		if (Config.DEBUG) {
			Log.d(TAG, "processBitmap - " + param);
		}
		File file = downloadBitmap(mContext, param);
		if (file != null) {
			// A file that exists but does not decode, such as an interrupted earlier download, is
			// deleted and fetched once more. There is no further retry, so a second decode failure
			// returns null.
			bitmap = decodeSampledBitmapFromFile(file.toString(), width, height);
			if (bitmap == null) {
				file.delete();
				file = downloadBitmap(mContext, param);
				if (file != null) {
					bitmap = decodeSampledBitmapFromFile(file.toString(), width, height);
				}
			}
		}
		return bitmap;
	}

	public File downloadBitmap(Context context, String param) {
		// The path depends only on cacheDir and the key, so the same key always maps to the same
		// cached file.
		File file = new File(Util.createFilePath(cacheDir, param));

		if (file.exists()) {
			if (Config.DEBUG) {
				Log.d(TAG, "downloadBitmap - found in http file cache - " + param);
			}
		} else {
			if (Config.DEBUG) {
				Log.d(TAG, "downloadBitmap - downloading - " + param);
			}
			Log.i(TAG, "download:" + param);

			// The result may be null, which is why processBitmap checks for null before decoding.
			file = Util.downNetworkImage(file, param);
		}

		return file;
	}

	/**
	 * The first pass reads only the dimensions, and the second pass decodes at the computed sample
	 * size. OutOfMemoryError is an Error rather than an Exception, so the catch below does not
	 * stop it; callers such as ImageTools.saveBefore rely on catching it themselves.
	 */
	public synchronized static Bitmap decodeSampledBitmapFromFile(String pathName, int reqWidth, int reqHeight) {
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(pathName, options);
		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		Log.i("imageLoader_code_", "decode:" + options.inSampleSize);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		options.inPurgeable = true;
		try {
			// The field is looked up by reflection, so on platforms without it the exception is
			// ignored and decoding continues without that flag.
			Field opts = BitmapFactory.Options.class.getField("inNativeAlloc");
			opts.setBoolean(options, true);
		} catch (Exception e) {

		}
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeFile(pathName, options);
		} catch (Exception e) {
			Log.i("chendi_oom", "decode error imageloader");
		}
		return bitmap;

	}

	/**
	 * Check if a network connection is available and show a toast if it isn't.
	 * 
	 * @param context
	 *            The context to use. Typically your current Activity instance.
	 */
	private void checkConnection(Context context) {
		final ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		// This only warns; construction continues whether or not a network is present.
		if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
			Toast.makeText(context, "No network connection found.", Toast.LENGTH_LONG).show();
			Log.e(TAG, "checkConnection - no connection found");
		}
	}

	public static ImageLoader getImageLoaderInstance(Context context) {

		if (mImageWorker != null) {
			return mImageWorker;
		}
		mImageWorker = new ImageLoader(context);
		mImageWorker.setImageCache(new ImageCache(context));
		mImageWorker.setLoadingImage(R.drawable.dot_normal);

		return mImageWorker;
	}

}
