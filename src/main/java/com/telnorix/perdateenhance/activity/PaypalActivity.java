/*
 * Builds a payment page address from intent extras and Contants values and opens it in a WebView
 * with JavaScript on, showing a progress dialog until a page finishes loading. The SIGN extra
 * picks one of three query forms, and when a needed value is missing the activity finishes without
 * loading anything. Links stay inside the WebView, and the back key walks its history. The
 * screen's back button returns a result with CHECK set to 10.
 */
package com.telnorix.perdateenhance.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;
import com.umeng.analytics.MobclickAgent;

public class PaypalActivity extends BaseActivity {
    protected static final Context placeholderContext = null;
    private WebView webView;
    private ProgressDialog loadingDialog;
    String payUrl;
    private String moneyAmount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paypal);
        if (Contants.genderMaleValue != null) {
            Intent intent = getIntent();
            // An empty or missing MONEY extra falls back to Contants.savedSessionId. SIGN defaults
            // to 3, which lets Contants.tabIndex pick the form.
            moneyAmount = intent.getStringExtra("MONEY");
            int check = intent.getIntExtra("SIGN", 3);
            String longString = intent.getStringExtra("LONG");
            String type = intent.getStringExtra("TYPE");
            String transBalance = intent.getStringExtra("TRANSBALANCE");
            String urlHead = Contants.androidUpdateUrl;
            if (TextUtils.isEmpty(moneyAmount)) {
                moneyAmount = Contants.savedSessionId;
            }
            if (check == 3) {
                check = Contants.tabIndex;
            }

            // Each form sends income, token, payment=3 and customId. Case 2 sends type=2 with TYPE
            // as membership and LONG as month, case 4 sends type=3 with transBalance, and any
            // other value sends type=1. With SIGN 2, MONEY "30", TYPE "1" and LONG "3" the query
            // is income=30&token=…&type=2&payment=3&membership=1&month=3&customId=….
            switch (check) {
                case 2://充值vip
                    if ((moneyAmount != null) && (Contants.genderMaleValue != null
                            && (type != null) && (!"".equals(Contants.genderMaleValue)))) {
                        payUrl = urlHead + "?income=" + moneyAmount + "&" + "token=" + Contants.savedUserId
                                + "&type=" + 2 + "&payment=" + 3 + "&membership=" + type
                                + "&month=" + longString + "&customId=" + Contants.genderMaleValue;
                    } else {
                        // The call finishes when the amount or type is null or genderMaleValue is
                        // empty, and nothing is loaded.
                        finish();
                        return;
                    }
                    break;
                case 4:
                    if ((moneyAmount != null) && (Contants.genderMaleValue != null
                            && (!"".equals(Contants.genderMaleValue)) && (type != null) && (transBalance != null))) {
                        payUrl = urlHead + "?income=" + moneyAmount + "&" + "token=" + Contants.savedUserId
                                + "&type=" + 3 + "&payment=" + 3 + "&transBalance=" + transBalance
                                + "&membership=" + 0
                                + "&month=" + "0" + "&customId=" + Contants.genderMaleValue;
                    } else {
                        finish();
                        return;
                    }
                    break;
                default:
                    if ((moneyAmount != null) && (Contants.genderMaleValue != null
                            && (!"".equals(Contants.genderMaleValue)))) {
                        payUrl = urlHead + "?income=" + moneyAmount + "&" + "token=" + Contants.savedUserId
                                + "&type=" + 1 + "&payment=" + 3
                                + "&membership=" + 0 + "&month=" + "0" + "&customId=" + Contants.genderMaleValue;
                    } else {
                        finish();
                        return;
                    }
                    break;
            }

            findViewById(R.id.bt_back_mean).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The back button reports RESULT_OK with CHECK 10 to the caller before
                    // closing.
                    Intent intentError = new Intent();
                    intentError.putExtra("CHECK", 10);
                    setResult(RESULT_OK, intentError);
                    finish();

                }
            });
            webView = (WebView) findViewById(R.id.wb_paypal);
//            开启webview javascript支持
            webView.getSettings().setJavaScriptEnabled(true);
            WebViewClient previewWiew = new WebViewClient() {
//                web网页切换后重新设置cookies
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Each clicked link is loaded in this WebView with cookies accepted, and
                    // returning true keeps the platform from handling the link itself.
                    CookieManager cookieManager = CookieManager.getInstance();
                    cookieManager.setAcceptCookie(true);
                    view.loadUrl(url);
                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // loadingDialog is created after loadUrl in onCreate, but page callbacks run
                    // later on the main thread, so it exists here; it is dismissed after every
                    // finished page.
                    loadingDialog.dismiss();
                }

                @Override
                public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                    // The base method cancels the load, so pages with certificate errors are not
                    // shown.
                    super.onReceivedSslError(view, handler, error);
                }
            };
            webView.setWebViewClient(previewWiew);
            if (Contants.genderMaleValue == null) {
                SharedPreferences sharedPref = getSharedPreferences("USER_DATA", MODE_PRIVATE);
                Contants.genderMaleValue = sharedPref.getString("USERID", "");
            }
            boolean jsEnable = webView.getSettings().getJavaScriptEnabled();
            webView.loadUrl(payUrl);

            loadingDialog = new ProgressDialog(PaypalActivity.this, 0);
            loadingDialog.show();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Without Contants.genderMaleValue the screen redirects to SplashActivity and finishes.
        if (Contants.genderMaleValue == null) {
            startActivity(new Intent(PaypalActivity.this, SplashActivity.class));
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView's history first and leaves the activity only when there
        // is none.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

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

}
