/*
 * Signs a user in with an account name and password or through QQ, WeChat, VK or Facebook, then
 * moves on to the main screen. Account login posts on a worker thread and reports back to
 * messageHandler3 as a result code. The social logins first collect a platform id, nickname and
 * gender in SDK callbacks, then post them with loginWithThirdParty or loginWithDualId. A reply
 * with status 1 fills many static fields in Contants; unless the user's role is 3, which opens
 * WelActivity, it then saves a few settings and sends code 200. That code leads to
 * routeAfterLogin, which may show an update dialog before onDataLoaded syncs sticker folders,
 * opens MainActivity and connects ChatService.
 */
package com.telnorix.perdateenhance.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;
import com.telnorix.perdateenhance.model.Record;
import com.telnorix.perdateenhance.database.ChatDao;
import com.telnorix.perdateenhance.http.HttpClient;
import com.telnorix.perdateenhance.http.JsonResponseHandler;
import com.telnorix.perdateenhance.http.RequestParams;
import com.telnorix.perdateenhance.util.BitmapCache;
import com.telnorix.perdateenhance.util.ChatService;
import com.telnorix.perdateenhance.util.DownloadHelper;
import com.telnorix.perdateenhance.util.HttpUtil;
import com.telnorix.perdateenhance.util.ImageUtil;
import com.telnorix.perdateenhance.util.StorageUtil;
import com.telnorix.perdateenhance.widget.DialogWidgets.AlertDialogBuilder;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKScope;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKApiConst;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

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
 * Extends BaseActivity and overrides its hook methods, onDataLoaded, onPostSuccess and the
 * broadcast hooks further down; showProgress, dismissProgress, navigateWithNote, showToast and
 * messageHandler, used but not declared here, are inherited.
 */
public class LoginActivity  extends BaseActivity {
    /**
     * Kept as a field so anonymous listeners and the login worker thread can pass this screen to
     * VKSdk.login and navigateWithNote without writing LoginActivity.this.
     */
    public Activity activity = this;
    public int loginMode=1;

    public EditText usernameInput;
    public EditText passwordInput;
    /**
     * Set from the trimmed inputs each time the login button is pressed.
     */
    public String username,password;
    /**
     * Created in onCreate and stopped in onDestroy.
     */
    public RequestQueue requestQueue;

    /**
     * Sticker groups parsed from a successful login reply; the same Record objects are also
     * appended to Contants.faceGroups, and this list is handed to StorageUtil.syncFolders in
     * onDataLoaded.
     */
    private List<Record> stickerList;
    /**
     * Shared between the nested UMShare callbacks of QQ and WeChat: the first callback stores the
     * openid and the second adds nickname, gender and, for WeChat, unionid before they are posted.
     * A key missing from a later reply leaves the value from an earlier attempt in place.
     */
    private String openId;
    private String nickname;
    private String gender;
    private String unionId;
    /**
     * UMShare entry point for the QQ, WeChat and Facebook OAuth flows; onActivityResult feeds it
     * the platform's reply so its auth listeners can be called.
     */
    private UMShareAPI shareApi;
    /**
     * Connects the Facebook LoginManager callback registered in onCreate with onActivityResult,
     * which passes each result to it.
     */
    private CallbackManager callbackManager;


