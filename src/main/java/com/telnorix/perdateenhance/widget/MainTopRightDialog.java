/*
 * Activity used as a gift-category picker. A tap on one of six rows returns that category through
 * setResult and closes the activity. A touch that no view consumes closes it without setting a
 * result.
 */
package com.telnorix.perdateenhance.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.telnorix.perdateenhance.R;

/**
 * 礼物分类选择对话框
 * 
 */
public class MainTopRightDialog extends Activity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gift_popu);
        findViewById(R.id.ll_gift_all).setOnClickListener(new GiftTypeClickListener());
		findViewById(R.id.ll_gift_birthday).setOnClickListener(new GiftTypeClickListener());
		findViewById(R.id.ll_gift_festival).setOnClickListener(new GiftTypeClickListener());
		findViewById(R.id.ll_gift_friend).setOnClickListener(new GiftTypeClickListener());
		findViewById(R.id.ll_gift_funny).setOnClickListener(new GiftTypeClickListener());
		findViewById(R.id.ll_gift_love).setOnClickListener(new GiftTypeClickListener());
	}


	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		finish();
		return true;
	}
	
	/**
	 * 详细分类点击事件
	 */
	class GiftTypeClickListener implements View.OnClickListener
	{

		/**
		 * Maps the tapped row to a type number and a string resource id, returned as the extras
		 * "SELECT" and "Name". The "all" row, or any other id, keeps 0 and R.string.gift.
		 */
		public void onClick(View v)
		{
			int select = 0;
			int name = R.string.gift;
			switch (v.getId())
			{
			case R.id.ll_gift_birthday:
				select = 3;
				name = R.string.gift_type1;
				break;
			case R.id.ll_gift_friend:
				select = 2;
				name = R.string.gift_type2;
				break;
			case R.id.ll_gift_love:
				select = 1;
				name = R.string.gift_type3;
				break;
			case R.id.ll_gift_festival:
				select = 4;
				name = R.string.gift_type4;
				break;
			case R.id.ll_gift_funny:
				select = 5;
				name = R.string.gift_type5;
				break;
			}
			Intent intent = new Intent();
			intent.putExtra("SELECT", select);//类型
			intent.putExtra("Name", name);//标题名内容
			setResult(RESULT_OK, intent);
			finish();
		}

	}

}
