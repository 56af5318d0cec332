/*
 * Shows one sticker pack, described by the intent extras, with its banner, description, price and
 * item list, and lets the user buy it, download it or give it to a friend. A buy tap opens either
 * a gold prompt that leads to TypeActivity or a confirmation whose OK calls buySticker. buySticker
 * posts to the server on a worker thread and, on status 1, sends message 1 to the handler, which
 * starts downloadSticker on the UI thread. The download thread reports message 2 or 3, which sets
 * boughtFlag. The back key and the back button both return boughtFlag to the caller as "noteBuy"
 * with result code 0.
 */
package com.telnorix.perdateenhance.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;
import com.telnorix.perdateenhance.adapter.FaceMallInfoAdapter;
import com.telnorix.perdateenhance.model.Record;
import com.telnorix.perdateenhance.util.HttpUtil;
import com.telnorix.perdateenhance.util.StorageUtil;
import com.telnorix.perdateenhance.widget.DialogWidgets.AlertDialogBuilder;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FaceMallInfoActivity extends Activity implements View.OnClickListener{
    private LinearLayout headerLayout;
    private Button backButton;
    private TextView nameView;
    private TextView priceView;
    private Button buyButton;
    private Button giftButton;
    private ImageView bannerView;
    private FaceMallInfoAdapter adapter;
    private LayoutInflater inflater;
    private ListView gridView;
    /**
     * Gets one Record, holding the pack name and capacity, on the buy thread when a purchase
     * succeeds.
     */
    private List<Record> items;
    /**
     * Created at the end of onCreate and used by both worker threads to report back on the UI
     * thread: 0 buy failed, 1 bought, 2 download finished, 3 download failed.
     */
    private Handler handler;
    // sticker unique id
    private String stickerId;
    /**
     * The string "true" means the pack is owned; any other value, null included, leaves the buy
     * button active. The buy thread sets it to "true" on success.
     */
    private String permission;
    private String name;
    private String description;
    /**
     * Price in gold; a value of 0 or less labels the button as free.
     */
    private int price;
    /**
     * Highest item index of the pack: downloadSticker fetches indices 0 through capacity, that is
     * capacity + 1 items.
     */
    private int capacity;
    private int position;
    // set to 1 once the sticker is bought and downloaded; returned to the caller as "noteBuy"
    private int boughtFlag = 0;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.facemall_info_activity);
        
        // Without genderMaleValue, setup stops here with the views unwired and the handler null,
        // and onStart then replaces this screen with SplashActivity.
        if (null == Contants.genderMaleValue) {
            return;
        }
        
        Intent intent = getIntent();
        stickerId = (String) intent.getSerializableExtra("id");
        name = (String) intent.getSerializableExtra("name");
        description = (String) intent.getSerializableExtra("des");
        // These casts unbox Integer extras, so a missing price, capacity or position extra throws
        // a NullPointerException here.
        price = (Integer) intent.getSerializableExtra("price");
        capacity = (Integer) intent.getSerializableExtra("capacity");
        permission = (String) intent.getSerializableExtra("permission");
        position = (Integer) intent.getSerializableExtra("position");
        
        items = new ArrayList<Record>();
        // The banner is fetched from the sticker server under the pack name, e.g. name "cat" gives
        // stickerServerUrl + "cat/banner2.png".
        String bannerUrl = Contants.stickerServerUrl + name + "/banner2.png";
        adapter = new FaceMallInfoAdapter(this,name, capacity);
        inflater = LayoutInflater.from(this);
        headerLayout = (LinearLayout) inflater.inflate(R.layout.facemall_info_head, null);
        backButton = (Button) findViewById(R.id.facemall_title_back);
        gridView = (ListView) findViewById(R.id.facemallinfo_grid);
        // The header is added before setAdapter so that it becomes the list's first row.
        gridView.addHeaderView(headerLayout);
        gridView.setAdapter(adapter);
        bannerView = (ImageView) findViewById(R.id.facemallinfo_banner);
        nameView = (TextView) findViewById(R.id.facemallinfo_name);
        priceView = (TextView) findViewById(R.id.facemallinfo_price);
        buyButton = (Button) findViewById(R.id.facemallinfo_buy);
        giftButton = (Button) findViewById(R.id.facemallinfo_gift);
        backButton.setOnClickListener(this);
        buyButton.setOnClickListener(this);    
        giftButton.setOnClickListener(this);
        Resources r = getResources();
        // An android.resource URI for the bundled banner, used in place of the remote URL when
        // that URL is blank.
        Uri resuri = Uri.parse("android.resource://"
                + r.getResourcePackageName(R.drawable.facemaill_info_banner) + "/"
                + r.getResourceTypeName(R.drawable.facemaill_info_banner) + "/"
                + r.getResourceEntryName(R.drawable.facemaill_info_banner));
        Contants.imageLoader.defaultImage(R.drawable.facemaill_info_banner).loadImage(bannerUrl==null||bannerUrl.trim().equals("")?resuri:bannerUrl,bannerView, ImageView.ScaleType.FIT_XY, ImageView.ScaleType.FIT_XY);
        nameView.setText(description);
        priceView.setText(price + " Gold");
        
        // An owned pack shows the downloaded label on a button that no longer takes clicks.
        // setClickable(false) has to come after setOnClickListener, because setting a listener
        // makes the view clickable again.
        if (("true").equals(permission)) {
            buyButton.setText(R.string.downloadFaceDemo);
            buyButton.setTextColor(Color.BLACK);
            buyButton.setBackgroundResource(R.drawable.rang_buyed_shipe);
            buyButton.setClickable(false);
        } else {
            // For a pack that is not owned, the price only picks the label; the button stays
            // clickable in both cases.
            if(price > 0) {
                buyButton.setText(R.string.buy);
                buyButton.setTextColor(Color.WHITE);
            }else{
                buyButton.setText(R.string.free);
                buyButton.setTextColor(Color.WHITE);
            }
        }       
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case 0: 
                    Toast.makeText(FaceMallInfoActivity.this, 
                            FaceMallInfoActivity.this.getResources().getString(R.string.buyFailed), 
                            Toast.LENGTH_SHORT).show();
                    break;
                // Runs on the UI thread, so the ProgressDialog that downloadSticker creates is
                // built on the main thread.
                case 1:               
                    downloadSticker();
                    break;
                case 2:
                    // Marks the pack owned and sets Contants.stickerFoldersChanged. It then
                    // restyles the button, resyncs the sticker folders through StorageUtil and
                    // broadcasts "action.face.download".
                    boughtFlag = 1;
                    Contants.stickerFoldersChanged = 1;
                    buyButton.setText(R.string.downloadFaceDemo);
                    buyButton.setTextColor(Color.BLACK);
                    buyButton.setBackgroundResource(R.drawable.owned1);
                    buyButton.setClickable(false);
                    StorageUtil.syncFolders(FaceMallInfoActivity.this,null);
                    Toast.makeText(FaceMallInfoActivity.this, 
                            FaceMallInfoActivity.this.getResources().getString(R.string.downloadComplete), 
                            Toast.LENGTH_SHORT).show(); 
                    Intent intent = new Intent();
                    intent.setAction("action.face.download");
                    sendBroadcast(intent);
                    break;
                case 3:
                    // The pack is bought even though its download failed.
                    boughtFlag = 1;
                    Toast.makeText(FaceMallInfoActivity.this,
                            FaceMallInfoActivity.this.getResources().getString(R.string.downloadFailed),
                            Toast.LENGTH_SHORT).show();
                    break;
                }
            }
        };
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press is handled; key repeats from a held key fall through to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            Intent mIntent = new Intent(FaceMallInfoActivity.this, FaceMallActivity.class);
            mIntent.putExtra("noteBuy", boughtFlag);
            setResult(0, mIntent);
            finish();
            return true;
        }
        
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.facemallinfo_buy:
                // With scaleRatio 50, price 100 and currentPageIndex not equal to loadStateDone,
                // the gold prompt opens. With scaleRatio 100, or currentPageIndex equal to
                // loadStateDone, the purchase confirmation opens instead.
                if(Contants.scaleRatio < price
                        && Contants.currentPageIndex != Contants.loadStateDone) {
                    showPayGoldDialog();
                } else {
                    showPayPalDialog();
                }
                break;
            case R.id.facemall_title_back:                
                // Gives the same result as the back key, so the caller receives noteBuy either
                // way.
                Intent mIntent = new Intent(FaceMallInfoActivity.this, FaceMallActivity.class);
                mIntent.putExtra("noteBuy", boughtFlag);
                setResult(0, mIntent);
                finish();
                break;
            case R.id.facemallinfo_gift:
                openGiftFriend();
                break;
            default: break;
        }
    }
    
    public void openGiftFriend() {
        // Started with startActivity, not for a result, so this screen gets nothing back from the
        // gift flow.
        Intent intent = new Intent(FaceMallInfoActivity.this, GiftFaceToFriendActivity.class);
        intent.putExtra("stickerId", stickerId);
        intent.putExtra("price", price);
        startActivity(intent);
    }
    
    /**
     * Posts device=1 and the sticker id to actionUrl + "sticker/buy" off the UI thread. Status 1
     * sends message 1 to start the download. Any other status, or a response that fails to parse
     * or lacks "status", sends message 0.
     */
    public void buySticker(){
        new Thread(){
            // These fields are set when the Thread subclass is built on the calling thread, so
            // they hold the stickerId of that moment.
            String url = Contants.actionUrl + "sticker/buy";
            String entity = "device=1&" +
                    "stickerId=" + stickerId;
            
            public void run(){
                String response = HttpUtil.post(url, entity);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    switch(jsonObject.getInt("status")){
                        case 1:
                            // Set on the worker thread; the button changes only when the handler
                            // later gets message 2.
                            permission = "true";
                            Record record = new Record();
                            record.setDescription(name);
                            record.setScore(capacity);
                            items.add(record);
                            FaceMallInfoActivity.this.handler.sendEmptyMessage(1);
                            break;
                        default:
                            FaceMallInfoActivity.this.handler.sendEmptyMessage(0);
                            break;
                    }
                } catch(Exception e) {
                    FaceMallInfoActivity.this.handler.sendEmptyMessage(0);
                }
            }
        }.start();
        
    }
    
    /**
     * Must run on the UI thread because it creates and shows a dialog; the handler's message 1
     * calls it there.
     */
    public void downloadSticker(){
        final ProgressDialog progressDialog = new ProgressDialog(FaceMallInfoActivity.this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The back key can close the dialog, but a touch outside it cannot.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMax(100);
        progressDialog.setMessage(getResources().getString(R.string.download));
        progressDialog.show();
 
        new Thread() {
            // Starts at 0, so a negative capacity skips the loop and ends in message 3.
            int result;
            public void run() {
                // Every call but the last passes 1 as the third argument, and the call for index
                // capacity passes 0.
                for (int i = 0; i <= capacity; i++) {
                    if (i != capacity) {
                        result = HttpUtil.downloadEmoji(name, i, 1);
                    } else {
                        result = HttpUtil.downloadEmoji(name, i, 0);
                    }
                    // A result other than 1 ends the loop and keeps that value for the final
                    // message. With capacity 3, a full run moves the bar through 25, 50, 75 and
                    // 100.
                    if (result != 1) {
                        break;
                    }
                    // Each item moves the bar by an even share of 100, so it reaches 100 after
                    // the last item.
                    progressDialog.setProgress((i + 1) * 100 / (capacity + 1));
                }
                progressDialog.dismiss();
                // Message 2 is sent once every item is fetched, and 3 when one failed. Cancelling
                // the dialog does not stop this thread.
                FaceMallInfoActivity.this.handler.sendEmptyMessage(result == 1 ? 2 : 3);
            }
        }.start();
    }
    
    /**
     * Offered when the price check in onClick fails. OK opens TypeActivity with TYPE 1, and cancel
     * only closes the dialog.
     */
    private void showPayGoldDialog(){
        AlertDialogBuilder builder = new AlertDialogBuilder(this);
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
                Intent intent = new Intent(FaceMallInfoActivity.this, TypeActivity.class);
                intent.putExtra("TYPE", 1);
                startActivity(intent);
            }
        });

        builder.create().show();
    }
    
    /**
     * In this class, OK on this dialog is the only caller of buySticker.
     */
    private void showPayPalDialog() {
        AlertDialogBuilder builder = new AlertDialogBuilder(this);
        builder.setTitle(R.string.dialog_note);
        builder.setMessage(R.string.paypalinfo);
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
                buySticker();
            }
        });

        builder.create().show();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // Pairs with the early return in onCreate: while genderMaleValue is null, the screen is
        // swapped for SplashActivity before the user can act on it.
        if (null == Contants.genderMaleValue) {
            startActivity(new Intent(this, SplashActivity.class));
            finish();
        }
    }
    
    @Override
    public void onResume(){
        super.onResume();
        // Reports this screen's resume and pause to MobclickAgent, one call in each matching
        // lifecycle method.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
