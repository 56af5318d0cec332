/*
 * Starts LoopMsgService on every broadcast it receives, whatever the intent's action or extras.
 */
package com.telnorix.perdateenhance.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telnorix.perdateenhance.service.LoopMsgService;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Explicit intent naming the service class, so only that component is targeted.
        Intent startMsgSrv = new Intent(context, LoopMsgService.class);
        context.startService(startMsgSrv);
    }
}
