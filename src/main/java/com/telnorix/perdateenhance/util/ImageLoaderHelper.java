package com.telnorix.perdateenhance.util;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;

public class ImageLoaderHelper {

    /**
     * The passed imageLoader is replaced by ImageLoader.getInstance(), so callers must use the return value.
     * cacheDirectory must not be null.
     */
    public static ImageLoader initImageLoader(Context context, ImageLoader imageLoader, String cacheDirectory) {
        imageLoader = ImageLoader.getInstance();
        if (imageLoader.isInited()) {
            imageLoader.destroy();
        }
        File cacheDir = new File(cacheDirectory);

        imageLoader.init(buildImageLoaderConfig(context, cacheDir));

        return imageLoader;
    }

    private static ImageLoaderConfiguration buildImageLoaderConfig(Context context, File cacheDir) {
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
        config.threadPoolSize(3);
        config.threadPriority(3);
        config.memoryCacheSize(getCacheSize(context));

        config.denyCacheImageMultipleSizesInMemory().diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator());
        config.diskCache(new com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache(cacheDir));
        config.tasksProcessingOrder(com.nostra13.universalimageloader.core.assist.QueueProcessingType.LIFO);
        return config.build();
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
