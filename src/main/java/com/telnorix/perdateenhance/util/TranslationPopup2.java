/*
 * Shows a centered popup of thirteen language options for a piece of text, then either requests a
 * machine translation or asks the user to pay. show3 must run first: it stores the text, callback
 * tag and extra info, inflates the views and registers this object as their click listener.
 * onClick maps the tapped view to a language code and calls requestTranslation, which posts to the
 * server on a new thread and reports to the caller's Handler with message codes 0, 3 and 4.
 */
package com.telnorix.perdateenhance.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;
import com.telnorix.perdateenhance.activity.TypeActivity;
import com.telnorix.perdateenhance.widget.DialogWidgets.AlertDialogBuilder;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class TranslationPopup2 implements View.OnClickListener {

	private Context context;
	/**
	 * Public and replaced by each show3 call; onClick and the pay dialog both dismiss it.
	 */
	public PopupWindow popupWindow;

	/**
	 * Receives translation outcomes from the background thread: what 3 or 4 on success, 0 on
	 * failure.
	 */
	private Handler handler;

	private TextView language1View;
	private TextView language2View;
	private TextView language3View;
	private TextView language4View;
	private TextView language5View;
	private TextView language6View;
	private TextView language7View;
	private TextView language8View;
	private TextView language9View;
	private TextView language10View;
	private TextView language11View;
	private TextView language12View;
	private TextView language13View;

	private TextView feeTextView;
	private String sourceText;
	/**
	 * Starts empty and keeps its last value between clicks; null means the first option was tapped
	 * and no request is made.
	 */
	private String targetLanguage = "";
	/**
	 * When non-blank, a successful result is sent as what 4 with this tag paired with the text.
	 */
	private String callbackTag;
	private String extraInfo;

	/**
	 * The context must be an Activity, since show3 casts it to reach the window's decor view.
	 */
	public TranslationPopup2(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	public void show3(String note, String callbackTag, String extraInfo) {
		this.callbackTag = callbackTag;
		this.sourceText = note;
		this.extraInfo = extraInfo;
		LayoutInflater layoutInflater = LayoutInflater.from(this.context);
		View inflate = layoutInflater.inflate(R.layout.note_pup_item, null);
		// Built around the mainlayout view, then given the whole inflated view as its content on
		// the next lines.
		popupWindow = new PopupWindow(inflate.findViewById(R.id.mainlayout), LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		// A transparent background drawable is set so that touches outside the focusable popup
		// dismiss it.
		ColorDrawable cd = new ColorDrawable(0x0000);
		popupWindow.setContentView(inflate);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.setBackgroundDrawable(cd);
		popupWindow.setAnimationStyle(R.style.PopupAnimation);
		popupWindow.showAtLocation(((Activity) context).getWindow().getDecorView(), Gravity.CENTER, 0, 0);
		String automaticStr = this.context.getResources().getString(R.string.automatic_trans);
		String str1 = this.context.getResources().getString(R.string.translationmsg);
		// The number in Contants.touchStartX is placed between two message strings;
		// showTranslationDialog builds the same text.
		String str2 = Contants.touchStartX + "";
		String str3 = this.context.getResources().getString(R.string.translationmsg2);
		String hintStr = automaticStr + "(" + str1 + str2 + str3 + ")";
		feeTextView = (TextView) inflate.findViewById(R.id.languageFee);
		feeTextView.setText(hintStr);
		language1View = (TextView) inflate.findViewById(R.id.language1);
		language2View = (TextView) inflate.findViewById(R.id.language2);
		language3View = (TextView) inflate.findViewById(R.id.language3);
		language4View = (TextView) inflate.findViewById(R.id.language4);
		language5View = (TextView) inflate.findViewById(R.id.language5);
		language6View = (TextView) inflate.findViewById(R.id.language6);
		language7View = (TextView) inflate.findViewById(R.id.language7);
		language8View = (TextView) inflate.findViewById(R.id.language8);
		language9View = (TextView) inflate.findViewById(R.id.language9);
		language10View = (TextView) inflate.findViewById(R.id.language10);
		language11View = (TextView) inflate.findViewById(R.id.language11);
		language12View = (TextView) inflate.findViewById(R.id.language12);
		language13View = (TextView) inflate.findViewById(R.id.language13);

		language1View.setOnClickListener(this);
		language2View.setOnClickListener(this);
		language3View.setOnClickListener(this);
		language4View.setOnClickListener(this);
		language5View.setOnClickListener(this);
		language6View.setOnClickListener(this);
		language7View.setOnClickListener(this);
		language8View.setOnClickListener(this);
		language9View.setOnClickListener(this);
		language10View.setOnClickListener(this);
		language11View.setOnClickListener(this);
		language12View.setOnClickListener(this);
		language13View.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		// Ids not listed leave targetLanguage unchanged. The popup is dismissed after the switch
		// on every click, before any check.
		switch (v.getId()) {
		/**
		 * 英语 en / 法语 fr / 日语 ja / 韩语 ko / 德语 de / 俄语 ru / 西班牙语 es /
		 * 葡萄牙语 pt / 意大利语 it / 荷兰语 nl / 中文 zh / 港台 zh-TW
		 */
		case R.id.language1: targetLanguage = null;break;
		case R.id.language3: targetLanguage = "zh-TW";break;
		case R.id.language5: targetLanguage = "ja";break;
		case R.id.language7: targetLanguage = "de";break;
		case R.id.language9: targetLanguage = "fr";break;
		case R.id.language11: targetLanguage = "nl";break;
		case R.id.language13: targetLanguage = "ru";break;
		case R.id.language2: targetLanguage = "zh";break;
		case R.id.language4 : targetLanguage = "en";break;
		case R.id.language6: targetLanguage = "ko";break;
		case R.id.language8: targetLanguage = "es";break;
		case R.id.language10: targetLanguage = "it";break;
		case R.id.language12: targetLanguage = "pt";break;
		default:break;
		}
		popupWindow.dismiss();
		// The null choice or blank text stops here with no request and no message to the handler.
		if(targetLanguage == null || CommonUtils.isBlankOrNull(sourceText)){
			return;
		}
		// Translates at once if Contants.scaleRatio exceeds 1% of the text length or either
		// equality holds; for 250 characters scaleRatio must exceed 2.5. Otherwise the payment
		// dialog opens.
		if(Contants.scaleRatio > sourceText.length() * 0.01 || Contants.currentPageIndex == Contants.loadStateDone || Contants.networkType == Contants.resultCancel){
			requestTranslation();
		}else{
			//支付
			showPayDialog();
		}
	}

	
	/**
	 * <b>情求翻译<br></b> 
	 */
	public void requestTranslation(){
		// The text is URL-encoded as UTF-8, and if encoding throws the raw text is sent;
		// targetLanguage is read at call time.
		final String url =  Contants.actionUrl + "trans/auto?";
		String encodedText = sourceText;
		try {
			if (sourceText != null) {
				encodedText = URLEncoder.encode(sourceText, "UTF-8");
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		final String param = "txt=" + encodedText + "&tl=" + this.targetLanguage;
		// Copied to a final local so the anonymous thread can read it.
		final String tag = this.callbackTag;
		
		new Thread() {
			public void run() {
				String result = HttpUtil.post(url, param);
				try {
					// Any status other than 1, a missing field or a response that is not JSON
					// sends an empty message with what 0.
					JSONObject json = new JSONObject(result);
					int status = json.getInt("status");
					switch (status) {
					case 1:
						String data = json.getString("data");
						Message msg = new Message();
						// With a tag the payload is a two-element array of tag then translated
						// text (what 4); without one it is the text alone (what 3).
						if(!CommonUtils.isBlankOrNull(tag)){
							String[] objs = new String[2];
							objs[0] = tag;
							objs[1] = data;
							msg.obj = objs;
							msg.what = 4;
						}else{
							msg.obj = data;
							msg.what = 3;
						}
						handler.sendMessage(msg);
						break;
					default:
						handler.sendEmptyMessage(0);
						break;
					}
				} catch (Exception e) {
					handler.sendEmptyMessage(0);
					e.printStackTrace();
				}
			}
		}.start();
	}
	

	/**
	 * <b>翻译收费提示<br></b> 
	 */
	public void showTranslationDialog() {
		// Both buttons only close the dialog; neither choice has any other effect.
		AlertDialogBuilder alertDialog = new AlertDialogBuilder(context);
		alertDialog.setTitle(R.string.dialog_note);
		String str1 = this.context.getResources().getString(R.string.translationmsg);
		String str2 = Contants.touchStartX + "";
		String str3 = this.context.getResources().getString(R.string.translationmsg2);
		alertDialog.setMessage(str1 + str2 + str3);
		alertDialog.setNegativeButton(R.string.alert_dialog_cancel,new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int whichButton) {
								dialog.dismiss();
							}
						});
		alertDialog.setPositiveButton(R.string.alert_dialog_ok,new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
							}
						});
		alertDialog.create().show();
	}

	
	/**
	 * Cancel closes the dialog and clears Contants.deviceUuid; OK closes the dialog and the popup
	 * and starts TypeActivity with extra TYPE set to 1.
	 */
	private void showPayDialog(){
		AlertDialogBuilder alertDialog = new AlertDialogBuilder(context);
		alertDialog.setTitle(R.string.dialog_note);
		alertDialog.setMessage(R.string.paygold);
		
		alertDialog.setNegativeButton(R.string.alert_dialog_cancel,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int whichButton) {
				dialog.dismiss();
				Contants.deviceUuid = null;
			}
		});
		alertDialog.setPositiveButton(R.string.alert_dialog_ok,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				popupWindow.dismiss();
				Intent intent  = new Intent(context, TypeActivity.class);
				intent.putExtra("TYPE", 1);
				context.startActivity(intent);
			}
		});
		alertDialog.create().show();
	}
}
