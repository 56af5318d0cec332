/*
 * Small static helpers for logging, a short sound and vibration, checks on e-mail, length and
 * username input, and sizing a ListView to show all its rows. playSound and vibrate use
 * Contants.appContext, which must already be set.
 */
package com.telnorix.perdateenhance.util;

import android.media.MediaPlayer;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MiscUtils {
    /**
	 *	Logs an info message tagged with the class name.
	 */
	public static void logInfo(Class<?> aClass, String aInfo) {
		Log.i(aClass.getName(), aInfo);
	}
	
	public static void playSound()
	{
		// Plays R.raw.ran at 30% volume on both channels and releases the player when playback
		// completes, so each call creates and frees its own player.
		MediaPlayer player = MediaPlayer.create(Contants.appContext, R.raw.ran);player.setVolume((float)0.3, (float)0.3);
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
		player.start(); 
	}

	/**
	 * Vibrates for 500 ms, using the system service looked up by name.
	 */
	public static void vibrate()
	{
		((Vibrator) Contants.appContext.getSystemService("vibrator")).vibrate(500L);
	}

	public static boolean isValidEmail(String email) {  
		   boolean isExist = false;
	        if (email != null && email.trim() != "") {  
	        	 try {
	        		 String str = "^([a-zA-Z0-9_\\.\\-])+\\@(([a-zA-Z0-9\\-])+\\.)+([a-zA-Z0-9]{2,4})+$";
	 	        	 Pattern pattern = Pattern.compile(str);
	 	        	 Matcher matcher = pattern.matcher(email);	 	   
		        	 isExist = matcher.matches(); //是否复合邮箱要求
		         }
		        catch (Exception e){
		        	 isExist = false; 
		        }
	        } 
	        return isExist;  
	    } 
	
	 public static boolean isWithinLength(String str) {  
		 	boolean ble=false;
	        // Length is counted on the untrimmed string: 32 characters pass, 33 fail, and blank
	        // input fails.
	        if (str != null && !str.trim().isEmpty() && str.length() <=32) {  
	        	ble=true;             
	        } 
	        return ble;  
	    } 

	public static boolean isValidUsername(String str) {  
		   boolean isExist = false;
	        if (str != null && str.trim() != "") {  
	        	 try {
	        		 String str1 = "6,30";                   // allowed length range of the username 
	 	        	 // The pattern must cover the whole string with 6 to 30 letters, digits or
	 	        	 // underscores: "abc_123" passes and "abc12" is too short.
	 	        	 Pattern pattern = Pattern.compile("^[a-z0-9A-Z_]{"+str1+"}");
	 	        	 Matcher matcher = pattern.matcher(str);	 	   
		        	 isExist = matcher.matches(); //是否符合用户名要求
		         }
		        catch (Exception e){
		        	 isExist = false; 
		        }
	        } 
	        return isExist;  
	}

    public static void adjustListViewHeight(ListView lv){
    	// sum up total height required by all items in the listview
        ListAdapter listadp = lv.getAdapter();
        int totalh = 0;
        if(listadp != null){
            // Each row is built with getView and measured with 0 specs, which means no size limit,
            // and the dividers between rows are added after the loop: three rows of 100 px with a
            // 2 px divider give 300 + 2 * 2 = 304.
            for(int i = 0, len = listadp.getCount(); i < len; i++){
            	View listItem = listadp.getView(i, null, lv);
            	listItem.measure(0, 0);
            	totalh += listItem.getMeasuredHeight();
            }
            
            ViewGroup.LayoutParams params = lv.getLayoutParams();
            params.height = totalh + (lv.getDividerHeight() * (listadp.getCount() - 1)); 
            lv.setLayoutParams(params);
        }
    }

}