    /**
     * Builds the form, registers the Facebook callback and wires every login button. The account
     * and password saved by the last successful account login prefill the inputs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resets the shared unread chat counter whenever this screen is created.
        Contants.unreadChatCount=0;

        setContentView(R.layout.activity_login);
        // Empties the Volley cache each time this screen is created, before any new request is
        // made.
        StorageUtil.clearVolleyCache();

        usernameInput = (EditText) findViewById(R.id.et_username);
        passwordInput = (EditText) findViewById(R.id.et_pwd);
        requestQueue= Volley.newRequestQueue(this);

        // Starts empty on each creation; a successful login reply appends to it.
        stickerList = new ArrayList<Record>();

        this.shareApi= UMShareAPI.get(this);
        // The Facebook SDK is initialized here, before CallbackManager and LoginManager are used
        // just below.
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();

        // Result path for the Facebook SDK login: onActivityResult forwards to callbackManager,
        // which then calls onSuccess, onCancel or onError here.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        onLoginResult(loginResult);
                    }

                    @Override
                    public void onCancel() {
                        Toast.makeText(LoginActivity.this, "Login Cancel", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Toast.makeText(LoginActivity.this, exception.getMessage(), Toast.LENGTH_LONG).show();
                    }

                    // Runs after a successful Facebook login and turns the access token into a
                    // profile request whose answer starts the server login.
                    public void onLoginResult(LoginResult loginResult) {
                        Toast.makeText(LoginActivity.this, "Success Login", Toast.LENGTH_LONG).show();

                        // Asks the Graph API for the logged-in user; the reply arrives
                        // asynchronously in onCompleted.
                        GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(JSONObject object, GraphResponse response) {
                                        try {
                                            String user_id = object.getString("id");
                                            String name = object.getString("name");
                                            String genderF = object.getString("gender");
                                            // Only the exact value "male" maps to
                                            // Contants.genderMale; any other string, such as
                                            // "female", maps to Contants.genderFemale. The number
                                            // becomes a String with + "" because
                                            // loginWithThirdParty takes strings.
                                            genderF = genderF.equals("male") ? Contants.genderMale + "" : Contants.genderFemale + "";
                                            // Hands off to the shared third-party login with auth
                                            // code "fb"; if id, name or gender is missing,
                                            // getString throws and the login stops after the stack
                                            // trace is printed.
                                            loginWithThirdParty(user_id, "fb", name, genderF);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                        // The field list must name the three keys read in onCompleted, or
                        // getString throws there; parameters are set before executeAsync.
                        Bundle parameters = new Bundle();
                        parameters.putString("fields", "id,name,gender");
                        request.setParameters(parameters);
                        request.executeAsync();
                    }
                });

        // Sets up the back button and title text.
        initBackTitle();
        findViewById(R.id.tv_forgetPwd).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, ForgotPwdActivity.class);
                startActivity(intent);
            }
        });
        // auto fill the account
        String account = Contants.readString("userAccount", "");
        // The keys "userAccount" and "password" are those a successful account login writes
        // through Contants.writeStrings; an empty stored value leaves the input unchanged.
        String storedPassword = Contants.readString("password", "");

        if (!"".equals(account)) {
            usernameInput.setText(account);
        }
        if (!"".equals(storedPassword)) {
            passwordInput.setText(storedPassword);
        }

        findViewById(R.id.btnlogin).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Inputs are trimmed, so a field holding only spaces counts as empty and shows
                // R.string.currentname instead of posting.
                username = usernameInput.getText().toString().trim();
                password = passwordInput.getText().toString().trim();
                if (username != null && password != null && username.length() > 0 && password.length() > 0) {

                    // Check VERSION_NAME from package (AndroidManifest.xml)
                    try {
                        // The installed versionName is copied into Contants.installedVersion
                        // before the request so it is sent as the version parameter; if the lookup
                        // fails the old value stays, and loginWithAccount falls back to "1.0" when
                        // it is null or empty.
                        PackageInfo pInfo = Contants.appContext.getPackageManager().getPackageInfo("com.telnorix.perdateenhance", 0);
                        Contants.installedVersion = pInfo.versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    // loginWithAccount returns as soon as its worker thread starts, so the
                    // "UserLogin" app event below is logged when the request is sent, not when it
                    // succeeds.
                    loginWithAccount(username, password);
                    AppEventsLogger logger = AppEventsLogger.newLogger(LoginActivity.this);
                    logger.logEvent("UserLogin");

                } else {
                    BaseActivity.showToast(R.string.currentname);
                }
            }
        });
        // 注册
        findViewById(R.id.btnRegist).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the registration screen through the inherited navigateWithNote.
                Class rClass = RegistActivity.class;
                navigateWithNote(LoginActivity.this, rClass, 0);
            }
        });

        // The QQ row is hidden when Contants.hasQqApp is false; its button still gets a listener
        // below.
        if (!Contants.hasQqApp) {
            findViewById(R.id.ll_Login_QQ).setVisibility(View.GONE);
        }
        findViewById(R.id.btnLogin_QQ).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginWithQQ(SHARE_MEDIA.QQ);
            }
        });
        // Same rule for WeChat, keyed on Contants.hasWeChatApp.
        if (!Contants.hasWeChatApp) {
            findViewById(R.id.ll_Login_WeChat).setVisibility(View.GONE);
        }
        findViewById(R.id.btnLogin_WeChat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {loginWithWeChat(SHARE_MEDIA.WEIXIN);
            }
        });
        // VK SDK LOGIN
        findViewById(R.id.btnLogin_VK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts the VK login with vkScopes; the token comes back through
                // onActivityResult, where the user profile is fetched and posted.
                VKSdk.login(activity,vkScopes);
            }
        });

        //facebook
        findViewById(R.id.btnLogin_Facebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginWithFacebook(SHARE_MEDIA.FACEBOOK);
            }
        });
    }
    /**
     * Static and shared by all instances; the permission list passed to VKSdk.login.
     */
    private static final String[] vkScopes = new String[]{
            VKScope.FRIENDS, VKScope.WALL,
            VKScope.PHOTOS,VKScope.NOHTTPS
    };


