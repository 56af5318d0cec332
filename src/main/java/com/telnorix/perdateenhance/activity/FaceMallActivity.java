/*
 * Loads a sticker catalogue from the server and lists it, opening a detail screen for the tapped
 * entry and reloading the list when that screen reports a purchase. loadGifts fetches on a worker
 * thread and parses the JSON into Record objects. It then posts message 1 to the main-thread
 * handler, which copies the records into the adapter, or message 0, which shows an error toast.
 * Setup happens only when Contants.genderMaleValue is set; otherwise onStart opens SplashActivity.
 * Back, by button or key, sets result 0 and finishes.
 */
package com.telnorix.perdateenhance.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;
import com.telnorix.perdateenhance.adapter.FaceMallAdapter;
import com.telnorix.perdateenhance.model.Record;
import com.telnorix.perdateenhance.util.HttpUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 表情商城
 * 
 */
public class FaceMallActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	private ListView giftList;
	private LayoutInflater inflater;
	private LinearLayout headerView;
	private Button backButton;

	private Handler handler;
	private FaceMallAdapter giftAdapter;
	/**
	 * Filled by the worker thread, then copied into the adapter's own list by the handler.
	 */
	private List<Record> gifts;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.facemall_activity);
		if (Contants.genderMaleValue != null) {
			inflater = LayoutInflater.from(FaceMallActivity.this);
			headerView = (LinearLayout) inflater.inflate(
					R.layout.facemall_head, null);
			giftList = (ListView) findViewById(R.id.facemall_list);
			// The header takes list position 0, so item positions are one above adapter indices.
			giftList.addHeaderView(headerView);
			giftAdapter = new FaceMallAdapter(this);
			giftList.setAdapter(giftAdapter);
			giftList.setOnItemClickListener(this);
			backButton = (Button) findViewById(R.id.facemall_title_back);
			backButton.setOnClickListener(this);
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case 0:
						Toast.makeText(FaceMallActivity.this,R.string.loadigrealgift,
								Toast.LENGTH_SHORT).show();
						break;

					case 1:
						// Sets the shared stickerFoldersChanged flag before the new list is shown.
						Contants.stickerFoldersChanged = 1;
						// Clears before adding, so a reload after a purchase does not duplicate
						// entries.
						giftAdapter.faces.clear();
						giftAdapter.faces.addAll(gifts);
						giftAdapter.notifyDataSetChanged();
						break;
					}
				}
			};
			// Loaded once the handler exists, since the worker reports through it.
			loadGifts();
		}
	}

	public void loadGifts() {
		showProgress(R.string.loading);
		// A fresh list on each call, filled off the main thread; the handler reads it only after
		// message 1.
		gifts = new ArrayList<Record>();
		final String url = Contants.actionUrl + "sticker/query?";
		new Thread() {
			@Override
			public void run() {
				// Requests up to 100 entries from index 0 in a single call, with no paging.
				String content_ = "device=1&index=0&size=100";
				String response = HttpUtil.post(url, content_);
				try {
					// Any parse or missing-field error falls into the catch below and shows the
					// same toast as a failed status.
					JSONObject result = new JSONObject(response);
					int status = result.getInt("status");
					Log.i("jdoe", url + content_);
					// Only status 1 fills the list; 500 and every other status show the load-error
					// toast.
					switch (status) {
					case 1:
						JSONArray jsonArr = result.getJSONArray("data");
						int length = jsonArr.length();
						for (int i = 0; i < length; i++) {
							Record record = new Record();
							JSONObject jsonObject = jsonArr.getJSONObject(i);
							// Server fields map onto Record fields: id as title, name as
							// description, capacity as score, price as rank, permission as tag and
							// des as note.
							record.setTitle(jsonObject
									.getString("id"));
							record.setDescription(jsonObject
									.getString("name"));
							record.setScore(jsonObject.getInt("capacity"));
							record.setRank(jsonObject.getInt("price"));
							record.setTag(jsonObject
									.getString("permission"));
							record.setNote(jsonObject.getString("des"));
							gifts.add(record);
						}
						Message msg = new Message();
						msg.what = 1;
						msg.obj = gifts;
						handler.sendMessage(msg);
						dismissProgress();
						break;
					case 500:
						handler.sendEmptyMessage(0);
						dismissProgress();
						break;
					default:
						handler.sendEmptyMessage(0);
						dismissProgress();
						break;
					}
				} catch (Exception ex) {
					handler.sendEmptyMessage(0);
					dismissProgress();
				}
			}
		}.start();
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// Position 0 is the header and is ignored; the third row, for example, has position 3 and
		// adapter index 2.
		if (arg2 != 0) {
			Intent intent = new Intent(this, FaceMallInfoActivity.class);
			Record record = giftAdapter.faces.get(arg2 - 1);
			Bundle bundle = new Bundle();
			bundle.putSerializable("id", record.getTitle());
			bundle.putSerializable("name", record.getDescription());
			bundle.putSerializable("price", record.getRank());
			bundle.putSerializable("capacity", record.getScore());
			bundle.putSerializable("des", record.getNote());
			bundle.putSerializable("permission", record.getTag());
			bundle.putSerializable("position", arg2);
			intent.putExtras(bundle);
			// Request code 0 ties the detail screen's result to onActivityResult.
			startActivityForResult(intent, 0);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads the whole list only when the detail screen returns noteBuy 1; a missing extra
		// counts as 0.
		if(requestCode == 0 && data != null){
			int result = data.getIntExtra("noteBuy", 0);
			if(result == 1){
				loadGifts();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.facemall_title_back:
			setResult(0, new Intent(this, ChatActivity.class));
			finish();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Handles only the first back press; auto-repeats go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			setResult(0, new Intent(this, ChatActivity.class));
			finish();
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	@Override
	protected void onStart() {
		super.onStart();
		// Without a session, open the splash screen and close this one.
		if (Contants.genderMaleValue == null) {
			startActivity(new Intent(this, SplashActivity.class));
			FaceMallActivity.this.finish();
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
