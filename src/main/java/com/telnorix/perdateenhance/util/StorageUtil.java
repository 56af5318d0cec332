/*
 * Prepares the sticker folders on external storage, lists them in Contants.cachedFiles and clears
 * the volley cache. syncFolders and scanFolders both reset the list and derive ownStickerDir and
 * cachePath from the storage root. For each record they then create a missing folder and request
 * downloads through HttpUtil.downloadEmoji. With no records, they instead list the existing folder
 * entries. syncFolders works on a new thread and requests only one download per folder;
 * scanFolders works on the caller's thread and requests every page.
 */
package com.telnorix.perdateenhance.util;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.model.Record;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StorageUtil {

    public static String cacheRoot;

    /**
     * Returns at once, and Contants.cachedFiles fills in later from the worker thread. If storage
     * is not mounted, it only resets the list.
     */
    public static void syncFolders(final Context context, final List<Record> records){

        // The list is replaced on the calling thread before the worker starts, so callers see an
        // empty list until the worker adds to it.
        Contants.cachedFiles = new ArrayList<File>();

        new Thread(){

            public void run(){

                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){

                    String emojiPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;

                    // Each path ends in a separator, so folder names can be appended directly.
                    Contants.ownStickerDir = emojiPath + Contants.possessFacePackDir + Contants.genderMaleValue + File.separator;

                    Contants.cachePath = emojiPath + Contants.receiveFacePackDir + Contants.genderMaleValue + File.separator;

                    if (records != null){

                        // Contants.stickerFolderCount holds the record count here.
                        Contants.stickerFolderCount = records.size();
                        System.out.println(Contants.stickerFolderCount + "个");
                        for (int i = 0; i < Contants.stickerFolderCount; i++){

                            int emojiPage = records.get(i).getCount();

                            String emojiName = records.get(i).getName();

                            File file = new File(Contants.ownStickerDir + emojiName + "/");
                            File iconFile = new File(Contants.ownStickerDir + emojiName + "/icon");

                            if (!file.exists()){
                                file.mkdirs();
                                // The loop acts only at its last step, so a new folder gets
                                // exactly one downloadEmoji call with the record's count and 0.
                                // For a count of 5, the loop runs 6 times and calls only at j = 5.
                                for (int j = 0; j <= emojiPage; j++){


                                    if (j == emojiPage){

                                        HttpUtil.downloadEmoji(emojiName, j, 0);
                                    }
                                }

                                File file2 = new File(Contants.ownStickerDir + emojiName + "/");
                                Contants.cachedFiles.add(file2);
                            } else {

                                // An existing folder counts as incomplete when it holds fewer
                                // entries than the count, for example 4 entries for a count of 10.
                                // It then gets the same single call, and only if its icon file is
                                // absent.
                                if (file.listFiles().length < emojiPage){


                                    for (int j = 0; j <= emojiPage; j++){

                                        if (j == emojiPage){

                                            if (!iconFile.exists()){

                                                HttpUtil.downloadEmoji(emojiName, j, 0);
                                            }
                                        }

                                    }

                                    File file2 = new File(Contants.ownStickerDir + emojiName + "/");
                                    Contants.cachedFiles.add(file2);
                                } else {

                                    Contants.cachedFiles.add(file);
                                }
                            }
                        }
                    } else {

                        // With no records, every entry already in the saved folder is listed.
                        // stickerFolderCount changes only when the folder is non-empty; otherwise it
                        // keeps its earlier value.
                        File file = new File(Contants.ownStickerDir);

                        if (file.listFiles() != null && file.listFiles().length > 0){

                            File[] files = file.listFiles();
                            for (File f : files){
                                Contants.cachedFiles.add(f);
                            }

                            Contants.stickerFolderCount = Contants.cachedFiles.size();
                        }
                    }
                }
            }
        }.start();
	}
	
	
	
	/**
	 * Does the same work on the calling thread, so it blocks until every folder check and download
	 * call returns. A new or short folder gets a call for each j below the count with 1, then one
	 * with 0 for j equal to the count: a count of 3 makes four calls.
	 */
	public static void scanFolders(final Context context, final List<Record> records){
		
		Contants.cachedFiles = new ArrayList<File>();

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){

            String emojiPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
            Contants.ownStickerDir = emojiPath + Contants.possessFacePackDir + Contants.genderMaleValue + File.separator;

            Contants.cachePath = emojiPath + Contants.receiveFacePackDir + Contants.genderMaleValue + File.separator;

            if (records != null){

                Contants.stickerFolderCount = records.size();

                for (int i = 0; i < Contants.stickerFolderCount; i++){

                    int emojiPage = records.get(i).getCount();

                    String emojiName = records.get(i).getName();

                    File file = new File(Contants.ownStickerDir + emojiName + "/");

                    if (!file.exists()){

                        file.mkdirs();

                        for (int j = 0; j <= emojiPage; j++){

                            if (j != emojiPage){

                                HttpUtil.downloadEmoji(emojiName, j, 1);
                            } else {

                                HttpUtil.downloadEmoji(emojiName, j, 0);
                            }
                        }

                        File file2 = new File(Contants.ownStickerDir + emojiName + "/");
                        Contants.cachedFiles.add(file2);

                    } else {

                        // Completeness is judged only by entry count, so a folder with at least
                        // count entries is kept as it is.
                        if (file.listFiles().length < emojiPage){

                            for (int j = 0; j <= emojiPage; j++){

                                if (j != emojiPage){

                                    HttpUtil.downloadEmoji(emojiName, j, 1);
                                } else {

                                    HttpUtil.downloadEmoji(emojiName, j, 0);
                                }
                            }

                            File file2 = new File(Contants.ownStickerDir + emojiName + "/");
                            Contants.cachedFiles.add(file2);

                        } else {

                            Contants.cachedFiles.add(file);
                        }
                    }
                }
            } else {

                File file = new File(Contants.ownStickerDir);

                if (file.listFiles() != null && file.listFiles().length > 0){

                    File[] files = file.listFiles();
                    for (File f : files){
                        Contants.cachedFiles.add(f);
                    }

                    Contants.stickerFolderCount = Contants.cachedFiles.size();
                }
            }
        }else{

            // This toast needs a Looper on the calling thread, which the UI thread has.
            Toast.makeText(context, "SD卡不可用", 1).show();
        }
	}

    
    /**
     * On a background thread, deletes each direct entry of the volley folder under the app cache
     * dir and ignores the results. File.delete does not remove a non-empty subdirectory, so only
     * files and empty folders go, and the volley folder itself stays.
     */
    public static void clearVolleyCache(){
    	
    	new Thread(){
    		
    		public void run(){
    			
    			File file = new File(Contants.appContext.getCacheDir(), "volley");
    			if(file.exists()){
    				
    				File[] fileArr = file.listFiles();
    				
    				for(int i=0; i<fileArr.length; i++){
    					
    					fileArr[i].delete();
    				}
    			}
    		}
    	}.start();
    }
}
