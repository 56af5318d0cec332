/*
 * Shows a purchase screen with three sections (membership plans, gold top-ups and
 * translation-character packs) and hands each confirmed purchase to PaypalActivity. onCreate binds
 * the views only when Contants.genderMaleValue is set, picks the section to show from the "TYPE"
 * intent extra, and wires click handlers. Membership handlers store the plan in the money, months,
 * type and sign fields, while gold and translation handlers pass fixed values straight to a
 * confirmation dialog. Each confirmed dialog writes Contants.tabIndex and Contants.savedSessionId
 * and starts PaypalActivity for a result. When any result returns, a follow-up dialog calls
 * fetchGold, which copies the server's gold into Contants.scaleRatio, while a broadcast receiver
 * refreshes the translation balance text.
 */
package com.telnorix.perdateenhance.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;
import com.telnorix.perdateenhance.util.AppUtils;
import com.telnorix.perdateenhance.widget.DialogWidgets.AlertDialogBuilder;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener only for the five gold top-up buttons; every other clickable view
 * gets its own anonymous listener.
 */
public class TypeActivity extends Activity implements View.OnClickListener
{
    private TextView titleText, goldText;
    /**
     * Items 0-3 set type to Contants.resultFail and items 4-7 set it to Contants.resultCancel, so
     * in the payment intent the two groups of four differ by TYPE and price, while their months
     * run 12, 6, 3, 1 in both.
     */
    private RelativeLayout typeItem0;// 年会员 每月费用12.5
    private RelativeLayout typeItem1;// 半年会员 每月费用15
    private RelativeLayout typeItem2;// 三个月会员 每月费用16.6
    private RelativeLayout typeItem3;// 一个月会员 每月费用20
    
    private RelativeLayout typeItem4;// 年会员
    private RelativeLayout typeItem5;// 半年会员
    private RelativeLayout typeItem6;// 三个月会员
    private RelativeLayout typeItem7;// 一个月会员
    
    private LinearLayout selectGoldOne; // 20金币充值
    private LinearLayout selectGoldTwo; // 50金币充值
    private LinearLayout selectGoldThree; // 100金币充值
    private LinearLayout selectGoldFour; // 200金币充值
    private LinearLayout selectGoldFive; // 500金币充值
    
    /**
     * Displays Contants.pageSize; it is set in onCreate and set again each time handler receives
     * message 1.
     */
    private TextView balanceText;
    private LinearLayout transFiveLayout;
    private LinearLayout transFourLayout;
    private LinearLayout transThreeLayout;
    private LinearLayout transTwoLayout;
    private LinearLayout transOneLayout;
    
    /**
     * Created and registered only inside onCreate's genderMaleValue check, which is why onDestroy
     * tests it for null before unregistering.
     */
    private TransPageReceiver transPageReceiver;
    private TextView transFiveDelete,transFourDelete,transThreeDelete,transTwoDelete,transOneDelete;
    private TextView transFiveAdd,transFourAdd,transThreeAdd,transTwoAdd,transOneAdd;
   
    /**
     * Created on the first fetchGold call and stopped in onDestroy; it stays null if no balance
     * check ever ran.
     */
    private RequestQueue requestQueue;

    /**
     * type, months, money and sign are read by highlightType's OK button when it is clicked. The
     * values a membership listener assigns after calling highlightType are therefore the ones
     * sent.
     */
    protected String type = "1";
    protected String months = "3";

    /**
     * Defaults to "50" with months "3", the same pair that item 2's listener assigns.
     */
    public String money = "50"; // 个人使用包月费用

