/*
 * Runs the app's start-up: it fills shared static state in Contants, reads the device id and last
 * known location, starts the attribution and analytics libraries, and then logs the user in from
 * stored preferences. Control flows from onCreate to checkNetwork, then autoLogin, then either
 * loginWithOid (stored oid/oid2/auth tokens) or loginWithUser (stored account and password). Each
 * login result is turned into a code and posted to mainHandler, so navigation runs on the main
 * thread. Code 200 leads to routeByIntent, which picks a deep-link target, an update dialog, or
 * onDataLoaded and then onPostSuccess to open MainActivity. Every failure code leads back to
 * WelActivity.
 */
package com.telnorix.perdateenhance.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ProgressBar;

import com.android.volley.RequestQueue;
import com.brilazo.common.image.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.appsflyer.AppsFlyerLib;
import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;
import com.telnorix.perdateenhance.database.ChatDao;
import com.telnorix.perdateenhance.http.HttpClient;
import com.telnorix.perdateenhance.http.JsonResponseHandler;
import com.telnorix.perdateenhance.http.RequestParams;
import com.telnorix.perdateenhance.model.Record;
import com.telnorix.perdateenhance.util.AppUtils;
import com.telnorix.perdateenhance.util.BitmapCache;
import com.telnorix.perdateenhance.util.ChatService;
import com.telnorix.perdateenhance.util.DownloadHelper;
import com.telnorix.perdateenhance.util.HttpUtil;
import com.telnorix.perdateenhance.util.ImageLoaderHelper;
import com.telnorix.perdateenhance.util.ImageUtil;
import com.telnorix.perdateenhance.util.StorageUtil;
import com.telnorix.perdateenhance.widget.DialogWidgets;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 欢迎界面，欢迎页
 */
public class SplashActivity extends BaseActivity {
    /**
     * Set to this in onCreate. mainHandler and loginWithUser use it as the source of navigation to
     * WelActivity.
     */
    public Activity activity;
    /**
     * Volley queue created in onCreate. onDestroy cancels this activity's requests on it and stops
     * it.
     */
    public RequestQueue loginClient;
    public ProgressBar progressBar;
    /**
     * Filled by autoLogin from the "userAccount" and "password" preferences just before
     * loginWithUser is called.
     */
    public String account;
    public String password;
    /**
     * Only installApk reads this, and only the part after its last '/', so it must be set before
     * that method runs.
     */
    public String apkFileName;
    public int retryCount = 0;
    private Context context;
    /**
     * Created empty in onCreate, filled from the login response's "sticker" array, and passed to
     * StorageUtil.syncFolders in onDataLoaded.
     */
    private List<Record> stickerList;

    /**
     * Request code for the READ_PHONE_STATE request; onRequestPermissionsResult accepts a result
     * only with this code.
     */
    private int REQ_PERMISSION_CODE = 0;

