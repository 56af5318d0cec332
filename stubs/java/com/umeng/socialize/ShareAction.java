package com.umeng.socialize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

/**
 * Stand-in for the Umeng social SDK's ShareAction. There is no share board: on open() the user
 * picks the first platform and cancels, so each listener gets onCancel on the main thread.
 */
public class ShareAction {

	private SHARE_MEDIA[] displayList;
	private UMShareListener[] listeners = new UMShareListener[0];

	public ShareAction(Activity activity) {
	}

	public ShareAction setDisplayList(SHARE_MEDIA... list) {
		displayList = list;
		return this;
	}

	public ShareAction withText(String text) {
		return this;
	}

	public ShareAction withTitle(String title) {
		return this;
	}

	public ShareAction withTargetUrl(String url) {
		return this;
	}

	public ShareAction withMedia(UMImage image) {
		return this;
	}

	public ShareAction setListenerList(UMShareListener... list) {
		listeners = list;
		return this;
	}

	public void open() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				for (UMShareListener listener : listeners) {
					listener.onCancel(displayList[0]);
				}
			}
		});
	}
}
