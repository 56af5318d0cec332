package com.telnorix.perdateenhance.util;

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
        org.apache.a.a.c.a.e[] cfiles = null;
        org.apache.a.a.q mHttpClient = null;
        org.apache.a.a.c.k mPost = null;

        if (params == null) {
            params = new HashMap<String, Object>();
        }

        // Sized for every param plus every file. Params fill the front of the array and files
        // follow.
        cfiles = new org.apache.a.a.c.a.e[(params == null ? 0 : params.size()) + (files == null ? 0 : files.size())];
        int i = 0;
        if (params != null) {
            Set<String> set = params.keySet();
            for (String key : set) {
                // Values are sent as text through String.valueOf, so a null value is sent as the
                // string "null".
                cfiles[i++] = new org.apache.a.a.c.a.h(key, String.valueOf(params.get(key)), CHARSET);
                Log.i("app_http", key + ":" + params.get(key));
            }
        }

        if (files != null) {
            Set<String> set = files.keySet();
            for (String key : set) {
                try {
                    cfiles[i++] = new org.apache.a.a.c.a.b_2(key, files.get(key));
                } catch (FileNotFoundException e) {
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
                org.apache.a.a.c.a.d_2 multipartEntity = new org.apache.a.a.c.a.d_2(cfiles, mPost.w());
                mPost.a(multipartEntity);
                mHttpClient.a(mPost);

                result = mPost.o();
                Log.i("app_http", result);
                // An expired session ends the loop at once, because the cookie is not changed
                // between attempts.
                if (isLoggedOut(result)) {
                    result = null;
                    break;
                }

                break;
            } catch (org.apache.a.a.w e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                mPost.t();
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

        org.apache.a.a.q mHttpClient = null;

        org.apache.a.a.c.f mGet = null;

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

                mHttpClient.a(mGet);

                result = mGet.o();
                // Here the expiry check runs before the body is logged.
                if (isLoggedOut(result)) {
                    result = null;
                    break;
                }

                Log.i("app_http", result);

                break;
            } catch (org.apache.a.a.w e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                mGet.t();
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

    public static org.apache.a.a.q createClient() {
        org.apache.a.a.q mHttpClient = new org.apache.a.a.q();
        mHttpClient.g().k("compatibility");
        mHttpClient.g().a("http.method.retry-handler", new org.apache.a.a.k());
        mHttpClient.f().a().g(CONNECT_TIMEOUT);
        mHttpClient.f().a().c(SOCKET_TIMEOUT);
        mHttpClient.g().i(CHARSET);

        return mHttpClient;
    }

    public static org.apache.a.a.c.f buildGetRequest(String url, String boundary, String userAgent) {
        org.apache.a.a.c.f mGet = new org.apache.a.a.c.f(url);
        mGet.w().a(CONNECT_TIMEOUT);
        mGet.a("Host", Contants.actionUrl);
        mGet.a("Connection", "Keep-Alive");
        mGet.a("Cookie", hostConfig.cookie);
        mGet.a("User-Agent", userAgent);
        return mGet;
    }

    private static org.apache.a.a.c.k buildPostRequest(String url, String boundary, String userAgent) {
        org.apache.a.a.c.k mPost = new org.apache.a.a.c.k(url);
        mPost.w().a(CONNECT_TIMEOUT);
        mPost.a("Host", Contants.actionUrl);
        mPost.a("Connection", "Keep-Alive");
        mPost.a("Cookie", hostConfig.cookie);
        mPost.a("User-Agent", userAgent);
        return mPost;
    }

    /**
     * Keys and values are appended as given, in the map's iteration order. For example, "list"
     * with {page=2} gives "list?page=2", and "list?a=1" gives "list?a=1&page=2". Empty params
     * leave a trailing "?".
     */
    public static String appendParams(String actionName, Map<String, Object> params) {
        StringBuilder url = new StringBuilder(actionName);
        if (url.indexOf("?") < 0) {
            url.append('?');
        }

        for (String key : params.keySet()) {
            url.append('&');
            url.append(key);
            url.append('=');
            url.append(String.valueOf(params.get(key)));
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
