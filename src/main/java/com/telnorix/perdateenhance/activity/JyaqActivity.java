/*
 * Shows a static text page whose title comes from a string resource and whose back button finishes
 * the activity. The body is HTML built from string resources and rendered once into a single
 * TextView with Html.fromHtml. No state is kept beyond the view reference, and page resume and
 * pause are reported to the analytics SDK.
 */
package com.telnorix.perdateenhance.activity;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.telnorix.perdateenhance.R;
import com.umeng.analytics.MobclickAgent;


public class JyaqActivity extends BaseActivity {

	private TextView descriptionView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_jyaq);
		descriptionView = (TextView) findViewById(R.id.jyaq_text);
		((TextView)findViewById(R.id.tv_back_title)).setText(R.string.setjiaoyou);
		// Only finishes the activity; no result is set for the caller.
		findViewById(R.id.bt_back_mean).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// The markup is a heading, four bullet items, a bold subheading, then five bullet items.
		// Each item wraps one string resource in a div with leading &nbsp; entities and a ▪
		// marker, so adding an item means copying one three-line append group in the right place.
		StringBuffer 其它 = new StringBuffer();
		          其它.append("<div style='font-size:16px'><label>&nbsp;&nbsp;&nbsp;&nbsp;");
		          其它.append(getResources().getString(R.string.jyaq_title));
		          其它.append("</label></div>");
		          其它.append("<div style='padding-left: 30px;text-indent: 0'><label>&nbsp;&nbsp;▪");
		          其它.append(getResources().getString(R.string.jyaq_context1));
		          其它.append("</label></div>");
		          其它.append("<div style='padding-left: 30px;text-indent: 0'><label>&nbsp;&nbsp;▪");
		          其它.append(getResources().getString(R.string.jyaq_context2));
		          其它.append("</label></div>");
		          其它.append("<div style='padding-left: 30px;text-indent: 0'><label>&nbsp;&nbsp;▪");
		          其它.append(getResources().getString(R.string.jyaq_context3));
		          其它.append("</label></div>");
		          其它.append("<div style='padding-left: 30px;text-indent: 0'><label>&nbsp;&nbsp;▪");
		          其它.append(getResources().getString(R.string.jyaq_context4));
		          其它.append("</label></div>");
		          其它.append("<div><label><b>");
		          其它.append(getResources().getString(R.string.jyaq_title1));
		          其它.append("</b></label></div>");
		          其它.append("<div style='padding-left: 30px;text-indent: 0'><label>&nbsp;&nbsp;▪");
		          其它.append(getResources().getString(R.string.jyaq_context6));
		          其它.append("</label></div>");
		          其它.append("<div style='padding-left: 30px;text-indent: 0'><label>&nbsp;&nbsp;▪");
		          其它.append(getResources().getString(R.string.jyaq_context7));
		          其它.append("</label></div>");
		          其它.append("<div style='padding-left: 30px;text-indent: 0'><label>&nbsp;&nbsp;▪");
		          其它.append(getResources().getString(R.string.jyaq_context8));
		          其它.append("</label></div>");
		          其它.append("<div style='padding-left: 30px;text-indent: 0'><label>&nbsp;&nbsp;▪");
		          其它.append(getResources().getString(R.string.jyaq_context9));
		          其它.append("</label></div>");
		          其它.append("<div style='padding-left: 30px;text-indent: 0'><label>&nbsp;&nbsp;▪");
		          其它.append(getResources().getString(R.string.jyaq_context10));
		          其它.append("</label></div>");
		          
		// The HTML is converted to styled text only here in onCreate, so changed resources show up
		// only when the activity is created again.
		descriptionView.setText(Html.fromHtml(其它.toString()));
	}
	/**
	 * Paired with onPause so the analytics SDK records when this page is shown and hidden;
	 * dropping either call leaves the page's timing unbalanced.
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
