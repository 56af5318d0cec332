package com.telnorix.perdateenhance.util;

import android.app.Activity;
import android.os.Handler;

import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.activity.MainActivity;

public class DelayedMessageTask implements Runnable {

    private Handler handler;
    public Activity activity;
    public Class<MainActivity> mainActivityClass;

    public com.android.volley.RequestQueue apiClient;

    public DelayedMessageTask(Handler handler, Activity activity, Class<MainActivity> mainActivityClass) {
        this.handler = handler;
        this.activity = activity;
        this.mainActivityClass = mainActivityClass;
        // This resets the flag that HeartbeatTask also reads, so it affects that task's scheduling
        // too.
        Contants.isRefreshing = false;
    }

    /**
     * Every 30 seconds, while not refreshing, the task reposts itself and sends message 743 to the
     * handler. When isRefreshing is true, rescheduling stops.
     */
    public void run() {

        if (!Contants.isRefreshing) {
            handler.postDelayed(this, 30000);
            handler.sendEmptyMessage(743);
        }
        
        if (apiClient == null) {
            apiClient = com.android.volley.toolbox.Volley.newRequestQueue(Contants.appContext);
        }
    }

}
