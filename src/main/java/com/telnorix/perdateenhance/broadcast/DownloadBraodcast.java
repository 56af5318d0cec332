/*
 * Reacts to a finished download by checking for the expected APK under the shared external
 * download folder. If the file is there, it opens the install screen; if not, it shows a failure
 * toast. Before anything else it stores the receiving context in Contants.appContext for use
 * elsewhere.
 */
package com.telnorix.perdateenhance.broadcast;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.Toast;

import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;
import com.telnorix.perdateenhance.activity.InstallApkActivity;

import java.io.File;

public class DownloadBraodcast extends BroadcastReceiver {

    public DownloadManager downloadManager;

    @SuppressLint("NewApi")
    @Override
    public void onReceive(Context context, Intent intent) {
        // Set on every broadcast, before the action check, so even ignored actions refresh the
        // shared context.
        Contants.appContext = context;
        String action = intent.getAction();
        if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
            // Path is the external storage root plus "/download/" plus Contants.apkFileName, so
            // that name must be set before the download finishes.
            File file = new File(Environment.getExternalStorageDirectory()
                    .getAbsolutePath() + "/download/" + Contants.apkFileName);
            if (file.exists()) {
                Intent i = new Intent(context, InstallApkActivity.class);
                // A receiver has no activity task, so starting an activity from its context needs
                // FLAG_ACTIVITY_NEW_TASK.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            } else {
                Toast.makeText(context, context.getResources().getString(R.string.downloadFailed), Toast.LENGTH_SHORT).show();
            }

        }
    }

}
