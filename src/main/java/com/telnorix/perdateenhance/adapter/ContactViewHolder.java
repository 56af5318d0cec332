/*
 * Caches the eight child views of one contact row, so code that fills the row reads fields instead
 * of searching the view tree on every bind.
 */
package com.telnorix.perdateenhance.adapter;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnorix.perdateenhance.R;

class ContactViewHolder {
    public TextView nameText;
    public TextView timeText;
    public TextView msgText;
    public ImageView iconView;
    public TextView newMsgText;
    public Button deleteButton;
    public ImageView onlineIcon;
    public ImageView offlineIcon;

    /**
     * All lookups happen once, in a single pass over the given row. The row must come from a
     * layout that has every one of these ids. A missing id leaves its field null, and the failure
     * only shows later, when that field is used.
     */
    public ContactViewHolder(View item) {
        nameText = (TextView)item.findViewById(R.id.tv_im_contant_name);
        timeText = (TextView)item.findViewById(R.id.tv_im_contant_time);
        msgText = (TextView)item.findViewById(R.id.tv_im_contant_msg);
        iconView = (ImageView)item.findViewById(R.id.iv_im_contants_icon);
        newMsgText = (TextView)item.findViewById(R.id.tv_im_contant_new_msg);
        deleteButton = (Button)item.findViewById(R.id.btn_im_contant_delete);
        onlineIcon = (ImageView)item.findViewById(R.id.iv_list_head_isonline);
        offlineIcon = (ImageView)item.findViewById(R.id.iv_list_head_isunonline);
    }
}
