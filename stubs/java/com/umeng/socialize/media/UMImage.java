package com.umeng.socialize.media;

import android.content.Context;

/**
 * Stand-in for the Umeng social SDK's UMImage: the image of a share, from a URL or a resource.
 */
public class UMImage {

	public UMImage(Context context, String url) {
	}

	public UMImage(Context context, int resId) {
	}
}
