/*
 * Shows a fixed document built from string resources: onCreate joins an intro paragraph and eight
 * bold titles, each followed by an indented body, into one HTML string and renders it in a single
 * TextView with Html.fromHtml. Section four differs, its body being four bullet lines instead of
 * one paragraph. The back button only finishes the activity, and onResume and onPause report the
 * screen to MobclickAgent.
 */
package com.telnorix.perdateenhance.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.telnorix.perdateenhance.R;
import com.umeng.analytics.MobclickAgent;

public class YszcActivity extends Activity {
	private TextView policyText;
	/** Called when the activity is first created. */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_yszc);
		// The whole text goes into this one view; no separate views are used per section.
		policyText = (TextView) findViewById(R.id.yszc_text);
		((TextView) findViewById(R.id.tv_back_title))
				.setText(R.string.setyinsi);
		findViewById(R.id.bt_back_mean).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// finish returns to whatever screen started this one; no result is set.
						finish();
					}
				});
		// Append order is display order; a new section needs its title and body resources appended
		// as one more pair here.
		StringBuilder bulider = new StringBuilder();
		// The four &nbsp; entities make the first-line indent, because HTML rendering collapses
		// ordinary leading spaces.
		bulider.append("<div style='font-size:16px'><label>&nbsp;&nbsp;&nbsp;&nbsp;").append(
				getResources().getString(R.string.yszc_title))
				.append("</label></div>");
		bulider.append("<div><label><b>")
				.append(getResources().getString(R.string.yszc_title1))
				.append("</b></label></div>");
		bulider.append("<div><label>&nbsp;&nbsp;&nbsp;&nbsp;")
				.append(getResources().getString(R.string.yszc_context1))
				.append("</label></div>");

		bulider.append("<div><label><b>")
				.append(getResources().getString(R.string.yszc_title2))
				.append("</b></label></div>");
		bulider.append("<div><label>&nbsp;&nbsp;&nbsp;&nbsp;")
				.append(getResources().getString(R.string.yszc_context2))
				.append("</label></div>");

		bulider.append("<div><label><b>")
				.append(getResources().getString(R.string.yszc_title3))
				.append("</b></label></div>");
		bulider.append("<div><label>&nbsp;&nbsp;&nbsp;&nbsp;")
				.append(getResources().getString(R.string.yszc_context3))
				.append("</label></div>");

		bulider.append("<div><label><b>")
				.append(getResources().getString(R.string.yszc_title4))
				.append("</b></label></div>");
		// Bullet lines start with two non-breaking spaces and the U+25AA small square character
		// instead of the four-space indent used by paragraphs.
		bulider.append("<div style='padding-left: 30px;text-indent: 0'><label>&nbsp;&nbsp;\u25aa")
				.append(getResources().getString(R.string.yszc_context4_a))
				.append("</label></div>");
		bulider.append("<div style='padding-left: 30px;text-indent: 0'><label>&nbsp;&nbsp;\u25aa")
				.append(getResources().getString(R.string.yszc_context4_b))
				.append("</label></div>");
		bulider.append("<div style='padding-left: 30px;text-indent: 0'><label>&nbsp;&nbsp;\u25aa")
				.append(getResources().getString(R.string.yszc_context4_c))
				.append("</label></div>");
		bulider.append("<div style='padding-left: 30px;text-indent: 0'><label>&nbsp;&nbsp;\u25aa")
				.append(getResources().getString(R.string.yszc_context4_d))
				.append("</label></div>");

		bulider.append("<div><label><b>")
				.append(getResources().getString(R.string.yszc_title5))
				.append("</b></label></div>");
		bulider.append("<div><label>&nbsp;&nbsp;&nbsp;&nbsp;")
				.append(getResources().getString(R.string.yszc_context5))
				.append("</label></div>");

		bulider.append("<div><label><b>")
				.append(getResources().getString(R.string.yszc_title6))
				.append("</b></label></div>");
		bulider.append("<div><label>&nbsp;&nbsp;&nbsp;&nbsp;")
				.append(getResources().getString(R.string.yszc_context6))
				.append("</label></div>");

		bulider.append("<div><label><b>")
				.append(getResources().getString(R.string.yszc_title7))
				.append("</b></label></div>");
		bulider.append("<div><label>&nbsp;&nbsp;&nbsp;&nbsp;")
				.append(getResources().getString(R.string.yszc_context7))
				.append("</label></div>");

		bulider.append("<div><label><b>")
				.append(getResources().getString(R.string.yszc_title8))
				.append("</b></label></div>");
		bulider.append("<div><label>&nbsp;&nbsp;&nbsp;&nbsp;")
				.append(getResources().getString(R.string.yszc_context8))
				.append("</label></div>");
		String message = bulider.toString();
		// Resource text is inserted unescaped, so markup inside a string, such as a b tag, is
		// rendered rather than shown as text.
		policyText.setText(Html.fromHtml(message));
	}

	@Override
	public void onResume() {
		super.onResume();
		// The analytics calls are kept as a pair, one as the screen shows here and one as it hides
		// in onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
