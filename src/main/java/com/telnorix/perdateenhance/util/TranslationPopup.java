/*
 * Shows a centred popup of thirteen language choices for a piece of text. A pick either sends the
 * text to the server's trans/auto endpoint on a background thread or opens a dialog that leads to
 * TypeActivity. show2 must run first, because it stores the text, tag and position and wires the
 * listeners onClick relies on. A successful translation reaches the owner's Handler as message 5
 * carrying a String[] of tag, text and position when a tag was given, and any failure as empty
 * message 0.
 */
package com.telnorix.perdateenhance.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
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
import com.telnorix.perdateenhance.widget.DialogWidgets;

import org.json.JSONObject;

public class TranslationPopup implements android.view.View.OnClickListener {

	private Context context;
	public PopupWindow popupWindow;
	/**
	 * Holds the code sent as tl. The first option sets it to null, which makes onClick skip
	 * translating.
	 */
	private String selectedLanguage = "";
	private TextView feeTextView;
	private String sourceText;
	private TextView language1View,language2View,language3View,language4View,
	language5View,language6View,language7View,language8View,language9View,
	language10View,language11View,language12View,language13View;
	/**
	 * Echoed back with callbackTag in the result message.
	 */
	private int positionIndex;
	private Handler handler;
	private String callbackTag;
	private String extraTag;

	public TranslationPopup(Context context,Handler handler) {
		this.context = context;
		this.handler = handler;
	}
	
