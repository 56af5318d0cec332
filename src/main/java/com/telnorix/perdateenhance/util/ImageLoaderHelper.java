package com.telnorix.perdateenhance.util;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

import com.c.a.b.d_2;
import com.c.a.b.e_2;

import java.io.File;

public class ImageLoaderHelper {

    /**
     * The passed imageLoader is replaced by d_2.a(), so callers must use the return value.
     * cacheDirectory must not be null.
     */
    public static d_2 initImageLoader(Context context, d_2 imageLoader, String cacheDirectory) {
        imageLoader = d_2.a();
        if (imageLoader.b()) {
            imageLoader.j();
        }
        File cacheDir = new File(cacheDirectory);

        imageLoader.a(buildImageLoaderConfig(context, cacheDir));

        return imageLoader;
    }

    private static e_2 buildImageLoaderConfig(Context context, File cacheDir) {
        e_2.a_2 config = new e_2.a_2(context);
        config.b(3);
        config.a(3);
        config.c(getCacheSize(context));

        config.a().a(new com.c.a.a.a.b.c_2());
        config.a(new com.c.a.a.a.a.d_2(cacheDir));
        config.a(com.c.a.b.a.j.LIFO);
        return config.c();
    }

    private static int getCacheSize(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            // The memory cache gets an eighth of the memory class, divided before scaling. A class
            // of 64 gives 8 MB, and a class of 20 gives 2 MB because of truncation.
            return ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass() / 8 * 1024 * 1024;
        } else {
            // 2097152 bytes is 2 MB.
            return 2097152;
        }
    }

    public static android.net.Uri getResourceUri(Context context, int resourceId) {
        Resources res = context.getResources();
        return android.net.Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + res.getResourcePackageName(resourceId) + '/' + res.getResourceTypeName(resourceId) + '/' + res.getResourceEntryName(resourceId));
    }
}
