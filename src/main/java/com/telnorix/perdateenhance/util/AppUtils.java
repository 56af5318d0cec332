/*
 * Static helpers for app state, notifications, user identity and installed-package checks. The
 * user id and name lookups try a Contants field first and fall back to Contants.readString.
 * getUserToken looks the id up through UserDao, and when it is not found it derives a token and
 * stores it, so later calls read the token back from the database. getAppContext fills
 * Contants.appContext, and MiscUtils reads that field.
 */
package com.telnorix.perdateenhance.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.NotificationCompat;

import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;
import com.telnorix.perdateenhance.activity.MainActivity;
import com.telnorix.perdateenhance.database.UserDao;
import com.telnorix.perdateenhance.model.Contact;

import java.util.List;

public class AppUtils {
	
	/**
	 * Returns true only when the top activity of the most recent running task belongs to this
	 * app's package, compared as a fixed string; an empty task list gives false.
	 */
	public static boolean isAppForeground(Context context)
	{ 
		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE); 
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1); 
		if (tasks.size() > 0)
		{ 
			String packageName = tasks.get(0).topActivity.getPackageName(); 
			if ("com.telnorix.perdateenhance".equals(packageName))
			{
				// foreground 
				return true; 
			}
		} 
		return false; 
	}
	 
	  public static void showNotification(Context context,Activity activity,Class<MainActivity> cls,String textString){  
		  // The title is the news string followed by the sum of five Contants counters in
		  // parentheses, so counts 2, 0, 1, 0 and 3 give "(6)".
		  String titleString = context.getResources().getString(R.string.news)+" ("+(Contants.unreadChatCount+Contants.R+Contants.visitorBadgeCount+Contants.giftBadgeCount+Contants.matchBadgeCount)+")";
		  Context aContext = context;
		  CharSequence text = textString; 
		  CharSequence contentTitle = titleString; 
		  NotificationManager mNM= (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE); 
		  @SuppressWarnings("deprecation")
		  NotificationCompat.Builder builder = new NotificationCompat.Builder(aContext); 
		  Intent notificationIntent = new Intent(activity, cls);
		  PendingIntent contentIntent = PendingIntent.getActivity(activity, 0,
		    notificationIntent, 0); 
		  builder.setContentTitle(contentTitle)
		    .setContentText(text) 
		    .setAutoCancel(true)
		    .setOngoing(false)
		    .setDefaults(2)
		    .setContentIntent(contentIntent) 
		    .setSmallIcon(R.drawable.title_logo)
		    .setWhen(System.currentTimeMillis());  
		  // The id is fixed at 0, so each call replaces the previous notification instead of
		  // adding another, and cancelNotification removes it by the same id.
		  mNM.notify(0, builder.build()); 
	  }
	  
	  public static void cancelNotification(Context context)
	  {
		  NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		  mNM.cancel(0);
	  }
	  
	  /**
	   * Returns the token stored for the current user id, or derives one, saves it with insertUser
	   * and returns it. The id comes from Contants.genderMaleValue, or from the stored "userId"
	   * when that field is null.
	   */
	  public static String getUserToken(Context context)
	  {
		  String token;
		  String userId=Contants.genderMaleValue;
		  
		  if(userId==null)
			    userId = Contants.readString("userId", "");  
		  
		  UserDao userDao=new UserDao(context);
		  if(userDao.getAllUserIds().contains(userId))
		  {
			  token=userDao.findUser(userId).getToken();
		  }
		  else{
		  // derive the token by mapping each digit of the user id to a letter
		  char[] ca = userId.toCharArray();
	   	   for(int i=0;i<ca.length;i++){
	   	    switch (ca[i]) {
			case '0':
				ca[i]='A'; 
				break;
			case '1':
				ca[i]='B'; 
			    break;
			case '2':
				ca[i]='C'; 
				break;
			case '3':
				ca[i]='D'; 
				break;
			case '4':
				ca[i]='J'; 
				break;
			case '5':
				ca[i]='E'; 
				break;
			case '6':
				ca[i]='F'; 
				break;
			case '7':
				ca[i]='G'; 
				break;
			case '8':
				ca[i]='H'; 
				break;
			case '9':
				ca[i]='I';
				break;
			// Characters other than digits are kept, so an id such as "40a" becomes "JAa".
			default:
				break;
			}
	   	   }
	   	   token = new String(ca); 
	   	   userDao.insertUser(new Contact(userId,token,token));
	   	   }
		  return token;
	  }
	  
	  /**
	   * Caches the activity's application context in Contants.appContext on first use and returns
	   * the cached value afterwards; playSound and vibrate in MiscUtils read that field, so it
	   * must be set before they run.
	   */
	  public static Context getAppContext(Activity activity)
	  {
		  Context context;
		  if(Contants.appContext==null)
		  {
			  context=activity.getApplicationContext();
			  Contants.appContext=context;
		  }
		  else
			  context=Contants.appContext;
		  return context;
	  }
	  
	  public static  String getUserId(Activity activity)
	  {
		  String userId;
		    if(Contants.genderMaleValue!=null)
		    	userId=Contants.genderMaleValue;
		    else   
		    	userId = Contants.readString("userId", "");  
		    return userId;
	  }
	  
	  
	  /**
	   * Same lookup for the name: Contants.savedNickname first, otherwise the stored "userName",
	   * which defaults to an empty string.
	   */
	  public static  String getUserName(Activity activity)
	  {
		  String userId;
		    if(Contants.savedNickname!=null)
		    	userId=Contants.savedNickname;
		    else   
		    	userId = Contants.readString("userName", "");  
		    return userId;
	  }
	  
	  public static boolean isPackageInstalled(Context context,String packageName){
		    boolean installed =false;  
		    List<PackageInfo> pinfo=context.getPackageManager().getInstalledPackages(0);
			if(pinfo != null){   
		           for(int i = 0; i < pinfo.size(); i++){
		        	   if(packageName.equals(pinfo.get(i).packageName))   
		        		   {
			     			installed =true;
		        			break;
		        		   }
		        	  
		           }
		       }  
		   return installed;
		}
	  
	  /**
	   * Asks for the named package directly and treats NameNotFoundException as not installed, so
	   * it does not scan the full package list.
	   */
	  public static boolean hasPackage(Context context, String pkgName) {
		    PackageManager pm;
		    boolean hasPackage;
		   hasPackage = true;
		    pm = context.getPackageManager();
		   try {
		      pm.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
		    } catch (PackageManager.NameNotFoundException e) {
		        e.printStackTrace();
		        hasPackage = false;
		      }
		    return hasPackage;
		  }
}
