package com.brilazo.common.image;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * File helpers for the image loader's download cache.
 */
public class Util {

	/**
	 * Creates the folder dirName under the external cache directory (the internal one when there
	 * is no external storage) and returns its path.
	 */
	public static String createExternalCacheDir(Context context, String dirName) {
		File base = context.getExternalCacheDir();
		if (base == null) {
			base = context.getCacheDir();
		}
		File dir = new File(base, dirName);
		dir.mkdirs();
		return dir.getPath();
	}

	/**
	 * Path of the cache file for url in dir: dir/<url's second-to-last character>/cache_<url
	 * without "*", URL-encoded>, the path ViewImageActivity reads a shown photo back from.
	 */
	public static String createFilePath(String dir, String url) {
		File folder = new File(dir, url.substring(Math.max(0, url.length() - 2), Math.max(0, url.length() - 1)));
		folder.mkdirs();
		try {
			return new File(folder, "cache_" + URLEncoder.encode(url.replace("*", ""), "UTF-8")).getPath();
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Downloads url into cacheFile. Returns the file, or null after deleting any partial file
	 * when the download fails. The bytes go to a file of this thread's own and are renamed to
	 * cacheFile when complete, as any existing cache file counts as loaded: another view loading
	 * the same url meanwhile must not read a half-written one.
	 */
	public static File downNetworkImage(File cacheFile, String url) {
		HttpURLConnection conn = null;
		File part = new File(cacheFile.getPath() + "." + Thread.currentThread().getId());
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
			}
			part.renameTo(cacheFile);
			return cacheFile;
		} catch (IOException e) {
			part.delete();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
