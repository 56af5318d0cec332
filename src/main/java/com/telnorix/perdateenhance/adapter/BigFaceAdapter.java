/*
 * Shows face images whose drawable resource ids come from ItemInfo.getPosition(). The list size is
 * read once in the constructor. Each row view is inflated from item_big_face and reused through a
 * ViewHolder stored as the view's tag.
 */
package com.telnorix.perdateenhance.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.telnorix.perdateenhance.R;
import com.telnorix.perdateenhance.util.ItemInfo;

import java.util.List;

/**
 * 表情适配器
 */
public class BigFaceAdapter extends BaseAdapter {
    /**
     * 表情视图数目
     */
    private int count = 0;

    /**
     * 数据集
     */
    private List<ItemInfo> faces;

    /**
     * 得到一个LayoutInfalter对象用来导入布局
     */
    private LayoutInflater inflater;

    /**
     * 构造方法
     * 
     * @param context
     * @param faces
     */
    public BigFaceAdapter(Context context, List<ItemInfo> faces) {
        inflater = LayoutInflater.from(context);
        this.faces = faces;
        // The size is cached here, so the list passed in must keep its size afterwards; getCount
        // keeps reporting the size seen at construction.
        count = faces.size();

    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object getItem(int position) {
        return faces.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemInfo item = faces.get(position);
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_big_face, null);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The image view is looked up again on every call, so the holder is refreshed even on
        // reused rows.
        holder.image = (ImageView) convertView.findViewById(R.id.im_big_face);
        if (item != null) {
            // getPosition() is used as a drawable resource id, not as a list index.
            holder.image.setImageResource(item.getPosition());
        } else {
            // A null entry gives a blank cell: both the background and the image are cleared, so a
            // recycled row shows nothing from its previous use.
            convertView.setBackgroundDrawable(null);
            holder.image.setImageDrawable(null);
        }

        return convertView;
    }

    class ViewHolder {
        public ImageView image;
    }
}
