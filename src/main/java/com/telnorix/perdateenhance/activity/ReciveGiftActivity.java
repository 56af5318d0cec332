/*
 * Shows the gifts the user has received in a paged grid loaded from gift/box. loadGifts posts on a
 * worker thread, turns each entry and its sender into an Attachment and posts the page to the
 * main-thread handler. The handler appends the page to gifts, refreshes the adapter and advances
 * pageNumber; an empty first page shows the empty view, and a failure shows a toast. Every handler
 * message also ends the footer refresh spinner. Tapping a gift passes its data through Contants to
 * OtherPageActivity, and without Contants.genderMaleValue onStart redirects to SplashActivity
 * instead.
 */
package com.telnorix.perdateenhance.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;
import com.telnorix.perdateenhance.adapter.GiftAdapter;
import com.telnorix.perdateenhance.model.Attachment;
import com.telnorix.perdateenhance.util.HttpUtil;
import com.telnorix.perdateenhance.widget.DialogWidgets;
import com.telnorix.perdateenhance.widget.FootPullToRefreshView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查看收到的礼物
 *
 */
public class ReciveGiftActivity extends BaseActivity {
    /**
     * Grows page by page. The main thread appends each loaded page to it and the same list is
     * given to the adapter.
     */
    private List<Attachment> gifts;
    private GiftAdapter adapter;
    private GridView giftGrid;
    private RequestQueue requestQueue;
    private LinearLayout emptyView;

    public int status = 0;

    /**
     * 当前请求的页码, 从1开始
     */
    public int pageNumber = 1;

