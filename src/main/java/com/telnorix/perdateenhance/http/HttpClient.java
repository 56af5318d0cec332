package com.telnorix.perdateenhance.http;

import android.os.Handler;
import android.os.Looper;

import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.util.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

/**
 * Asynchronous POST client. Each request runs on its own thread; the handler is called on the
 * main thread. Like HttpUtil it sends Contants.savedUserId as the token cookie and
 * Contants.localeTag as accept-language.
 */
public class HttpClient {

	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Posts params to url, url-encoded, or as multipart/form-data when a file was put. A 200 reply
	 * that is a JSON object goes to onSuccess; anything else to onFailure(error, null).
	 */
	public void post(final String url, final RequestParams params,
			final JsonResponseHandler handler) {
		new Thread() {
			public void run() {
				try {
					final JSONObject response = new JSONObject(send(url, params));
					mainHandler.post(new Runnable() {
						public void run() {
							handler.onSuccess(response);
						}
					});
				} catch (final Exception e) {
					mainHandler.post(new Runnable() {
						public void run() {
							handler.onFailure(e, (JSONObject) null);
						}
					});
				}
			}
		}.start();
	}

	/** Sends the request and returns the body of a 200 reply. */
	private String send(String url, RequestParams params) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod("POST");
		conn.setReadTimeout(30000);
		conn.setDoOutput(true);
		conn.setRequestProperty("accept-language", Contants.localeTag);
		conn.setRequestProperty("Cookie", "token=" + Contants.savedUserId);
		if (params.files.isEmpty()) {
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded;charset=UTF-8");
			StringBuilder body = new StringBuilder();
			for (Map.Entry<String, String> e : params.params.entrySet()) {
				if (body.length() > 0) {
					body.append('&');
				}
				body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(e.getValue(), "UTF-8"));
			}
			conn.getOutputStream().write(body.toString().getBytes("UTF-8"));
		} else {
			String boundary = "----perdate" + System.currentTimeMillis();
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			OutputStream out = conn.getOutputStream();
			for (Map.Entry<String, String> e : params.params.entrySet()) {
				out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
						+ e.getKey() + "\"\r\n\r\n" + e.getValue() + "\r\n").getBytes("UTF-8"));
			}
			for (Map.Entry<String, File> e : params.files.entrySet()) {
				out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
						+ e.getKey() + "\"; filename=\"" + e.getValue().getName()
						+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
				InputStream in = new FileInputStream(e.getValue());
				try {
					byte[] buffer = new byte[4096];
					int len;
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
				} finally {
					in.close();
				}
				out.write("\r\n".getBytes("UTF-8"));
			}
			out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		}
		int code = conn.getResponseCode();
		if (code != 200) {
			throw new IOException("HTTP " + code);
		}
		return new String(StreamUtils.readStreamBytes(conn.getInputStream()), "UTF-8");
	}
}
