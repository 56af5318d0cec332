/*
 * Blocking HTTP helpers on HttpURLConnection, so they must be called off Android's main thread.
 * They offer a GET returning the body as text, two form POSTs that add the locale header and token
 * cookie, and two downloads that stream a body to a file in 1024-byte buffers. Each method catches
 * every exception, prints it and reports failure through its return value: null for the text
 * methods and 0 for downloadEmoji.
 */
package com.telnorix.perdateenhance.util;

import android.os.Environment;

import com.telnorix.perdateenhance.Contants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class HttpUtil {

	/**
	 * No status check is made; for a 4xx or 5xx code getInputStream throws, so the result is null.
	 */
	public static String get(String spec) {
		String result = null;
		try {
			URL url = new URL(spec);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setReadTimeout(30000);
			InputStream is = conn.getInputStream();
			byte[] data = StreamUtils.readStreamBytes(is);
			// Decoded with the platform default charset.
			result = new String(data);
		} catch (Exception e) {
			result = null;
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * param is sent as is, so its values must already be URL-encoded. Every POST sends
	 * Contants.localeTag as accept-language and Contants.savedUserId as the token cookie. Any
	 * code other than 200 returns null.
	 */
	public static String post(String spec,String param) {
		try {
			URL novel = new URL(spec);
			HttpURLConnection urlConnect = (HttpURLConnection)novel.openConnection();
			urlConnect.setRequestMethod("POST");
			urlConnect.setReadTimeout(30000);
			
			urlConnect.setDoOutput(true);
			urlConnect.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			urlConnect.setRequestProperty("accept-language", Contants.localeTag);
                                        urlConnect.setRequestProperty("Cookie","token=" + Contants.savedUserId);
			byte[] p = param.getBytes();
			// The body is sent when getResponseCode is first called.
			urlConnect.getOutputStream().write(p);
			
			if (urlConnect.getResponseCode() == 200) {
				byte[] data = StreamUtils.readStreamBytes(urlConnect.getInputStream());
				return new String(data);
			}
			return null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Joins entries as key=value with "&" using each value's string form, without URL encoding.
	 * For {a=1, b=x} it sends "a=1&b=x" in the map's key order, and a null value becomes "null". A
	 * null or empty map sends an empty body.
	 */
	public static String postForm(String spec,Map<String,Object> params) {
		String paramString = "";
		if (params != null) {
			for(String key : params.keySet()) {
				paramString = paramString + key +"="+params.get(key)+"&";
			}
			if (paramString.length() > 0) {
				// Drops the trailing "&" left by the loop.
				paramString = paramString.substring(0, paramString.length()-1);
			}
		}
		try {
			URL novel = new URL(spec);
			HttpURLConnection urlConnect = (HttpURLConnection)novel.openConnection();
			urlConnect.setRequestMethod("POST");
			urlConnect.setReadTimeout(30000);
			
			urlConnect.setDoOutput(true);
			urlConnect.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			urlConnect.setRequestProperty("accept-language", Contants.localeTag);
                        urlConnect.setRequestProperty("Cookie","token=" + Contants.savedUserId);
			byte[] p = paramString.getBytes();
			urlConnect.getOutputStream().write(p);
			
			if (urlConnect.getResponseCode() == 200) {
				byte[] data = StreamUtils.readStreamBytes(urlConnect.getInputStream());
				return new String(data);
			}
			return null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Saves the body as name inside a fixed cache directory on external storage. It returns that
	 * directory, not the file path, on success and null on failure.
	 */
	public static String downloadImage(String url,String name) {
		String dirpath = null;
		try {
			dirpath = Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+"android/data/com.telnorix.perdateenhance/cache/i/";
			HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
			conn.setRequestMethod("GET");
			conn.setReadTimeout(30000);
			InputStream is = conn.getInputStream();
			try {
			File file = new File(dirpath);
			// The directory must exist before FileOutputStream can create the file in it.
			if (!file.exists()) {
				file.mkdirs();
			}
			OutputStream os = new FileOutputStream(dirpath+name);
			
			try {
			byte[] buffer = new byte[1024];
			int len = 0;
			while((len=is.read(buffer))!=-1) {
				os.write(buffer, 0, len);
			}
			
			} finally {
				os.close();
			}
			} finally {
				is.close();
			}
		} catch (Exception e) {
			dirpath = null;
			e.printStackTrace();
		}
		return dirpath;
	}
	
	/**
	 * Types 1 and 2 fetch <index>.gif and other types fetch thumb1.png, from stickerServerUrl+url.
	 * Types 0 and 1 save under Contants.ownStickerDir, others under cachePath. Type 0 names the file
	 * "icon", others url_index. For url "abc", index 3, type 1: fetches stickerServerUrl+"abc/3.gif"
	 * into Contants.ownStickerDir+"abc/abc_3". Returns 1 on success and 0 on failure.
	 */
	public static int downloadEmoji(String url,int index,int type) {
		try {
			URL url2 = null;
			String stickerServerUrl = Contants.stickerServerUrl;
			if (type == 1 || type == 2) {
				url2 = new URL(stickerServerUrl+url+"/"+index+".gif");
			} else {
				url2 = new URL(stickerServerUrl+url+"/thumb1.png");
			}
			
			HttpURLConnection urlConnection = (HttpURLConnection)url2.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setReadTimeout(30000);
			InputStream instream = urlConnection.getInputStream();
			try {
			
			File file = null;
			if (type==1 || type==0) {
				// Types 0 and 1 share one directory per url, so its icon and its numbered stickers
				// sit side by side.
				file = new File(Contants.ownStickerDir+url+"/");
			} else {
				file = new File(Contants.cachePath+url+"/");
			}
			if (!file.exists()) {
				file.mkdirs();
			}
			
			OutputStream os = null;
			if (type == 1) {
				os = new FileOutputStream(Contants.ownStickerDir+url+"/"+url+"_"+index);
			} else if (type == 0) {
				os = new FileOutputStream(Contants.ownStickerDir+url+"/"+"icon");
			} else {
				os = new FileOutputStream(Contants.cachePath+url+"/"+url+"_"+index);
			}
			
			try {
			byte[] buffer = new byte[1024];
			int length = -1;
			while((length=instream.read(buffer))!=-1) {
				os.write(buffer, 0, length);
			}
			} finally {
				os.close();
			}
			// Returning inside the try still runs the finally, so the input is closed and the
			// connection released before 1 reaches the caller.
			return 1;
			} finally {
				instream.close();
				urlConnection.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	
}