	/**
	 * context must be an Activity, because the popup is anchored to its window's decor view; any
	 * other Context throws ClassCastException.
	 */
	public void show2(String noteText,String callbackTag,String extraTag,int position) {
		this.positionIndex = position;
		this.callbackTag = callbackTag;
		this.sourceText = noteText;
		this.extraTag = extraTag;
		View view = LayoutInflater.from(context).inflate(R.layout.note_pup_item, null);

		popupWindow = new PopupWindow(view.findViewById(R.id.mainlayout),
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		ColorDrawable dw = new ColorDrawable(0);
		// Replaces the view passed to the constructor, so the whole inflated layout becomes the
		// content.
		popupWindow.setContentView(view);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
		// The transparent background, together with outside-touchable and focusable, lets a tap
		// outside or Back close the popup.
		popupWindow.setBackgroundDrawable(dw);
		popupWindow.setAnimationStyle(R.style.PopupAnimation);
		popupWindow.showAtLocation(((Activity)context).getWindow().getDecorView(), Gravity.CENTER, 0, 0);

		String transText = context.getResources().getString(R.string.automatic_trans);
		String translationMsg = context.getResources().getString(R.string.translationmsg);
		String faceCount = Contants.touchStartX+"";
		String translationMsg2 = context.getResources().getString(R.string.translationmsg2);
		// The fee line reads automatic_trans, then in brackets translationmsg, the value of
		// Contants.touchStartX and translationmsg2.
		String showMsg = transText+"("+translationMsg+faceCount+translationMsg2+")";
		feeTextView = (TextView) view.findViewById(R.id.languageFee);
		feeTextView.setText(showMsg);
		
		language1View = (TextView) view.findViewById(R.id.language1);
		language2View = (TextView) view.findViewById(R.id.language2);
		language3View = (TextView) view.findViewById(R.id.language3);
		language4View = (TextView) view.findViewById(R.id.language4);
		language5View = (TextView) view.findViewById(R.id.language5);
		language6View = (TextView) view.findViewById(R.id.language6);
		language7View = (TextView) view.findViewById(R.id.language7);
		language8View = (TextView) view.findViewById(R.id.language8);
		language9View = (TextView) view.findViewById(R.id.language9);
		language10View = (TextView) view.findViewById(R.id.language10);
		language11View = (TextView) view.findViewById(R.id.language11);
		language12View = (TextView) view.findViewById(R.id.language12);
		language13View = (TextView) view.findViewById(R.id.language13);
		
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
	public void onClick(View view) {
		switch (view.getId()) {
	        case R.id.language1:
	        	selectedLanguage = null;
	            break;
	        case R.id.language2:
	        	selectedLanguage = "zh";
	            break;
	        case R.id.language3:
	        	selectedLanguage = "zh-TW";
	            break;
	        case R.id.language4:
	        	selectedLanguage = "en";
	            break;
	        case R.id.language5:
	        	selectedLanguage = "ja";
	            break;
	        case R.id.language6:
	        	selectedLanguage = "ko";
	            break;
	        case R.id.language7:
	        	selectedLanguage = "de";
	            break;
	        case R.id.language8:
	        	selectedLanguage = "es";
	            break;
	        case R.id.language9:
	        	selectedLanguage = "fr";
	            break;
	        case R.id.language10:
	        	selectedLanguage = "it";
	            break;
	        case R.id.language11:
	        	selectedLanguage = "nl";
	            break;
	        case R.id.language12:
	        	selectedLanguage = "pt";
	            break;
	        case R.id.language13:
	        	selectedLanguage = "ru";
	            break;
        }
		// Every pick closes the popup, including the first option, which then does nothing more.
		popupWindow.dismiss();
		if (selectedLanguage != null && !CommonUtils.isBlankOrNull(sourceText)) {
			// Translation runs if Contants.scaleRatio exceeds 1% of the text length, or either
			// equality below holds; otherwise the pay dialog opens. For 250 characters the limit
			// is 2.5, so a ratio of 3 translates and 2 does not.
			if (Contants.scaleRatio > (sourceText.length()*0.01) || Contants.currentPageIndex == Contants.loadStateDone ||
					Contants.networkType == Contants.resultCancel ) {
	            translate();
	        } else {
	        	showPayDialog();
	        }
		}
    }

	/**
	 * The fields are copied into finals first, so a later show2 call cannot change a request
	 * already running.
	 */
	public void translate() {
		final String url = Contants.actionUrl+"trans/auto?";
		// Only the text is encoded; the language code is appended as it is.
		final String params = "device=1&txt="+Uri.encode(sourceText)+"&tl="+selectedLanguage;
		final String requestTag = callbackTag;
		final int requestPosition = positionIndex;
		new Thread() {
			public void run() {
				// post returns null on any failure, and the JSONObject constructor then throws, so
				// the catch sends message 0.
				String result = HttpUtil.post(url,params);
				try {
					JSONObject object = new JSONObject(result);
					switch (object.getInt("status")) {
					    case 1:
					    	String newText = object.getString("data");
					    	// With a blank tag the message keeps what 0 and no obj, the same what
					    	// as a failure.
					    	Message message = new Message();
							if (!CommonUtils.isBlankOrNull(requestTag)) {
								String[] noteInfo = {requestTag,newText,requestPosition+""};
								message.obj = noteInfo;
								message.what = 5;
							}
							handler.sendMessage(message);
					    	break;
					    default:
					    	handler.sendEmptyMessage(0);
					    	break;
					}
				} catch (Exception e) {
					handler.sendEmptyMessage(0);
					e.printStackTrace();
				}
			};
		}.start();
	}
	
	/**
	 * Informational dialog repeating the fee text; both buttons only close it.
	 */
	public void showNoteDialog() {
		DialogWidgets.AlertDialogBuilder builder = new DialogWidgets.AlertDialogBuilder(context);
		builder.setTitle(R.string.dialog_note);
		String faceCount = Contants.touchStartX+"";
		builder.setMessage(context.getResources().getString(R.string.translationmsg)+faceCount+
				context.getResources().getString(R.string.translationmsg2));
		builder.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	
	/**
	 * Cancel closes the dialog and sets Contants.deviceUuid to null. OK closes the dialog and the
	 * popup and starts TypeActivity with extra TYPE set to 1.
	 */
	private void showPayDialog() {
		DialogWidgets.AlertDialogBuilder builder = new DialogWidgets.AlertDialogBuilder(context);
		builder.setTitle(R.string.dialog_note);
		builder.setMessage(R.string.paygold);
		builder.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Contants.deviceUuid = null;
			}
		});
		builder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				popupWindow.dismiss();
				Intent intent = new Intent(context,TypeActivity.class);
				intent.putExtra("TYPE", 1);
				context.startActivity(intent);
			}
		});
		builder.create().show();
	}
	
}
