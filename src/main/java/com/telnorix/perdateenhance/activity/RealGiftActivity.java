/*
 * Shows a paged list of gifts fetched from the server's flower/query endpoint and opens a detail
 * screen for the tapped one. fetchGifts posts on a worker thread, turns each entry into a
 * CurrentUser and hands the page to the main-thread handler. The handler appends the page to the
 * shared gifts list, builds the adapter on the first page or refreshes it on later ones, and then
 * advances pageIndex. The volatile loading flag stops a second fetch from starting while one is in
 * flight; it is cleared when a page is handled or the request fails. When Contants.genderMaleValue
 * is null, onCreate sets nothing up and onStart sends the user to SplashActivity.
 */
package com.telnorix.perdateenhance.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;
import com.telnorix.perdateenhance.adapter.RealGiftAdapter;
import com.telnorix.perdateenhance.model.CurrentUser;
import com.telnorix.perdateenhance.util.HttpUtil;
import com.telnorix.perdateenhance.widget.FootPullToRefreshView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RealGiftActivity extends BaseActivity {
    /**
     * Shared by the handler and the adapter. It is created on the first fetch and only appended
     * to, so later pages extend the list already shown.
     */
    private List<CurrentUser> gifts;
    private RealGiftAdapter adapter;
    private FootPullToRefreshView footerRefresh;
    private RequestQueue requestQueue;
    /**
     * Next page to request, starting at 1. The request sends pageIndex - 1, so page 1 asks for
     * index=0 and page 3 for index=2. It advances only after a page has been handled.
     */
    private int pageIndex = 1;

    /**
     * Set on the main thread when a fetch starts. It is cleared either by the handler or by the
     * worker thread on failure, which is why it is volatile.
     */
    private volatile boolean loading;

    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_real_gift);
        // Setup runs only when Contants.genderMaleValue is set; otherwise onStart redirects and
        // finishes.
        if (Contants.genderMaleValue != null) {
            listView = (ListView) findViewById(R.id.lv_real_gift);
            findViewById(R.id.bt_gift_back_mean).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RealGiftActivity.this.onBackPressed();
                }
            });
            footerRefresh = (FootPullToRefreshView) findViewById(R.id.real_gift_foot_pull_refresh);
            footerRefresh.setOnFooterRefreshListener(new FootPullToRefreshView.OnFooterRefreshListener() {
                @Override
                public void onFooterRefresh(FootPullToRefreshView view) {
                    // The footer spinner is closed after a fixed 1000 ms whatever the fetch
                    // outcome. reload returns at once if a fetch is still in flight.
                    reload();
                    footerRefresh.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            footerRefresh.onFooterRefreshComplete();
                        }
                    }, 1000);
                }
            });
            findViewById(R.id.bt_gift_news).setVisibility(View.GONE);
            findViewById(R.id.iv_gift_arrow).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.tv_gift_back_title)).setText(R.string.gift_back_right);
            fetchGifts();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (Contants.genderMaleValue == null) {
            Intent intent = new Intent(RealGiftActivity.this, SplashActivity.class);
            startActivity(intent);
            finish();
        }
    }

    protected void reload() {
        fetchGifts();
    }

    protected void populateList() {
        // Called only for the first page. It builds the adapter over the same gifts list, so later
        // pages need only setGifts.
        adapter = new RealGiftAdapter(RealGiftActivity.this, gifts);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped item reaches RealGiftInfoActivity through Contants.currentUser, which
                // that screen requires in its onCreate.
                Contants.currentUser = (CurrentUser) adapter.getItem(position);
                Intent intent = new Intent(RealGiftActivity.this, RealGiftInfoActivity.class);
                startActivity(intent);
            }
        });
    }

    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Code 200 carries one parsed page as a List<CurrentUser>. Because it is handled
                // on the main thread, the list and adapter are only touched there.
                case 200:
                    gifts.addAll((List<CurrentUser>) msg.obj);
                    // pageIndex still holds the number of the page just loaded, because the
                    // increment comes after this check.
                    if (pageIndex == 1) {
                        populateList();
                    } else {
                        adapter.setGifts(gifts);
                    }
                    pageIndex++;
                    loading = false;
                    break;
                default:
                    break;
            }
        }

    };

    private void fetchGifts() {
        // Drops the call while a fetch is in flight, for example a second footer pull before the
        // first page arrives.
        if (loading) {
            return;
        }
        loading = true;
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(RealGiftActivity.this);
        }
        if (gifts == null) {
            gifts = new ArrayList<CurrentUser>();
        }
        final String url = Contants.actionUrl + "flower/query?";
        // Pages hold 40 items; for example pageIndex 2 sends index=1&size=40.
        final String params = "device=1&index=" + (pageIndex - 1) + "&size=40";
        new Thread() {
            public void run() {
                String response = HttpUtil.post(url, params);
                try {
                    JSONObject object = new JSONObject(response);
                    switch (object.getInt("status")) {
                        case 1:
                            JSONArray array = object.getJSONArray("data");
                            JSONObject temp = null;
                            String id = "";
                            String price = "";
                            String name = "";
                            String urlAdrress = "";
                            String introduce = "";
                            final List<CurrentUser> page = new ArrayList<CurrentUser>();
                            for (int i = 0; i < array.length(); i++) {
                                temp = array.getJSONObject(i);
                                id = temp.getString("id");
                                price = temp.getString("price");
                                name = temp.getString("name");
                                // Rewrites every _r followed by digits to _r180, so a_r60.jpg
                                // becomes a_r180.jpg.
                                urlAdrress = temp.getString("url").replaceAll("_r\\d+", "_r180");
                                introduce = temp.getString("introduce");
                                page.add(new CurrentUser(id, price, name, urlAdrress, "1", introduce));
                            }
                            // Only the first page shows a progress dialog, so only it dismisses
                            // one.
                            if (pageIndex == 1) {
                                dismissProgress();
                            }
                            handler.obtainMessage(200, page).sendToTarget();
                            break;
                        default:
                            // Any status other than 1 clears loading without posting a message.
                            // The list and pageIndex stay as they were, so the next pull asks for
                            // the same page again.
                            if (pageIndex == 1) {
                                dismissProgress();
                            }
                            loading = false;
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (pageIndex == 1) {
                        dismissProgress();
                    }
                    loading = false;
                }
            }
        }.start();
        // The dialog is shown after the thread starts and, like the dismiss calls, only when
        // pageIndex is 1.
        if (pageIndex == 1) {
            showProgress(R.string.loading);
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

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The queue exists only if a fetch has run.
        if (requestQueue != null) {
            requestQueue.stop();
        }
    }
}
