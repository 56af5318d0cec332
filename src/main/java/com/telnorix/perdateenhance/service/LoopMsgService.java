package com.telnorix.perdateenhance.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.util.ChatService;

/**
 * Started by AlarmReceiver on every alarm. When a user is logged in and the chat socket is closed
 * (Contants.isRequesting false) without a wanted stop (Contants.isLoadingMore is set on logout and
 * password change), it reconnects through ChatService.connect, then stops itself. The handler
 * codes ChatService posts are not needed here and are dropped.
 */
public class LoopMsgService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (Contants.genderMaleValue != null && !Contants.isRequesting && !Contants.isLoadingMore) {
			ChatService.connect(new Handler(Looper.getMainLooper()));
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
