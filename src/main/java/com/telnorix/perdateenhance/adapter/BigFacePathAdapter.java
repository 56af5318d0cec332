/*
 * Shows face images loaded from file paths, one row per path, using the same item_big_face layout
 * as the resource-based face adapter. Each row view is inflated once and reused through a
 * ViewHolder kept in its tag. The bitmap is read from disk each time a row is bound.
 */
package com.telnorix.perdateenhance.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.telnorix.perdateenhance.R;

import java.util.List;

/**
 * 表情适配器
 */
public class BigFacePathAdapter extends BaseAdapter {
    /**
     * 表情视图数目
     */
    private int count = 0;

    /**
     * 数据集
     */
    private List<String> paths;

    /**
     * 得到一个LayoutInfalter对象用来导入布局
     */
    private LayoutInflater inflater;

    /**
     * 构造方法
     * 
     * @param context
     * @param paths
     */
    public BigFacePathAdapter(Context context, List<String> paths) {
        inflater = LayoutInflater.from(context);
        this.paths = paths;
        // The count is taken once, so the path list must keep its size after construction.
        count = paths.size();

    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object getItem(int position) {
        return paths.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_big_face, null);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.image = (ImageView) convertView.findViewById(R.id.im_big_face);
        // Decodes the file synchronously on each call. A missing or undecodable file gives null,
        // and the ImageView is then left empty.
        Bitmap bitmap= BitmapFactory.decodeFile(paths.get(position));
        // Clearing first matters for recycled rows: without it, a failed decode would leave the
        // previous row's picture showing.
        holder.image.setImageDrawable(null);
        if (bitmap != null) {
            holder.image.setImageBitmap(bitmap);
        } 
       
        return convertView;
    }

    class ViewHolder {
        public ImageView image;
    }
}
