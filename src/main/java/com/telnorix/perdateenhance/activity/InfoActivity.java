/*
 * Edits one profile field chosen by the "ITEM" extra. The field may be free text (about, home
 * city, job), a birthday picker, or a pick-list of numbered options. Each case sets up its views
 * and a click handler that builds a "type=N&content=..." string and passes it to submitUpdate.
 * submitUpdate posts the string with device=1 to update/profile on a background thread and closes
 * the screen on status 1. Item 18 instead returns the chosen country to the caller with result
 * code 102, without contacting the server. Nothing is set up when Contants.savedUserId is null;
 * onStart then redirects to SplashActivity.
 */
package com.telnorix.perdateenhance.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;
import com.telnorix.perdateenhance.util.HttpUtil;
import com.telnorix.perdateenhance.widget.DatePickerFragment;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class InfoActivity extends BaseActivity {
	private EditText inputView;
	private TextView titleView,birthdayView;
	private String requestParams;
	private ListView listView;
	/**
	 * editType holds the server field type for the free-text cases (3 about, 11 home city, 7 job);
	 * 0 means the current item has no text input, so the title edit button does nothing.
	 */
	private int itemType,editType = 0 ;
	private ArrayAdapter<String> listAdapter;
	private String updateUrl;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (null!=Contants.savedUserId) {
			setContentView(R.layout.activity_alert);
			updateUrl = Contants.baseUrl+"update/profile";
			titleView = (TextView) findViewById(R.id.info_title);
			inputView = (EditText) findViewById(R.id.tv_alert_info);
			listView = (ListView) findViewById(R.id.lv_alert_info);
			// A cache colour hint of 0 keeps the list background transparent while scrolling.
			listView.setCacheColorHint(0);
			// A missing "ITEM" extra defaults to 0, which opens the about-self editor.
			itemType = getIntent().getIntExtra("ITEM", 0);
			
			findViewById(R.id.info_back_title).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					onBackPressed();
				}
			});
			
			switch (itemType) {
			case 0: // about
				titleView.setText(Contants.appContext.getResources().getString(R.string.infoaboutself));
				inputView.setVisibility(View.VISIBLE);
				inputView.setText(Contants.tappedRowValue);
				editType = 3;
				break;
			case 2: //birth
				titleView.setText(Contants.appContext.getResources().getString(R.string.infobirthday));
				findViewById(R.id.ll_alert_brithday).setVisibility(View.VISIBLE);
				birthdayView = (TextView) findViewById(R.id.et_alert_regist_brithday);
				birthdayView.setOnClickListener(new View.OnClickListener() {
					@SuppressLint("NewApi")
					@Override
					public void onClick(View v) {
						// The picker calls back into onDateSet on this activity, which both
						// displays and submits the chosen date.
						DatePickerFragment.newInstance(Contants.appContext.getResources().getString(R.string.registdate),InfoActivity.this)
							.show(getSupportFragmentManager(), "dialog");
					}
				});
				break;
			case 3: //language
				findViewById(R.id.info_title_edit).setVisibility(View.GONE);
				titleView.setText(Contants.appContext.getResources().getString(R.string.infolanguage));
				listView.setVisibility(View.VISIBLE);
				final String languages[] = getResources().getStringArray(R.array.language);
				listAdapter = new ArrayAdapter<String>(this, R.layout.list_info_item,R.id.tv_info_item,languages);
				listView.setAdapter(listAdapter);
				listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,int position, long arg3) {
						// The displayed names come from R.array.language, but the tapped position
						// indexes this fixed code list, so both must keep the same order. For
						// example, position 2 submits content=en, and a position past the twelve
						// codes throws ArrayIndexOutOfBoundsException.
						String languages[] = {"zh","zh-TW","en","ja","ko","de","es","fr","it","nl","pt","ru"};
						String language = languages[position];
						requestParams = "type=10&content="+language;
						submitUpdate(requestParams);
					}
				});
				break;
			case 4: //weight
				findViewById(R.id.info_title_edit).setVisibility(View.GONE);
				titleView.setText(Contants.appContext.getResources().getString(R.string.infoeducation));
				listView.setVisibility(View.VISIBLE);
				final String weight[] = getResources().getStringArray(R.array.weight);
				listAdapter = new ArrayAdapter<String>(this, R.layout.list_info_item,R.id.tv_info_item,weight);
				listView.setAdapter(listAdapter);
				listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,int position, long arg3) {
						// With a non-empty saved user id, the request carries only the position;
						// otherwise userId from Contants.readString and category=1 are appended.
						// savedUserId is already non-null here because onCreate checks it, so only
						// an empty id reaches the else branch.
						if (null!=Contants.savedUserId && !"".equals(Contants.savedUserId)) {
							requestParams = "type=5&content="+position;
						}else {
							requestParams = "type=5&content="+position+"&userId="+Contants.readString("userId", "")+"&category="+1;
						}
						submitUpdate(requestParams);
					}
				});
				break;
			case 5: // height
				findViewById(R.id.info_title_edit).setVisibility(View.GONE);
				titleView.setText(Contants.appContext.getResources().getString(R.string.infoheigh));
				listView.setVisibility(View.VISIBLE);
				final String height[] = getResources().getStringArray(R.array.heigh);
				listAdapter = new ArrayAdapter<String>(this, R.layout.list_info_item,R.id.tv_info_item,height);
				listView.setAdapter(listAdapter);
				listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,int position, long arg3) {
						// Pick-list cases send the row position as content, so the server codes
						// follow the order of the resource arrays; for example, the third height
						// row sends type=6&content=2.
						requestParams = "type=6&content="+position;
						submitUpdate(requestParams);
					}
				});
				break;

			case 6: //interesting
				findViewById(R.id.info_title_edit).setVisibility(View.GONE);
				titleView.setText(Contants.appContext.getResources().getString(R.string.infointerest));
				listView.setVisibility(View.VISIBLE);
				final String interest[] = getResources().getStringArray(R.array.interest);
				listAdapter = new ArrayAdapter<String>(this, R.layout.list_info_item,R.id.tv_info_item,interest);
				listView.setAdapter(listAdapter);
				listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,int position, long arg3) {
						
					    requestParams = "type=1&content="+position;
						
						submitUpdate(requestParams);
					}
				});
				break;

			case 7: // marriage
				findViewById(R.id.info_title_edit).setVisibility(View.GONE);
				titleView.setText(Contants.appContext.getResources().getString(R.string.infomarriage));
				listView.setVisibility(View.VISIBLE);
				final String marriages[] = getResources().getStringArray(R.array.marriages);
				listAdapter = new ArrayAdapter<String>(this, R.layout.list_info_item,R.id.tv_info_item,marriages);
				listView.setAdapter(listAdapter);
				listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,int position, long arg3) {
						requestParams = "type=2&content="+position;
						submitUpdate(requestParams);
					}
				});
				break;

			case 8: //country
				findViewById(R.id.info_title_edit).setVisibility(View.GONE);
				titleView.setText(Contants.appContext.getResources().getString(R.string.infocountry));
				listView.setVisibility(View.VISIBLE);
				final String countrys[] = getResources().getStringArray(R.array.countrys);
				listAdapter = new ArrayAdapter<String>(this, R.layout.list_info_item,R.id.tv_info_item,countrys);
				listView.setAdapter(listAdapter);
				listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,int position, long arg3) {
						if (null!=Contants.savedUserId && !"".equals(Contants.savedUserId)) {
							// Unlike the numbered lists, the country case sends the displayed
							// country name itself rather than its position.
							requestParams = "type=4&content="+(String)listAdapter.getItem(position);
						}else {
							requestParams = "type=4&content="+(String)listAdapter.getItem(position);
						}
						submitUpdate(requestParams);
					}
				});
				break;
				
			case 9: //home city
				titleView.setText(Contants.appContext.getResources().getString(R.string.infocity));
				inputView.setVisibility(View.VISIBLE);
				inputView.setText(Contants.tappedRowValue);
				editType = 11;
				break;
			case 10: //education
				findViewById(R.id.info_title_edit).setVisibility(View.GONE);
				titleView.setText(Contants.appContext.getResources().getString(R.string.infoeducation));
				listView.setVisibility(View.VISIBLE);
				final String edcuation[] = getResources().getStringArray(R.array.edcuation);
				listAdapter = new ArrayAdapter<String>(this, R.layout.list_info_item,R.id.tv_info_item,edcuation);
				listView.setAdapter(listAdapter);
				listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,int position, long arg3) {
						
						requestParams = "type=9&content="+position;
						
						submitUpdate(requestParams);
					}
				});
				break;
			case 11: // job
				titleView.setText(Contants.appContext.getResources().getString(R.string.infojob));
				inputView.setVisibility(View.VISIBLE);
				inputView.setText(Contants.tappedRowValue);
				editType = 7;
				break;
			case 12: //income
				findViewById(R.id.info_title_edit).setVisibility(View.GONE);
				titleView.setText(Contants.appContext.getResources().getString(R.string.infojob));
				listView.setVisibility(View.VISIBLE);
				final String icome[] = getResources().getStringArray(R.array.icome);
				listAdapter = new ArrayAdapter<String>(this, R.layout.list_info_item,R.id.tv_info_item,icome);
				listView.setAdapter(listAdapter);
				listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,int position, long arg3) {
						
						requestParams = "type=8&content="+position;
						
						submitUpdate(requestParams);
					}
				});
				break;
			case 18: //country, returned as result
				findViewById(R.id.info_title_edit).setVisibility(View.GONE);
				titleView.setText(Contants.appContext.getResources().getString(R.string.infocountry));
				listView.setVisibility(View.VISIBLE);
				final String countrys2[] = getResources().getStringArray(R.array.countrys);
				listAdapter = new ArrayAdapter<String>(this, R.layout.list_info_item,R.id.tv_info_item,countrys2);
				listView.setAdapter(listAdapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
						
						// Nothing is posted to the server here; the caller reads the "country"
						// extra from a result with code 102, and finish closes this screen at
						// once.
						Intent intent = new Intent();
						intent.putExtra("country", listAdapter.getItem(position));
						setResult(102, intent);
						finish();
					}
				});
				break;
			default:
				break;
			}
			
			// Shared save button for the free-text cases; for list and date cases editType stays 0
			// and the tap is ignored.
			findViewById(R.id.info_title_edit).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (editType!=0) {
						// Input is trimmed first, so text made only of whitespace counts as empty
						// and shows the infotext toast.
						String  text = inputView.getText().toString().trim();
						if (text!=null&&!"".equals(text)) {
							Log.i("itper",text);
							if (editType==3) {
								// About text is limited to 248 characters, and home city and job
								// to 100, counted after trimming and before URL encoding. Longer
								// input shows a toast and keeps the screen open.
								if (text.length()>248) {
									showToast(R.string.textlenght);
									return;
								}else {
									requestParams = "type="+editType+"&content="+encodeContent(text);
								}
							}
							if (editType == 11||editType == 7) {
								if (text.length()>100) {
									showToast(R.string.textlen);
									return;
								}else {
									requestParams = "type="+editType+"&content="+encodeContent(text);
								}
							}
							// For the three editType values this class sets, requestParams has
							// just been assigned by one of the branches above.
							submitUpdate(requestParams);
						}else {
							showToast(R.string.infotext);
						}
					}
				}
			});
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// onCreate set nothing up in this case, so the screen is replaced by SplashActivity.
		if (null == Contants.savedUserId) {
			Intent intent = new Intent(this,SplashActivity.class);
			startActivity(intent);
			finish();
		}
	}
	
	/**
	 * URL-encodes the text as UTF-8 for the form body; for example, "a b&c" becomes "a+b%26c".
	 */
	private static String encodeContent(String text) {
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return text;
		}
	}

	/**
	 * The request thread starts before the progress indicator is shown; sendRequest dismisses the
	 * indicator on every outcome.
	 */
	private void submitUpdate(String requestParams2) {
		
		sendRequest(requestParams2);
		showProgress(R.string.loading);
	}
	
	@Override
	public void onDateSet(DatePicker view) {
		super.onDateSet(view);
		// DatePicker months are zero-based, hence the +1. Picking 5 March 1990 (month 2) displays
		// "3-5-1990" and submits type=0&content=1990-3-5, with no zero padding.
		String regdate2 = view.getMonth()+1 +"-"+view.getDayOfMonth() +"-"+ view.getYear();
		birthdayView.setText(regdate2);
		String regdate = view.getYear()+ "-" +(view.getMonth()+1)+ "-" +view.getDayOfMonth() ;
		requestParams = "type="+ 0 + "&content="+regdate;
		
		submitUpdate(requestParams);
	}

	@Override
	public void onResetAll() {
	}

	void sendRequest(final String params) {
		// Contants.unreadMatch is set to 1 before the request starts, whether or not the request
		// later succeeds.
		Contants.unreadMatch = 1;
		new Thread() {
			@Override
			public void run() {
				try {
					// device=1 is appended to every update; the reply must be JSON with an integer
					// "status" field, or the catch block reports failure.
					String result = HttpUtil.post(updateUrl, params+"&device=1");
					JSONObject jsonObject = new JSONObject(result);
					switch (jsonObject.getInt("status")) {
					case 1:
						// Status 1 counts as success: the progress indicator is dismissed and the
						// screen closes without setting a result.
						dismissProgress();
						finish();
						break;

					default:
						// Any other status posts what-code 1000 with the infofailure text to
						// messageHandler, and the screen stays open so the user can try again.
						messageHandler.obtainMessage(1000, getString(R.string.infofailure)).sendToTarget();
						dismissProgress();
						break;
					}
				} catch (Exception e) {
					messageHandler.obtainMessage(1000, getString(R.string.infofailure)).sendToTarget();
					dismissProgress();
					e.printStackTrace();
				}
			}
		}.start();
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
