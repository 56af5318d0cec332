package com.telnorix.perdateenhance.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ImageUtil {

    /**
     * Resolved once, when the class loads, from the external storage root.
     */
    private static final String IMAGE_DIR = Environment.getExternalStorageDirectory().getPath() + "/perdata/images/";

    private static final String DOWNLOAD_DIR = Environment.getExternalStorageDirectory().getPath() + "/perdata/Download/";

    private static BitmapCache bitmapCache;

    private static URLConnection connection;

    public static String getImageDir() {
        return IMAGE_DIR;
    }

    public static String getDownloadDir() {
        return DOWNLOAD_DIR;
    }

    /**
     * Null in gives null out. Otherwise the bitmap is encoded as JPEG at quality 85.
     */
    public static byte[] compressToBytes(Bitmap bitmap) {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        if (bitmap == null) {
            return null;
        } else {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, baos);
        }

        return baos.toByteArray();

    }

    public static Bitmap loadLocalBitmap(String url) {
        File file = new File(url);
        if (file.exists()) {
            return BitmapFactory.decodeFile(url);
        } else {
            return null;
        }
    }

    /**
     * Reads the bounds first, then decodes with a sample size that brings the long side near 480
     * for landscape or 800 for portrait. For example, 2000x1000 gives be = 4, about 500x250.
     * Square images are never downsampled.
     */
    public static Bitmap decodeSampled(String url) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(url, options);
        options.inJustDecodeBounds = false;
        int be = 1;

        if (options.outWidth > options.outHeight && options.outWidth > 480) {
            be = (int) (options.outWidth / (float) 480);
        } else if (options.outWidth < options.outHeight && options.outHeight > 800) {
            be = (int) (options.outHeight / (float) 800);
        }

        // Keeps the sample size at least 1, for instance when the bounds could not be read.
        if (be <= 0)
            be = 1;
        options.inSampleSize = be;
        // Uses 2 bytes per pixel instead of 4, and any alpha channel is lost.
        options.inPreferredConfig = Bitmap.Config.RGB_565; // 默认是Bitmap.Config.ARGB_8888
        options.inPurgeable = true;
        options.inInputShareable = true;

        return BitmapFactory.decodeFile(url, options);

    }

    /**
     * Round-trips through a JPEG at quality 100 so that the same bounds-then-decode steps as
     * decodeSampled can run on an in-memory bitmap. bitmap must not be null.
     */
    public static Bitmap decodeScaledCopy(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(bais, null, options);
        options.inJustDecodeBounds = false;
        int be = 1;
        if (options.outWidth > options.outHeight && options.outWidth > 480) {
            be = (int) (options.outWidth / (float) 480);
        } else if (options.outWidth < options.outHeight && options.outHeight > 800) {
            be = (int) (options.outHeight / (float) 800);
        }

        if (be <= 0)
            be = 1;
        options.inSampleSize = be;
        options.inPreferredConfig = Bitmap.Config.RGB_565; // 默认是Bitmap.Config.ARGB_8888
        options.inPurgeable = true;
        options.inInputShareable = true;

        // A fresh stream is needed because the bounds pass already read the first one to the end.
        bais = new ByteArrayInputStream(baos.toByteArray());
        return BitmapFactory.decodeStream(bais, null, options);

    }

    /**
     * Quality steps down 90, 80, 70 and so on until the JPEG is at most 50 KB. An existing file
     * with the same name is overwritten.
     */
    public static void saveBitmapJpeg(Bitmap bmp, String dir, String name) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        int quality = 90;
        bmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        while (baos.toByteArray().length > 50 * 1024 && quality > 0) {
            baos.reset();
            quality -= 10;
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        }

        File dir1 = new File(dir);
        if (!dir1.exists()) {
            dir1.mkdirs();
        }
        java.io.File myCaptureFile = new java.io.File(dir + "/" + name);
        try {
            if (!myCaptureFile.exists()) {
                myCaptureFile.createNewFile();
            }
            java.io.FileOutputStream out = new java.io.FileOutputStream(myCaptureFile);
            try {
                out.write(baos.toByteArray());
                out.flush();
            } finally {
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Writes only when the file does not exist yet. An existing file is left untouched.
     */
    public static void writeBytesToFile(String path, byte[] bytes) throws IOException {
        File file = new File(path);
        if (!file.exists()) {
            File parent = file.getParentFile();
            if (!parent.exists()) {
                parent.mkdirs();
            }
            file.createNewFile();

            FileOutputStream outStream = new FileOutputStream(path);
            try {
                outStream.write(bytes);

                outStream.flush();
            } finally {
                outStream.close();
            }
        }
    }

    /**
     * Returns the cached bitmap when there is one. Otherwise it returns null, downloads in the
     * background, hands the result to listener and saves a copy at localUrl. If either URL is
     * null, nothing happens. The Handler binds to the caller's Looper, so this must be called on a
     * Looper thread.
     */
    public static Bitmap loadImageAsync(final String remoteUrl, final String localUrl, final OnBitmapLoadedListener listener, final boolean download, Context context) {

        if (bitmapCache == null) {

            bitmapCache = BitmapCache.getInstance();
        }

        Bitmap bitmap = null;
        if (remoteUrl != null && localUrl != null) {
            try {
                bitmap = bitmapCache.getBitmap(localUrl, context);
            } catch (OutOfMemoryError e) {
                bitmapCache.clear();
                bitmap = bitmapCache.getBitmap(localUrl, context);
            }

            if (bitmap == null) {
                final Handler handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        if (msg.obj != null) {
                            Bitmap bitmap = (Bitmap) msg.obj;
                            listener.onBitmapLoaded(bitmap, localUrl);
                        }
                    }
                };

                Runnable task = new Runnable() {

                    @Override
                    public void run() {
                        try {
                            // Only spaces are escaped. Other characters are passed through
                            // unchanged.
                            String url = remoteUrl.replaceAll(" ", "%20");
                            Log.i("ImageUtil", url);

                            // 读取URL对象
                            java.net.URL istreamURL = new java.net.URL(url);
                            // 打开连接
                            connection = istreamURL.openConnection();
                            connection.setReadTimeout(5000);
                            connection.setConnectTimeout(5000);
                            connection.connect();

                            if (connection != null) {
                                // 获取图片
                                java.io.InputStream in = new BufferedInputStream(connection.getInputStream());
                                Bitmap bitmap;
                                try {
                                    bitmap = BitmapFactory.decodeStream(in);
                                } finally {
                                    in.close();
                                }
                                // The listener is only called when decoding produced a non-null
                                // bitmap.
                                Message message = new Message();
                                message.obj = bitmap;
                                handler.sendMessage(message);
                                byte[] bytes = compressToBytes(bitmap);
                                if (localUrl != null && bytes != null) {
                                    writeBytesToFile(localUrl, bytes);
                                }

                            }

                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();

                        } catch (OutOfMemoryError e) {

                            // After clearing the cache, a second decode is attempted only to save
                            // the file. The listener is not notified on this path.
                            BitmapCache.getInstance().clear();
                            try {
                                if (connection != null) {
                                    URLConnection retry = new java.net.URL(remoteUrl.replaceAll(" ", "%20")).openConnection();
                                    retry.setReadTimeout(5000);
                                    retry.setConnectTimeout(5000);
                                    java.io.InputStream in1 = new BufferedInputStream(retry.getInputStream());
                                    Bitmap bitmap1;
                                    try {
                                        bitmap1 = BitmapFactory.decodeStream(in1);
                                    } finally {
                                        in1.close();
                                    }
                                    byte[] bytes = compressToBytes(bitmap1);
                                    if (localUrl != null && bytes != null) {
                                        writeBytesToFile(localUrl, bytes);
                                    }
                                }
                            } catch (OutOfMemoryError e1) {
                                // ignore
                            } catch (Exception e2) {
                                // ignore
                            }

                        }

                    }
                };
                BackgroundExecutor.getInstance().execute(task);
            }
        }

        return bitmap;
    }

    public static interface OnBitmapLoadedListener {
        void onBitmapLoaded(Bitmap bitmap, String imgUrl);
    }

    /**
     * Null input hashes "123" instead. The output is 32 uppercase hex characters, and the text is
     * encoded with the platform default charset. If MD5 is unavailable, the input is returned
     * unchanged.
     */
    public static String md5(String content) {
        if (content == null) {
            content = "123";
        }

        String result = "";
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.update(content.getBytes());
            result = bytesToHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            return content;
        }
        return result;
    }

    /**
     * Writes each byte as two uppercase hex digits. For example, byte -1 becomes 255 and then
     * "FF", and 10 becomes "0A".
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuffer md5str = new StringBuffer();
        // 把数组每一字节换成16进制连成md5字符串
        int digital;
        for (int i = 0; i < bytes.length; i++) {
            digital = bytes[i];

            if (digital < 0) {
                digital += 256;
            }
            if (digital < 16) {
                md5str.append("0");
            }
            md5str.append(Integer.toHexString(digital).toUpperCase());
        }

        try {
            FileInputStream file = new FileInputStream("");
            BufferedReader reader = new BufferedReader(new InputStreamReader(file));
            while (reader.readLine() != null) {
                reader.readLine();

            }
        } catch (Exception e) {
        }
        return md5str.toString();
    }

    public static Bitmap decodeFileScaled(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, 480, 800);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Takes the smaller of the two rounded ratios, so neither side drops far below its target. For
     * example, 960x2400 against 480x800 gives width ratio 2 and height ratio 3, so the result is
     * 2. Dimensions within the targets give 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // 源图片的高度和宽度
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            // 计算出实际宽度和目标宽度的比率
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }

    /**
     * Clears the whole BitmapCache before allocating. The output uses ARGB_4444 so the corners can
     * be transparent, and a non-square input gives an ellipse. On OutOfMemoryError the input is
     * returned unchanged.
     */
    public static Bitmap toCircleBitmap(Bitmap bitmap) {
        try {
            BitmapCache.getInstance().clear();
            Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(output);

            Paint paint = new Paint();
            paint.setAntiAlias(true);

            Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            RectF rectF = new RectF(rect);
            canvas.drawOval(rectF, paint);
            // SRC_IN keeps bitmap pixels only where the oval was drawn.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rectF, paint);

            return output;
        } catch (OutOfMemoryError e) {
            return bitmap;
        }
    }

    /**
     * For example, "a/b.jpg" with page 2 gives "a/b_P2.jpg". A path with no dot returns an empty
     * string, because substring throws and the error is caught.
     */
    public static String getPagedFileName(String path, int page) {
        String fileName = "";
        try {
            int index = path.lastIndexOf(".");
            fileName = path.substring(0, index) + "_P" + page + path.substring(index);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileName;
    }

}
