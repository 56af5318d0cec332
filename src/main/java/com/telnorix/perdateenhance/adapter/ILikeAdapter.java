/*
 * Lists the users the current user has marked as liked. Each row has a gender-based avatar, an
 * online marker, the name and details, a note, a relative time, a chat icon and a "more" icon. One
 * popup, built in the constructor and shared by all rows, offers gift and delete actions. The more
 * icon records its row in selectedPosition before showing the popup, and the popup buttons act on
 * that recorded row. Deleting asks for confirmation, then removeFavorite posts to the server on a
 * worker thread and reports success to the Handler given at construction.
 */
package com.telnorix.perdateenhance.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;
import com.telnorix.perdateenhance.activity.ChatActivity;
import com.telnorix.perdateenhance.activity.GiftActivity;
import com.telnorix.perdateenhance.model.UserInfo;
import com.telnorix.perdateenhance.util.HttpUtil;
import com.telnorix.perdateenhance.util.TimeFormatUtils;
import com.telnorix.perdateenhance.widget.DialogWidgets.AlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ILikeAdapter extends BaseAdapter {
    private Context context;
    private List<UserInfo> items = new ArrayList<UserInfo>();
    private LayoutInflater inflater;
    private Handler handler;
    /**
     * Index of the row whose more icon last opened the popup. The gift and delete buttons read it,
     * so it must be set before the popup is shown.
     */
    private int selectedPosition;
    private PopupWindow popupWindow;
    private View popupView;
    private TextView giftButton;
    private TextView deleteButton;
    private DisplayMetrics displayMetrics;

    /**
     * The context must be an Activity, because its window manager supplies the screen size; any
     * other Context makes the cast throw ClassCastException.
     */
    public ILikeAdapter(Context context, List<UserInfo> items, Handler handler) {
        this.items.addAll(items);
        this.context = context;
        this.handler = handler;

        this.inflater = LayoutInflater.from(context);
        // Screen metrics are read once here and later decide whether the popup opens above or
        // below the more icon.
        this.displayMetrics = new DisplayMetrics();
        ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        this.popupView = this.inflater.inflate(R.layout.encounter_more_popu, null);
        this.giftButton = (TextView)popupView.findViewById(R.id.encounter_gift);
        this.deleteButton = (TextView)popupView.findViewById(R.id.encounter_delete);

        // The popup and its two buttons are created once and shared by every row, so a click
        // reuses them instead of inflating new views.
        this.popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        // Setting a background drawable together with outside touchability lets a tap outside the
        // popup dismiss it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
    }

    /**
     * The given list is copied into the adapter's own list, so the caller may keep changing its
     * list.
     */
    public void updateItems(List<UserInfo> items) {
        this.items.clear();
        this.items.addAll(items);

        this.notifyDataSetChanged();
        // When the new list is empty, the handler receives message -3, sent after the redraw
        // request.
        if(items.size() == 0) {
            handler.sendEmptyMessage(-3);
        }
    }
    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
    return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        ILikeViewHolder viewHolder;
        final UserInfo item = (UserInfo) items.get(position);
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.encounter_ilike_item,null);
            viewHolder = new ILikeViewHolder(convertView);
            convertView.setTag(viewHolder);
        }else {
            viewHolder = (ILikeViewHolder) convertView.getTag();
        }

        String headUrl = item.getNickname();
        // A phone value of exactly "1" picks the male placeholder and default avatar. Any other
        // value, including null, picks the female ones. In both cases a null or blank nickname,
        // which holds the avatar address, falls back to the default.
        if ("1".equals(item.getPhone())) {
            //加载头像；
            Contants.imageLoader.defaultImage(R.drawable.pageman).loadImage(headUrl == null || headUrl.trim().equals("") ? Contants.defaultMaleAvatarUri
                    : headUrl, viewHolder.headIcon, ScaleType.FIT_XY, ScaleType.FIT_XY);
        } else {
            //加载头像；
            Contants.imageLoader.defaultImage(R.drawable.pagewomen).loadImage(headUrl == null || headUrl.trim().equals("") ? Contants.defaultFemaleAvatarUri
                    : headUrl, viewHolder.headIcon, ScaleType.FIT_XY, ScaleType.FIT_XY);
        }
        // The user counts as online only when the age field is the string "true"; null or any
        // other text shows the offline marker.
        if ("true".equals(item.getAge())) {
            //加载在线
            viewHolder.onlineIcon.setVisibility(View.VISIBLE);
            viewHolder.offlineIcon.setVisibility(View.INVISIBLE);
        } else {
            //加载不在线；
            viewHolder.offlineIcon.setVisibility(View.VISIBLE);
            viewHolder.onlineIcon.setVisibility(View.INVISIBLE);
        }

        viewHolder.msgText.setText(item.getName() + ", " + item.getEmail());
        viewHolder.noteText.setText(item.getStatus());
        // The level field must hold a numeric timestamp string. A null or non-numeric value makes
        // parseLong throw, and the row fails to bind.
        Long time = Long.parseLong(item.getLevel());
        viewHolder.timeText.setText(TimeFormatUtils.formatRelativeDate(time));
        viewHolder.imIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Chat opens only when currentPageIndex differs from loadStateFailed. The peer's
                // name, id and avatar are put in static Contants fields before the activity
                // starts, not in intent extras.
                if(Contants.currentPageIndex != Contants.loadStateFailed) {
                    Intent i = new Intent(context, ChatActivity.class);
                    Contants.peerName = item.getName();
                    Contants.peerUserId = item.getUserId() + "";
                    Contants.peerAvatarUrl = item.getNickname();
                    context.startActivity(i);
                }
            }
        });
        viewHolder.moreIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping any more icon while the popup is open only closes the popup; a further
                // tap is needed to reopen it for a row.
                if(popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }else {
                    selectedPosition = position;

                    int width =  view.getWidth();
                    int height = view.getHeight();
                    int moreLocation[] = new int[2];
                    view.getLocationOnScreen(moreLocation);
                    Rect rect = new Rect(moreLocation[0], moreLocation[1], moreLocation[0] + width, moreLocation[1] + height);
                    int measuredHeight = view.getMeasuredHeight();
                    // The popup opens above when the space from the icon's top to the screen
                    // bottom is less than four icon heights. For example, on a 1920-pixel screen
                    // with the icon top at 1800 and a height of 40, 120 < 160, so it opens above.
                    // With the icon top at 1000 it drops below the icon.
                    if ((displayMetrics.heightPixels - moreLocation[1]) < measuredHeight * 4) {
                        popupWindow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.encounter_more_bg_up));
                        // The upward shift is the popup's measured height, so it ends at the
                        // icon's top edge.
                        popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                        popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, moreLocation[0], moreLocation[1] - popupView.getMeasuredHeight());
                    }else {
                        // Each direction sets its own background drawable before showing the
                        // popup.
                        popupWindow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.encounter_more_bg));
                        popupWindow.showAsDropDown(view);
                    }
                }
            }
        });
        // These listeners sit on the shared popup buttons and are set again on every bind. They
        // read selectedPosition at click time, not the position of the row being bound.
        giftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, GiftActivity.class);
                // The selected user's id goes to the gift screen under the "ID" extra.
                intent.putExtra("ID", items.get(selectedPosition).getUserId());
                context.startActivity(intent);
                popupWindow.dismiss();
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialogBuilder builder = new AlertDialogBuilder(context);
                builder.setTitle(R.string.dialog_note);
                builder.setMessage(R.string.delete_favorite);
                // Neither a back press nor an outside touch closes the dialog, so the user must
                // choose cancel or ok.
                builder.setCancelable(false);
                builder.setCanceledOnTouchOutside(false);
                builder.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int currentIndex) {
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int currentIndex) {
                        dialog.dismiss();
                        // selectedPosition is read when ok is tapped, after the popup has closed.
                        // The adapter does not remove the row here; that is left to whatever
                        // handles the success message.
                        removeFavorite(items.get(selectedPosition).getUserId(), items.get(selectedPosition).getBindId());
                    }
                });
                builder.create().show();
                // The popup closes as soon as the dialog appears, before the user makes a choice.
                popupWindow.dismiss();
            }
        });
        return convertView;
    }

    /**
     * Finds the eight views of a liked-user row once, when the row is inflated; the adapter keeps
     * the holder in the row's tag.
     */
    public static class ILikeViewHolder {
        public ImageView headIcon;
        public ImageView onlineIcon;
        public ImageView offlineIcon;
        public TextView msgText;
        public TextView noteText;
        public TextView timeText;
        public ImageView imIcon;
        public ImageView moreIcon;
        public ILikeViewHolder(View view) {
            this.headIcon = (ImageView) view.findViewById(R.id.ilike_head);
            this.onlineIcon = (ImageView)view.findViewById(R.id.ilike_head_isonline);
            this.offlineIcon = (ImageView)view.findViewById(R.id.ilike_head_isunonline);
            this.msgText = (TextView)view.findViewById(R.id.ilike_msg);
            this.noteText = (TextView)view.findViewById(R.id.ilike_note);
            this.timeText = (TextView)view.findViewById(R.id.ilike_time);
            this.imIcon = (ImageView)view.findViewById(R.id.ilike_im);
            this.moreIcon = (ImageView)view.findViewById(R.id.ilike_more);
        }
    }
    /**
     * Sends the token argument as favorId, plus bindId, as a form-style body to favor/remove on a
     * new thread, keeping the network call off the caller's thread. Only a response whose status
     * is 1 produces a message: what 1, with the bindId as obj, sent through the handler. Any other
     * status, an unparsable response or a missing status field sends nothing.
     */
    public void removeFavorite(String token, final String bindId) {
        final String path = Contants.actionUrl + "favor/remove?";
        final String requestData = "favorId=" + token + "&bindId=" + bindId;
        Log.i("ILikeAdapter", "path + requestData :" + path + requestData);
        new Thread() {
            @Override
            public void run() {
                String result = HttpUtil.post(path, requestData);
                try {
                    JSONObject item = new JSONObject(result);
                    int status = item.getInt("status");
                    switch (status) {
                        case 1:
                            Message message = new Message();
                            message.what = 1;
                            message.obj = bindId;
                            handler.sendMessage(message);
                            break;
                    }
                }catch (Exception e) {}
            }
        }.start();
    }
}
