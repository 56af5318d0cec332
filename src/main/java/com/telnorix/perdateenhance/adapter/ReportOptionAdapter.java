/*
 * Shows an array of labels as a single-choice list where only the row at selectedIndex shows its
 * check icon.
 */
package com.telnorix.perdateenhance.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnorix.perdateenhance.R;

public class ReportOptionAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private String[] labels;
    /**
     * -1 matches no row, so nothing is checked until setSelectedIndex is called.
     */
    private int selectedIndex = -1;
    public ReportOptionAdapter(Context context, String[] labels) {
        inflater = LayoutInflater.from(context);
        this.labels = labels;
    }

    /**
     * Only stores the index; the caller must call notifyDataSetChanged before the check icons
     * change.
     */
    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    @Override
    public int getCount() {
        return labels.length;
    }

    @Override
    public Object getItem(int i) {
        // Returns null; a row's text is labels[i] for its position.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ReportOptionViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.activity_jubao_item, null);
            // 创建一个ViewHolder对象
            holder = new ReportOptionViewHolder(convertView);
            // 设置view里面的tag是
            convertView.setTag(holder);
        } else {
            holder = (ReportOptionViewHolder) convertView.getTag();
        }
        holder.label.setText(labels[i]);
        // Each bind sets the icon both ways, so a recycled row never keeps a check from its
        // previous position.
        if(selectedIndex == i) {
            holder.checkIcon.setVisibility(View.VISIBLE);
        } else {
            holder.checkIcon.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }


    public static class ReportOptionViewHolder {
        public TextView label;
        public ImageView checkIcon;
        public ReportOptionViewHolder(View view) {
            label = (TextView) view.findViewById(R.id.item_text);
            checkIcon = (ImageView) view.findViewById(R.id.is_select);
        }
    }

}
