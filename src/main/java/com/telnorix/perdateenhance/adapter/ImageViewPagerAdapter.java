/*
 * Backs an album ViewPager whose pages are ImageViews supplied by the caller, each loaded from the
 * URL at the same index. The URL list is copied, and setData swaps in a new view array and new
 * URLs together. Every page reports POSITION_NONE, so the pager drops and rebuilds all pages after
 * each change.
 */
package com.telnorix.perdateenhance.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;
import com.telnorix.perdateenhance.util.ImageLoaderHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 相册 viewPager适配器
 */
public class ImageViewPagerAdapter extends PagerAdapter {
    private Context context;
    private int startIndex;
    private List<String> imageUrls;
    private ImageView[] imageViews;

    /**
     * imageViews must hold at least as many views as the URL list has entries, since both are
     * indexed by the same position.
     */
    public ImageViewPagerAdapter(Context context, ImageView[] imageViews, List<String> imageUrls, int width, int startIndex) {
        this.context = context;
        this.imageViews = imageViews;

        this.imageUrls = new ArrayList<String>();
        this.imageUrls.addAll(imageUrls);
        this.startIndex = startIndex;
    }

    @Override
    public int getCount() {
        return imageUrls.size();
    }

    /**
     * 设置图片视图和uri集合，并通知视图进行更新
     */
    public void setData(ImageView[] imageViews, List<String> imageUrls) {
        this.imageViews = imageViews;
        this.imageUrls.clear();
        this.imageUrls.addAll(imageUrls);
        this.notifyDataSetChanged();
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        return arg0 == arg1;
    }

    @Override
    public int getItemPosition(Object object) {
        // Forces the pager to recreate its pages on notifyDataSetChanged, so new URLs reach views
        // that are already shown.
        return POSITION_NONE;
    }

    /**
     * Removes the page object itself, which is the ImageView returned by instantiateItem.
     */
    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView((ImageView) object);
    }

    /**
     * Adds the view at index 0, then loads its URL; a null or blank URL loads the bigpicdefault
     * resource URI instead, the same image used as the placeholder.
     */
    @Override
    public Object instantiateItem(View container, int position) {
        ((ViewPager) container).addView(imageViews[position], 0);

        // 加载图片
        Contants.imageLoader
                .defaultImage(R.drawable.bigpicdefault)
                .loadImage(
                        imageUrls.get(position) == null || imageUrls.get(position).trim().equals("") ? ImageLoaderHelper
                                .getResourceUri(context, R.drawable.bigpicdefault) : imageUrls.get(position),
                        imageViews[position], ImageView.ScaleType.CENTER_CROP, ImageView.ScaleType.CENTER_CROP);

        return imageViews[position];
    }
}
