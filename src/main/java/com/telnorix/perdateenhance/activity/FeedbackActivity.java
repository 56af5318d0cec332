/*
 * Collects feedback text, an optional email and up to four picked images, then posts them to the
 * "feedback/add" endpoint on a background thread. Picked or edited image lists come back through
 * onActivityResult, which updates imagePaths and sends message 1 so the handler rebuilds the
 * thumbnail rows and the count label. The network thread reports back with message 2 on success or
 * message 3 on failure, and the handler turns these into toasts and closes the screen. imagePaths
 * is the shared state: picker results write to it, thumbnail taps pass it to the viewer, and
 * submission joins it into the request.
 */
package com.telnorix.perdateenhance.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;
import com.telnorix.perdateenhance.util.HttpUtil;
import com.telnorix.perdateenhance.util.ImageLoaderHelper;
import com.telnorix.perdateenhance.widget.ActionSheetWidget;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONObject;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener{
	private Button backButton;
	private TextView titleText;
	private Button submitButton;
	private EditText feedbackMsgEdit;
	private EditText emailEdit;
	private TextView msgNumberText;
	private TextView imageCountText;
	private LinearLayout imageContainer;
	private ImageView addImageView;
	private Context context;
	/**
	 * Ordered image paths. Request 1002 adds at most four, but request 1003 replaces the whole
	 * list with whatever the viewer returns.
	 */
	private ArrayList<String> imagePaths = new ArrayList<String>();
	private ArrayList<ImageView> imageViews = new ArrayList<ImageView>();
	/**
	 * Created during field initialisation on the main thread, so every case runs on the UI thread.
	 * Worker threads and onActivityResult only post the what codes 1, 2 and 3 to it.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 1:
				// Four is the cap. For example, with 4 paths the add tile is hidden so no fifth
				// pick can be started, and after the viewer trims the list to 3 it shows again.
				if(imagePaths.size() >= 4){
					addImageView.setVisibility(View.GONE);
				}else{
					addImageView.setVisibility(View.VISIBLE);
				}
				refreshImages();
				imageCountText.setText(imagePaths.size()+"");
				break;
			case 2:
				showToast(R.string.feedback_submit_success);
				// A successful submit also closes the settings screen held in
				// Contants.settingActivity, not just this one.
				if(Contants.settingActivity != null){
					Contants.settingActivity.finish();
				}
				finish();
				break;
			case 3:
				showToast(R.string.infofailure);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		context = FeedbackActivity.this;
		backButton = (Button) findViewById(R.id.bt_back_mean);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		titleText = (TextView) findViewById(R.id.tv_back_title);
		titleText.setText(getResources().getString(R.string.feedback));
		feedbackMsgEdit = (EditText) findViewById(R.id.feedback_msg);
		msgNumberText = (TextView) findViewById(R.id.feedback_msg_number);
		feedbackMsgEdit.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Stops a scrolling parent from taking the gesture so the multi-line box can
				// scroll its own text. Returning false lets the EditText still handle the touch
				// normally.
				v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
			}
		});
		feedbackMsgEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}
			
			@Override
			public void afterTextChanged(Editable arg0) {
				// Only the colour depends on the limit. Up to 400 characters shows grey and 401 or
				// more shows red, matching the 400 limit onClick enforces on submit.
				if(feedbackMsgEdit.getText().length() <= 400){
					msgNumberText.setText(feedbackMsgEdit.getText().length()+"");
					msgNumberText.setTextColor(Color.parseColor("#5e5d5d"));
				}else{
					msgNumberText.setText(feedbackMsgEdit.getText().length()+"");
					msgNumberText.setTextColor(Color.parseColor("#fc0926"));
				}
			}
		});
		imageCountText = (TextView) findViewById(R.id.feedback_img_number);
		imageContainer = (LinearLayout)findViewById(R.id.feedback_add_image);
		addImageView = (ImageView) findViewById(R.id.feedback_img1);
		addImageView.setOnClickListener(this);
		imageViews.add(addImageView);
		emailEdit = (EditText) findViewById(R.id.feedback_email);
		submitButton = (Button) findViewById(R.id.btn_feedback_submit);
		submitButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.feedback_img1:
			showImagePicker();
			break;
		case R.id.btn_feedback_submit:
			// There is no trim, so text made only of spaces passes this check and goes on to the
			// length check.
			if(feedbackMsgEdit.getText().toString().equals("")){
				showToast(R.string.feedback_content_is_null);
				return;
			}
			if(feedbackMsgEdit.getText().length() <= 400){
				submitFeedback();
			}else{
				showToast(R.string.feedback_content_is_beyond);
			}
			break;
		}
	}
	
	/**
	 * Builds a form-style body. For example, paths a, b and c are joined as "a,b,c", and an empty
	 * list gives "urls=" with nothing after it. Content and email go through Uri.encode, but the
	 * joined paths are sent as they are.
	 */
	private void submitFeedback(){
		final String url = Contants.actionUrl+"feedback/add";
		final String content = feedbackMsgEdit.getText().toString();
		final String email = emailEdit.getText().toString();
		String urls = "";
		for (int i = 0; i < imagePaths.size(); i++) {
			if(i<imagePaths.size() - 1){
				urls += imagePaths.get(i)+",";
			}else{
				urls += imagePaths.get(i);
			}
		}
		// uid is taken from Contants.genderMaleValue. device is fixed at 1.
		final String params = "device=1&uid="+Contants.genderMaleValue+
				"&content="+Uri.encode(content)+
				"&email="+Uri.encode(email)+
				"&urls="+urls;
		// Network work stays off the main thread; success is handed back through message 2. Only
		// status 1 counts as success; any other status or a parse failure reports an error through message 3.
		new Thread(){
			@Override
			public void run() {
				String str = HttpUtil.post(url, params);
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(str);
						int status = jsonObject.getInt("status");
						switch(status){
						case 1:
							handler.sendEmptyMessage(2);
							break;
						default:
							handler.sendEmptyMessage(3);
							break;
						}
					} catch (Exception e) {
						dismissProgress();
						handler.sendEmptyMessage(3);
					}
			};
		}.start();
	}
	
	/**
	 * Rebuilds the thumbnails from scratch on every call. Index 0, 4, 8 and so on each start a new
	 * horizontal row, so linearLayout is always set before the first addView. With the four-image
	 * cap this means a single row.
	 */
	private void refreshImages(){
		LinearLayout linearLayout = null;
		imageContainer.removeAllViews();
		for (int i = 0; i < imagePaths.size(); i++) {
			final int position = i;
			if(i%4 == 0){
				linearLayout = new LinearLayout(context);
				linearLayout.setOrientation(LinearLayout.HORIZONTAL);
				imageContainer.addView(linearLayout);
			}
			ImageView imageView = new ImageView(context);
			styleImageView(imageView);
			loadImage2(imageView, imagePaths.get(i));
			// Each thumbnail opens the viewer on the full list at its own position. The viewer is
			// started with request 1003, whose result replaces imagePaths.
			imageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(FeedbackActivity.this, ViewImageActivity.class);
					intent.putStringArrayListExtra("images", imagePaths);
					intent.putExtra("note", 4);
					intent.putExtra("page", position);
					intent.putExtra("gender", Contants.ownGender);
					startActivityForResult(intent, 1003);
				}
			});
			linearLayout.addView(imageView);
		}
	}
	
	/**
	 * A null or blank path falls back to the new_default drawable's resource URI, so a missing
	 * picker result still shows a placeholder.
	 */
	private void loadImage2(ImageView imageView,String url) {
		Contants.imageLoader.defaultImage(R.drawable.new_default).
		loadImage(url == null || url.trim().equals("") ? 
				ImageLoaderHelper.getResourceUri(context, R.drawable.new_default) : url, 
				imageView, ImageView.ScaleType.FIT_XY, ImageView.ScaleType.FIT_XY);
	}
	
	/**
	 * Sizes each thumbnail from the add tile's current measured width and height so the two match.
	 * The left margin is one sixth of the width; for example, a 120 px tile gives a 20 px gap.
	 */
	private void styleImageView(ImageView imageView){
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0,0);
		layoutParams.width = addImageView.getWidth();
		layoutParams.height = addImageView.getHeight();
		layoutParams.leftMargin = addImageView.getWidth()/6;
		imageView.setLayoutParams(layoutParams);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
	}
	
	/**
	 * Both choices open PreviewActivity with request 1002 and mIndex "3". They differ only in the
	 * type extra, which is 1 for the album button and 2 for the camera button.
	 */
	private void showImagePicker(){
		ActionSheetWidget.ActionSheetBuilder builder = new ActionSheetWidget.ActionSheetBuilder(FeedbackActivity.this);
		builder.setCancelButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setFirstButton(R.string.registAlbum, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent pickIntent = new Intent(FeedbackActivity.this, PreviewActivity.class);
				pickIntent.putExtra("mIndex", "3");
				pickIntent.putExtra("type", 1);
				startActivityForResult(pickIntent, 1002);
			}
		});
		builder.setSecondButton(R.string.registcamera, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent cameraIntent = new Intent(FeedbackActivity.this, PreviewActivity.class);
				cameraIntent.putExtra("mIndex", "3");
				cameraIntent.putExtra("type", 2);
				startActivityForResult(cameraIntent, 1002);
			}
		});
		builder.create().show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode){
		case 1002:
			// resultCode is not checked, so any result that carries data counts. A pick that
			// arrives while four paths are already held is dropped.
			if(data != null){
				String path = data.getStringExtra("temporarySendImage");
				if(imagePaths.size() < 4){
					imagePaths.add(path);
					handler.sendEmptyMessage(1);
				}
			}
			break;
		case 1003:
			if(data != null){
				// Taking the viewer's list wholesale means images removed there also disappear
				// here after the message 1 refresh.
				imagePaths = data.getStringArrayListExtra("images");
				handler.sendEmptyMessage(1);
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    public void onResume() {
        super.onResume();
        // Analytics session tracking; every onResume call here is paired with an onPause call
        // below.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
