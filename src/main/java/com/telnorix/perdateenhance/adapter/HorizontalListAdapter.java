/*
 * Backs a horizontal strip of users, each item showing a photo and a name. Unlike a copying
 * adapter, it keeps a reference to the caller's list, so outside changes to that list appear on
 * the next redraw. updateItems swaps in a new list reference and asks for a redraw. getView
 * recycles items through a holder in the view tag and marks only the item at selectedPosition as
 * selected.
 */
package com.telnorix.perdateenhance.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;
import com.telnorix.perdateenhance.model.UserInfo;

import java.util.List;

public class HorizontalListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private Context context;
    private List<UserInfo> items ;
    /**
     * -1 matches no item because positions start at 0, so at first nothing is drawn as selected.
     */
    private int selectedPosition = -1;

    public HorizontalListAdapter(Context context, List<UserInfo> items) {
        this.context = context;
        // The list is stored as given, not copied, so the caller and the adapter share it.
        this.items = items;
        this.inflater = LayoutInflater.from(context);

    }
    public void updateItems(List<UserInfo> items) {
        this.items = items;
        this.notifyDataSetChanged();
    }
    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HorizontalViewHolder holder;
        if (convertView == null) {

            holder = new HorizontalViewHolder();
            convertView = inflater.inflate(R.layout.horizontal_list_item, null);
            holder.photoIcon = (ImageView)convertView.findViewById(R.id.wallphoto);
            holder.nameText = (TextView)convertView.findViewById(R.id.wallname);
            convertView.setTag(holder);

        } else {
            holder = (HorizontalViewHolder) convertView.getTag();

        }
        // Selection is set on every bind, both on and off, because a recycled view may still be
        // marked selected from its earlier position.
        if(position == selectedPosition) {
            convertView.setSelected(true);
        } else {
            convertView.setSelected(false);
        }
        holder.nameText.setText(items.get(position).getName());
        // The nickname field carries the photo address, and a null or blank value uses the shared
        // default male avatar.
        String headUrl = items.get(position).getNickname();

        Contants.imageLoader.defaultImage(R.drawable.pageman)
                .loadImage(headUrl == null || headUrl.trim().equals("") ? Contants.defaultMaleAvatarUri
                                : headUrl, holder.photoIcon, ScaleType.FIT_XY,
                        ScaleType.FIT_XY);

        return convertView;
    }



    private static class HorizontalViewHolder {
        private ImageView photoIcon;
        private TextView nameText;
    }
}
