/*
 * Lets the user pick a friend, found by name through ChatDao, to receive a sticker given by the
 * stickerId and price intent extras. Each text change runs the search and posts message 2, which
 * shows the results, or message 1, which hides them on empty text. Tapping a result opens a
 * payment prompt or a send confirmation, depending on Contants.scaleRatio and price. Confirming
 * posts to "sticker/buy" on a worker thread, whose status the handler turns into toasts and, on
 * success, into finishing this activity and GiftFaceToFriendActivity.instance. Touches that reach
 * the activity and taps on the root layout close it.
 */
package com.telnorix.perdateenhance.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;
import com.telnorix.perdateenhance.adapter.SearchAdapter;
import com.telnorix.perdateenhance.database.ChatDao;
import com.telnorix.perdateenhance.model.Contact2;
import com.telnorix.perdateenhance.util.HttpUtil;
import com.telnorix.perdateenhance.widget.DialogWidgets;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class searchFriendsActivity extends BaseActivity {
	private RelativeLayout rootLayout;
	private EditText searchInput;
	private Button searchButton;
	private ListView resultList;
	private SearchAdapter resultAdapter;
	/**
	 * Replaced by each search result rather than filled in place; the adapter gets the new list
	 * through updateItems.
	 */
	private List<Contact2> results = new ArrayList<Contact2>();
	private ChatDao friendSearcher;
	private Context context;
	private LinearLayout noResultLayout;// 没有结果时显示这个界面
	private TextView noResultText;
	private String stickerId;
	private int price;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_alert_dialog);
		Intent intent=getIntent();
		stickerId=intent.getStringExtra("stickerId");
		// The caller must supply price as an Integer extra; it is unboxed here.
		price=(Integer) intent.getSerializableExtra("price");
		rootLayout = (RelativeLayout) findViewById(R.id.search_dialog);
		rootLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();

			}
		});

		context = this;

		searchButton = (Button) findViewById(R.id.btn_contants_search);
		searchInput = (EditText) findViewById(R.id.et_serarch);
		resultList = (ListView) findViewById(R.id.lv_serarch_contants);
		noResultText = (TextView) findViewById(R.id.tv_no_search);
		noResultLayout = (LinearLayout) findViewById(R.id.no_search);
		noResultLayout.setVisibility(View.GONE);
		resultAdapter = new SearchAdapter(context, results, resultList);
		resultList.setAdapter(resultAdapter);
		resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String if_of_friend=((Contact2) resultAdapter.getItem(position)).getUserId();
		
				// The pay dialog is shown only when scaleRatio is below price and currentPageIndex
				// is not loadStateDone. With scaleRatio 5, price 10 and any other state, the pay
				// dialog opens; otherwise the send confirmation opens.
				if(Contants.scaleRatio<price&&Contants.currentPageIndex!=Contants.loadStateDone){
							showPayDialog();
				}else{
					showSendGiftDialog(if_of_friend);
				}
				
				
			}

		});

		// Created once and reused for every keystroke's search.
		if (friendSearcher == null)
			friendSearcher = new ChatDao(searchFriendsActivity.this);
		searchInput.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
				if (results != null && results.size() > 0) {
					results.clear();
				}
				// Empty text hides both the list and the no-result layout through message 1.
				if (TextUtils.isEmpty(s.toString())) {
					handler.sendEmptyMessage(1);
				} else {
					String keyword = s.toString();
					// The lookup runs synchronously on the UI thread inside the watcher, and
					// message 2 then pushes the new list to the adapter.
					results = friendSearcher.searchUsersByName(keyword);
					handler.sendEmptyMessage(2);
				}
			}
		});
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The button closes the activity rather than starting a search.
				finish();
			}
		});
	}

	private void showPayDialog() {
		DialogWidgets.AlertDialogBuilder builder = new DialogWidgets.AlertDialogBuilder(this);
		builder.setTitle(R.string.dialog_note);
		builder.setMessage(R.string.paygold);

		builder.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();// 关闭dialog
			}
		});
		builder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();// 关闭dialog
				// OK leads to TypeActivity with TYPE set to 1.
				Intent intent=new Intent(searchFriendsActivity.this, TypeActivity.class);
				intent.putExtra("TYPE", 1);
				startActivity(intent);
			}
		});
		builder.create().show();
	}
	private void showSendGiftDialog(final String if_of_friend) {
		DialogWidgets.AlertDialogBuilder builder = new DialogWidgets.AlertDialogBuilder(this);
		builder.setTitle(R.string.dialog_note);
		builder.setMessage(R.string.sendGiftFace);

		builder.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();// 关闭dialog
			}
		});
		builder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();// 关闭dialog
				// The request is sent only after the user confirms.
				buySticker(if_of_friend);
					
				}
		});
		builder.create().show();
	}
	private void buySticker(final String if_of_friend){
		new Thread() {

			// Initialised when the Thread object is built on the calling thread, so stickerId and
			// the friend id are read then.
			String url = Contants.actionUrl+ "sticker/buy";
			String params="device=1"+"&stickerId="+stickerId  +"&friendId="+if_of_friend;
			
			public void run() {
				String dataJson = HttpUtil.post(url, params);
				try {
					JSONObject jsonObject = new JSONObject(dataJson);
					int demo = jsonObject.getInt("status");

					// Status 1 means success (message 0) and status 0 maps to message 4. Any other
					// status or any exception gives message 3.
					switch (demo) {
					case 1:{
						handler.sendEmptyMessage(0);
						break;
					}
					
					case 0: {
						
						handler.sendEmptyMessage(4);
						break;
					}
					default: {
						handler.sendEmptyMessage(3);
						break;
					}
					}
				} catch (Exception e) {
					handler.sendEmptyMessage(3);
				}
				
			}
		}.start();
	}
	/**
	 * Unlike message 2, this shows the no-result layout when the list is empty but never hides it.
	 */
	private void refreshResults() {
		if (resultAdapter != null) {
			if (results.size() <= 0) {
				noResultLayout.setVisibility(View.VISIBLE);
			}
			resultList.setVisibility(View.VISIBLE);
			resultAdapter.updateItems(results);
		}
	}

	protected void hideResults() {
		resultList.setVisibility(View.GONE);
		noResultLayout.setVisibility(View.GONE);
	}

	protected void showResults(List<Contact2> results2) {
		if (resultAdapter != null) {
			if (results.size() <= 0) {
				noResultLayout.setVisibility(View.VISIBLE);
			}
			resultList.setVisibility(View.VISIBLE);
			resultAdapter.updateItems(results);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the onPause call so the analytics session covers the visible time.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case 0: {
				showToast(R.string.infosuccess);
				searchFriendsActivity.this.finish();
				// Closing the gift screen as well returns past it; this requires the static
				// instance to be set.
				GiftFaceToFriendActivity.instance.finish();
				break;
			}
			case 1: {
				hideResults();
				break;
			}

			case 2: {
				if (resultAdapter != null) {
					// The no-result layout is switched both ways here, so it disappears once a
					// later search finds matches.
					if (results.size() <= 0) {
						noResultLayout.setVisibility(View.VISIBLE);
					} else {
						noResultLayout.setVisibility(View.GONE);
					}
					resultList.setVisibility(View.VISIBLE);
					resultAdapter.updateItems(results);
				}
				break;
			}

			case 3: {
				showToast(R.string.infofailure);
				break;
			}
			
			case 4: {
				Toast.makeText(searchFriendsActivity.this, R.string.friendHadFace, Toast.LENGTH_LONG).show();
				break;
			}
			
			default: {
				// Hides the soft keyboard before finishing.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getWindow().peekDecorView().getWindowToken(), 0);
				finish();
			}

			}
		}
	};

}
