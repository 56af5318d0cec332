package com.telnorix.perdateenhance.util;

import android.net.Uri;
import android.util.Log;

import com.telnorix.perdateenhance.Contants;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Static helpers for multipart POST and query-string GET requests with a simple retry loop. Every
 * request carries the cookie held in hostConfig.
 */
public class HttpRequestHelper {

    public static final String CHARSET = "UTF-8";

    /**
     * Both timeouts are in milliseconds, so 20000 is 20 seconds.
     */
    private static final int SOCKET_TIMEOUT = 20000;

    private final static int CONNECT_TIMEOUT = 20000;

    private static final String REQUEST_URL_TAG = "app_request_url";

    /**
     * Host and cookie both start as Contants.actionUrl. The cookie field is what goes into the
     * Cookie header of every request.
     */
    private static HttpConfig hostConfig = new HttpConfig(Contants.actionUrl,Contants.actionUrl);

    /**
     * Returns the response body, or null when every attempt failed or the session has expired.
     * retry is the total number of attempts: 3 gives up to three tries, and 0 or 1 both give
     * exactly one.
     */
    public static String postWithFiles(String actionName, Map<String, Object> params, Map<String, File> files, int retry) {

        Log.i("app_http", actionName);

        String result = null;
        org.apache.commons.httpclient.methods.multipart.Part[] cfiles = null;
        org.apache.commons.httpclient.HttpClient mHttpClient = null;
        org.apache.commons.httpclient.methods.PostMethod mPost = null;

        if (params == null) {
            params = new HashMap<String, Object>();
        }

        // Sized for every param plus every file. Params fill the front of the array and files
        // follow.
        cfiles = new org.apache.commons.httpclient.methods.multipart.Part[(params == null ? 0 : params.size()) + (files == null ? 0 : files.size())];
        int i = 0;
        if (params != null) {
            Set<String> set = params.keySet();
            for (String key : set) {
                // Values are sent as text through String.valueOf, so a null value is sent as the
                // string "null".
                cfiles[i++] = new org.apache.commons.httpclient.methods.multipart.StringPart(key, String.valueOf(params.get(key)), CHARSET);
                Log.i("app_http", key + ":" + params.get(key));
            }
        }

        if (files != null) {
            Set<String> set = files.keySet();
            for (String key : set) {
                try {
                    cfiles[i++] = new org.apache.commons.httpclient.methods.multipart.FilePart(key, files.get(key));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }

        int countRetry = 0;
        while (true) {
            try {
                // A fresh client and request are built on each attempt, so nothing carries over
                // from a failed try.
                mHttpClient = createClient();
                mPost = buildPostRequest(actionName, "", "");
                org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity multipartEntity = new org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity(cfiles, mPost.getParams());
                mPost.setRequestEntity(multipartEntity);
                mHttpClient.executeMethod(mPost);

                result = mPost.getResponseBodyAsString();
                Log.i("app_http", String.valueOf(result));
                // An expired session ends the loop at once, because the cookie is not changed
                // between attempts.
                if (result != null && isLoggedOut(result)) {
                    result = null;
                    break;
                }

                break;
            } catch (org.apache.commons.httpclient.HttpException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                mPost.releaseConnection();
            }

            // Waits one second between attempts. An interrupt only cuts the pause short and the
            // loop continues.
            if (++countRetry < retry) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // Ignore.
                }
            } else {
                break;
            }
        }

        return result;

    }