    /**
     * Created during construction on the main thread, so this no-argument Handler is bound to the
     * main looper; the login worker thread posts its result codes here and the UI work runs on the
     * main thread. Code 200 continues to routeAfterLogin, 0 follows a started download, and 2, 3,
     * 4 and 500 show error toasts; any other code is ignored.
     */
    private Handler messageHandler3 = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case 200:
                    routeAfterLogin();
                    break;
                case 0:
                    showToast(R.string.download);
                    break;
                case 2:
                    showToast(R.string.errorloginname);
                    break;
                case 3:
                    showToast(R.string.errorloginpwd);
                    break;
                case 4:
                    showToast(R.string.errorloginserver);
                    break;
                // A server status of 500 and an unparsable login reply, from the catch in
                // loginWithAccount, both end here with the same message as code 4.
                case 500:
                    showToast(R.string.errorloginserver);
                    break;

            }
        }
    };

    /**
     * Two-step UMShare flow: doOauthVerify yields the openid, and only after it completes does
     * getPlatformInfo fetch screen_name and gender; the collected fields are then posted with auth
     * code "qq". The error and cancel listeners have empty bodies, so a failed or cancelled step
     * ends the flow with no message.
     */
    private void loginWithQQ(SHARE_MEDIA platform) {
        shareApi.doOauthVerify(LoginActivity.this, platform, new UMAuthListener() {

            @Override
            public void onError(SHARE_MEDIA platform, int action, Throwable t) {
            }

            @Override
            public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
                // Scans every returned key and keeps only "openid"; if it is absent, openId keeps
                // whatever an earlier attempt stored.
                for (String key : data.keySet()) {
                    String value = data.get(key);
                    if (key.equals("openid")) {
                        openId = value;
                    }
                }

                shareApi.getPlatformInfo(LoginActivity.this, platform, new UMAuthListener() {

                    @Override
                    public void onError(SHARE_MEDIA platform, int action, Throwable t) {
                    }

                    @Override
                    public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {

                        for (String key : data.keySet()) {
                            String value = data.get(key);
                            if (key.equals("screen_name")) {
                                nickname = value;
                            }
                            if (key.equals("gender")) {
                                // Only the exact value "男" maps to Contants.genderMale; any other
                                // gender value maps to Contants.genderFemale. If the key is
                                // missing, gender keeps its earlier value, which is null before
                                // any social login.
                                if (value.equals("男")) {
                                    gender = Contants.genderMale + "";
                                } else {
                                    gender = Contants.genderFemale + "";
                                }
                            }
                        }

                        // openId reaches this inner callback through the shared field set by the
                        // outer one.
                        loginWithThirdParty(openId, "qq", nickname, gender);

                    }

                    @Override
                    public void onCancel(SHARE_MEDIA platform, int action) {
                    }
                });
            }

            @Override
            public void onCancel(SHARE_MEDIA platform, int action) {
            }
        });
    }

    /**
     * Same two-step flow as loginWithQQ, but the second step supplies unionid, openid, nickname
     * and sex, and the result goes to loginWithDualId so the server receives both ids.
     */
    private void loginWithWeChat(SHARE_MEDIA platform) {
        shareApi.doOauthVerify(LoginActivity.this, platform, new UMAuthListener() {

            @Override
            public void onError(SHARE_MEDIA platform, int action, Throwable t) {
            }

            @Override
            public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
                for (String key : data.keySet()) {
                    String value = data.get(key);
                    if (key.equals("openid")) {
                        openId = value;
                    }
                }

                shareApi.getPlatformInfo(LoginActivity.this, platform, new UMAuthListener() {

                    @Override
                    public void onError(SHARE_MEDIA platform, int action, Throwable t) {
                    }

                    @Override
                    public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
                        for (String key : data.keySet()) {
                            String value = data.get(key);
                            if (key.equals("unionid")) {
                                unionId = value;
                            }
                            // When both steps return an openid, the one from the platform info
                            // overwrites the one stored in the first step.
                            if (key.equals("openid")) {
                                openId = value;
                            }
                            if (key.equals("nickname")) {
                                nickname = value;
                            }
                            // sex is compared as a string: only "1" maps to Contants.genderMale,
                            // and "2" or any other value, such as "0", maps to
                            // Contants.genderFemale.
                            if (key.equals("sex")) {
                                // 1男2女
                                if (value.equals("1")) {
                                    gender = Contants.genderMale + "";
                                } else {
                                    gender = Contants.genderFemale + "";
                                }
                            }
                        }
                        // unionId is sent as oid and openId as oid2; a successful reply saves both
                        // under those keys.
                        loginWithDualId(unionId, openId, "wx", nickname, gender);
                    }

                    @Override
                    public void onCancel(SHARE_MEDIA platform, int action) {
                    }
                });
            }

            @Override
            public void onCancel(SHARE_MEDIA platform, int action) {
            }
        });
    }

    private void loginWithFacebook(SHARE_MEDIA platform) {
        shareApi.doOauthVerify(LoginActivity.this, platform, new UMAuthListener() {

            @Override
            public void onError(SHARE_MEDIA platform, int action, Throwable t) {
            }

            @Override
            public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {

                shareApi.getPlatformInfo(LoginActivity.this, platform, new UMAuthListener() {

                    @Override
                    public void onError(SHARE_MEDIA platform, int action, Throwable t) {
                    }

                    @Override
                    public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
                    }

                    @Override
                    public void onCancel(SHARE_MEDIA platform, int action) {
                    }
                });
            }

            @Override
            public void onCancel(SHARE_MEDIA platform, int action) {
            }
        });
    }

    /**
     * Wires the title bar: the back button acts like the system Back key and the title shows the
     * login string. iv_back_title is cast to TextView, so the layout has to declare it as one.
     */
    private void initBackTitle() {

        findViewById(R.id.bt_back_regist).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                onBackPressed();
            }
        });

        View vFaceTele = findViewById(R.id.iv_back_title);
        String strSoe = getResources().getString(R.string.login);
        ((TextView) vFaceTele).setText(strSoe);
    }

  /**
   * Posts name and password to login/user on a new worker thread and reports the outcome to
   * messageHandler3; the method returns before the reply arrives. The progress dialog shown here
   * is dismissed directly on error codes and on role 3, while on status 1 it stays up until a
   * later step such as onPostSuccess closes it.
   */
  void loginWithAccount(String userAccount,String userPassword) {
      // A missing or empty version is sent as "1.0".
      if (Contants.installedVersion == null || "".equals(Contants.installedVersion)) {
          Contants.installedVersion = "1.0";
      }
      // The trailing "?" is part of the URL; the parameters are passed separately to
      // HttpUtil.post.
      final String url = Contants.baseUrl + "login/user?";
      // The language code comes from the string resources, so it follows the device locale that
      // selects them.
      final String language = getResources().getString(R.string.language_id);
      if (Contants.deviceImei == null || Contants.deviceImei == "") {
          Contants.deviceImei = "";
      }
      // Name and password are URL-encoded, for example "a b@c" becomes "a+b%40c"; version, lang
      // and deviceId are appended as they are, and with no stored IMEI the string ends in
      // "&deviceId=".
      final String parameters = "device=1&name=" + encodeParam(userAccount) + "&pwd=" + encodeParam(userPassword) +
              "&version="+Contants.installedVersion+ "&lang=" + language+
              "&deviceId=" + Contants.deviceImei;
      showProgress(R.string.login);
      // start a new login thread
      new Thread() {
          public void run() {
              // 1.Post a HTTP request

              String jsonValue = HttpUtil.post(url, parameters);
              try {
                  System.out.println("登陆地址"+url);
                  // A reply that is not JSON throws JSONException here, which the catch below
                  // reports as code 500.
                  JSONObject jsonObject = new JSONObject(jsonValue);
                  System.out.println("登录信息："+jsonObject.optString("status"));

                  Message msg = new Message();

                  // status is read with getString and then parsed, so both "1" and 1 in the reply
                  // give the int 1.
                  int sign = Integer.parseInt(jsonObject.getString("status"));

                  switch (sign) {
                      // Success branch. Each key read with a get method is required, and a missing
                      // one throws JSONException, which ends in code 500 after the Contants fields
                      // set before it have already been overwritten; keys checked with has() are
                      // optional.
                      case 1: {
                          //服务器建议的缓存版本、链接地址

                          Contants.serverVersion = jsonObject.getString("version");
                          Contants.appUpdateUrl = jsonObject.getString("url");
                          Contants.savedUserId = jsonObject.getString("token");
                          Contants.upgradeFlag = jsonObject.getInt("upgrade");
                          Contants.forceIconUpload = jsonObject.getInt("icon_force");
                          JSONObject user = jsonObject.getJSONObject("user");

                          Contants.pageSize = user.getInt("amount");

                          Contants.genderMaleValue = user.getString("id");
                          // The avatar name is built from the icon value by
                          // ImageUtil.getPagedFileName with the argument 80.
                          Contants.ownAvatarUrl = ImageUtil.getPagedFileName(user.getString("icon"), 80);
                          Contants.savedNickname = user.getString("name");
                          Contants.ownGender = user.getInt("gender");
                          Contants.networkType = user.getInt("membership");

                          if (user.has("country")) {
                              Contants.userCountry = user.getString("country");
                          }
                          if (user.has("city")) {
                              Contants.userCity = user.getString("city");
                          }
                          // A missing user status counts as 1, so Contants.isAutoPlay ends up true
                          // unless the server sends a status other than 1.
                          int status;
                          if (user.has("status")) {
                              status = user.getInt("status");
                          } else {
                              status = 1;
                          }
                          if (status == 1) {
                              Contants.isAutoPlay = true;
                          } else {
                              Contants.isAutoPlay = false;
                          }
                          if (user.has("simpleId")) {
                              Contants.userSimpleId = user.getString("simpleId");
                          }
                          JSONObject server = jsonObject.getJSONObject("server");
                          Contants.chatServerUrl = server.getString("server_chat");

                          Contants.uploadServerUrl = server.getString("server_upload");
                          Contants.stickerServerUrl = server.getString("server_sticker");
                          if (server.has("server_feedback")) {
                              Contants.feedbackServerUrl = server.getString("server_feedback");
                          }
                          JSONObject price = jsonObject.getJSONObject("price");
                          // Each price string is parsed through BigDecimal and narrowed to float,
                          // for example "0.99" gives 0.99f, and stored in the Contants fields
                          // touchStartX, touchStartY and touchScale.
                          Contants.touchStartX = new BigDecimal(
                                  price.getString("price_google"))
                                  .floatValue();
                          Contants.touchStartY = new BigDecimal(
                                  price.getString("price_human"))
                                  .floatValue();
                          Contants.touchScale = new BigDecimal(
                                  price.getString("price_spot"))
                                  .floatValue();

                          // Role 3 opens WelActivity and finishes this screen; the break leaves
                          // the switch before stickers, gold and the saved settings are handled
                          // and before code 200 is sent. With no role in the reply,
                          // Contants.currentPageIndex defaults to 1.
                          if (user.has("role")) {
                              Contants.currentPageIndex = user.getInt("role");
                              if (Contants.currentPageIndex == 3) {
                                  navigateWithNote(activity, WelActivity.class, 0);
                                  finish();
                                  dismissProgress();
                                  break;
                              }
                          } else {
                              Contants.currentPageIndex = 1;
                          }

                          // Each sticker entry becomes a Record with its name and capacity,
                          // appended to both this screen's stickerList and the shared
                          // Contants.faceGroups.
                          JSONArray array = jsonObject.getJSONArray("sticker");
                          if (array != null) {
                              for (int i = 0; i < array.length(); i++) {
                                  Record record = new Record();
                                  JSONObject item = array.getJSONObject(i);
                                  record.setName(item.getString("name"));
                                  record.setCapacity(item.getInt("capacity"));
                                  stickerList.add(record);
                                  Contants.faceGroups.add(record);

                              }
                          }
                          // gold is parsed the same way as the prices and stored in
                          // Contants.scaleRatio.
                          Contants.scaleRatio = new BigDecimal(
                                  user.getString("gold")).floatValue();

                          // Saves user id, nickname, account and the password field in one
                          // writeStrings call; onCreate reads userAccount and password back to
                          // prefill the form.
                          Map<String, String> appSettings = new HashMap<String, String>();
                          appSettings.put("userId", Contants.genderMaleValue);
                          appSettings.put("userName", Contants.savedNickname);
                          appSettings.put("userAccount", userAccount);
                          appSettings.put("password", password);
                          Contants.writeStrings(appSettings);

                          // Code 200 makes messageHandler3 run routeAfterLogin on the main thread;
                          // the progress dialog is left open for that path.
                          msg.what = 200;

                          messageHandler3.sendMessage(msg);

                          break;
                      }
                      // Statuses 2, 3, 4 and 500 are forwarded unchanged as message codes, and
                      // messageHandler3 maps each to its toast.
                      case 2:
                          msg.what = 2;
                          messageHandler3.sendMessage(msg);
                          dismissProgress();
                          break;
                      case 3:
                          msg.what = 3;
                          messageHandler3.sendMessage(msg);
                          dismissProgress();
                          break;
                      case 4: {
                          msg.what = 4;
                          messageHandler3.sendMessage(msg);
                          dismissProgress();
                          break;
                      }
                      case 500:
                          msg.what = 500;
                          messageHandler3.sendMessage(msg);
                          dismissProgress();
                          break;
                      // Any other status goes to the inherited messageHandler, not
                      // messageHandler3, as code 5000 with the errorloginother text in msg.obj.
                      default:
                          msg.what = 5000;
                          msg.obj = Contants.appContext.getResources().getString(R.string.errorloginother);
                          messageHandler.sendMessage(msg);
                  }

              } catch (JSONException e) {
                  e.printStackTrace();
                  // Any JSON error, including a missing required key in the success branch, is
                  // reported to messageHandler3 as code 500.
                  Message msg = new Message();
                  msg.what = 500;
                  messageHandler3.sendMessage(msg);
                  Log.e("LoginError", "login reply could not be parsed", e);
                  dismissProgress();
              }
          }
      }.start();
  }


    /**
     * URL-encodes a form value as UTF-8. Java requires every platform to support UTF-8, so the
     * catch returning the raw value exists only because the checked exception has to be handled.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Chooses the next screen after a successful login. When the screen was opened by an
     * ACTION_VIEW link, its "tag" query parameter decides: "2" opens SelfPageActivity, "0" or "1"
     * open TypeActivity, and these link cases skip the update check and onDataLoaded. Any other
     * tag, or a normal launch, goes by Contants.upgradeFlag: 1 shows the optional update dialog, 3
     * the forced one, and any other value continues straight to onDataLoaded.
     */
    public void routeAfterLogin() {
        if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            Intent intent = getIntent();
            String scheme = intent.getScheme();
            Uri uri = intent.getData();
            String typeStr = uri.getQueryParameter("tag");

            if ("2".equals(typeStr)) {
                Intent pageIntent = new Intent(this, SelfPageActivity.class);
                startActivity(pageIntent);
                finish();
            }else if ("0".equals(typeStr) || "1".equals(typeStr)) {
                Intent clubIntent = new Intent(this, TypeActivity.class);
                // typeStr is "0" or "1" in this branch, so the TYPE extra is the int 0 or 1.
                clubIntent.putExtra("TYPE", Integer.parseInt(typeStr));
                startActivity(clubIntent);
                finish();
            }else {
                if (Contants.upgradeFlag == 1) {
                    showUpdateDialog();
                } else if (Contants.upgradeFlag == 3) {
                    showForceUpdateDialog();
                } else {
                    onDataLoaded();
                }
            }
        } else {
            if (Contants.upgradeFlag == 1) {
                showUpdateDialog();
            } else if (Contants.upgradeFlag == 3) {
                showForceUpdateDialog();
            } else {
                onDataLoaded();
            }
        }
    }

    /**
     * Optional update: both buttons continue the login through onDataLoaded; OK also starts
     * DownloadHelper.startDownload and posts code 0 so the download toast appears.
     */
    void showUpdateDialog() {
        AlertDialogBuilder builder = new AlertDialogBuilder(this);
        builder.setTitle(R.string.dialog_note);
        builder.setMessage(R.string.updateversion);
        builder.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                onDataLoaded();
            }
        });
        builder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                DownloadHelper.startDownload(LoginActivity.this);
                onDataLoaded();
                messageHandler3.sendEmptyMessage(0);
            }
        });
        builder.create().show();
    }

    /**
     * Forced update: Cancel finishes this screen without logging in, and OK starts the download
     * and shows the download toast but does not call onDataLoaded, so from here the login does not
     * go on to MainActivity.
     */
    void showForceUpdateDialog() {
        AlertDialogBuilder builder = new AlertDialogBuilder(this);
        builder.setTitle(R.string.dialog_note);
        builder.setMessage(R.string.mustupdateversion);
        builder.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                finish();
            }
        });
        builder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                DownloadHelper.startDownload(LoginActivity.this);
                messageHandler3.sendEmptyMessage(0);

            }
        });
        builder.create().show();
    }

    /**
     * Last step of a login: trims stored chat messages through ChatDao, closes the progress dialog
     * left open by the login request, opens MainActivity and finishes this screen, then also
     * finishes the activity held in Contants.mainActivity when one is set.
     */
    @Override
    public void onPostSuccess() {
        ChatDao mChatDao = new ChatDao(Contants.appContext);
        mChatDao.trimMessages();
        dismissProgress();
        navigateWithNote(activity, MainActivity.class, 0);
        activity.finish();
        if (Contants.mainActivity != null) {
            Contants.mainActivity.finish();
        }
    }
    /**
     * Paired with MobclickAgent.onPause in onPause so Umeng analytics can track when this page is
     * shown.
     */
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
    /**
     * Stops the Volley queue created in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        requestQueue.stop();
    }
    /**
     * Reached from routeAfterLogin or the optional update dialog after a successful login; passes
     * the sticker groups from the reply to StorageUtil.syncFolders, leaves the login screen
     * through onPostSuccess, and then connects ChatService with the inherited messageHandler.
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
        ChatService.connect(messageHandler);

    }

    /**
     * Sends the "action.change.msgNum" broadcast with no extras for receivers elsewhere in the
     * app.
     */
    @Override
    public void onAuthSuccess() {

        Intent msgnumchange = new Intent();
        // 以后需要改成const量
        msgnumchange.setAction("action.change.msgNum");
        sendBroadcast(msgnumchange);
    }

    /**
     * Sends the "action.change.TitleProgressBar" broadcast with no extras.
     */
    @Override
    public void onSyncStarted() {
        Intent titlechagge = new Intent();

        titlechagge.setAction("action.change.TitleProgressBar");
        sendBroadcast(titlechagge);

    }

    /**
     * Prints a log line and sends the "action.change.List" broadcast with no extras.
     */
    @Override
    public void onAuthFailure() {
        System.out.println("开始发送广播");
        Intent groupList = new Intent();

        groupList.setAction("action.change.List");
        sendBroadcast(groupList);
    }

    /**
     * Resets local state: the stored password is cleared so the form is no longer prefilled with
     * it, the bitmap cache and the ChatDao messages and users are deleted, the isRefreshing and
     * isScrolling flags are set, and MainActivity is started.
     */
    @Override
    public void onUploadStarted() {

        Contants.writeString("password", "");
        BitmapCache.getInstance().clear();
        Contants.isRefreshing = true;
        Contants.isScrolling = true;
        ChatDao chatDao = new ChatDao(Contants.appContext);
        chatDao.clearMessages();
        chatDao.clearUsers();
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);

    }

    /**
     * Sends the "action.change.onLine" broadcast with no extras.
     */
    @Override
    public void onSyncFinished() {
        Intent setuser = new Intent();
        // 以后需要改成const量
        setuser.setAction("action.change.onLine");
        sendBroadcast(setuser);
    }

    /**
     * Sends the "action.send.hisdorymsg" broadcast with no extras.
     */
    @Override
    public void onRetry() {

        Intent setuser = new Intent();
        setuser.setAction("action.send.hisdorymsg");
        sendBroadcast(setuser);

    }

    /**
     * Sends the "action.change.userTransPage" broadcast with no extras.
     */
    @Override
    public void onUploadFinished() {
        Intent userTransPage = new Intent();

        userTransPage.setAction("action.change.userTransPage");
        sendBroadcast(userTransPage);


    }

    /**
     * Sends the "action.change.userMessage" broadcast with no extras.
     */
    @Override
    public void onDownloadStarted() {
        Intent setuser = new Intent();
        // 以后需要改成const量
        setuser.setAction("action.change.userMessage");
        sendBroadcast(setuser);
    }

    /**
     * Posts a platform user id and an auth code ("fb", "qq" or "vk" from the callers here) to
     * login/auth through the async HttpClient and handles the JSON reply in its callback. Status 1
     * fills Contants as the account login does and sends code 200 to messageHandler3; status 2
     * opens RegistAuthActivity with the id, auth code, name and gender; any other status is shown
     * as a toast.
     */
    public void loginWithThirdParty(final String id, final String auth, final String name, final String gender) {
        if (Contants.installedVersion == null || "".equals(Contants.installedVersion)) {
            Contants.installedVersion = "1.0";
        }
        if (Contants.deviceImei == null || Contants.deviceImei == "") {
            Contants.deviceImei = "";
        }
        // name and gender are not sent in this request; they are used only when status 2 passes
        // them on to RegistAuthActivity.
        final RequestParams params = new RequestParams();
        params.put("version", Contants.installedVersion);
        params.put("device", "1");
        params.put("oid", id);
        params.put("deviceId", Contants.deviceImei);
        params.put("auth", auth);

        // The same version "1.0" and empty deviceId fallbacks as the account login apply above;
        // the dialog shows R.string.regist.
        showProgress(R.string.regist);
        final String url = Contants.baseUrl + "login/auth";
        HttpClient client = new HttpClient();

        client.post(url, params, new JsonResponseHandler() {
            @Override
            public void onSuccess(JSONObject rlt) {
                super.onSuccess(rlt);
                try {
                    Message msg = null;
                    msg = new Message();
                    switch (rlt.getInt("status")) {
                        case 1: {
                            // 服务器建议的缓存版本、链接地址
                            Contants.serverVersion = rlt.getString("version");
                            Contants.appUpdateUrl = rlt.getString("url");
                            Contants.savedUserId = rlt.getString("token");
                            Contants.upgradeFlag = rlt.getInt("upgrade");
                            Contants.forceIconUpload = rlt.getInt("icon_force");
                            JSONObject user = rlt.getJSONObject("user");

                            Contants.pageSize = user.getInt("amount");
                            Contants.genderMaleValue = user.getString("id");
                            Contants.ownAvatarUrl = ImageUtil.getPagedFileName(user.getString("icon"), 80);
                            Contants.savedNickname = user.getString("name");
                            Contants.ownGender = user.getInt("gender");
                            Contants.networkType = user.getInt("membership");

                            if (user.has("country")) {
                                Contants.userCountry = user.getString("country");
                            }
                            if (user.has("city")) {
                                Contants.userCity = user.getString("city");
                            }
                            // Unlike the account login, user status is required here; if it is
                            // missing, getInt throws and the catch below closes the progress
                            // dialog with no message.
                            int status = user.getInt("status");
                            if (status == 1) {
                                Contants.isAutoPlay = true;
                            } else {
                                Contants.isAutoPlay = false;
                            }
                            if (user.has("simpleId")) {
                                Contants.userSimpleId = user.getString("simpleId");
                            }
                            JSONObject server = rlt.getJSONObject("server");
                            Contants.chatServerUrl = server.getString("server_chat");

                            Contants.uploadServerUrl = server.getString("server_upload");
                            Contants.stickerServerUrl = server.getString("server_sticker");
                            // server_feedback is required on this path, while the account login
                            // treats it as optional.
                            Contants.feedbackServerUrl = server.getString("server_feedback");

                            JSONObject price = rlt.getJSONObject("price");
                            Contants.touchStartX = new BigDecimal(price.getString("price_google")).floatValue();
                            Contants.touchStartY = new BigDecimal(price.getString("price_human")).floatValue();
                            Contants.touchScale = new BigDecimal(price.getString("price_spot")).floatValue();
                            // Role 3 behaves as in the account login: WelActivity opens, this
                            // screen finishes, and code 200 is not sent.
                            if (user.has("role")) {
                                Contants.currentPageIndex = user.getInt("role");
                                if (Contants.currentPageIndex == 3) {
                                    navigateWithNote(activity,WelActivity.class,0);
                                    finish();
                                    dismissProgress();
                                    break;
                                }
                            }else {
                                Contants.currentPageIndex = 1;
                            }
                            JSONArray array = rlt.getJSONArray("sticker");

                            if (array != null) {
                                for (int i = 0; i < array.length(); i++) {
                                    Record record = new Record();
                                    JSONObject item = array.getJSONObject(i);
                                    record.setName(item.getString("name"));
                                    record.setCapacity(item.getInt("capacity"));
                                    stickerList.add(record);
                                    Contants.faceGroups.add(record);
                                }
                            }
                            Contants.scaleRatio = new BigDecimal(user.getString("gold")).floatValue();
                            // Saves the auth code and platform id in place of the account and
                            // password that the account login stores.
                            Map<String, String> appSettings = new HashMap<String, String>();
                            appSettings.put("auth", auth);
                            appSettings.put("oid", id);
                            appSettings.put("userId", Contants.genderMaleValue);
                            appSettings.put("userName", Contants.savedNickname);

                            Contants.writeStrings(appSettings);
                            msg.what = 200;
                            messageHandler3.sendMessage(msg);
                            break;
                        }
                        // Status 2 opens RegistAuthActivity with the platform id as uid, the auth
                        // code, the name as username and the gender as sex, then closes the
                        // progress dialog.
                        case 2: {
                            Intent intent = new Intent(LoginActivity.this, RegistAuthActivity.class);
                            intent.putExtra("uid",id);
                            intent.putExtra("auth", auth);
                            intent.putExtra("username",name);
                            intent.putExtra("sex",gender);
                            startActivity(intent);
                            dismissProgress();
                            break;
                        }
                        // Any other status is shown as its bare number, for example a status of 7
                        // shows the toast "7".
                        default: {
                            dismissProgress();
                            Toast.makeText(LoginActivity.this, "" + rlt.optInt("status"), Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (JSONException e) {
                    // A missing required key ends the attempt here with no message; Contants
                    // fields already set in the success branch keep their new values.
                    e.printStackTrace();
                    dismissProgress();
                }


            }

            @Override
            public void onFailure(Throwable error, JSONObject errorResponse) {
                super.onFailure(error, errorResponse);
                dismissProgress();

            }
        });
    }
    /**
     * Same request and reply handling as loginWithThirdParty, used by the WeChat flow, but it
     * sends two ids, oid and oid2, and on status 2 passes both to RegistAuthActivity as uid and
     * uid2.
     */
    public void loginWithDualId (final String id,final String id2, final String auth, final String name, final String gender) {
        if (Contants.installedVersion == null || "".equals(Contants.installedVersion)) {
            Contants.installedVersion = "1.0";
        }
        if (Contants.deviceImei == null || Contants.deviceImei == "") {
            Contants.deviceImei = "";
        }
        final RequestParams params = new RequestParams();
        params.put("version", Contants.installedVersion);
        params.put("device", "1");
        params.put("deviceId", Contants.deviceImei);
        params.put("oid", id);
        params.put("oid2",id2);
        params.put("auth", auth);

        showProgress(R.string.regist);
        final String url = Contants.baseUrl + "login/auth";
        HttpClient client = new HttpClient();

        client.post(url, params, new JsonResponseHandler() {
            @Override
            public void onSuccess(JSONObject rlt) {
                super.onSuccess(rlt);
                try {
                    Message msg = null;
                    msg = new Message();
                    switch (rlt.getInt("status")) {
                        // This success branch reads neither user status nor server_feedback, so
                        // Contants.isAutoPlay and Contants.feedbackServerUrl keep their earlier
                        // values.
                        case 1: {
                            // 服务器建议的缓存版本、链接地址
                            Contants.serverVersion = rlt.getString("version");
                            Contants.appUpdateUrl = rlt.getString("url");
                            Contants.savedUserId = rlt.getString("token");
                            Contants.upgradeFlag = rlt.getInt("upgrade");
                            Contants.forceIconUpload = rlt.getInt("icon_force");
                            JSONObject user = rlt.getJSONObject("user");

                            Contants.pageSize = user.getInt("amount");
                            Contants.genderMaleValue = user.getString("id");
                            Contants.ownAvatarUrl = ImageUtil.getPagedFileName(user.getString("icon"), 80);
                            Contants.savedNickname = user.getString("name");
                            Contants.ownGender = user.getInt("gender");
                            Contants.networkType = user.getInt("membership");

                            if (user.has("country")) {
                                Contants.userCountry = user.getString("country");
                            }
                            if (user.has("city")) {
                                Contants.userCity = user.getString("city");
                            }

                            if (user.has("simpleId")) {
                                Contants.userSimpleId = user.getString("simpleId");
                            }
                            JSONObject server = rlt.getJSONObject("server");
                            Contants.chatServerUrl = server.getString("server_chat");

                            Contants.uploadServerUrl = server.getString("server_upload");
                            Contants.stickerServerUrl = server.getString("server_sticker");

                            JSONObject price = rlt.getJSONObject("price");
                            Contants.touchStartX = new BigDecimal(price.getString("price_google")).floatValue();
                            Contants.touchStartY = new BigDecimal(price.getString("price_human")).floatValue();
                            Contants.touchScale = new BigDecimal(price.getString("price_spot")).floatValue();

                            if (user.has("role")) {
                                Contants.currentPageIndex = user.getInt("role");
                                if (Contants.currentPageIndex == 3) {
                                    navigateWithNote(activity,WelActivity.class,0);
                                    finish();
                                    dismissProgress();
                                    break;
                                }
                            }else {
                                Contants.currentPageIndex = 1;
                            }
                            JSONArray array = rlt.getJSONArray("sticker");

                            if (array != null) {
                                for (int i = 0; i < array.length(); i++) {
                                    Record record = new Record();
                                    JSONObject item = array.getJSONObject(i);
                                    record.setName(item.getString("name"));
                                    record.setCapacity(item.getInt("capacity"));
                                    stickerList.add(record);
                                    Contants.faceGroups.add(record);
                                }
                            }
                            Contants.scaleRatio = new BigDecimal(user.getString("gold")).floatValue();
                            Map<String, String> appSettings = new HashMap<String, String>();
                            // Both platform ids are saved, under oid and oid2, next to the auth
                            // code.
                            appSettings.put("auth", auth);
                            appSettings.put("oid", id);
                            appSettings.put("oid2",id2);

                            appSettings.put("userId", Contants.genderMaleValue);
                            appSettings.put("userName", Contants.savedNickname);

                            Contants.writeStrings(appSettings);
                            msg.what = 200;
                            messageHandler3.sendMessage(msg);
                            break;
                        }
                        case 2: {
                            Intent intent = new Intent(LoginActivity.this, RegistAuthActivity.class);
                            intent.putExtra("uid",id);
                            intent.putExtra("uid2",id2);
                            intent.putExtra("auth", auth);
                            intent.putExtra("username",name);
                            intent.putExtra("sex",gender);
                            startActivity(intent);
                            dismissProgress();
                            break;
                        }
                        default: {
                            dismissProgress();
                            Toast.makeText(LoginActivity.this, "" + rlt.optInt("status"), Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    dismissProgress();
                }


            }

            @Override
            public void onFailure(Throwable error, JSONObject errorResponse) {
                super.onFailure(error, errorResponse);
                dismissProgress();

            }
        });
    }

    /**
     * Each result is offered in turn to UMShare, the Facebook callbackManager and VKSdk, so each
     * SDK can pick up the result of its own login screen. Exceptions from the Facebook step are
     * caught and printed so they do not stop the VK check.
     */
    @Override
    protected void onActivityResult ( int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        LoginActivity.this.shareApi.onActivityResult(requestCode, resultCode, data);
        try {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
        catch (Exception e){
            e.printStackTrace();
        }


        // VKSdk.onActivityResult returns false when the result is not a VK login, and then
        // super.onActivityResult runs. With a VK token, the current user's id, first_name and sex
        // are fetched before the server login.
        if (!VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken res) {
                // Asks the VK users API for the signed-in user; the answer comes asynchronously in
                // onComplete.
                VKRequest request = VKApi.users().get(VKParameters.from(VKApiConst.FIELDS, "id,first_name,sex"));
                request.secure = false;
                request.useSystemLanguage = false;
                request.b();
                request.executeWithListener(new VKRequest.VKRequestListener() {
                    @Override
                    public void onComplete(VKResponse response) {
                        try {
                            // The user is the first element of the "response" array; if last_name,
                            // first_name, id or sex is missing, getString throws and the login
                            // stops after the stack trace.
                            String lastName = response.json.getJSONArray("response").getJSONObject(0).getString("last_name");
                            String firstName = response.json.getJSONArray("response").getJSONObject(0).getString("first_name");
                            String uid = response.json.getJSONArray("response").getJSONObject(0).getString("id");
                            String gender = response.json.getJSONArray("response").getJSONObject(0).getString("sex");
                            // Only sex "2" maps to male; "1", "0" and any other value map to
                            // Contants.genderFemale.
                            gender = gender.equals("2") ? Contants.genderMale + "" : Contants.genderFemale + ""; // VK: 2 male
                            // Both parts are trimmed and joined with no separator, for example "
                            // Ab" and "Cd " give "AbCd".
                            String name = lastName.trim() + firstName.trim();
                            // Posts with auth code "vk", sharing the Facebook and QQ reply
                            // handling.
                            loginWithThirdParty(uid, "vk", name, gender);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(VKError error) {

                    }

                    @Override
                    public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                    }
                });
            }

            @Override
            public void onError(VKError error) {

            }
        })) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
