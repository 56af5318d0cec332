/*
 * Shows one gift's details and lets the user send it. onCreate requires Contants.currentUser,
 * which the list screen sets. fetchDetail posts that gift's id to flower/detail on a worker
 * thread; on success the reply replaces Contants.currentUser with a fuller CurrentUser, and
 * message 200 makes the main-thread handler call bindGift, which fills the text views and loads
 * the image. The send button goes through showSendDialog to buyGift, which either shows
 * showPayDialog or posts to gift/buy and reports the result to the handler as 201 or 202. Without
 * Contants.genderMaleValue no setup runs and onStart redirects to SplashActivity.
 */
package com.telnorix.perdateenhance.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;
import com.telnorix.perdateenhance.model.CurrentUser;
import com.telnorix.perdateenhance.util.HttpUtil;
import com.telnorix.perdateenhance.widget.DialogWidgets;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class RealGiftInfoActivity extends BaseActivity {

    private TextView priceText;
    private TextView styleText;
    private TextView descText;
    private TextView introText;

    /**
     * Volley queue created lazily in fetchDetail and buyGift and stopped in onDestroy. The
     * requests themselves go through HttpUtil.
     */
    private RequestQueue imageLoader;
    private ImageView image;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_real_gift_info);
        // This runs before the genderMaleValue check, so the arrow is hidden even when the rest of
        // setup is skipped.
        findViewById(R.id.iv_gift_arrow).setVisibility(View.INVISIBLE);
        if (Contants.genderMaleValue != null) {
            // Without a selected gift there is nothing to load, so the screen backs out and skips
            // the rest of setup.
            if (Contants.currentUser == null) {
                onBackPressed();
                return;
            }
            String giftName = Contants.currentUser.getName();
            // Names longer than 10 characters are cut to their first 10 characters plus "...", so
            // a 14-character name shows 10 characters followed by the ellipsis.
            if (giftName.length() > 10) {
                giftName = giftName.substring(0, 10) + "...";
            }
            ((TextView) findViewById(R.id.tv_gift_back_title)).setText(giftName);
            findViewById(R.id.bt_gift_news).setVisibility(View.GONE);
            findViewById(R.id.bt_gift_back_mean).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RealGiftInfoActivity.this.onBackPressed();
                }
            });
            introText = (TextView) findViewById(R.id.tv_real_info_jieshao);
            descText = (TextView) findViewById(R.id.tv_real_info_miaoshu);
            styleText = (TextView) findViewById(R.id.tv_real_info_style);
            priceText = (TextView) findViewById(R.id.tv_real_info_money);
            image = (ImageView) findViewById(R.id.iv_real_info_image);
            // Started before the send button is wired. bindGift runs only later, from the handler,
            // after the views above have been assigned.
            fetchDetail();
            findViewById(R.id.btn_send_real_gift).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSendDialog();
                }
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (Contants.genderMaleValue == null) {
            Intent intent = new Intent(RealGiftInfoActivity.this, SplashActivity.class);
            startActivity(intent);
            finish();
        }
    }

    protected void bindGift() {
        // Runs on the main thread from the handler after fetchDetail has replaced
        // Contants.currentUser, so it shows the detail fields rather than the list-item ones.
        introText.setText(Contants.currentUser.getIntroduce());
        descText.setText(Contants.currentUser.getDescribe());
        styleText.setText(Contants.currentUser.getMaterial());
        // The server's price string is shown with " Gold" appended, so 50 becomes "50 Gold".
        priceText.setText(Contants.currentUser.getPrice() + " Gold");
        // Same rewrite as the list screen: _r followed by digits becomes _r180.
        String imageUrl = Contants.currentUser.getUrl().replaceAll("_r\\d+", "_r180");
        Uri defaultUri = null;
        if (imageUrl == null || imageUrl.trim().equals("")) {
            Resources r = getResources();
            defaultUri = Uri.parse("android.resource://" + r.getResourcePackageName(R.drawable.giftinfodefault) + "/" + r.getResourceTypeName(R.drawable.giftinfodefault) + "/"
                    + r.getResourceEntryName(R.drawable.giftinfodefault));
        }
        Contants.imageLoader.defaultImage(R.drawable.giftinfodefault).loadImage((imageUrl == null || imageUrl.trim().equals("")) ? defaultUri : imageUrl, image, ImageView.ScaleType.CENTER_CROP, ImageView.ScaleType.CENTER_CROP);
        // Closes the progress dialog shown by fetchDetail; the worker thread also dismisses it on
        // success.
        dismissProgress();
    }

    private void fetchDetail() {
        if (imageLoader == null) {
            imageLoader = Volley.newRequestQueue(RealGiftInfoActivity.this);
        }
        final String url = Contants.actionUrl + "flower/detail?";
        final String params = "device=1&flowerId=" + Contants.currentUser.getId();
        new Thread() {
            public void run() {
                String response = HttpUtil.post(url, params);
                try {
                    JSONObject object = new JSONObject(response);
                    // data is read before status is checked. A reply without a data object
                    // therefore goes to the JSONException branch and shows the error500 toast,
                    // whatever its status.
                    JSONObject temp = object.getJSONObject("data");
                    switch (object.getInt("status")) {
                        case 1:
                            String id = temp.getString("id");
                            String price = temp.getString("price");
                            String name = temp.getString("name");
                            String urlAdrress = temp.getString("url");
                            String words = temp.getString("words");
                            String introduce = temp.getString("introduce");
                            String describe = temp.getString("describe");
                            String material = temp.getString("material");
                            // Replaces the shared selection with the detail record. The send flow
                            // later reads price, words and id from this object.
                            Contants.currentUser = new CurrentUser(id, price, name, urlAdrress, words, introduce, describe, material);
                            // bindGift touches views, so it is reached through the main-thread
                            // handler rather than called from this worker thread.
                            handler.sendEmptyMessage(200);
                            dismissProgress();
                            break;
                        default:
                            dismissProgress();
                            // Toasts must be shown on the main thread, hence runOnUiThread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(RealGiftInfoActivity.this, getResources().getString(R.string.loadigrealgift), Toast.LENGTH_SHORT).show();
                                }
                            });
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(RealGiftInfoActivity.this, getResources().getString(R.string.error500), Toast.LENGTH_SHORT).show();
                        }
                    });
                    dismissProgress();
                }
            }
        }.start();
        showProgress(R.string.loading);
    }

    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 200 binds the loaded detail; 201 and 202 are the send results posted by buyGift.
                case 200:
                    bindGift();
                    break;
                case 201:
                    Toast.makeText(RealGiftInfoActivity.this, R.string.sendgiftsuccess, Toast.LENGTH_SHORT).show();
                    break;
                case 202:
                    Toast.makeText(RealGiftInfoActivity.this, R.string.sendgiftfailer, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }

    };

    private void showPayDialog(final CurrentUser currentuser) {
        DialogWidgets.AlertDialogBuilder dialog = new DialogWidgets.AlertDialogBuilder(this);
        dialog.setTitle(R.string.dialog_note);
        dialog.setMessage(R.string.paygold);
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
                // Confirming opens TypeActivity with the extra TYPE set to 1.
                Intent intent = new Intent(RealGiftInfoActivity.this, TypeActivity.class);
                intent.putExtra("TYPE", 1);
                startActivity(intent);
            }
        });
        dialog.create().show();
    }

    protected void buyGift(CurrentUser currentUser) {
        if (currentUser != null) {
            // The price must parse as a whole number after trimming; otherwise Long.parseLong
            // throws NumberFormatException out of this method.
            Long money = Long.parseLong(currentUser.getPrice().trim());
            // When Contants.scaleRatio is below the price, the pay dialog is shown instead of
            // sending a request: price 50 with scaleRatio 30 opens the dialog. Equal values go
            // ahead with the purchase.
            if (Contants.scaleRatio < money.longValue()) {
                showPayDialog(currentUser);
            } else {
                if (imageLoader == null) {
                    imageLoader = Volley.newRequestQueue(RealGiftInfoActivity.this);
                }
                // With no Contants.currentTitle, nothing is sent and no progress dialog is shown.
                if (Contants.currentTitle != null) {
                    final String url = Contants.actionUrl + "gift/buy?";
                    // fid is Contants.currentTitle, gid is the gift id and words comes from the
                    // detail reply; type is fixed at 1.
                    final String params = "device=1&words=" + currentUser.getWords() + "&gid=" + currentUser.getId() + "&type=1&fid="
                            + Contants.currentTitle;
                    new Thread() {
                        public void run() {
                            String response = HttpUtil.post(url, params);
                            try {
                                JSONObject object = new JSONObject(response);
                                switch (object.getInt("status")) {
                                    case 1:
                                        dismissProgress();
                                        handler.sendEmptyMessage(201);
                                        break;
                                    // Status 4 only closes the progress dialog and posts no
                                    // message, so no toast appears.
                                    case 4:
                                        dismissProgress();
                                        break;
                                    default:
                                        dismissProgress();
                                        handler.sendEmptyMessage(202);
                                        break;
                                }
                            } catch (JSONException e) {
                                dismissProgress();
                                e.printStackTrace();
                                handler.sendEmptyMessage(202);
                            }
                        }
                    }.start();
                    showProgress(R.string.loading);
                }
            }
        }
    }

    /**
     * Asks for confirmation before calling buyGift with the shared Contants.currentUser.
     */
    public void showSendDialog() {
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
                buyGift(Contants.currentUser);
            }
        });
        dialog.create().show();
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
        // The queue is stopped and cleared before super.onDestroy.
        if (imageLoader != null) {
            imageLoader.stop();
            imageLoader = null;
        }
        super.onDestroy();
    }
}
