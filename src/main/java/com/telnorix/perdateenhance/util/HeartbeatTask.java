package com.telnorix.perdateenhance.util;

import android.app.Activity;
import android.os.Handler;

import com.google.gson.JsonObject;
import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.activity.MainActivity;
import com.telnorix.perdateenhance.model.Contact2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HeartbeatTask implements Runnable {

	private Handler handler;
	public Activity activity;
	public Class<MainActivity> mainActivityClass;

	public com.android.volley.RequestQueue apiClient;

	public Map<String, String> extraParams;

	de.tavendo.autobahn.WebSocketConnection heartbeatSender = ChatService.client;
	public static List<Contact2> contacts = new ArrayList<>();


	/**
	 * Creating the task resets the shared Contants.isRefreshing flag to false.
	 */
	public HeartbeatTask(Handler handler, Activity activity, Class<MainActivity> mainActivityClass) {
		this.handler = handler;
		this.activity = activity;
		this.mainActivityClass = mainActivityClass;
        
		extraParams = new HashMap<>();
		Contants.isRefreshing = false;
	}

	/**
	 * Reschedules itself every 10 seconds while Contants.isRefreshing is false. Once the flag is
	 * true, pending runs are removed, but the current run still finishes. Each run empties the
	 * shared static contacts list.
	 */
	public void run() {
		contacts.clear();
		
		if (!Contants.isRefreshing) {
			handler.postDelayed(this, 10000);
		} else {
			handler.removeCallbacks(this);
		}

		if (apiClient == null) {
			apiClient = com.android.volley.toolbox.Volley.newRequestQueue(Contants.appContext);
		}
		
		
		// When empty, the path is seeded with the current time in milliseconds.
		if (Contants.pendingFilePath == null || "".equals(Contants.pendingFilePath)) {
			Contants.pendingFilePath = "" + Calendar.getInstance().getTimeInMillis();
		}

		
		// The opt=100 message is sent only while Contants.isPaused is true.
		if(Contants.isPaused) {
			 JsonObject json = new JsonObject();
				
				json.addProperty("opt", 100);
				heartbeatSender.sendTextMessage(json.toString());
				LogUtils.Logger.d("MyLog1","正常10秒心跳");
				System.out.println("发送心跳：："+json.toString());
		}
	}

}
