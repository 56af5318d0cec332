/*
 * Lets the user report another user by picking a reason from a list and adding optional text. The
 * reasons come from a string array, and the reported id comes from the launching intent's "id"
 * extra. A row tap stores its index in selectedIndex, and a submit tap reads that index when
 * posting to the server's "report" action on a background thread. The server's answer comes back
 * to the UI thread as message 1 or 2 through resultHandler, which shows a toast and closes the
 * screen only on success.
 */
package com.telnorix.perdateenhance.activity;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;
import com.telnorix.perdateenhance.adapter.ReportOptionAdapter;
import com.telnorix.perdateenhance.util.HttpUtil;

import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class JuBaoActivity extends BaseActivity implements View.OnClickListener {

	private EditText reasonInput;
	private ListView reasonList;
	private ReportOptionAdapter adapter;
	private String[] reasons;
	private String reportedId;
	private String reasonText = "";
	/**
	 * Stays -1 until a row is tapped, so a report submitted without choosing a reason is sent with
	 * type=-1.
	 */
	private int selectedIndex = -1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_jubao_layout);
		reasonList = (ListView)findViewById(R.id.testlist);
		reasonInput = (EditText)findViewById(R.id.input_reason);
		((TextView)findViewById(R.id.info_title)).setText(R.string.report);
		reasons = this.getResources().getStringArray(R.array.jubao_array);
        adapter = new ReportOptionAdapter(this,reasons);
        reportedId = this.getIntent().getStringExtra("id");
        reasonList.setAdapter(adapter);
        reasonList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The adapter is given the index and redrawn so the chosen row shows as selected;
				// the same position is kept in selectedIndex for submitReport.
				adapter.setSelectedIndex(position);
				adapter.notifyDataSetChanged();
				selectedIndex = position;
			}
		});
        findViewById(R.id.btn_jubao).setOnClickListener(this);
        findViewById(R.id.info_back_title).setOnClickListener(this);
        findViewById(R.id.info_title_edit).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Both the submit button and the title bar's edit view send the report through the same
		// path.
		case R.id.btn_jubao:
		case R.id.info_title_edit:
			String content = "" + reasonInput.getText().toString().trim();
            submitReport(selectedIndex,content);
			break;
		case R.id.info_back_title:
			onBackPressed();
			break;
		}
	}
	public void submitReport(int type,String content){
		showProgress(R.string.loading, false);
        final String url = Contants.actionUrl+"report";
        // The free text is URL-encoded so spaces or '&' in it do not split the form body; with
        // reportedId "42", index 3 and text "spam" the body is
        // reportedId=42&device=1&type=3&content=spam.
        final String params = "reportedId="+reportedId+"&device=1&type="+type+"&content="+Uri.encode(content);
    	new Thread(){
    		public void run() {
    			String result = HttpUtil.post(url,params);
    			try {
					JSONObject jsonObj = new JSONObject(result);
					// A status of 1 is success; any other status, unparseable JSON or any other
					// exception becomes message 2.
					switch (jsonObj.getInt("status")) {
					case 1:
						resultHandler.sendEmptyMessage(1);
						dismissProgress();
						break;
					default:
						resultHandler.sendEmptyMessage(2);
						dismissProgress();
						break;
					}
				} catch (Exception e) {
					resultHandler.sendEmptyMessage(2);
					dismissProgress();
				}
    		};
    	}.start();
	}
	/**
	 * Handles messages on the thread that created the activity, so the toast and finish run on the
	 * UI thread; on failure the screen stays open so the user can try again.
	 */
	private Handler resultHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					Toast.makeText(JuBaoActivity.this, getResources().getString(R.string.infosuccess), Toast.LENGTH_SHORT).show();
					finish();
					break;
				case 2:
					Toast.makeText(JuBaoActivity.this, getResources().getString(R.string.infofailure), Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
			}
		}
	};
	/**
	 * Paired with the MobclickAgent.onPause call below so the analytics SDK can time how long this
	 * page is visible.
	 */
	public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