    /**
     * Same contract as postWithFiles: null on failure or expired session, and retry counts total
     * attempts.
     */
    public static String getWithRetry(String actionName, Map<String, Object> params, int retry) {

        org.apache.commons.httpclient.HttpClient mHttpClient = null;

        org.apache.commons.httpclient.methods.GetMethod mGet = null;

        String result = null;

        if (params == null) {
            params = new HashMap<String, Object>();
        }

        String url = appendParams(actionName, params);

        Log.i("app_http", url);

        int retryCount = 0;
        while (true) {
            try {
                mHttpClient = createClient();
                mGet = buildGetRequest(url, "", "");

                mHttpClient.executeMethod(mGet);

                result = mGet.getResponseBodyAsString();
                // Here the expiry check runs before the body is logged.
                if (result != null && isLoggedOut(result)) {
                    result = null;
                    break;
                }

                Log.i("app_http", String.valueOf(result));

                break;
            } catch (org.apache.commons.httpclient.HttpException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                mGet.releaseConnection();
            }

            if (++retryCount < retry) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // Ignore.
                }
            } else {
                break;
            }
        }

        return result;
    }

    public static org.apache.commons.httpclient.HttpClient createClient() {
        org.apache.commons.httpclient.HttpClient mHttpClient = new org.apache.commons.httpclient.HttpClient();
        mHttpClient.getParams().setCookiePolicy("compatibility");
        mHttpClient.getParams().setParameter("http.method.retry-handler", new org.apache.commons.httpclient.DefaultHttpMethodRetryHandler());
        mHttpClient.getHttpConnectionManager().getParams().setConnectionTimeout(CONNECT_TIMEOUT);
        mHttpClient.getHttpConnectionManager().getParams().setSoTimeout(SOCKET_TIMEOUT);
        mHttpClient.getParams().setContentCharset(CHARSET);

        return mHttpClient;
    }

    public static org.apache.commons.httpclient.methods.GetMethod buildGetRequest(String url, String boundary, String userAgent) {
        org.apache.commons.httpclient.methods.GetMethod mGet = new org.apache.commons.httpclient.methods.GetMethod(url);
        mGet.getParams().setSoTimeout(CONNECT_TIMEOUT);
        mGet.setRequestHeader("Host", Contants.actionUrl);
        mGet.setRequestHeader("Connection", "Keep-Alive");
        mGet.setRequestHeader("Cookie", hostConfig.cookie);
        mGet.setRequestHeader("User-Agent", userAgent);
        return mGet;
    }

    private static org.apache.commons.httpclient.methods.PostMethod buildPostRequest(String url, String boundary, String userAgent) {
        org.apache.commons.httpclient.methods.PostMethod mPost = new org.apache.commons.httpclient.methods.PostMethod(url);
        mPost.getParams().setSoTimeout(CONNECT_TIMEOUT);
        mPost.setRequestHeader("Host", Contants.actionUrl);
        mPost.setRequestHeader("Connection", "Keep-Alive");
        mPost.setRequestHeader("Cookie", hostConfig.cookie);
        mPost.setRequestHeader("User-Agent", userAgent);
        return mPost;
    }

    /**
     * Keys and values are appended percent-encoded, in the map's iteration order. For example,
     * "list" with {page=2} gives "list?page=2", "list?a=1" gives "list?a=1&page=2", and {q=a&b}
     * gives "list?q=a%26b". Empty params leave a trailing "?".
     */
    public static String appendParams(String actionName, Map<String, Object> params) {
        StringBuilder url = new StringBuilder(actionName);
        if (url.indexOf("?") < 0) {
            url.append('?');
        }

        for (String key : params.keySet()) {
            url.append('&');
            url.append(Uri.encode(key));
            url.append('=');
            url.append(Uri.encode(String.valueOf(params.get(key))));
        }

        return url.toString().replace("?&", "?");
    }

    private static boolean isValidResponse(String result) {
        if (result.contains("")) {
            return false;
        }
        return false;
    }

    /**
     * True when the body contains the server's session-expired message. result must not be null.
     */
    private static boolean isLoggedOut(String result) {
        if (result.contains("\"message\":\"会话已经过期，请重新登录\",")) {
            Log.i("itper", "this is logout-------");
            return true;
        }

        return false;
    }

    public static class HttpConfig {

        public String host;
        public String cookie;

        public HttpConfig(String host,String cookie) {
            this.host = host;
            this.cookie = cookie;
        }
    }

}
