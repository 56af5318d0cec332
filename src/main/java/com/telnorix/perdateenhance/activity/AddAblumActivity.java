/*
 * Lets the user name and create an album. createAlbum checks the name and posts it to the server
 * on a background thread. It then hands the outcome to the main-thread handler as message 100 for
 * success or 101 for failure. On success, the new album's id, name and user id are set as the
 * result with code 200 before the activity finishes; on failure it stays open so the user can try
 * again. The same genderMaleValue check as the other screens guards onCreate and onStart.
 */
package com.telnorix.perdateenhance.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.Volley;
import com.android.volley.RequestQueue;
import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;
import com.telnorix.perdateenhance.model.SectionGroup;
import com.telnorix.perdateenhance.util.HttpUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AddAblumActivity extends BaseActivity {
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_ablum);
		 if (Contants.genderMaleValue==null) {
             return;
         }
		 initView();
		
	}
	
	public EditText nameInput;
	private void initView() {
		nameInput=(EditText) findViewById(R.id.et_ablum_name);
		((TextView) findViewById(R.id.tv_back_title)).setText(R.string.createalbum);
		findViewById(R.id.bt_back_mean).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		findViewById(R.id.btn_create_album).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				createAlbum();
			}
		});
	}
	public RequestQueue requestQueue;
	public String albumName;
	private List<SectionGroup> albums = new ArrayList<SectionGroup>();
	
	/**
	 * Trimming first means a name of only spaces counts as empty and is rejected with a toast
	 * before any request is made.
	 */
	protected void createAlbum() {
		albumName = nameInput.getText().toString().trim();
		if (TextUtils.isEmpty(albumName)) {
			Toast.makeText(this, R.string.ablumnameerror, Toast.LENGTH_SHORT).show();
		} else {

			if (requestQueue == null) {
				requestQueue = Volley.newRequestQueue(this);
			}
			if (Contants.appContext ==null) {
				Contants.appContext =this;
			}
			showProgress(R.string.loading);
			final String url = Contants.actionUrl + "user/album/add";
			// Uri.encode escapes the name for the form body, so "My trip" is sent as
			// name=My%20trip.
			final String params="device=1&name=" + Uri.encode(albumName);
			new Thread(){
				@Override
				public void run() {
					try{
						String response= HttpUtil.post(url, params);
						JSONObject jsonObj = new JSONObject(response);
						// Only status 1 counts as success; any other status, like a reply that is
						// not valid JSON or lacks the album fields, ends in message 101.
						switch (jsonObj.getInt("status")) {
						case 1:
							JSONObject albumObj = jsonObj.getJSONObject("album");
							String albumId = albumObj.getString("id");
							String name = albumObj.getString("name");
							String userId = albumObj.getString("userId");
							Intent intent = new Intent();
							intent.putExtra("SUCCESS", 1);
							intent.putExtra("id", albumId);
							intent.putExtra("name", name);
							intent.putExtra("userId", userId);
							// The result is set before the success message is sent, so it is in
							// place when the handler calls finish and the caller receives code 200
							// with these extras.
							setResult(200, intent);
							handler.sendEmptyMessage(100);
							dismissProgress();
							break;
						default:
							handler.sendEmptyMessage(101);
							dismissProgress();
							break;
						}
					}catch(JSONException e){
						handler.sendEmptyMessage(101);
						dismissProgress();
						e.printStackTrace();
					}
				}
			}.start();
		}
	}

	/**
	 * Created while the activity is being built on the main thread, so handleMessage runs there;
	 * the worker thread sends message codes instead of calling Toast or finish itself.
	 */
	public Handler handler =new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 100:
				Toast.makeText(AddAblumActivity.this, R.string.infosuccess, Toast.LENGTH_SHORT).show();
				finish();
				break;
			case 101:
				Toast.makeText(AddAblumActivity.this, R.string.infofailure, Toast.LENGTH_SHORT).show();
				break;
			default:break;
			}
		}
	};
	
	@Override
	protected void onStart() {
		super.onStart();
		if (Contants.genderMaleValue==null ) {
			Intent in = new Intent(this,SplashActivity.class);
			startActivity(in);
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

    @Override
    public void onDestroy() {
      super.onDestroy();
      // The queue exists only after createAlbum has run with a non-empty name, hence the null
      // check.
      if (requestQueue != null) {
        requestQueue.stop();
      }
    }
}
