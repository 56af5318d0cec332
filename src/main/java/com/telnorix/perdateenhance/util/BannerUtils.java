/*
 * Inflates view_banner as an ImageView with no parent, sets the given drawable as its background
 * and returns the view for the caller to attach.
 */
package com.telnorix.perdateenhance.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.widget.ImageView;

import com.telnorix.perdateenhance.R;

public class BannerUtils {

    @SuppressLint("NewApi")
    public static ImageView createBannerView(Context context, Drawable drawable) {


        ImageView view = (ImageView) LayoutInflater.from(context).inflate(R.layout.view_banner, null,false);
        view.setBackground(drawable);


        return view;
    }
}
