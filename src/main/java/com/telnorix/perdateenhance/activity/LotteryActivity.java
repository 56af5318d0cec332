/*
 * Shows a lottery screen whose background image is sized from the screen width. Its draw button is
 * sized and placed from that same width, so it lands on the same spot of the artwork on any
 * screen. Tapping the button posts to the "activity/upgrade?" action on a background thread. The
 * returned "prize" text, or a failure text, reaches the UI thread through prizeHandler as message
 * 0 and is shown in a dialog. Each tap starts a new request.
 */
package com.telnorix.perdateenhance.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;
import com.telnorix.perdateenhance.util.HttpUtil;
import com.telnorix.perdateenhance.widget.DialogWidgets;

import org.json.JSONException;
import org.json.JSONObject;

public class LotteryActivity extends BaseActivity {

	private Button backButton;
	private TextView titleText;
	private ImageView lotteryBackground;
	private ImageView lotteryButton;
	private RelativeLayout lotteryButtonContainer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lottery);
		backButton = (Button)findViewById(R.id.bt_back_mean);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		titleText = (TextView)findViewById(R.id.tv_back_title);
		titleText.setText("幸运抽奖");
		lotteryBackground = (ImageView)findViewById(R.id.lottery_bg);
		lotteryButton = (ImageView)findViewById(R.id.lottery_btn);
		lotteryButtonContainer = (RelativeLayout)findViewById(R.id.rl_lottery_btn);
        DisplayMetrics dm = new DisplayMetrics();   
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);   
        int screenWidth = dm.widthPixels;   
        int screenHeight = dm.heightPixels;   
        float density  = dm.density;         
        int densityDpi = dm.densityDpi; 
        // The background height is 2.4 times the screen width, so 1080 px wide gives 2592 px tall
        // and the artwork keeps one aspect ratio.
        int bgHeight = (int) (screenWidth * 2.4);
        ViewGroup.LayoutParams bgLp = lotteryBackground.getLayoutParams();
        bgLp.height = bgHeight;
        lotteryBackground.setLayoutParams(bgLp);
        // The product and quotient are computed in integer arithmetic before widening to double,
        // so the margin is truncated: 2592 * 884 / 2460 = 931 px, putting the button about 36% of
        // the way down the background.
        double marginY = (bgHeight * 884)/2460;
        // The button size also scales with width: at 1080 px it is (int)(572.4 - 27) = 545 px wide
        // and (int)(140.4 - 6.5) = 133 px tall, centred horizontally by the rule below.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                (int)(0.53 * screenWidth - 27),  
                (int)(0.13 * screenWidth - 6.5)
        );  
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.setMargins(0, (int)marginY, 0, 0);
        lotteryButton.setLayoutParams(lp);
        lotteryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				requestPrize();
			}
		});
	}

	private void requestPrize(){
		final String url = Contants.actionUrl + "activity/upgrade?";
		new Thread(){
			public void run() {
				// The body is a fixed device flag and reg value; nothing the user entered is sent.
				String result = HttpUtil.post(url,"device=1&reg=LQlYlmPdFyIljOlCtJRKIg==");
				try {
					JSONObject obj = new JSONObject(result);
					if (obj != null && !"".equals(obj)) {
						// A missing "prize" key throws JSONException, which is shown to the
						// user in a dialog.
						String prize = obj.getString("prize");
						Message msg = new Message();
						msg.what = 0;
						msg.obj = prize;
						prizeHandler.sendMessage(msg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// The failure text uses the same message code 0 as a prize, so the handler
					// shows both in the same dialog.
					prizeHandler.obtainMessage(0, "抽奖失败，请稍后重试").sendToTarget();
				}
			};
		}.start();
	}
	
	private Handler prizeHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// msg.obj is a String from both senders, either the prize or the failure text.
				String prize = msg.obj.toString();
				showPrizeDialog(prize);
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Both buttons only dismiss the dialog; the result is not stored, and the screen stays open
	 * for another draw.
	 */
	public void showPrizeDialog(String message) {
		DialogWidgets.AlertDialogBuilder builder = new DialogWidgets.AlertDialogBuilder(LotteryActivity.this);
		builder.setTitle(R.string.dialog_note);
		builder.setMessage(message);
		builder.setNegativeButton(R.string.alert_dialog_cancel,   
				new DialogInterface.OnClickListener() {   
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();   
					}
		});
		builder.setPositiveButton(R.string.alert_dialog_ok, 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}});   
		builder.create().show();
	}

}
