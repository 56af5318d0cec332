/*
 * Clears out any earlier tracked download and any old file of the same name, then queues the new
 * one and saves its id. The file name is the URL's last path segment, which is also stored in
 * Contants.apkFileName for other code to read.
 */
package com.telnorix.perdateenhance.util;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.DownloadManager.Request;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.telnorix.perdateenhance.Contants;

import java.io.File;

/**
 * Enqueues a system download of Contants.appUpdateUrl into the public download folder, tracking
 * one download id at a time.
 */
public class DownloadHelper {

	@SuppressLint("NewApi")
	public static void startDownload(Context context) {

		DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        SharedPreferences preferences = context.getSharedPreferences("download", Context.MODE_PRIVATE);
        // DownloadManager.remove cancels the stored download and deletes its file. Clearing the
        // preferences then leaves at most one id tracked.
        if (preferences.contains("downloadId")) {
            manager.remove(preferences.getLong("downloadId", 0l));
            preferences.edit().clear().commit();
        }

        Uri uri = Uri.parse(Contants.appUpdateUrl);
        Request request = new Request(uri);
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        // The MIME type comes from the URL's extension; for an ".apk" URL it is
        // application/vnd.android.package-archive, and it is null for a URL with no known
        // extension.
        String mimeType = mimeTypeMap.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(Contants.appUpdateUrl));
        request.setMimeType(mimeType);
        // Both mobile data and Wi-Fi are allowed, so the download does not wait for Wi-Fi.
        int mobileType = Request.NETWORK_MOBILE|Request.NETWORK_WIFI;
        request.setAllowedNetworkTypes(mobileType);
        request.setNotificationVisibility(Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setVisibleInDownloadsUi(true);

		String rootDir = Environment.getExternalStorageDirectory()+"/";
		int slashIndex = Contants.appUpdateUrl.lastIndexOf("/");
		// For a URL ending in "/files/new.apk", slashIndex points at the last slash and the name
		// becomes "new.apk", giving <external storage>/download/new.apk.
		Contants.apkFileName = Contants.appUpdateUrl.substring(slashIndex+1);
        File apkFile = new File(rootDir+"/download/"+Contants.apkFileName);
        if (apkFile.exists()) {
        	apkFile.delete();
        }
        
        // Nothing is queued and no id is stored unless external storage is mounted.
        if ((Environment.getExternalStorageState()
    			.equals(Environment.MEDIA_MOUNTED))) {
        	// "/download/" is not a standard public folder, which setDestinationInExternalPublicDir
        	// refuses; the file is named directly, where DownloadBraodcast looks for it.
        	request.setDestinationUri(Uri.fromFile(apkFile));
        	long downloadedId = manager.enqueue(request);
        	// commit writes synchronously, so the new id is saved before this method returns.
        	preferences.edit().putLong("downloadId", downloadedId).commit();
        } else {
        	Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
        }
	}

}