    /**
     * Created during activity construction on the main thread, so its messages run there even when
     * a worker thread sends them. Codes: 0 shows a download toast, 2 and 3 report a wrong name or
     * password, 200 is a successful login, 500 is a generic failure and 5000 is any other login
     * status; every failure code goes to WelActivity and finishes.
     */
    private Handler mainHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    showToast(R.string.download);
                    break;
                case 2:
                    // Code 2 comes from loginWithUser when the server returns status 2.
                    showToast(R.string.errorloginname);
                    navigateWithNote(activity, WelActivity.class, 0);
                    SplashActivity.this.finish();
                    break;
                case 3:
                    // Code 3 comes from loginWithUser when the server returns status 3.
                    showToast(R.string.errorloginpwd);
                    navigateWithNote(activity, WelActivity.class, 0);
                    SplashActivity.this.finish();
                    break;
                case 200:
                    // Only the two login methods send 200, after they have copied the login
                    // response into Contants.
                    routeByIntent();
                    break;
                case 500:
                    // Both login paths send 500 for network errors, bad JSON, unexpected statuses
                    // and parse exceptions.
                    navigateWithNote(activity, WelActivity.class, 0);
                    SplashActivity.this.finish();
                    break;
                case 5000: {
                    // the message being handled is still in use, so a new one is sent on
                    Message errorMsg = new Message();
                    // messageHandler is the same handler onDataLoaded passes to
                    // ChatService.connect; the error text is read from Contants.appContext, which
                    // onCreate sets before any login runs.
                    errorMsg.what = 5000;
                    errorMsg.obj = Contants.appContext.getResources().getString(R.string.errorloginother);
                    messageHandler.sendMessage(errorMsg);
                    navigateWithNote(activity, WelActivity.class, 0);
                    SplashActivity.this.finish();
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Registered with the Kochava tracker in onCreate; it reads the "attributionData" string from
     * the message's bundle.
     */
    private Handler attributionHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            Bundle bundle = msg.getData();
            String s_Attribution = bundle.getString ("attributionData");
            com.kochava.android.tracker.Feature.getAttributionData ();
        }

    };

    /**
     * Assigned when the activity object is constructed, so it holds whatever ChatService.client
     * referred to at that moment, not a connection assigned later; onKeyDown disconnects it.
     */
    de.tavendo.autobahn.WebSocketConnection chatSocket = ChatService.client;

    /**
     * The order matters: Contants.appContext and context are set before anything reads them, and
     * checkNetwork comes last, because the login callbacks need activity, stickerList and
     * loginClient to exist already.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        Contants.appContext = getApplicationContext();
        Contants.imageLoader = ImageLoader.getImageLoaderInstance(this);

        context = this;
        fetchLocation();

        //6.0权限判断
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, REQ_PERMISSION_CODE);
        }else {
            // Permission already granted, so the device id is read at once.
            TelephonyManager TelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            String szImei = TelephonyMgr.getDeviceId();
            Contants.deviceImei = szImei;
        }

        // Resource URIs for the default avatars, kept in Contants for other screens.
        Contants.defaultFemaleAvatarUri = ImageLoaderHelper.getResourceUri(context, R.drawable.pagewomen);
        Contants.defaultMaleAvatarUri = ImageLoaderHelper.getResourceUri(context, R.drawable.pageman);
        Contants.defaultAvatarUri = ImageLoaderHelper.getResourceUri(context, R.drawable.error);
        // Records whether two messaging apps are installed by checking their package names.
        Contants.hasQqApp = AppUtils.hasPackage(context, "com.tencent.mobileqq");
        Contants.hasWeChatApp= AppUtils.hasPackage(context, "com.tencent.mm");

        //AppsFlyer

        AppsFlyerLib.setAppsFlyerKey ("v3MSigB7WgGTrGz932SzvL");
       // Reports the app launch to AppsFlyer once the key above is set.
       AppsFlyerLib.sendTracking (getApplicationContext() );


        //Kochava

        com.kochava.android.tracker.Feature.setAttributionHandler(attributionHandler);

        // Options for the Kochava tracker; "request_attribution" true asks it to deliver
        // attribution data through attributionHandler, which is registered just above.
        HashMap<String, Object> instanceParams = new HashMap<String, Object>();
        instanceParams.put("kochava_app_id", "zhi-ji-wang-luo-perdate-android-3r8rg");
        instanceParams.put("request_attribution", true);

        new com.kochava.android.tracker.Feature(this, instanceParams);


        //appsflyer attribution
        AppsFlyerLib.registerConversionListener(this, new com.appsflyer.AppsFlyerConversionListener() {

            @Override
            public void onAppOpenAttribution(Map<String, String> map) {}

            // Logs every key/value pair of the install conversion data; only "media_source" is
            // kept, in Contants.searchKeyword, and if that key is absent the keyword stays
            // unchanged.
            @Override
            public void onInstallConversionDataLoaded(Map<String, String> conversionData) {

                for (String attrName : conversionData.keySet()) {
                    Log.d("AppsFlyer_3.0"  , "attribute: " + attrName + " = " + conversionData.get(attrName));
                    if (attrName.equals("media_source")) {
                        Contants.searchKeyword = conversionData.get(attrName);
                    }
                }
            }

            @Override
            public void onInstallConversionFailure(String s) {
            }

            @Override
            public void onAttributionFailure(String s) {
            }
        });

        MobclickAgent.setScenarioType(context, MobclickAgent.EScenarioType.E_UM_NORMAL);
        // Builds a tag from language and country, for example "en" and "US" give "en-US"; an empty
        // country gives "en-".
        Contants.localeTag = getResources().getConfiguration().locale.getLanguage() + "-" + getResources().getConfiguration().locale.getCountry();
        // The Volley cache is cleared on every start, before the request queue is created.
        StorageUtil.clearVolleyCache();
        activity = this;
        // The unread chat counter starts from zero at each launch.
        Contants.unreadChatCount = 0;
        loginClient = Volley.newRequestQueue(this);
        stickerList = new ArrayList<Record>();
        checkNetwork();
    }

    /**
     * Runs on its own thread so that the location lookup does not block onCreate. GPS is preferred
     * over the network provider among enabled providers. Only the last known fix is read and no
     * new fix is requested; when there is no provider, no fix or a SecurityException, both
     * coordinates become empty strings. A fix at latitude 31.5 is stored as the string "31.5".
     */
    private void fetchLocation(){
        new Thread(){
            @Override
            public void run() {
                LocationManager lm=(LocationManager) getSystemService(Context.LOCATION_SERVICE);
                List<String> list=lm.getProviders(true);
                String provider="";
                if(list.contains(LocationManager.GPS_PROVIDER))//是否为GPS位置控制器
                    provider=LocationManager.GPS_PROVIDER;
                else if(list.contains(LocationManager.NETWORK_PROVIDER))//是否为网络位置控制器
                    provider=LocationManager.NETWORK_PROVIDER;
                else{
                    Contants.lastLatitude = "";
                    Contants.lastLongitude = "";
                    return;
                }
                try {
                    Location nLocation= lm.getLastKnownLocation(provider);
                    if(nLocation!=null){
                        Contants.lastLatitude = "" + nLocation.getLatitude();
                        Contants.lastLongitude = "" + nLocation.getLongitude();
                    }else{
                        Contants.lastLatitude = "";
                        Contants.lastLongitude = "";
                    }
                } catch (SecurityException e) {
                    e.printStackTrace();
                    Contants.lastLatitude = "";
                    Contants.lastLongitude = "";
                }
            }
        }.start();

    }

    /**
     * Only a single granted result for REQ_PERMISSION_CODE fills Contants.deviceImei; a denial
     * leaves it as it was.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if(requestCode == REQ_PERMISSION_CODE && grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            TelephonyManager TelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            String szImei = TelephonyMgr.getDeviceId();
            Contants.deviceImei = szImei;
        }

    }

    // 安装apk
    protected void installApk() {
        // The path is the external storage root plus the last segment of apkFileName, so
        // "a/b/app.apk" opens "<root>/app.apk" with the package-installer MIME type.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getFileName(apkFileName))),
                "application/vnd.android.package-archive");

        startActivity(intent);
        // The splash finishes once the installer activity has been started.
        finish();
    }

    /**
     * With a network, login starts at once. Without one, a dialog offers Cancel, which finishes
     * the activity, or OK, which only opens the wireless settings and does not call autoLogin.
     */
    private void checkNetwork() {
        if (ChatService.isNetworkAvailable(this)) {
            autoLogin();
        } else {
            DialogWidgets.AlertDialogBuilder dialog = new DialogWidgets.AlertDialogBuilder(this);
            dialog.setTitle(R.string.dialog_note);
            dialog.setMessage(R.string.nonetwork);
            dialog.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            dialog.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Intent wifiSettingsIntent = null;
                    try {
                        // API levels above 10 use the public settings action; older ones target
                        // the settings component by its class name. Any exception from starting
                        // it, such as no matching activity, is printed and ignored.
                        if (Build.VERSION.SDK_INT > 10) {
                            wifiSettingsIntent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
                        } else {
                            wifiSettingsIntent = new Intent();
                            ComponentName comp = new ComponentName("com.android.settings", "com.android.settings.WirelessSettings");
                            wifiSettingsIntent.setComponent(comp);
                            wifiSettingsIntent.setAction(Intent.ACTION_VIEW);
                        }
                        startActivity(wifiSettingsIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            });
            Dialog alert = dialog.create();
            alert.show();
        }
    }

    /**
     * Token login has priority: if either "oid" or "oid2" is non-empty, loginWithOid runs with
     * both values and "auth", for example oid "" and oid2 "x" gives loginWithOid("", "x", auth).
     * Otherwise password login needs both preference keys present and both values non-empty; any
     * other case goes to WelActivity. Only this password branch reads the installed version name
     * from the package manager.
     */
    private void autoLogin() {

        if ("".equals(Contants.getUserPrefs().getString("oid2", "")) && "".equals(Contants.getUserPrefs().getString("oid", ""))) {

            if (Contants.getUserPrefs().contains("userAccount") && Contants.getUserPrefs().contains("password")) {
                account = Contants.getUserPrefs().getString("userAccount", "");
                password = Contants.getUserPrefs().getString("password", "");
                try {
                    // A NameNotFoundException leaves installedVersion unchanged; loginWithUser
                    // then falls back to "1.2" if the value is empty.
                    Contants.installedVersion = Contants.appContext.getPackageManager().getPackageInfo("com.telnorix.perdateenhance", 0).versionName;
                    System.out.println("Contants.versionOld:" + Contants.installedVersion);
                } catch (PackageManager.NameNotFoundException e1) {
                    e1.printStackTrace();
                }
                if (!"".equals(account) && !"".equals(password)) {
                    loginWithUser(account, password);
                } else {
                    navigateWithNote(SplashActivity.this, WelActivity.class, 0);
                    SplashActivity.this.finish();
                }
            } else {
                navigateWithNote(SplashActivity.this, WelActivity.class, 0);
                SplashActivity.this.finish();
            }
        } else {
            loginWithOid(Contants.getUserPrefs().getString("oid", ""), Contants.getUserPrefs().getString("oid2", ""), Contants.getUserPrefs().getString("auth", ""));
        }

    }

    /**
     * Posts the stored tokens to baseUrl + "login/auth" as form parameters, with a progress
     * indicator. Status 1 copies the response into Contants and sends 200. Status 2, any other
     * status, a JSONException or a transport failure dismisses the progress and sends 500. An
     * empty installedVersion is sent as "1.0".
     */
    public void loginWithOid(final String oid, final String oid2, final String auth) {
        if (Contants.installedVersion == null || "".equals(Contants.installedVersion))
            Contants.installedVersion = "1.0";

        if (Contants.deviceImei == null || Contants.deviceImei == "")
            Contants.deviceImei = "";

        RequestParams params = new RequestParams();
        params.put("version", Contants.installedVersion);
        params.put("device", "1");
        params.put("oid", oid);
        params.put("oid2", oid2);
        params.put("deviceId", Contants.deviceImei);
        params.put("auth", auth);


        // The progress is dismissed only on the failure branches below; on success, navigation
        // moves on from the splash instead.
        showProgress(R.string.regist);

        final String targetUrl = Contants.baseUrl + "login/auth";

        new HttpClient().post(targetUrl, params, new JsonResponseHandler() {

            @Override
            public void onSuccess(JSONObject response) {
                super.onSuccess(response);
                try {
                    Message msg = new Message();
                    switch (response.getInt("status")) {
                        case 1:
                            // "upgrade" is read later by routeByIntent: 1 offers an optional
                            // update and 3 requires one.
                            Contants.serverVersion = response.getString("version");
                            Contants.appUpdateUrl = response.getString("url");
                            Contants.savedUserId = response.getString("token");
                            Contants.upgradeFlag = response.getInt("upgrade");
                            Contants.forceIconUpload = response.getInt("icon_force");

                            // A missing "user", "server" or "price" object throws a JSONException,
                            // which is handled like a failed login.
                            JSONObject userItem = response.getJSONObject("user");
                            Contants.genderMaleValue = userItem.getString("id");
                            Contants.pageSize = userItem.getInt("amount");
                            // The avatar file name is taken from "icon" with size argument 80.
                            Contants.ownAvatarUrl = ImageUtil.getPagedFileName(userItem.getString("icon"), 80);
                            Contants.savedNickname = userItem.getString("name");
                            Contants.ownGender = userItem.getInt("gender");
                            Contants.networkType = userItem.getInt("membership");
                            if (userItem.has("country")) {
                                Contants.userCountry = userItem.getString("country");
                            }
                            if (userItem.has("city")) {
                                Contants.userCity = userItem.getString("city");
                            }
                            JSONObject serverItem = response.getJSONObject("server");

                            Contants.chatServerUrl = serverItem.getString("server_chat");
                            Contants.uploadServerUrl = serverItem.getString("server_upload");
                            Contants.stickerServerUrl = serverItem.getString("server_sticker");

                            if (serverItem.has("server_feedback")) {
                                Contants.feedbackServerUrl = serverItem.getString("server_feedback");
                            }

                            JSONObject priceItem = response.getJSONObject("price");
                            // Each price arrives as a decimal string and passes through BigDecimal
                            // to a float, so "0.99" becomes 0.99f.
                            Contants.touchStartX = new BigDecimal(priceItem.getString("price_google")).floatValue();
                            Contants.touchStartY = new BigDecimal(priceItem.getString("price_human")).floatValue();
                            Contants.touchScale = new BigDecimal(priceItem.getString("price_spot")).floatValue();

                            // Without a "role" field the role defaults to 1.
                            if (userItem.has("role")) {
                                Contants.currentPageIndex = userItem.getInt("role");
                            } else {
                                Contants.currentPageIndex = 1;
                            }

                            // Each entry becomes a Record with "name" as its description and
                            // "capacity" as its score. It is added both to stickerList, which is
                            // later synced to folders, and to Contants.faceGroups, which this code
                            // appends to and does not clear.
                            JSONArray stickerArray = response.getJSONArray("sticker");
                            if (stickerArray != null) {
                                for (int i = 0; i < stickerArray.length(); i++) {
                                    Record rec = new Record();
                                    JSONObject m = stickerArray.getJSONObject(i);
                                    rec.setDescription(m.getString("name"));
                                    rec.setScore(m.getInt("capacity"));
                                    stickerList.add(rec);
                                    Contants.faceGroups.add(rec);
                                }
                            }
                            Contants.scaleRatio = new BigDecimal(userItem.getString("gold")).floatValue();

                            // Stores the user id and the tokens just used, so the next start takes
                            // the token path again.
                            Map<String, String> loginPrefs = new HashMap<String, String>();
                            loginPrefs.put("userId", Contants.genderMaleValue);
                            loginPrefs.put("auth", auth);
                            loginPrefs.put("oid2", oid2);
                            loginPrefs.put("oid", oid);
                            Contants.writeStrings(loginPrefs);
                            // Code 200 makes mainHandler call routeByIntent on the main thread.
                            msg.what = 200;
                            mainHandler.sendMessage(msg);
                            break;
                        case 2:
                            SplashActivity.this.dismissProgress();
                            mainHandler.sendEmptyMessage(500);
                            break;
                        default:
                            SplashActivity.this.dismissProgress();
                            mainHandler.sendEmptyMessage(500);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    SplashActivity.this.dismissProgress();
                    mainHandler.sendEmptyMessage(500);
                }
            }

            @Override
            public void onFailure(Throwable error,
                                  JSONObject errorResponse) {
                // A transport or HTTP failure is treated the same as a rejected login.
                super.onFailure(error, errorResponse);
                SplashActivity.this.dismissProgress();
                mainHandler.sendEmptyMessage(500);
            }
        });
    }

    /**
     * Logs in with name and password. HttpUtil.post runs on a new thread, and every outcome is
     * reported to mainHandler by code. An empty installedVersion is sent as "1.2", and the
     * language id comes from a string resource.
     */
    void loginWithUser(String name, String pwd) {
        if (Contants.installedVersion == null || "".equals(Contants.installedVersion))
            Contants.installedVersion = "1.2";
        String lang = getResources().getString(R.string.language_id);
        final String targetUrl = Contants.baseUrl + "login/user?";

        if (Contants.deviceImei == null || Contants.deviceImei == "")
            Contants.deviceImei = "";

        // Only name and password are URL-encoded, so "a b&c" is sent as "a+b%26c"; version, lang
        // and deviceId are sent as they are.
        String actionParam = "device=1&name=" + encodeParam(name) + "&pwd=" + encodeParam(pwd) +
                "&version=" + Contants.installedVersion + "&lang=" + lang + "&deviceId=" + Contants.deviceImei;
        System.out.println("登录上传的信息：" + targetUrl);
        new Thread() {
            public void run() {
                String responseData = HttpUtil.post(targetUrl, actionParam);
                try {
                    System.out.println("responseData:" + responseData);
                    // Any exception from here on, including a response that is not valid JSON,
                    // ends in one of the catch blocks below, which send 500.
                    JSONObject jsonObject = new JSONObject(responseData);
                    Message msg = new Message();
                    // The status is read as a string and parsed, so a non-numeric status throws
                    // NumberFormatException. Statuses 2, 3 and 500 are passed on as the same
                    // codes, and any other value except 1 becomes 5000.
                    switch (Integer.parseInt(jsonObject.getString("status"))) {
                        case 1:
                            System.out.println("登录信息"+jsonObject.toString());
                            Contants.serverVersion = jsonObject.getString("version");
                            Contants.appUpdateUrl = jsonObject.getString("url");
                            Contants.savedUserId = jsonObject.getString("token");
                            Contants.upgradeFlag = jsonObject.getInt("upgrade");
                            Contants.forceIconUpload = jsonObject.getInt("icon_force");

                            JSONObject userItem = jsonObject.getJSONObject("user");
                            Contants.pageSize = userItem.getInt("amount");
                            Contants.genderMaleValue = userItem.getString("id");
                            Contants.ownAvatarUrl = ImageUtil.getPagedFileName( userItem.getString("icon"), 80 );
                            Contants.savedNickname = userItem.getString("name");
                            Contants.ownGender = userItem.getInt("gender");
                            Contants.networkType = userItem.getInt("membership");
                            if (userItem.has("country")) {
                                Contants.userCountry = userItem.getString("country");
                            }
                            if (userItem.has("city")) {
                                Contants.userCity = userItem.getString("city");
                            }
                            // Auto play defaults to on; when the user has a "status" field, it is
                            // on only for status 1.
                            boolean isPlayback = true;
                            if (userItem.has("status")) {
                                isPlayback = userItem.getInt("status") == 1;
                            }
                            if (isPlayback) {
                                Contants.isAutoPlay = true;
                            } else {
                                Contants.isAutoPlay = false;
                            }
                            // The short id is optional; when it is absent, the previous Contants
                            // value stays.
                            if (userItem.has("simpleId")) {
                                Contants.userSimpleId = userItem.getString("simpleId");
                            }

                            JSONObject serverItem = jsonObject.getJSONObject("server");

                            Contants.chatServerUrl = serverItem.getString("server_chat");
                            Contants.uploadServerUrl = serverItem.getString("server_upload");
                            Contants.stickerServerUrl = serverItem.getString("server_sticker");

                            if (serverItem.has("server_feedback")) {
                                Contants.feedbackServerUrl = serverItem.getString("server_feedback");
                            }

                            JSONObject priceItem = jsonObject.getJSONObject("price");
                            Contants.touchStartX = new BigDecimal(priceItem.getString("price_google")).floatValue();
                            Contants.touchStartY = new BigDecimal(priceItem.getString("price_human")).floatValue();
                            Contants.touchScale = new BigDecimal(priceItem.getString("price_spot")).floatValue();

                            // Role 3 clears the stored password and goes straight to WelActivity
                            // from this worker thread. The break then skips the stickers, the
                            // balance, the preference write and the 200 message.
                            if (userItem.has("role")) {
                                Contants.currentPageIndex = userItem.getInt("role");
                                if (Contants.currentPageIndex == 3) {
                                    Contants.writeString("password", "");
                                    navigateWithNote(activity, WelActivity.class, 0);
                                    SplashActivity.this.finish();
                                    break;
                                }
                            } else {
                                Contants.currentPageIndex = 1;
                            }

                            // Same sticker handling as in loginWithOid: stickerList and
                            // Contants.faceGroups both receive each Record.
                            JSONArray stickerArray = jsonObject.getJSONArray("sticker");

                            if (stickerArray != null) {
                                for (int i = 0; i < stickerArray.length(); i++) {
                                    Record rec = new Record();
                                    JSONObject m = stickerArray.getJSONObject(i);
                                    rec.setDescription(m.getString("name"));
                                    rec.setScore(m.getInt("capacity"));
                                    stickerList.add(rec);
                                    Contants.faceGroups.add(rec);
                                }
                            }
                            // The "gold" field is a decimal string turned into a float, as the
                            // prices are.
                            Contants.scaleRatio = new BigDecimal(userItem.getString("gold")).floatValue();
                            // Only the user id and nickname are stored; no oid tokens are written
                            // here, so the next start uses the password path again unless tokens
                            // are stored somewhere else.
                            Map<String, String> loginPrefs = new HashMap<String, String>();
                            loginPrefs.put("userId", Contants.genderMaleValue);
                            loginPrefs.put("userName", Contants.savedNickname);
                            Contants.writeStrings(loginPrefs);
                            msg.what = 200;
                            mainHandler.sendMessage(msg);
                            break;
                        case 2:
                            msg.what = 2;
                            mainHandler.sendMessage(msg);
                            break;
                        case 3:
                            msg.what = 3;
                            mainHandler.sendMessage(msg);
                            break;
                        case 500:
                            msg.what = 500;
                            mainHandler.sendMessage(msg);
                            break;
                        default:
                            msg.what = 5000;
                            mainHandler.sendMessage(msg);
                            break;
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    Message msg = new Message();
                    msg.what = 500;
                    mainHandler.sendMessage(msg);
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                    Message msg = new Message();
                    msg.what = 500;
                    mainHandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    Message msg = new Message();
                    msg.what = 500;
                    mainHandler.sendMessage(msg);
                }
            }

            ;
        }.start();

    }

    /**
     * For a VIEW intent, the "tag" query parameter decides the target. "2" opens SelfPageActivity,
     * "0" or "1" opens TypeActivity with that number as the "TYPE" extra, and both of these skip
     * the upgrade check and onDataLoaded. Any other tag, and any launch that is not a VIEW intent,
     * go through the upgrade check: flag 1 shows the optional dialog, flag 3 the mandatory one,
     * and any other value goes straight to onDataLoaded.
     */
    public void routeByIntent() {

        if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            Intent mIntent = getIntent();
            String scheme = mIntent.getScheme();
            Uri uri = mIntent.getData();
            String channelType = uri.getQueryParameter("tag");
            if ("2".equals(channelType)) {
                Intent intent = new Intent(this, SelfPageActivity.class);
                startActivity(intent);
                finish();
            } else if ("0".equals(channelType) || "1".equals(channelType)) {
                Intent intent = new Intent(this, TypeActivity.class);
                // channelType is known to be "0" or "1" here, so parseInt cannot fail.
                intent.putExtra("TYPE", Integer.parseInt(channelType));
                startActivity(intent);
                finish();
            } else {
                if (Contants.upgradeFlag == 1) {//跳转页面之前先做版本升级的判断
                    showUpdateDialog();
                } else if (Contants.upgradeFlag == 3) {
                    showMustUpdateDialog();
                } else {
                    onDataLoaded();
                }
            }
        } else {
            if (Contants.upgradeFlag == 1) {
                showUpdateDialog();
            } else if (Contants.upgradeFlag == 3) {
                showMustUpdateDialog();
            } else {
                onDataLoaded();
            }
        }
    }

    /**
     * This and the overrides below mostly broadcast one fixed action string each, for receivers
     * registered elsewhere in the app.
     */
    @Override
    public void onAuthSuccess() {
        System.out.println("开始发送广播");
        Intent int1 = new Intent();
        int1.setAction("action.change.msgNum");
        sendBroadcast(int1);
    }

    /**
     * Clears the stored password, the bitmap cache and both chat tables, and sets the refresh and
     * scroll flags, before it opens MainActivity. The database is emptied first, so MainActivity
     * starts without old messages; this activity is not finished here.
     */
    @Override
    public void onUploadStarted() {
    	Contants.writeString("password", "" );
        BitmapCache.getInstance().clear();
        Contants.isRefreshing = true;
        Contants.isScrolling = true;
        ChatDao cbh = new ChatDao(Contants.appContext);
        cbh.clearMessages();
        cbh.clearUsers();
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    @Override
    public void onAuthFailure() {
        System.out.println("开始发送广播");
        Intent int2 = new Intent();
        int2.setAction("action.change.List");
        sendBroadcast(int2);
    }

    @Override
    public void onSyncStarted() {
        Intent int3 = new Intent();
        int3.setAction("action.change.TitleProgressBar");
        sendBroadcast(int3);
    }

    @Override
    public void onSyncFinished() {
        Intent int5 = new Intent();
        int5.setAction("action.change.onLine");
        sendBroadcast(int5);
    }

    @Override
    public void onRetry() {
        Intent int4 = new Intent();
        int4.setAction("action.send.hisdorymsg");
        sendBroadcast(int4);
    }

    @Override
    public void onUploadFinished() {
        Intent int6 = new Intent();
        int6.setAction("action.change.userTransPage");
        sendBroadcast(int6);
    }

    @Override
    public void onDownloadStarted() {
        Intent int7 = new Intent();
        int7.setAction("action.change.userMessage");
        sendBroadcast(int7);
    }

    /**
     * Old chat messages are trimmed before MainActivity opens, and the splash is then finished.
     */
    @Override
    public void onPostSuccess() {
        new ChatDao(Contants.appContext).trimMessages();
        navigateWithNote(this, MainActivity.class, 0);
        finish();
    }

    /**
     * The sticker folders are synced before navigation. onPostSuccess requests finish(), but the
     * method still runs to the end, so the chat connection is then opened with messageHandler.
     */
    @Override
    public void onDataLoaded() {
        super.onDataLoaded();
        if (stickerList != null) {
            StorageUtil.syncFolders(this, stickerList);
        } else {
            StorageUtil.syncFolders(this, null);
        }
        onPostSuccess();
        ChatService.connect( messageHandler );
    }

    /**
     * Optional update: both buttons continue into the app through onDataLoaded. OK also starts the
     * download and sends code 0 so that mainHandler shows the download toast.
     */
    void showUpdateDialog() {
        DialogWidgets.AlertDialogBuilder dialog = new DialogWidgets.AlertDialogBuilder(this);
        dialog.setTitle(R.string.dialog_note);
        dialog.setMessage(R.string.updateversion);
        dialog.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                onDataLoaded();
            }
        });
        dialog.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                DownloadHelper.startDownload(SplashActivity.this);
                onDataLoaded();
                mainHandler.sendEmptyMessage(0);
            }
        });
        Dialog alert = dialog.create();
        alert.show();
    }

    /**
     * Required update: Cancel finishes without entering the app. OK starts the download, shows the
     * download toast and sends code 0, which shows it again, and the user stays on the splash.
     */
    void showMustUpdateDialog() {
        DialogWidgets.AlertDialogBuilder dialog = new DialogWidgets.AlertDialogBuilder(this);
        dialog.setTitle(R.string.dialog_note);
        dialog.setMessage(R.string.mustupdateversion);
        dialog.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                SplashActivity.this.finish();
            }
        });
        dialog.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                DownloadHelper.startDownload(SplashActivity.this);
                showToast(R.string.download);
                mainHandler.sendEmptyMessage(0);
            }
        });
        Dialog alert = dialog.create();
        alert.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On Back, the two Contants values are set and the chat socket is disconnected before
        // finish(); the key is still passed to super afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Contants.isLoadingMore = true;
            Contants.sessionCount = 0;
            chatSocket.disconnect();
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns the text after the last '/'; with no '/' lastIndexOf gives -1, so the whole string
     * is returned, and "a/b/app.apk" gives "app.apk".
     */
    private static String getFileName(String filePath) {
        return filePath.substring(filePath.lastIndexOf("/") + 1);
    }

    /**
     * UTF-8 is always supported on Java, so the fallback that returns the raw value does not run
     * in practice.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * cancelAll(this) cancels only requests tagged with this activity, and stop() then shuts down
     * the queue's dispatcher threads.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        loginClient.cancelAll(this);
        loginClient.stop();
    }

    /**
     * Pairs with MobclickAgent.onPause in onPause, so the analytics library can time how long this
     * screen is visible.
     */
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume( this );
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
