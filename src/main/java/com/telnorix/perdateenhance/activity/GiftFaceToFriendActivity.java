/*
 * Lets the user choose a contact who will receive a sticker as a gift. Local chat contacts from
 * ChatDao are listed in a SearchAdapter, and tapping one opens either a gold-purchase prompt or a
 * confirmation dialog that posts the gift. The sticker id and price arrive as intent extras and
 * are passed on unchanged to the search screen, so that screen can complete the same gift. The
 * purchase runs on a background thread and reports back through what-codes 0, 3 and 4 to a
 * main-thread Handler, which shows a toast and closes the screen on success.
 */
package com.telnorix.perdateenhance.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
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

public class GiftFaceToFriendActivity extends BaseActivity implements View.OnClickListener{
	private TextView titleCancelView,seeUserView;
	private RelativeLayout searchHeadLayout;
	private LinearLayout noFriendsLayout,searchHeadLinear;
	private ListView contactsList;
	private SearchAdapter adapter;
	private Context context;
	private ChatDao contactManager;
	private String stickerId;
	private int price;
	
	/**
	 * Static handle assigned in onCreate; nothing in this class resets it, so it keeps referring
	 * to the last created instance.
	 */
	public static GiftFaceToFriendActivity instance = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gift_face_to_friend);
		
		Intent intent = getIntent();
		 stickerId = intent.getStringExtra("stickerId");
		 // The "price" extra must be present as an Integer, because unboxing a missing extra
		 // throws NullPointerException before any view is bound.
		 price = (Integer) intent.getSerializableExtra("price");
		 
		 context = GiftFaceToFriendActivity.this;
		 instance = this;
		 
		titleCancelView = (TextView) findViewById(R.id.title_cancel);
		searchHeadLayout = (RelativeLayout) findViewById(R.id.rl_searchhead);
		noFriendsLayout = (LinearLayout) findViewById(R.id.noFriends);
		searchHeadLinear = (LinearLayout) findViewById(R.id.ll_searchhead);
		contactsList = (ListView) findViewById(R.id.lv_im_contacts);
		seeUserView = (TextView) findViewById(R.id.tv_seeUser);

		titleCancelView.setOnClickListener(this);
		searchHeadLayout.setOnClickListener(this);
		seeUserView.setOnClickListener(this);
		searchHeadLinear.setOnClickListener(this);
		
		List<Contact2> contacts = new ArrayList<Contact2>();
	
		contactManager = new ChatDao(GiftFaceToFriendActivity.this);
		// The list and the empty-state check use two separate ChatDao queries; the no-friends
		// panel appears when getUserCount returns zero or less, whatever the list holds.
		contacts = contactManager.getUsersWithMessageCount();
		if (contactManager.getUserCount()<=0) { //朋友为零，发出推荐用户的提示
			noFriendsLayout.setVisibility(View.VISIBLE);
		}else {
			noFriendsLayout.setVisibility(View.GONE);
		}

		adapter = new SearchAdapter(context, contacts, contactsList);
		contactsList.setAdapter(adapter);
		
		contactsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
				Contact2 contact = (Contact2) adapter.getItem(position);
				String friendId = contact.getUserId();
				// The gold prompt appears only when Contants.scaleRatio is below price and
				// Contants.currentPageIndex differs from Contants.loadStateDone. For example, with
				// price 30, scaleRatio 10 and a non-matching page index, the user is asked for
				// gold; otherwise the send dialog opens.
				if (Contants.scaleRatio<price && Contants.currentPageIndex != Contants.loadStateDone ) {
					showPayGoldDialog();
				}else {
					showSendGiftDialog(friendId);
				}
			}
		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_cancel:
			finish();
			break;
		
		case R.id.tv_seeUser:
			startActivity(new Intent(GiftFaceToFriendActivity.this, MainActivity.class));
			break;
			
		// Both search entry points, this layout and ll_searchhead, open searchFriendsActivity with
		// the same price and stickerId extras.
		case R.id.rl_searchhead:
			Intent giftFaceIntent = new Intent(GiftFaceToFriendActivity.this,searchFriendsActivity.class);
			giftFaceIntent.putExtra("price", price);
			giftFaceIntent.putExtra("stickerId", stickerId);
			startActivity(giftFaceIntent);
			break;
			
		case R.id.ll_searchhead://搜索好友
			Intent giftFaceIntent2 = new Intent(GiftFaceToFriendActivity.this,searchFriendsActivity.class);
			giftFaceIntent2.putExtra("price", price);
			giftFaceIntent2.putExtra("stickerId", stickerId);
			startActivity(giftFaceIntent2);
			break;

		default:
			break;
		}
		
	}
	
	private void showPayGoldDialog(){
		DialogWidgets.AlertDialogBuilder builder = new DialogWidgets.AlertDialogBuilder(this);
		builder.setTitle(R.string.dialog_note);
		builder.setMessage(R.string.paygold);
		builder.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				arg0.dismiss();
			}
		});
		
		
		// Confirming opens TypeActivity with TYPE 1, the same extra GoldActivity uses for its type
		// selector; no result is awaited here.
		builder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				arg0.dismiss();
				Intent intent = new Intent(GiftFaceToFriendActivity.this,TypeActivity.class);
				intent.putExtra("TYPE", 1);
				startActivity(intent);
			}
		});
		builder.create().show();
	}
	private void showSendGiftDialog(final String friendId){
		DialogWidgets.AlertDialogBuilder builder = new DialogWidgets.AlertDialogBuilder(this);
		builder.setTitle(R.string.dialog_note);
		builder.setMessage(R.string.sendGiftFace);
		
		builder.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				arg0.dismiss();
			}
		});
		
		// The gift is sent only after this confirmation; friendId is final so that the listener
		// can still use it after this method returns.
		builder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				arg0.dismiss();
				sendGift(friendId);
			}
		});
		builder.create().show();
	}
	
	private void sendGift(final String friendId){		
		new Thread(){
			// These initializers run when the Thread object is built on the UI thread, so
			// stickerId is read at tap time; the form body always carries device=1.
			String url = Contants.baseUrl + "sticker/buy";
			String body = "device=1"+"&stickerId=" + stickerId +"&friendId="+friendId;
			
			@Override
			public void run() {
				String result = HttpUtil.post(url, body);
				try {
					JSONObject object = new JSONObject(result);
					// Maps the server status to handler what-codes: 1 becomes 0 (success), 0
					// becomes 4 (friendHadFace) and anything else becomes 3 (failure). Any
					// exception while posting or parsing sends 3 to messageHandler.
					switch (object.getInt("status")) {
					case 1:
						handler.sendEmptyMessage(0);
						break;
					case 0:
						handler.sendEmptyMessage(4);
						break;
					default:
						handler.sendEmptyMessage(3);
						break;
					}
				} catch (Exception e) {
					messageHandler.sendEmptyMessage(3);
				}
			}
		}.start();
	}

	/**
	 * Built on the main thread during construction, so handleMessage runs on the UI thread, where
	 * toasts and finish are allowed; only what-code 0 closes the screen.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			
			case 3:
				showToast(R.string.infofailure);
				break;

			case 0:
				showToast(R.string.infosuccess);
				finish();
				break;
				
			case 4:
				Toast.makeText(GiftFaceToFriendActivity.this, R.string.friendHadFace, Toast.LENGTH_LONG).show();
				break;

			default:
				break;
			}
		}
	};
	
	@Override
	public void onResume() {
		super.onResume();
		// Paired with MobclickAgent.onPause in onPause so the analytics library can time each
		// visit to this screen.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}


}