    //标识出是 哪一种交易类型  1 是聊天室的金币  consume
    //                      2 是包月类型消费    other
    //                      4 是交友平台的包页聊天前预付发聊天内容费用
    public String sign = "1";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Without Contants.genderMaleValue nothing below is bound or registered, and onStart then
        // sends the user to SplashActivity and finishes this screen.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_type);
        if(Contants.genderMaleValue != null){	
	        titleText = (TextView)this.findViewById(R.id.tv_back_title);
	        goldText = (TextView)this.findViewById(R.id.user_gold);
	        typeItem0 = (RelativeLayout)this.findViewById(R.id.rl_type0);
	        typeItem1 = (RelativeLayout)this.findViewById(R.id.rl_type1);
	        typeItem2 = (RelativeLayout)this.findViewById(R.id.rl_type2);
	        typeItem3 = (RelativeLayout)this.findViewById(R.id.rl_type3);
	        
	        typeItem4 = (RelativeLayout)this.findViewById(R.id.rl_type4);
	        typeItem5 = (RelativeLayout)this.findViewById(R.id.rl_type5);
	        typeItem6 = (RelativeLayout)this.findViewById(R.id.rl_type6);
	        typeItem7 = (RelativeLayout)this.findViewById(R.id.rl_type7);
	        
	
	        selectGoldOne = (LinearLayout)findViewById(R.id.select_gole_one);
	        selectGoldTwo = (LinearLayout)findViewById(R.id.select_gole_two);
	        selectGoldThree = (LinearLayout)findViewById(R.id.select_gole_three);
	        selectGoldFour = (LinearLayout)findViewById(R.id.select_gole_four);
	        selectGoldFive = (LinearLayout)findViewById(R.id.select_gole_five);
	        
	        //注册动态广播
	        transPageReceiver = new TransPageReceiver();
	        IntentFilter intentFilter = new IntentFilter(); 
	        // The receiver reacts only to this action and is unregistered in onDestroy.
	        intentFilter.addAction("action.change.userTransPage");
	        registerReceiver(transPageReceiver,intentFilter);
	        
	        balanceText = (TextView)this.findViewById(R.id.user_transpage);
	        // Initial balance string; the handler rebuilds exactly the same string after each
	        // "action.change.userTransPage" broadcast.
	        balanceText.setText(getString(R.string.user_trans_balance)+" "+Contants.pageSize+" "+getString(R.string.trans_character));
	        
	        transFiveLayout = (LinearLayout)findViewById(R.id.select_trans_five);
	        transFourLayout = (LinearLayout)findViewById(R.id.select_trans_four);
	        transThreeLayout = (LinearLayout)findViewById(R.id.select_trans_three);
	        transTwoLayout = (LinearLayout)findViewById(R.id.select_trans_two);
	        transOneLayout = (LinearLayout)findViewById(R.id.select_trans_one);
	        
	        transFiveDelete = (TextView)this.findViewById(R.id.tv_trans_five_delete);
	        // Paint.setFlags replaces all of the paint's flags, so each of these five labels ends
	        // up with STRIKE_THRU_TEXT_FLAG as its only paint flag.
	        transFiveDelete.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
	        transFourDelete = (TextView)this.findViewById(R.id.tv_trans_four_delete);
	        transFourDelete.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
	        transThreeDelete = (TextView)this.findViewById(R.id.tv_trans_three_delete);
	        transThreeDelete.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
	        transTwoDelete = (TextView)this.findViewById(R.id.tv_trans_two_delete);
	        transTwoDelete.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
	        transOneDelete = (TextView)this.findViewById(R.id.tv_trans_one_delete);
	        transOneDelete.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
	        
	        transFiveAdd = (TextView)this.findViewById(R.id.tv_trans_five_add);
	        transFourAdd = (TextView)this.findViewById(R.id.tv_trans_four_add);
	        transThreeAdd = (TextView)this.findViewById(R.id.tv_trans_three_add);
	        transTwoAdd = (TextView)this.findViewById(R.id.tv_trans_two_add);
	        transOneAdd = (TextView)this.findViewById(R.id.tv_trans_one_add);
	        
	        // Each of the five pack listeners gives its own layout the selected background and its
	        // own *_add label the color 0xffef9515, and resets the others to 0xff5e5d5d. It then
	        // opens showTransPayDialog with that pack's fixed money, type "3" and balance.
	        transFiveLayout.setOnClickListener(new View.OnClickListener() {
				@SuppressLint("NewApi")
				@Override
				public void onClick(View v) {
					transFiveLayout.setBackground(getResources().getDrawable(R.drawable.trans_page_select_bg));
					// The fourth pack uses trans_page_default_bg when unselected and
					// trans_page_default_select_bg when selected, unlike the other four, which
					// switch between trans_page_bg and trans_page_select_bg.
					transFourLayout.setBackground(getResources().getDrawable(R.drawable.trans_page_default_bg));
					transThreeLayout.setBackground(getResources().getDrawable(R.drawable.trans_page_bg));
					transTwoLayout.setBackground(getResources().getDrawable(R.drawable.trans_page_bg));
					transOneLayout.setBackground(getResources().getDrawable(R.drawable.trans_page_bg));
					
					transFiveAdd.setTextColor(0xffef9515);
					transFourAdd.setTextColor(0xff5e5d5d);
					transThreeAdd.setTextColor(0xff5e5d5d);
					transTwoAdd.setTextColor(0xff5e5d5d);
					transOneAdd.setTextColor(0xff5e5d5d);
					
					// These values go straight to the dialog and are not stored in the money, type
					// or months fields, so they have no effect on a later membership purchase.
					showTransPayDialog("199", "3", "5200");
				}
			});
	        
	        transFourLayout.setOnClickListener(new View.OnClickListener() {
				@SuppressLint("NewApi")
				@Override
				public void onClick(View v) {
					transFiveLayout.setBackground(getResources().getDrawable(R.drawable.trans_page_bg));
					transFourLayout.setBackground(getResources().getDrawable(R.drawable.trans_page_default_select_bg));
					transThreeLayout.setBackground(getResources().getDrawable(R.drawable.trans_page_bg));
					transTwoLayout.setBackground(getResources().getDrawable(R.drawable.trans_page_bg));
					transOneLayout.setBackground(getResources().getDrawable(R.drawable.trans_page_bg));
					
					transFiveAdd.setTextColor(0xff5e5d5d);
					transFourAdd.setTextColor(0xffef9515);
					transThreeAdd.setTextColor(0xff5e5d5d);
					transTwoAdd.setTextColor(0xff5e5d5d);
					transOneAdd.setTextColor(0xff5e5d5d);
					
					showTransPayDialog("399", "3", "11000");
				}
			});
	        transThreeLayout.setOnClickListener(new View.OnClickListener() {
				@SuppressLint("NewApi")
				@Override
				public void onClick(View v) {
					transFiveLayout.setBackground(getResources().getDrawable(R.drawable.trans_page_bg));
					transFourLayout.setBackground(getResources().getDrawable(R.drawable.trans_page_default_bg));
					transThreeLayout.setBackground(getResources().getDrawable(R.drawable.trans_page_select_bg));
					transTwoLayout.setBackground(getResources().getDrawable(R.drawable.trans_page_bg));
					transOneLayout.setBackground(getResources().getDrawable(R.drawable.trans_page_bg));
					
					transFiveAdd.setTextColor(0xff5e5d5d);
					transFourAdd.setTextColor(0xff5e5d5d);
					transThreeAdd.setTextColor(0xffef9515);
					transTwoAdd.setTextColor(0xff5e5d5d);
					transOneAdd.setTextColor(0xff5e5d5d);
					
					showTransPayDialog("599", "3", "17000");
				}
			});
	        transTwoLayout.setOnClickListener(new View.OnClickListener() {
				@SuppressLint("NewApi")
				@Override
				public void onClick(View v) {
					transFiveLayout.setBackground(getResources().getDrawable(R.drawable.trans_page_bg));
					transFourLayout.setBackground(getResources().getDrawable(R.drawable.trans_page_default_bg));
					transThreeLayout.setBackground(getResources().getDrawable(R.drawable.trans_page_bg));
					transTwoLayout.setBackground(getResources().getDrawable(R.drawable.trans_page_select_bg));
					transOneLayout.setBackground(getResources().getDrawable(R.drawable.trans_page_bg));
					
					transFiveAdd.setTextColor(0xff5e5d5d);
					transFourAdd.setTextColor(0xff5e5d5d);
					transThreeAdd.setTextColor(0xff5e5d5d);
					transTwoAdd.setTextColor(0xffef9515);
					transOneAdd.setTextColor(0xff5e5d5d);
					
					showTransPayDialog("799", "3", "23000");
				}
			});
	        transOneLayout.setOnClickListener(new View.OnClickListener() {
				@SuppressLint("NewApi")
				@Override
				public void onClick(View v) {
					transFiveLayout.setBackground(getResources().getDrawable(R.drawable.trans_page_bg));
					transFourLayout.setBackground(getResources().getDrawable(R.drawable.trans_page_default_bg));
					transThreeLayout.setBackground(getResources().getDrawable(R.drawable.trans_page_bg));
					transTwoLayout.setBackground(getResources().getDrawable(R.drawable.trans_page_bg));
					transOneLayout.setBackground(getResources().getDrawable(R.drawable.trans_page_select_bg));
					
					transFiveAdd.setTextColor(0xff5e5d5d);
					transFourAdd.setTextColor(0xff5e5d5d);
					transThreeAdd.setTextColor(0xff5e5d5d);
					transTwoAdd.setTextColor(0xff5e5d5d);
					transOneAdd.setTextColor(0xffef9515);
					
					showTransPayDialog("999", "3", "30000");
				}
			});
	        
	        titleText.setText(R.string.updatevip);
	        // Shows Contants.scaleRatio as it stands when the screen is created; this text is not
	        // set anywhere else in the class.
	        goldText.setText(Contants.scaleRatio+" "+getResources().getString(R.string.gold));
	        
	        findViewById(R.id.bt_back_mean).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
	        // A "TYPE" of 0, the default, keeps the layout's own section visibility. A value of 1
	        // shows only the gold section, and any other value shows only the translation-pack
	        // section, each with its own title.
	        int pageType = getIntent().getIntExtra("TYPE", 0);
	        if(pageType != 0){
	        	if(pageType == 1){
	        		((TextView)findViewById(R.id.tv_back_title)).setText(R.string.getgold);
	        		findViewById(R.id.sl_getgold).setVisibility(View.VISIBLE);
	        		findViewById(R.id.sl_update).setVisibility(View.GONE);
	        		findViewById(R.id.ll_gettranspage).setVisibility(View.GONE);
	        	}else{
	        		 ((TextView)findViewById(R.id.tv_back_title)).setText(R.string.trans_page);
	        		 findViewById(R.id.sl_getgold).setVisibility(View.GONE);
		        	 findViewById(R.id.sl_update).setVisibility(View.GONE);
		        	 findViewById(R.id.ll_gettranspage).setVisibility(View.VISIBLE);
	        	}
	        }
	        selectGoldOne.setOnClickListener(this);
	        selectGoldTwo.setOnClickListener(this);
	        selectGoldThree.setOnClickListener(this);
	        selectGoldFour.setOnClickListener(this);
	        selectGoldFive.setOnClickListener(this);
	        
	        findViewById(R.id.rl_type0).setOnClickListener(new View.OnClickListener()
	        {
	            @Override
	            public void onClick(View v)
	            {
	                // money first takes the update_type entry, so highlightType copies that entry
	                // into Contants.savedSessionId. The assignments after highlightType returns
	                // replace money, months, sign and type before the user can press OK. Example:
	                // item 0 sends MONEY "150", LONG "12", SIGN "2".
	                money = getUpdateType(0);
	                highlightType(0);
	            	sign = "2";
	                months = "12";
	                money = "150";
	                // Concatenating with "" turns the constant into the String that the OK button
	                // sends as the TYPE extra.
	                type = Contants.resultFail+"";
	            }
	        });
	        findViewById(R.id.rl_type1).setOnClickListener(new View.OnClickListener()
	        {
	            @Override
	            public void onClick(View v)
	            {
	            	money = getUpdateType(1);
                    highlightType(1);
                    sign = "2";
                    months = "6";
                    money = "90";
                    type = Contants.resultFail+"";
	            }
	        });
	        findViewById(R.id.rl_type2).setOnClickListener(new View.OnClickListener()
	        {
	            @Override
	            public void onClick(View v)
	            {
	            	money = getUpdateType(2);
                    highlightType(2);
                    sign = "2";
                    months = "3";
                    money = "50";
                    type = Contants.resultFail+"";
	            }
	        });
	        findViewById(R.id.rl_type3).setOnClickListener(new View.OnClickListener()
	        {
	            @Override
	            public void onClick(View v)
	            {
	            	money = getUpdateType(3);
                    highlightType(3);
                    sign = "2";
                    months = "1";
                    money = "20";
                    type = Contants.resultFail+""; 
	            }
	        });
	        
	        findViewById(R.id.rl_type4).setOnClickListener(new View.OnClickListener()
	        {
	            @Override
	            public void onClick(View v)
	            {
	                money = getUpdateType(4);
	                highlightType(4);
	            	sign = "2";
	                months = "12";
	                money = "749";
	                // Items 4-7 use resultCancel here; apart from the price, this is the only
	                // value that distinguishes them from items 0-3.
	                type = Contants.resultCancel+"";
	            }
	        });
	        findViewById(R.id.rl_type5).setOnClickListener(new View.OnClickListener()
	        {
	            @Override
	            public void onClick(View v)
	            {
	            	money = getUpdateType(5);
                    highlightType(5);
                    sign = "2";
                    months = "6";
                    money = "449";
                    type = Contants.resultCancel+"";
	            }
	        });
	        findViewById(R.id.rl_type6).setOnClickListener(new View.OnClickListener()
	        {
	            @Override
	            public void onClick(View v)
	            {
	            	money = getUpdateType(6);
                    highlightType(6);
                    sign = "2";
                    months = "3";
                    money = "249";
                    type = Contants.resultCancel+"";
	            }
	        });
	        findViewById(R.id.rl_type7).setOnClickListener(new View.OnClickListener()
	        {
	            @Override
	            public void onClick(View v)
	            {
	            	money = getUpdateType(7);
                    highlightType(7);
                    sign = "2";
                    months = "1";
                    money = "99";
                    type = Contants.resultCancel+""; 
	            }
	        });
        }
    }

    @Override
    public void onClick(View v)
    {
    	// Marks the purchase as a gold top-up; any membership listener sets sign back to "2"
    	// before its dialog can be confirmed.
    	sign = "1";
        // A matched id overwrites goldString before its dialog opens; an unmatched id leaves it
        // unused and opens no dialog.
        String goldString = "100";
        switch (v.getId()) {
		    case R.id.select_gole_one: // 20 个金币充值
		    	goldString = "20";
		    	 showPayDialog(goldString);
		    	break;
			case R.id.select_gole_two: // 50 个金币充值
				goldString = "50";
				 showPayDialog(goldString);
				break;
			 case R.id.select_gole_three: // 100 个金币充值
				 goldString = "100";
			   	 showPayDialog(goldString);
		          break;
			 case R.id.select_gole_four: // 200 个金币充值
				 goldString = "200";
		    	 showPayDialog(goldString);
		          break;
			 case R.id.select_gole_five: // 500 个金币充值
				 goldString = "500";
			   	 showPayDialog(goldString);
		          break;
		 }
	        
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
        // Covers the case where onCreate skipped all binding because no user value was loaded.
        if(Contants.genderMaleValue == null)
        {
           startActivity(new Intent(TypeActivity.this,SplashActivity.class));
           finish();
        }
        
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // transPageReceiver is null when onCreate skipped binding, and setting it to null
        // afterwards prevents a second unregister.
        if (transPageReceiver != null)
        {
            unregisterReceiver(transPageReceiver);
            transPageReceiver = null;
        }
        if (requestQueue != null)
        {
            // Only exists if fetchGold ran at least once.
            requestQueue.stop();
        }
    }

    // 点击金币充值时出现以下提示
    void showPayDialog(final String money)
    {
    	// Confirming passes the gold amount as MONEY with an int SIGN of 1, sets Contants.tabIndex
    	// to 1 and copies the amount into Contants.savedSessionId before starting PaypalActivity.
    	// Cancelling only closes the dialog.
    	AlertDialogBuilder builder = new AlertDialogBuilder(TypeActivity.this);
        builder.setTitle(R.string.dialog_note);
        builder.setMessage(R.string.paypalinfo);
        builder.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                Intent intent = new Intent(TypeActivity.this, PaypalActivity.class);
                intent.putExtra("MONEY", money);
                // SIGN is put as an int here and in showTransPayDialog, but as a String in
                // highlightType, so the two paths store SIGN with different extra types.
                intent.putExtra("SIGN", 1);
                Contants.tabIndex = 1;

                Contants.savedSessionId = money;
                // Request code 0 is shared by all three purchase dialogs; onActivityResult does
                // not tell them apart.
                startActivityForResult(intent, 0);

            }
        });
        builder.create().show();
    }
    
    // 点击翻译字符包充值时出现以下提示
    void showTransPayDialog(final String money,final String type,final String transBalance)
    {
        AlertDialogBuilder builder = new AlertDialogBuilder(TypeActivity.this);
        builder.setTitle(R.string.dialog_note);
        builder.setMessage(R.string.paypalinfo);
        builder.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                Intent intent = new Intent(TypeActivity.this, PaypalActivity.class);
                // Sends the pack's amount, TYPE and TRANSBALANCE, with SIGN and tabIndex both 4.
                // Example: the fifth pack sends MONEY "199", TYPE "3", TRANSBALANCE "5200".
                intent.putExtra("MONEY", money);
                intent.putExtra("SIGN", 4);
                intent.putExtra("TYPE", type);
                intent.putExtra("TRANSBALANCE", transBalance);
                Contants.tabIndex = 4;

                Contants.savedSessionId = money;
                startActivityForResult(intent, 0);

            }
        });
        builder.create().show();
    }

    /**
     * Copies the current money into Contants.savedSessionId, resets all eight items to their
     * default backgrounds, marks the chosen one and opens a confirmation dialog. Cancelling
     * restores the defaults; confirming starts PaypalActivity with the field values read at that
     * moment.
     */
    void highlightType(int id)
    {
    	Contants.savedSessionId = money;
    	typeItem0.setBackgroundResource(R.drawable.upgradebg);
    	typeItem1.setBackgroundResource(R.drawable.upgradebg);
        // Item 2's default background is upgradehot rather than upgradebg, and the cancel button
        // restores it the same way.
        typeItem2.setBackgroundResource(R.drawable.upgradehot);
        typeItem3.setBackgroundResource(R.drawable.upgradebg);
        typeItem4.setBackgroundResource(R.drawable.upgradebg);
        typeItem5.setBackgroundResource(R.drawable.upgradebg);
        typeItem6.setBackgroundResource(R.drawable.upgradebg);
        typeItem7.setBackgroundResource(R.drawable.upgradebg);
        
        switch (id)
        {
            case 0:
            	typeItem0.setBackgroundResource(R.drawable.upgradebgselect);
                break;
            case 1:
            	typeItem1.setBackgroundResource(R.drawable.upgradebgselect);
                break;
            case 2:
            	// Selecting item 2 sets the same upgradehot background it already had by default.
            	typeItem2.setBackgroundResource(R.drawable.upgradehot);
                break;
            case 3:
            	typeItem3.setBackgroundResource(R.drawable.upgradebgselect);
                break;
            case 4:
            	typeItem4.setBackgroundResource(R.drawable.upgradebgselect);
            	break;
            case 5:
            	typeItem5.setBackgroundResource(R.drawable.upgradebgselect);
            	break;
            case 6:
            	typeItem6.setBackgroundResource(R.drawable.upgradebgselect);
            	break;
            case 7:
            	typeItem7.setBackgroundResource(R.drawable.upgradebgselect);
            	break;
        }
        
        AlertDialogBuilder builder = new AlertDialogBuilder(TypeActivity.this);
        builder.setTitle(R.string.dialog_note);
        builder.setMessage(R.string.updatedialoginfo);
        builder.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                typeItem0.setBackgroundResource(R.drawable.upgradebg);
                typeItem1.setBackgroundResource(R.drawable.upgradebg);
                typeItem2.setBackgroundResource(R.drawable.upgradehot);
                typeItem3.setBackgroundResource(R.drawable.upgradebg);
                typeItem4.setBackgroundResource(R.drawable.upgradebg);
                typeItem5.setBackgroundResource(R.drawable.upgradebg);
                typeItem6.setBackgroundResource(R.drawable.upgradebg);
                typeItem7.setBackgroundResource(R.drawable.upgradebg);
            }
        });
        builder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                Intent intent = new Intent(TypeActivity.this, PaypalActivity.class);
                intent.putExtra("MONEY",money);
                intent.putExtra("TYPE", type);
                intent.putExtra("LONG", months);
                intent.putExtra("SIGN", sign);
                // parseInt needs sign to hold digits; after any membership click it is "2", so
                // tabIndex becomes 2.
                Contants.tabIndex = Integer.parseInt(sign);

                startActivityForResult(intent, 0);
            }
        });
        builder.create().show();
    }

    private String getUpdateType(int id)
    {
        // The array is loaded on every call. Ids 0-7 require update_type to have at least eight
        // entries; otherwise indexing throws ArrayIndexOutOfBoundsException.
        String types[] = getResources().getStringArray(R.array.update_type);
        return types[id];
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for every return from PaypalActivity, whatever the requestCode or resultCode,
        // including a cancelled payment.
        showPayResultDialog();

    }

    void showPayResultDialog()
    {
        // Both the payerror and paysuccess buttons dismiss the dialog and call fetchGold, so the
        // balance is fetched from the server whichever answer the user picks.
        AlertDialogBuilder builder = new AlertDialogBuilder(TypeActivity.this);
        builder.setTitle(R.string.dialog_note);
        builder.setMessage(R.string.paypalinfo);
        builder.setNegativeButton(R.string.payerror, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                fetchGold();
            }
        });
        builder.setPositiveButton(R.string.paysuccess, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                fetchGold();
            }
        });
        builder.create().show();
    }

    protected void fetchGold()
    {

        // The queue is created on first use and then reused for later checks until onDestroy stops
        // it.
        if (requestQueue == null)
        {
            requestQueue = Volley.newRequestQueue(this);
        }

        // genderMaleValue goes in the userId query parameter, while the POST body carries
        // AppUtils.getUserId as id.
        String url = Contants.payCheckUrl + "?userId=" + Contants.genderMaleValue;

        Response.Listener<String> listener = new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                try
                {
                    JSONObject obj = new JSONObject(response);
                    // Only status 1 is handled; any other status, or a JSONException from parsing
                    // or a missing "data"/"gold" key, leaves Contants.scaleRatio unchanged.
                    switch (obj.getInt("status"))
                    {
                        case 1:
                            Contants.scaleRatio = obj.getJSONObject("data").getLong("gold");
                            break;
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

            }
        };

        // Network errors are ignored, so a failed check leaves the stored gold as it was.
        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {

            }
        };

        // 1 = POST
        StringRequest request = new StringRequest(1, url, listener, errorListener)
        {
            @Override
            public byte[] getBody() throws com.android.volley.AuthFailureError
            {
                String setBody = "id=" + AppUtils.getUserId(TypeActivity.this);
                return setBody.getBytes();
            }
        };
        requestQueue.add(request);
        requestQueue.start();

    }

    /**
     * Only message 1 is handled; it rebuilds balanceText from Contants.pageSize, and other what
     * values are ignored.
     */
    private Handler handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
            case 1:
                balanceText.setText(getString(R.string.user_trans_balance)+" "+Contants.pageSize+" "+getString(R.string.trans_character));
                break;
            }
        }
    };
    
    /**
     * Forwards the balance-change broadcast to handler as message 1, so the text update runs on
     * the main thread that created the handler.
     */
    public class TransPageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("action.change.userTransPage")) {
				Message msg = new Message();
	            msg.what = 1;
	            handler.sendMessage(msg);
			}
			
		}

	}
    
    public void onResume() {
        super.onResume();
        // Reports this screen's resume and pause to the analytics agent, matching the activity
        // lifecycle calls.
        MobclickAgent.onResume(this);
    }

    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

}
