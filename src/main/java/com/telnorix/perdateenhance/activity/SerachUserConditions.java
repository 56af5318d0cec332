/*
 * Searches for other users by keyword, age range and country, and shows the matches in a list that
 * replaces the search form. onCreate builds the form only when Contants.genderMaleValue is set;
 * otherwise onStart sends the user to SplashActivity and finishes. The country comes from
 * InfoActivity, started with request code 108, and its reply reaches countryText through handler
 * message 18. search posts the query on a background thread and passes the parsed results to the
 * handler as message 0. The handler appends them to users and swaps the form for the list, and
 * onBackPressed swaps back and empties users.
 */
package com.telnorix.perdateenhance.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;
import com.telnorix.perdateenhance.adapter.OnlineUserAdapter;
import com.telnorix.perdateenhance.model.UserInfo;
import com.telnorix.perdateenhance.util.HttpUtil;
import com.telnorix.perdateenhance.util.ImageUtil;
import com.telnorix.perdateenhance.util.rangebar.RangeBar;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SerachUserConditions extends BaseActivity implements
		OnClickListener {

	private RangeBar ageRangeBar;
	/**
	 * Thirty-nine thumb positions. Indexes 0 to 37 hold ages 18 to 55, and index 38 holds "100",
	 * which the labels show as "55+".
	 */
	private String[] ageValues = new String[] { "18", "19", "20", "21", "22",
			"23", "24", "25", "26", "27", "28", "29", "30", "31", "32", "33",
			"34", "35", "36", "37", "38", "39", "40", "41", "42", "43", "44",
			"45", "46", "47", "48", "49", "50", "51", "52", "53", "54", "55",
			"100" };
	private String minAge, maxAge;
	private TextView minAgeText, maxAgeText, titleText,countryText;
	private EditText keywordEdit;
	private RelativeLayout searchPanel;
	private LinearLayout countryLayout;
	private ListView resultList;
	private List<UserInfo> users;
	private String keyword, country;
	private Context context;
	private OnlineUserAdapter resultAdapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_user_conditions);
		if (Contants.genderMaleValue != null) {
			context = this;
			ageRangeBar = (RangeBar) findViewById(R.id.search_ages);
			minAgeText = (TextView) findViewById(R.id.tv_minAge);
			maxAgeText = (TextView) findViewById(R.id.tv_maxAge);
			titleText = (TextView) findViewById(R.id.tv_gift_back_title);
			keywordEdit = (EditText) findViewById(R.id.search_names);
			searchPanel = (RelativeLayout) findViewById(R.id.search_modle);
			users = new ArrayList<UserInfo>();
			
			countryLayout=(LinearLayout) findViewById(R.id.ll_serarch_country);
			countryLayout.setOnClickListener(new OnClickListener() {
				
				public void onClick(View v) {
					Intent intent =new Intent(context,InfoActivity.class);
					intent.putExtra("ITEM", 18);
					startActivityForResult(intent, 108);
				}
			});
			
			countryText=(TextView) findViewById(R.id.tv_serarch_country);
			countryText.setText("");
			
			// The starting bounds and labels follow the bar's initial thumbs. An index above 37 is
			// the "100" entry, which is displayed as "55+" while the value sent remains "100".
			minAge = ageValues[ageRangeBar.getLeftIndex()];
			maxAge = ageValues[ageRangeBar.getRightIndex()];
			if (ageRangeBar.getLeftIndex() > 37) {
				minAgeText.setText("55+");
			} else {
				minAgeText.setText("" + minAge);
			}
			if (ageRangeBar.getRightIndex() > 37) {
				maxAgeText.setText("55+");
			} else {
				maxAgeText.setText("" + maxAge);
			}
			resultList = (ListView) findViewById(R.id.search_result_list);
			titleText.setText(getResources().getString(R.string.search));
			findViewById(R.id.search_button).setOnClickListener(this);
			findViewById(R.id.facemall_title_back).setOnClickListener(this);
			// Recomputes the same bounds and labels on every thumb move, reading the bar's indexes
			// rather than the callback arguments.
			ageRangeBar
					.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
						@Override
						public void a(RangeBar rangeBar,
								int leftThumbIndex, int rightThumbIndex) {
							minAge = ageValues[ageRangeBar.getLeftIndex()];
							maxAge = ageValues[ageRangeBar.getRightIndex()];

							if (ageRangeBar.getLeftIndex() > 37) {
								minAgeText.setText("55+");
							} else {
								minAgeText.setText("" + minAge);
							}

							if (ageRangeBar.getRightIndex() > 37) {
								maxAgeText.setText("55+");
							} else {
								maxAgeText.setText("" + maxAge);
							}
						};
					});
			resultList.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Intent intent = new Intent(context, OtherPageActivity.class);
					// Copies three values of the clicked result into static Contants peer fields
					// before opening OtherPageActivity. position indexes users because the adapter
					// was built over that same list.
					Contants.peerUserId = users.get(position).getUserName();
					Contants.peerName = users.get(position).getVersionName();
					Contants.peerAvatarUrl = users.get(position).getDeviceToken();
					startActivity(intent);
				}
			});
		}
		
	}

	
	@Override
	protected void onStart() {
		// onStart runs after onCreate, so when genderMaleValue is null the views were never set
		// up, and the activity leaves at once.
		if (Contants.genderMaleValue == null) {
			startActivity(new Intent(this, SplashActivity.class));
			finish();
		}
		super.onStart();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.facemall_title_back: {
			this.onBackPressed();
		}
			break;
		// Any view other than the back button starts a search; search_button is the only other
		// view registered.
		default: {
			this.search();
		}
		}
	}

	public void search() {
		showProgress(R.string.loading);
		// For keyword "ann" with thumbs at 20 and 100 and no country, params becomes
		// "device=1&key=ann&minAge=20&maxAge=100&country=". Only the keyword goes through
		// encodeParam; the country text is appended as it is.
		keyword = keywordEdit.getText().toString().trim();
		country = countryText.getText().toString().trim();
		final String url = Contants.actionUrl + "all/search?";
		final String params = "device=1&key=" + encodeParam(keyword) + "&minAge=" + minAge
				+ "&maxAge=" + maxAge + "&country=" + country;
		Thread thread = new Thread() {
			public void run() {
				// Runs off the main thread. Results reach the views only through handler message
				// 0, which carries them to the handler where users is filled.
				String responseRet = HttpUtil.post(url, params);
				try {
					JSONObject responseJson = new JSONObject(responseRet);
					// Only status 1 produces a message. Any other status, or any parse error, just
					// dismisses the progress indicator and leaves the current view as it is.
					int status = responseJson.getInt("status");
					switch (status) {
					case 1: {  
						JSONArray users1 = responseJson.getJSONArray("data");
						final List<UserInfo> found = new ArrayList<UserInfo>();
						// Results are later appended to users by the handler. It is cleared only in
						// onBackPressed when returning to the form.
						for (int i = 0; i < users1.length(); i++) {
							JSONObject user = users1.getJSONObject(i);
							String name = user.getString("id");
							String username = user.getString("name");

							
							String icon = ImageUtil.getPagedFileName(
									 user.getString("icon"), 80);
							
							// Each result's gender comes from Contants.ownGender, not from the
							// response: 1 gives "2" and anything else gives "1".
							String gender ="";
							if(Contants.ownGender==Contants.genderMale){
								gender="2";
							}else{
								gender="1";
							}
							String age = user.getString("age");
							String country = user.getString("country");

							UserInfo userA = new UserInfo(name, username,
									gender, icon,age,country);
							found.add(userA);
						}
						
						handler.obtainMessage(0, found).sendToTarget();
						dismissProgress();
						break;
					}
					default:
						dismissProgress();
						break;
					}
				} catch (Exception e) {
					dismissProgress();
				}
			}
		};
		thread.start();		
	}

	/**
	 * URL-encodes as UTF-8, so a space becomes "+". The raw value is returned if the charset is
	 * reported as unsupported.
	 */
	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: {
				// msg.obj is the list built on the worker thread. A toast appears when users is
				// still empty after appending; otherwise a new adapter is made over users each
				// time.
				users.addAll((List<UserInfo>) msg.obj);
				if (users.size() == 0) {
					Toast.makeText(
							context,
							getResources().getString(
									R.string.no_search_contants),
							Toast.LENGTH_SHORT).show();
				} else {
					searchPanel.setVisibility(View.GONE);
					resultList.setVisibility(View.VISIBLE);
					resultAdapter = new OnlineUserAdapter(context, users);
					resultList.setAdapter(resultAdapter);
				}
			}
				break;
			case 18: {
				String number = msg.obj.toString(); 
				countryText.setText(number);
			}
			break;
			}
		}
	};

	/**
	 * While results are showing, back returns to the form and empties users so the next search
	 * starts fresh. The list is made INVISIBLE, not GONE. Otherwise back is handled normally.
	 */
	public void onBackPressed() {
		if (resultList.getVisibility() == View.VISIBLE) {
			resultList.setVisibility(View.INVISIBLE);
			searchPanel.setVisibility(View.VISIBLE);
			users.clear();
		} else {
			super.onBackPressed();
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the country reply from InfoActivity is handled. Its "country" extra is routed
		// through the handler as message 18, which sets countryText.
		if(requestCode==108){
			if(data!=null){//防止退回内容为空的异常
                Message msg=new Message();
				Bundle bundle=data.getExtras();
				if(bundle.getString("country") != null){
					msg.obj=bundle.getString("country");
					msg.what=18;
					handler.sendMessage(msg);
				}
			}
		}
	}
}