    private FootPullToRefreshView footerRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gift_activity);
        if (Contants.genderMaleValue != null) {
            // Opening this screen sets Contants.giftBadgeCount to 0 and stores 0 under
            // Contants.gifNumKey.
            Contants.giftBadgeCount = 0;
            Contants.writeInt(Contants.gifNumKey, 0);
            findViewById(R.id.iv_gift_arrow).setVisibility(View.INVISIBLE);
            ((TextView) findViewById(R.id.tv_gift_back_title)).setText(R.string.recive_gift);
            findViewById(R.id.bt_gift_back_mean).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            gifts = new ArrayList<Attachment>();
            findViewById(R.id.bt_gift_news).setVisibility(View.GONE);
            emptyView = (LinearLayout) findViewById(R.id.noGift);
            emptyView.setVisibility(View.GONE);
            giftGrid = (GridView) this.findViewById(R.id.gd_gift);
            // Started before footerRefresh and adapter are assigned, though the handler uses both.
            // This is safe because the handler processes its messages on the main thread, which is
            // busy running onCreate, so none can be handled until onCreate returns.
            loadGifts();
            footerRefresh = (FootPullToRefreshView) findViewById(R.id.gift_foot_pull_refresh);
            footerRefresh.setOnFooterRefreshListener(new FootPullToRefreshView.OnFooterRefreshListener() {
                @Override
                public void onFooterRefresh(FootPullToRefreshView view) {
                    // Each pull requests page pageNumber, which only advances when a page is
                    // handled, so a failed pull retries the same page.
                    loadGifts();
                }
            });
            adapter = new GiftAdapter(ReciveGiftActivity.this, gifts);
            giftGrid.setAdapter(adapter);
            giftGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    Attachment attachment = (Attachment) adapter.getItem(arg2);
                    Intent intent = new Intent(ReciveGiftActivity.this, OtherPageActivity.class);
                    // The tapped gift's url and checksum reach OtherPageActivity through
                    // Contants.peerUserId and Contants.peerName. This screen finishes
                    // afterwards.
                    Contants.peerUserId = attachment.getUrl();
                    Contants.peerName = attachment.getChecksum();
                    startActivity(intent);
                    finish();
                }
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (Contants.genderMaleValue == null) {
            Intent intent = new Intent(ReciveGiftActivity.this, SplashActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * 加載禮物
     */
    private void loadGifts() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(ReciveGiftActivity.this);
        }
        // Only the first page shows a progress dialog; later pages rely on the footer spinner.
        if (pageNumber == 1) {
            showProgress(R.string.loading);
        }
        final String url = Contants.actionUrl + "gift/box?";
        // Pages hold 20 items and index is zero-based, so pageNumber 3 sends index=2&size=20.
        final String params = "device=1&index=" + (pageNumber - 1) + "&size=20";
        new Thread() {
            public void run() {
                String response = HttpUtil.post(url, params);
                try {
                    try {
                        //status 1成功 其他失败
                        JSONObject obj = new JSONObject(response);
                        switch (obj.getInt("status")) {
                            case 1:
                                JSONArray sss = obj.getJSONArray("data");
                                // Only an empty first page counts as having no gifts. An empty
                                // later page goes to the else branch and is posted as an empty
                                // page, which still advances pageNumber.
                                if (sss.length() == 0 && pageNumber == 1) {
                                    handler.sendEmptyMessage(1);
                                } else {
                                    final List<Attachment> page = new ArrayList<Attachment>();
                                    for (int i = 0; i < sss.length(); i++) {
                                        JSONObject gift = sss.getJSONObject(i);
                                        String id = gift.getString("id");
                                        // This local url shadows the request url captured above.
                                        String url = gift.getString("url");
                                        JSONObject sender = gift.getJSONObject("sender");
                                        String userId = sender.getString("id");
                                        String userName = sender.getString("name");
                                        page.add(new Attachment(id, url, userId, userName));
                                    }
                                    handler.obtainMessage(200, page).sendToTarget();
                                }
                                if (pageNumber == 1) {
                                    dismissProgress();
                                }
                                break;
                            default:
                                // A status other than 1 shows the failure toast and leaves
                                // pageNumber unchanged.
                                handler.sendEmptyMessage(202);
                                if (pageNumber == 1) {
                                    dismissProgress();
                                }
                                break;
                        }
                    } catch (JSONException e) {
                        handler.sendEmptyMessage(202);
                        e.printStackTrace();
                        if (pageNumber == 1) {
                            dismissProgress();
                        }
                    }
                } catch (Exception e) {
                    // Any other exception from the request or parsing posts code 2 to
                    // messageHandler rather than to handler.
                    messageHandler.sendEmptyMessage(2);
                }
            }

            ;
        }.start();
    }

    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            // Runs on the main thread, and every message, including the empty and failure cases,
            // ends the footer refresh first.
            footerRefresh.onFooterRefreshComplete();
            switch (msg.what) {
                case 200:
                    // Appends to the list the adapter already holds, then setGifts refreshes the
                    // grid.
                    gifts.addAll((List<Attachment>) msg.obj);
                    adapter.setGifts(gifts);
                    pageNumber++;
                    break;
                case 1:
                    // Shown only when the first page comes back empty; onCreate hides it at start.
                    emptyView.setVisibility(View.VISIBLE);
                    break;
                case 201:
                    Toast.makeText(ReciveGiftActivity.this, R.string.getgiftsuccess, Toast.LENGTH_SHORT).show();
                    break;
                case 202:
                    Toast.makeText(ReciveGiftActivity.this, R.string.getgiftfailer, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }

        ;
    };

    /**
     * Shows the sendgift confirmation; both buttons only dismiss the dialog.
     */
    public void showConfirmDialog(int position) {
        DialogWidgets.AlertDialogBuilder dialog = new DialogWidgets.AlertDialogBuilder(this);
        dialog.setTitle(R.string.dialog_note);
        dialog.setMessage(R.string.sendgift);
        dialog.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.create().show();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) {
            // Cancels only the requests in requestQueue that are tagged with this activity.
            requestQueue.cancelAll(this);
            // Volley's stop also halts the queue's dispatcher threads after the tagged requests
            // are cancelled.
            requestQueue.stop();
        }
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
