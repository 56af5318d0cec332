/*
 * Static bitmap helpers for saving and shaping photos. saveBefore reads a photo's EXIF rotation,
 * decodes the photo downsampled through ImageLoader, rotates it upright when needed, and writes it
 * as a JPEG via saveWithCompress. When memory runs out, it falls back to a smaller decode or to
 * saving the unrotated image. The other methods read orientation from EXIF or from the media
 * provider, and clip a bitmap to rounded corners.
 */
package com.brilazo.common.image;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.brilazo.Information.ApplicationData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;

public class ImageTools {
	public static final int defaultImageQuality = 100;

	public static void saveBefore(String oldPath, String targetPath) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// With inJustDecodeBounds set, decodeFile fills outWidth and outHeight without allocating
		// pixels. The bitmap it returns here is null until the real decode below replaces it.
		options.inJustDecodeBounds = true;
		int angle = getExifOrientation(oldPath);
		SoftReference<Bitmap> bitmap = new SoftReference<Bitmap>(
				BitmapFactory.decodeFile(oldPath, options));
		int width = options.outWidth;
		int height = options.outHeight;
		float targetWidth = 650;
		float scaleWidth = targetWidth / width;
		float targetHeight = width * (height / (float) width)
				* (scaleWidth / 1);
		float scaleHeight = targetHeight / height;
		Matrix matrix = new Matrix();
		// Rotating by the EXIF angle turns the saved image upright; for example, 90 yields a
		// bitmap with width and height swapped.
		matrix.postRotate(angle);
		Log.i("chendi_TOOL", oldPath + "/" + targetPath);
		Log.i("chendi_tool", "tool1");
		try {
			System.gc();
			// This first attempt decodes at the normal upload size. An OutOfMemoryError here
			// retries at the smaller low-quality size, and if that also fails the reference keeps
			// the bounds-only null.
			bitmap = new SoftReference<Bitmap>(
					ImageLoader.decodeSampledBitmapFromFile(oldPath,
							ApplicationData.UPLOAD_PIC_SIZE,
							ApplicationData.UPLOAD_PIC_SIZE));
			Log.i("chendi_tool", "tool2");
		} catch (OutOfMemoryError oom) {
			Log.i("chendi_oom", "拍照失败");
			System.gc();
			try {
				bitmap = new SoftReference<Bitmap>(
						ImageLoader
								.decodeSampledBitmapFromFile(
										oldPath,
										ApplicationData.UPLOAD_PIC_LOW_QUALITY_SIZE,
										ApplicationData.UPLOAD_PIC_LOW_QUALITY_SIZE));
			} catch (Exception e) {
				Log.i("chendi_oom", "二次拍照失败");
			}
			Log.i("chendi_tool", "tool3");
		}
		Log.i("chendi_tool", "tool4");
		// 若无旋转直接保存，若有旋转先旋转再保存
		try {
			// Rotation needs a second full bitmap; the source is kept until the rotated copy is
			// saved so that it can serve as the fallback.
			if (angle == 0) {
				Bitmap source = bitmap.get();
				if (source != null) {
					// saveWithCompress already recycles the bitmap when compression succeeds; the
					// explicit recycle also frees it when compression fails.
					ImageTools.saveWithCompress(source, targetPath, 100);
					source.recycle();
				}
				Log.i("chendi_tool", "tool6");
			} else {
				Log.i("chendi_pic",
						String.valueOf(bitmap.get().getWidth()));
				// The last argument enables filtering, which smooths the rotated pixels; the copy
				// is a second full-size allocation and can raise OutOfMemoryError.
				Bitmap b2 = Bitmap.createBitmap(bitmap.get(), 0, 0, bitmap
						.get().getWidth(), bitmap.get().getHeight(), matrix,
						true);
				Bitmap source = bitmap.get();
				try {
					ImageTools.saveWithCompress(b2, targetPath, 100);
					b2.recycle();
					source.recycle();
					Log.i("chendi_tool", "tool5");
				} catch (OutOfMemoryError oom) {
					// the fallback below saves the unrotated source
					b2.recycle();
					throw oom;
				}
			}
		} catch (OutOfMemoryError oom) {
			Log.i("chendi_oom", "图片转换异常");
			// This is reached when rotation or saving the rotated copy runs out of memory, so the
			// file is written unrotated from the retained source.
			ImageTools.saveWithCompress(bitmap.get(), targetPath, 100);
			bitmap.get().recycle();
			Log.i("chendi_tool", "tool7");
		}
		Log.i("chendi_tool", "tool8");
	}

	/**
	 * The method is synchronized on the class, so concurrent saves run one at a time. Any existing
	 * file is removed first, and failures are swallowed, so callers get no signal that nothing was
	 * written.
	 */
	public synchronized static void saveWithCompress(Bitmap bitmap,
			String filePath, int imageQuality) {
		File file = new File(filePath);
		if (file.exists()) {
			file.delete();
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			if (bitmap.compress(Bitmap.CompressFormat.JPEG, imageQuality, out)) {
				out.flush();
				out.close();
				// After a successful compress the caller's bitmap is recycled and must not be
				// drawn again. After a failed compress it is left intact.
				bitmap.recycle();
			}
		} catch (Exception e) {
		} finally {
			if (out != null) {
				try {
					// This second close also covers the exception path; on the success path the
					// stream is already closed.
					out.close();
				} catch (IOException e) {
				}
			}
		}

	}

	/**
	 * 获取图片角度信息
	 */
	public static int getExifOrientation(String filePath) {
		int degree = 0;
		ExifInterface exif = null;
		try {
			exif = new ExifInterface(filePath);
		} catch (IOException ex) {
		}
		if (exif != null) {
			// A missing tag defaults to 1, the normal orientation, which yields 0 degrees. Flip
			// and transpose values also fall through to 0, as does an unreadable file.
			int orientation = exif.getAttributeInt(
					ExifInterface.TAG_ORIENTATION, 1);
			// We only recognize a subset of orientation tag values.
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;

			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;

			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
		}
		return degree;
	}

	public static int getOrientation(Context context, Uri photoUri) {
		Cursor cursor = context.getContentResolver().query(photoUri,
				new String[] { MediaStore.Images.ImageColumns.ORIENTATION },
				null, null, null);

		try {
			// The result is -1 unless exactly one row matches; otherwise it is the provider's
			// orientation value for that image.
			if (cursor.getCount() != 1) {
				return -1;
			}

			cursor.moveToFirst();
			return cursor.getInt(0);
		} finally {
			cursor.close();
		}
	}

	/**
	 * 获取圆角图片
	 * 
	 * @param bitmap
	 * @param roundPx
	 * @return
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float roundPx) {
		try {
			// An opaque black rounded rectangle is painted on a transparent ARGB_8888 canvas.
			// SRC_IN then keeps the source pixels only where that shape was drawn. For example,
			// with roundPx 10 on a 100x100 bitmap, each corner outside a radius-10 arc becomes
			// transparent.
			Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(output);
			final int color = 0xff000000;
			final Paint paint = new Paint();
			final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			final RectF rectF = new RectF(new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()));
			paint.setAntiAlias(true);
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(color);
			canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), rect, paint);
			return output;
		} catch (Exception e) {
		}
		// On any exception the input bitmap is returned unchanged instead of a rounded copy.
		return bitmap;
	}
}
