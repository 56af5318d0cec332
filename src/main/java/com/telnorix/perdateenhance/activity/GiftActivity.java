/*
 * Shows a paged grid of virtual gifts fetched from "virtual/query" and, when an "ID" extra names a
 * recipient, lets the user confirm and buy one for them through "gift/buy". Loading and sending
 * run on background threads. These fill the shared gifts list and report through handler codes
 * 200, 201 and 202. On 200 the handler binds the grid on the first page, otherwise updates the
 * adapter, and then advances pageIndex. A category picker returns a type that resets paging and
 * reloads. If Contants.genderMaleValue is null, onCreate stops early and onStart redirects to
 * SplashActivity.
 */
package com.telnorix.perdateenhance.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;
import com.telnorix.perdateenhance.adapter.GiftAdapter2;
import com.telnorix.perdateenhance.model.GeoPoint;
import com.telnorix.perdateenhance.util.HttpUtil;
import com.telnorix.perdateenhance.widget.DialogWidgets;
import com.telnorix.perdateenhance.widget.FootPullToRefreshView;
import com.telnorix.perdateenhance.widget.MainTopRightDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiftActivity extends BaseActivity implements View.OnClickListener {
    private FootPullToRefreshView pullRefreshView;
    private GridView gridView;
    private GiftAdapter2 adapter;
    private TextView titleText;
    /**
     * One-based page counter; requests send pageIndex - 1 as the index. It advances only when the
     * handler receives 200 or 400, so a failed load retries the same page next time.
     */
    private int pageIndex = 1;
    /**
     * Worker threads append to this list while the adapter reads it on the main thread. It is
     * cleared when the category changes.
     */
    private List<GeoPoint> gifts;
    private String giftId;
    public int selectedType = 0; //当前页面送礼物是那种类型
    /**
     * Turned off when no recipient ID is given, so bindGridView attaches no tap-to-send listener.
     */
    private boolean itemClickEnabled = true;
    
    private RequestQueue requestQueue;
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 200: //加载更多成功
                // The first page creates and attaches the adapter; later pages hand it the grown
                // list. For example, the first 200 binds the grid and sets pageIndex to 2, so the
                // next footer refresh asks for index 1.
                if(pageIndex == 1){
                    bindGridView();
                }else{
                    adapter.updateItems(gifts);
                }
                pageIndex++;
                break;
            case 201: //发送礼物成功
                Toast.makeText(GiftActivity.this, R.string.sendgiftsuccess, Toast.LENGTH_SHORT).show();
                break;
            case 202: //发送礼物失败
                Toast.makeText(GiftActivity.this, R.string.sendgiftfailer, Toast.LENGTH_SHORT).show();
                break;
            case 400:
                // Advances the page and rebinds through bindGifts, which attaches the send
                // listener whether or not itemClickEnabled is set.
                pageIndex++;
                bindGifts();
                break;

            default:
                break;
            }
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gift_activity);
        
        // The early return leaves the views unbound; onStart then sends the user to
        // SplashActivity.
        if(Contants.genderMaleValue == null){
            return;
        }
        giftId = getIntent().getStringExtra("ID");
        gridView = (GridView) findViewById(R.id.gd_gift);
        gifts = new ArrayList<GeoPoint>();

        titleText = (TextView) findViewById(R.id.tv_gift_back_title);
        titleText.setText(R.string.gifttitle);
        
        // Without a recipient ID, initPullRefresh is skipped, and with it the first loadGifts
        // call, so the grid stays empty here.
        if(giftId == null){
            itemClickEnabled = false;
            gifts = new ArrayList<GeoPoint>();
        }else{
            initPullRefresh();
        }
        
        findViewById(R.id.bt_gift_back_mean).setOnClickListener(this);
        findViewById(R.id.iv_gift_center).setOnClickListener(this);
        findViewById(R.id.bt_gift_news).setOnClickListener(this);
    }
    
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.bt_gift_back_mean:
            onBackPressed();
            break;
        case R.id.iv_gift_center:
            // The picker's result reaches onActivityResult, which ignores the request code and
            // reloads on any non-null data.
            startActivityForResult(new Intent(this, MainTopRightDialog.class), 0);
            break;
        case R.id.bt_gift_news:
            startActivity(new Intent(this,RealGiftActivity.class));
            break;
        default:
            break;
        }
    }

    protected void bindGifts() {
        adapter = new GiftAdapter2(this, gifts);
        gridView.setAdapter(adapter);
        GridView currentGridView = gridView;
        currentGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                showSendDialog(position);
            }
        });
    }
    
    private void initPullRefresh(){
        // Stores the recipient ID in Contants.currentTitle before loading starts.
        Contants.currentTitle = giftId;
        pullRefreshView = (FootPullToRefreshView) findViewById(R.id.gift_foot_pull_refresh);
        pullRefreshView.setOnFooterRefreshListener(new FootPullToRefreshView.OnFooterRefreshListener() {
            @Override
            public void onFooterRefresh(FootPullToRefreshView view) {
                loadGifts(selectedType);
                // The footer spinner is closed after a fixed 1000 ms, whether or not the page load
                // has finished.
                pullRefreshView.postDelayed(new Runnable() {
                    public void run() {
                        pullRefreshView.onFooterRefreshComplete();
                    }
                }, 1000);
            }
        });
        loadGifts(selectedType);
    }
    
    protected void bindGridView() {
        adapter = new GiftAdapter2(this, gifts);
        gridView.setAdapter(adapter);
        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        if(itemClickEnabled){
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long id) {
                    showSendDialog(position);
                }
            });
        }
    }
    
    public void showSendDialog(final int position) {
        DialogWidgets.AlertDialogBuilder builder = new DialogWidgets.AlertDialogBuilder(this);
        builder.setTitle(R.string.dialog_note);
        builder.setMessage(R.string.sendgift);
        builder.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The gift is read from the adapter at the tapped position, so it matches the list
                // the adapter was last given.
                GeoPoint gift = (GeoPoint) adapter.getItem(position);
                sendGift(gift);
            }
        });
        builder.create().show();
    }
    
    private void showPayDialog(GeoPoint gift) {
        DialogWidgets.AlertDialogBuilder builder = new DialogWidgets.AlertDialogBuilder(this);
        builder.setTitle(R.string.dialog_note);
        builder.setMessage(R.string.paygold);
        builder.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(GiftActivity.this, TypeActivity.class);
                intent.putExtra("TYPE", 1);
                startActivity(intent);
            }
        });
        builder.create().show();
    }
    
    protected void sendGift(GeoPoint gift) {
        if (gift != null) {
            // getLongitude supplies the price and getLatitude supplies the gift id sent as gid.
            // parseLong throws NumberFormatException on a non-numeric price.
            Long price = Long.parseLong(gift.getLongitude());
            // The pay prompt appears only when Contants.scaleRatio is below the price and
            // Contants.currentPageIndex differs from Contants.loadStateDone. For example, with
            // scaleRatio 50 and a price of 100 the prompt appears unless the two flags are equal.
            if(Contants.scaleRatio < price && Contants.currentPageIndex != Contants.loadStateDone){
                showPayDialog(gift);
            }else{
                if (requestQueue == null) {
                    requestQueue = Volley.newRequestQueue(this);
                }
                if(giftId != null){
                    final String url = Contants.actionUrl+"gift/buy?";
                    // words is sent empty and type is fixed at 0; fid is the recipient ID from the
                    // intent.
                    final String params =
                            "device=1&words="
                            +"&gid="+gift.getLatitude()
                            +"&type=0"
                            +"&fid="+giftId;
                    new Thread(){
                        public void run() {
                            String str = HttpUtil.post(url, params);
                            try {
                                JSONObject jsonObject = new JSONObject(str);
                                int status = jsonObject.getInt("status");
                                // Status 1 maps to 201 (success toast) and any other status to 202
                                // (failure toast). A parse error only dismisses progress, with no
                                // toast.
                                switch(status){
                                case 1:
                                    handler.sendEmptyMessage(201);
                                    dismissProgress();
                                    break;
                                default:
                                    handler.sendEmptyMessage(202);
                                    dismissProgress();
                                    break;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                dismissProgress();
                            }
                        };
                    }.start();
                    showProgress(R.string.loading);
                }
                
            }
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A category choice restarts paging: the type comes from "SELECT", pageIndex returns to 1,
        // and the list is cleared so the next 200 rebinds the adapter. The title uses the "Name"
        // resource id, defaulting to R.string.gift.
        if(data != null){
            selectedType = data.getIntExtra("SELECT", 0);
            pageIndex = 1;
            if(gifts != null){
                gifts.clear();
            }
            titleText.setText(data.getIntExtra("Name", R.string.gift));
            loadGifts(selectedType);
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(requestQueue != null){
            // cancelAll(this) drops requests tagged with this activity before the queue is
            // stopped.
            requestQueue.cancelAll(this);
            requestQueue.stop();
        }
    }
    
    private void loadGifts(final int type){
        if(requestQueue == null){
            requestQueue = Volley.newRequestQueue(this);
        }
        if(gifts == null){
            gifts = new ArrayList<GeoPoint>();
        }
        final String url = Contants.actionUrl+"virtual/query?";
        // Pages are fixed at 40 items. For example, pageIndex 3 sends index=2&size=40.
        final String params = 
                "device=1"
                +"&type="+type
                +"&index="+(pageIndex-1)
                +"&size="+40;
        new Thread(){
            @Override
            public void run() {
                String str = HttpUtil.post(url, params);
                try {
                    JSONObject jsonObject = new JSONObject(str);
                    int status = jsonObject.getInt("status");
                    switch(status){
                    case 1:
                        // Each item is appended as a GeoPoint of id, price and url. A non-1 status
                        // dismisses progress without sending 200, so the list and page number stay
                        // as they were.
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.getJSONObject(i);
                            String id = object.getString("id");
                            String price = object.getString("price");
                            String url = object.getString("url");
                            gifts.add(new GeoPoint(id, price, url));
                        }
                        handler.sendEmptyMessage(200);
                        dismissProgress();
                        break;
                    default:
                        dismissProgress();
                        break;
                    }
                } catch (JSONException e) {
                    dismissProgress();
                    e.printStackTrace();
                }
            }
        }.start();
        showProgress(R.string.loading);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Catches the case where the process was restarted without shared state, sending the user
        // back to SplashActivity and closing this screen.
        if(Contants.genderMaleValue == null){
            startActivity(new Intent(this, SplashActivity.class));
            finish();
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
