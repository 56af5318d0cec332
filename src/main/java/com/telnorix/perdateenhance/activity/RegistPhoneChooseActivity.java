/*
 * Lets the user pick a country dialing code and hands it back to the screen that started this one
 * as an activity result. onCreate first parses country.json from the assets into the countries
 * list. It then builds the layout: a ListView adapted from that list and stretched to the height
 * of all its rows, plus seventeen fixed shortcut rows whose codes are written into onClick. A list
 * row, a shortcut row and the title-bar back button each call setResult with result code 1 and an
 * Intent carrying judgment, country_number and country_text, with judgment 2, 1 and 0
 * respectively.
 */
package com.telnorix.perdateenhance.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;
import com.telnorix.perdateenhance.model.Credentials;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RegistPhoneChooseActivity extends BaseActivity  implements
		OnClickListener {

	/**
	 * Filled by loadCountries and read by position in the list's click handler. Positions match
	 * the adapter rows because the adapter copies this list once, after loading.
	 */
	private List<Credentials> countries = new ArrayList<Credentials>();
	private ListView countryList;
	private LinearLayout countryLayout1,countryLayout2,countryLayout3,countryLayout4,countryLayout5,countryLayout6,countryLayout7,countryLayout8,countryLayout9,
						 countryLayout10,countryLayout11,countryLayout12,countryLayout13,countryLayout14,countryLayout15,countryLayout16,countryLayout17;
	/**
	 * A shortcut row's country_text is read from its matching label, but the dialing code for that
	 * row is fixed in onClick and not read from the layout.
	 */
	private TextView countryLabel1,countryLabel2,countryLabel3,countryLabel4,countryLabel5,countryLabel6,countryLabel7,countryLabel8,countryLabel9,
     countryLabel10,countryLabel11,countryLabel12,countryLabel13,countryLabel14,countryLabel15,countryLabel16,countryLabel17;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stores this instance in the shared static Contants.detailActivity field.
		Contants.detailActivity = this;
		// Loading must come before initViews. CountryAdapter turns the list into row views in its
		// constructor and never reads it again, so entries added later would not appear.
		loadCountries();
		initViews();
		initTitleBar();
	}

	
	private void initViews() {
		setContentView(R.layout.activity_choose_country);
		countryList = (ListView) findViewById(R.id.list_Choose_country);
		countryList.setAdapter(new CountryAdapter(countries));
		// Sets the ListView's height to the summed height of all its rows; see setListViewHeight.
		setListViewHeight(countryList);
	    countryList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// position indexes both the adapter's prebuilt views and countries, which line up
				// one to one because the adapter was built from this same list.
				Credentials credential = countries.get(position);
				String countryText =credential.getName(); 
						  
				// Codes are stored without the plus sign, so a stored code of "44" becomes
				// country_number "+44".
				String countryNumber=  "+" + credential.getCode();
				Intent intent = new Intent(RegistPhoneChooseActivity.this,RegistPhoneActivity.class);
				// judgment 2 marks a pick from the full list, as opposed to 1 for a shortcut row
				// and 0 for the back button.
				intent.putExtra("judgment",2);
				intent.putExtra("country_number",countryNumber);
				intent.putExtra("country_text", countryText);
				// Result code 1 is used on every exit path. setResult is called before finish so
				// the caller receives this Intent.
				setResult(1,intent);
				RegistPhoneChooseActivity.this.finish();
			}
		});
	    
	    countryLayout1 = (LinearLayout) findViewById(R.id.ll_country1);
	    countryLayout2 = (LinearLayout) findViewById(R.id.ll_country2);
	    countryLayout3 = (LinearLayout) findViewById(R.id.ll_country3);
	    countryLayout4 = (LinearLayout) findViewById(R.id.ll_country4);
	    countryLayout5 = (LinearLayout) findViewById(R.id.ll_country5);
	    countryLayout6 = (LinearLayout) findViewById(R.id.ll_country6);
	    countryLayout7 = (LinearLayout) findViewById(R.id.ll_country7);
	    countryLayout8 = (LinearLayout) findViewById(R.id.ll_country8);
	    countryLayout9 = (LinearLayout) findViewById(R.id.ll_country9);
	    countryLayout10 = (LinearLayout) findViewById(R.id.ll_country10);
	    countryLayout11 = (LinearLayout) findViewById(R.id.ll_country11);
	    countryLayout12 = (LinearLayout) findViewById(R.id.ll_country12);
	    countryLayout13 = (LinearLayout) findViewById(R.id.ll_country13);
	    countryLayout14 = (LinearLayout) findViewById(R.id.ll_country14);
	    countryLayout15 = (LinearLayout) findViewById(R.id.ll_country15);
	    countryLayout16 = (LinearLayout) findViewById(R.id.ll_country16);
	    countryLayout17 = (LinearLayout) findViewById(R.id.ll_country17);
	    
	    countryLabel1=(TextView) findViewById(R.id.tv_country1);
	    countryLabel2=(TextView) findViewById(R.id.tv_country2);
	    countryLabel3=(TextView) findViewById(R.id.tv_country3);
	    countryLabel4=(TextView) findViewById(R.id.tv_country4);
	    countryLabel5=(TextView) findViewById(R.id.tv_country5);
	    countryLabel6=(TextView) findViewById(R.id.tv_country6);
	    countryLabel7=(TextView) findViewById(R.id.tv_country7);
	    countryLabel8=(TextView) findViewById(R.id.tv_country8);
	    countryLabel9=(TextView) findViewById(R.id.tv_country9);
	    countryLabel10=(TextView) findViewById(R.id.tv_country10);
	    countryLabel11=(TextView) findViewById(R.id.tv_country11);
	    countryLabel12=(TextView) findViewById(R.id.tv_country12);
	    countryLabel13=(TextView) findViewById(R.id.tv_country13);
	    countryLabel14=(TextView) findViewById(R.id.tv_country14);
	    countryLabel15=(TextView) findViewById(R.id.tv_country15);
	    countryLabel16=(TextView) findViewById(R.id.tv_country16);
	    countryLabel17=(TextView) findViewById(R.id.tv_country17);
	    
		// All shortcut rows share this activity's onClick, which tells them apart by view id.
		countryLayout1.setOnClickListener(this);
		countryLayout2.setOnClickListener(this);
		countryLayout3.setOnClickListener(this);
		countryLayout4.setOnClickListener(this);
		countryLayout5.setOnClickListener(this);
		countryLayout6.setOnClickListener(this);
	    countryLayout7.setOnClickListener(this);
	    countryLayout8.setOnClickListener(this);
	    countryLayout9.setOnClickListener(this);
	    countryLayout10.setOnClickListener(this);
	    countryLayout11.setOnClickListener(this);
	    countryLayout12.setOnClickListener(this);
	    countryLayout13.setOnClickListener(this);
	    countryLayout14.setOnClickListener(this);
	    countryLayout15.setOnClickListener(this);
	    countryLayout16.setOnClickListener(this);
	    countryLayout17.setOnClickListener(this);
	}
	
	 /**
	  * Sums the natural height of each row and adds one divider for each gap between rows. Each
	  * row is measured with unconstrained specs through measure(0, 0). For example, three 60-pixel
	  * rows with a 2-pixel divider give 60*3 + 2*2 = 184. Returns without change when the ListView
	  * has no adapter.
	  */
	 public void setListViewHeight(ListView listView) {      
	        ListAdapter listAdapter = listView.getAdapter();
	        if (listAdapter == null)
	            return;
	        
	        int totalHeight = 0;
	        int count = listAdapter.getCount();
	        for (int index = 0; index < count; index++) {
	            // Passing null as convertView asks for a fresh row, but CountryAdapter returns its
	            // prebuilt view for that position regardless.
	            View listItem = listAdapter.getView(index, null, listView);
	            listItem.measure(0, 0);
	            totalHeight += listItem.getMeasuredHeight();
	        }
	        //获取listview的布局参数        
	        ViewGroup.LayoutParams params = listView.getLayoutParams();
	        //设置高度        
	        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
	        // The changed params are set back on the view so the new height takes part in the next
	        // layout.
	        listView.setLayoutParams(params);
	    }   

	/**
	 * Parses country.json, an array of objects each with a string "country" and an integer "code",
	 * into countries, keeping each code as a string. The whole asset is read at once into a buffer
	 * sized by available(). Any failure in reading or parsing shows a toast, and entries appended
	 * before the failure stay in the list. The stream is closed in finally, and errors on close
	 * are ignored.
	 */
	private void loadCountries() {
		InputStream is = null;
		try {
			is = getResources().getAssets().open("country.json");
			int lenght = is.available();
			byte[] buffer = new byte[lenght];
			is.read(buffer);
			String country_data = new String(buffer, "UTF-8");
			JSONArray country_json = new JSONArray(country_data);
			// Clearing first means a second call replaces the list instead of appending to it.
			countries.clear();
			for (int i = 0; i < country_json.length(); i++) {
				JSONObject country = country_json.getJSONObject(i);

				String country_name = country.getString("country");
				// getInt throws JSONException when the value cannot be read as an int, which ends
				// the loop through the catch below. Appending "" turns the number into text, so 44
				// becomes "44".
				String country_code = country.getInt("code") + "";

				Credentials credentials = new Credentials();
				credentials.setName(country_name);
				credentials.setCode(country_code);
				countries.add(credentials);
			}
		} catch (Exception e) {
			showToast(R.string.loadigrealgift);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	
	private void initTitleBar() {

		// 设置回退按钮
		 findViewById(R.id.bt_back_regist).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {	
				// The back button still returns a result: judgment 0 with the fixed defaults "+86"
				// and "China".
				Intent intent = new Intent(RegistPhoneChooseActivity.this,RegistPhoneActivity.class);
				intent.putExtra("judgment",0);
				intent.putExtra("country_number","+86");
				intent.putExtra("country_text", "China");
				setResult(1,intent);
				RegistPhoneChooseActivity.this.onBackPressed();
			}
		});
		 
		// 设置标题
		TextView title = (TextView) findViewById(R.id.iv_back_title);
		String country = getResources().getString(R.string.choose_country); 
		title.setText(country);
	}

	
	/**
	 * Inflates one row view per country up front, in its constructor, and returns those same views
	 * from getView while ignoring convertView, so a row view is never reused for another position.
	 * Its count is fixed when it is built and does not follow later changes to the list.
	 */
	public class CountryAdapter extends BaseAdapter {
		View[] views;

		public CountryAdapter(List<Credentials> countries) {
			views = new View[countries.size()];
			for (int i = 0; i < countries.size(); i++) {
				Credentials credential = countries.get(i);
				views[i] = createItemView(credential.getName(), credential.getCode());
			}
		}

		@Override
		public int getCount() {
			return views.length;
		}

		@Override
		public Object getItem(int position) {
			// Returns the row View, not the Credentials object at that position.
			return getItemView(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		public View getItemView(int position) {
			return views[position];
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return views[position];
		}

		private View createItemView(String name, String code) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.activity_choose_county_item, null);
			// The row text is the name followed by the code in brackets with a plus sign: name "N"
			// and code "47" give "N(+47)".
			String countryName = name +"(+"+ code +")";
			((TextView) view.findViewById(R.id.lv_tv_country)).setText(countryName);
			return view;
		}
	}
	
	/**
	 * Maps each of the seventeen shortcut rows to a hard-coded dialing code, takes the country
	 * text from that row's label, and returns judgment 1. The values set before the switch apply
	 * to any other view id, giving "+86" and the first label's text. Rows 5 and 6 both map to
	 * "+1".
	 */
	@Override
	public void onClick(View v) {
		String countryNumber = "+86";
		String countryText ="" + countryLabel1.getText();
		switch (v.getId()) {
		case R.id.ll_country1:
			countryNumber = "+86";
			countryText ="" + countryLabel1.getText();
			break;
		case R.id.ll_country2:
			countryNumber = "+886";
			countryText ="" + countryLabel2.getText();
			break;
		case R.id.ll_country3:
			countryNumber = "+852";
			countryText ="" + countryLabel3.getText(); 
			break;
			
		case R.id.ll_country4:
			countryNumber = "+7";
			countryText ="" + countryLabel4.getText();
			break;
			
		case R.id.ll_country5:
			countryNumber = "+1";
			countryText ="" + countryLabel5.getText();
			break;
		case R.id.ll_country6:
			countryNumber = "+1";
			countryText ="" + countryLabel6.getText();
			break;
			
		case R.id.ll_country7:
			countryNumber = "+81";
			countryText ="" + countryLabel7.getText();
			break;
		case R.id.ll_country8:
			countryNumber = "+82";
			countryText ="" + countryLabel8.getText();
			break;
			
		case R.id.ll_country9:
			countryNumber = "+49";
			countryText ="" + countryLabel9.getText();
			break;
		case R.id.ll_country10:
			countryNumber = "+34";
			countryText ="" + countryLabel10.getText();
			break;
			
		case R.id.ll_country11:
			countryNumber = "+33";
			countryText ="" + countryLabel11.getText();
			break;
		case R.id.ll_country12:
			countryNumber = "+39";
			countryText ="" + countryLabel12.getText();
			break;
			
		case R.id.ll_country13:
			countryNumber = "+31";
			countryText ="" + countryLabel13.getText();
			break;
		case R.id.ll_country14:
			countryNumber = "+351";
			countryText ="" + countryLabel14.getText();
			break;
			
		case R.id.ll_country15:
			countryNumber = "+44";
			countryText ="" + countryLabel15.getText();
			break;
		case R.id.ll_country16:
			countryNumber = "+61";
			countryText ="" + countryLabel16.getText();
			break;
		case R.id.ll_country17:
			countryNumber = "+64";
			countryText ="" + countryLabel17.getText();
			break;
		}
		Intent intent = new Intent(RegistPhoneChooseActivity.this,RegistPhoneActivity.class);
		intent.putExtra("judgment",1);
		intent.putExtra("country_number",countryNumber);
		intent.putExtra("country_text", countryText);
		setResult(1,intent);
		this.finish();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// onResume here and onPause below are kept as a pair.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
