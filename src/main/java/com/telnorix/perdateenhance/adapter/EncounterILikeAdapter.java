/*
 * Feeds a list of UserInfo rows into a ListView, drawing each row's avatar, online badge, text and
 * relative time, and wiring its chat and more buttons. All rows share one popup with gift and
 * delete entries. A more tap records its row in the position field, and the popup's listeners
 * later read that field to pick the user. Delete asks for confirmation, then removeLike posts to
 * the server on a background thread and reports success to the Handler given at construction. That
 * Handler also hears of an empty list from updateItems, and the adapter's list changes only
 * through updateItems.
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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

/**
 * @describe //约会拍板外层展示
 */
public class EncounterILikeAdapter extends BaseAdapter {
    /**
     * The adapter's own list: the constructor and updateItems copy elements into it, so later
     * changes to the caller's list are not seen until updateItems is called.
     */
    private List<UserInfo> items = new ArrayList<UserInfo>();
    private Context context;
    private Handler handler;
    private LayoutInflater inflater;

    /**
     * Filled once in the constructor with the screen size; the more-button handler compares the
     * button's top against heightPixels.
     */
    private DisplayMetrics displayMetrics;
    /**
     * One popup and its two entries serve every row; their click listeners are replaced on each
     * getView call.
     */
    private TextView giftView, deleteView;
    private View popupView;
    private PopupWindow popupWindow;
    /**
     * Row index of the more-button tap that last opened the popup; gift and delete read it because
     * the shared popup belongs to no row. Example: a tap on row 3 stores 3, and gift then sends
     * items.get(3).getUserId().
     */
    private int position;

    /**
     * Casts context to Activity to read display metrics, so a non-Activity context throws
     * ClassCastException here.
     */
    public EncounterILikeAdapter(Context context, List<UserInfo> items, final Handler handler) {
        this.items.addAll(items);
        this.context = context;
        this.handler = handler;
        this.inflater = LayoutInflater.from(context);
        displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Inflated once with no parent and reused for every row.
        popupView = inflater.inflate(R.layout.encounter_more_popu, null);
        giftView = (TextView) popupView.findViewById(R.id.encounter_gift);
        deleteView = (TextView) popupView.findViewById(R.id.encounter_delete);
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, false);
        // A background drawable together with outside-touchable lets a touch outside the popup
        // dismiss it, and setFocusable lets it take key focus so the back key closes it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
    }

    /**
     * Replaces all rows and redraws; an empty list also sends message -3 to the handler, after
     * notifyDataSetChanged.
     */
    public void updateItems(List<UserInfo> data) {
        items.clear();
        items.addAll(data);
        notifyDataSetChanged();
        if (0 == data.size()) {
            handler.sendEmptyMessage(-3);
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for every position; row data is read from items directly in getView and the
        // listeners.
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id, so ids shift when rows are added or removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final UserInfo item = items.get(position);
        ILikeViewHolder holder;

        // reuse views
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.encounter_ilike_item, null);
            // The holder caches the child views so recycled rows skip findViewById; it is stored
            // as the view's tag and read back in the else branch.
            holder = new ILikeViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ILikeViewHolder) convertView.getTag();
        }
        // getNickname supplies the avatar URL; a null or blank value falls back to a default URI
        // chosen by getPhone, male when it equals "1", female otherwise. The null check runs
        // first, so a null URL never reaches url.trim().
        String url = item.getNickname();
        Object imageUrl = url;
        if ("1".equals(item.getPhone())) {
            Contants.imageLoader.defaultImage(R.drawable.pageman).loadImage(
                    imageUrl == null || url.trim().equals("") ? Contants.defaultMaleAvatarUri : imageUrl,
                    holder.avatar, ImageView.ScaleType.FIT_XY, ImageView.ScaleType.FIT_XY);
        } else {
            Contants.imageLoader.defaultImage(R.drawable.pagewomen).loadImage(
                    imageUrl == null || url.trim().equals("") ? Contants.defaultFemaleAvatarUri : imageUrl,
                    holder.avatar, ImageView.ScaleType.FIT_XY, ImageView.ScaleType.FIT_XY);
        }
        // Exactly one badge shows: getAge equal to "true" shows the online one, anything else
        // including null shows the offline one; INVISIBLE keeps the hidden badge's space so the
        // layout does not shift.
        if ("true".equals(item.getAge())) {
            holder.onlineBadge.setVisibility(View.VISIBLE);
            holder.offlineBadge.setVisibility(View.INVISIBLE);
        } else {
            holder.offlineBadge.setVisibility(View.VISIBLE);
            holder.onlineBadge.setVisibility(View.INVISIBLE);
        }
        // A null name or email prints as the text "null" through string concatenation.
        holder.messageText.setText(item.getName() + ", " + item.getEmail());
        holder.noteText.setText(item.getStatus());// 备注
        // getLevel must parse as a long; null or non-numeric text throws NumberFormatException out
        // of getView.
        Long lastMessageTime = Long.parseLong(item.getLevel());
        holder.timeText.setText(TimeFormatUtils.formatRelativeDate(lastMessageTime));
        holder.chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While currentPageIndex equals loadStateFailed the tap does nothing.
                if (Contants.currentPageIndex == Contants.loadStateFailed) {
                } else {

                    // The intent carries no extras; the peer's name, id and avatar travel only
                    // through the static Contants fields set before startActivity.
                    Intent intent = new Intent(context, ChatActivity.class);
                    Contants.peerName = item.getName();
                    Contants.peerUserId = "" + item.getUserId();
                    Contants.peerAvatarUrl = item.getNickname();

                    context.startActivity(intent);
                }
            }
        });

        holder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second tap while the popup is open only closes it; the position field changes
                // only on the tap that opens it.
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                } else {
                    EncounterILikeAdapter.this.position = position;
                    int locations[] = new int[2];
                    // Screen coordinates match the space showAtLocation uses with NO_GRAVITY
                    // below.
                    v.getLocationOnScreen(locations);

                    Rect anchorRect = new Rect(locations[0], locations[1], locations[0] + v.getWidth(), locations[1]
                            + v.getHeight());
                    // If less than four button heights remain below the button's top, the popup
                    // opens above it with the upward background, its bottom at the button's top.
                    // Example: heightPixels 1920, top 1700 and height 60 leave 220 < 240.
                    int popuHeight = v.getMeasuredHeight();
                    if ((displayMetrics.heightPixels - locations[1]) < popuHeight * 4) {// 靠近屏幕底部时弹出框向上显示
                        popupWindow.setBackgroundDrawable(context.getResources().getDrawable(
                                R.drawable.encounter_more_bg_up));
                        // Measuring with UNSPECIFIED gives the popup content its natural height
                        // before it is shown, so getMeasuredHeight is valid for the offset that
                        // puts the popup's bottom at the button's top.
                        popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                        popupWindow.showAtLocation(v, Gravity.NO_GRAVITY, locations[0], locations[1]
                                - popupView.getMeasuredHeight());
                    } else {
                        popupWindow.setBackgroundDrawable(context.getResources().getDrawable(
                                R.drawable.encounter_more_bg));
                        // Otherwise the popup hangs below the button with the downward background.
                        popupWindow.showAsDropDown(v);
                    }
                }
            }
        });
        // These listeners sit on the shared popup views and read the position field rather than
        // this call's row, so the row chosen by the last more tap is used.
        giftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //跳转到送礼页面
                Intent intent = new Intent(context, GiftActivity.class);
                // Passes the user id under the key "ID", then closes the popup after starting the
                // activity.
                intent.putExtra("ID", items.get(EncounterILikeAdapter.this.position).getUserId());
                context.startActivity(intent);
                popupWindow.dismiss();
            }
        });

        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back and outside touches cannot close the confirmation; only its two buttons do.
                AlertDialogBuilder builder = new AlertDialogBuilder(context);
                builder.setTitle(R.string.dialog_note);
                builder.setMessage(R.string.clean_like);
                builder.setCancelable(false);
                builder.setCanceledOnTouchOutside(false);
                builder.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Reads position when OK is pressed, not when the dialog opened; getUserId
                        // goes in as likeId and getToken as bindId.
                        removeLike(items.get(EncounterILikeAdapter.this.position).getUserId(),
                                 items.get(EncounterILikeAdapter.this.position).getToken());
                    }
                });
                builder.create().show();
                // The popup closes as soon as the dialog shows.
                popupWindow.dismiss();
            }
        });
        return convertView;
    }

    /**
     * Sends likeId and bindId as a form body to encounter/remove on a new thread so the network
     * call stays off the calling thread; neither value is URL-encoded.
     */
    public void removeLike(final String likeId, final String bindId) {
        final String path = Contants.actionUrl + "encounter/remove?";
        final String requestData = "likeId=" + likeId +
                "&bindId=" +bindId ;
        Thread thread = new Thread() {
            public void run() {
                String str = HttpUtil.post(path, requestData);
                /* 更新数据到UI界面 */
                try {
                    // Only status 1 sends message what=1 with bindId as obj to the handler;
                    // another status, a reply that is not JSON, or a missing status sends nothing,
                    // since the catch swallows every exception.
                    JSONObject rb = new JSONObject(str);
                    switch (rb.getInt("status")) {
                        case 1:// 更新数据到UI界面
                            Message msg = new Message();
                            msg.what = 1;
                            msg.obj = bindId;
                            handler.sendMessage(msg);
                            break;
                    }
                } catch (Exception e) {
                }
            }
        };
        thread.start();
    }

    /**
     * Child views of one row, looked up once per inflated row and reused while the view is
     * recycled.
     */
    public static class ILikeViewHolder {
        public ImageView avatar;
        public ImageView onlineBadge;
        public ImageView offlineBadge;
        public TextView messageText;
        public TextView noteText;
        public TextView timeText;
        public ImageView chatButton;
        public ImageView moreButton;

        public ILikeViewHolder(View root) {
            avatar = (ImageView) root.findViewById(R.id.ilike_head);
            onlineBadge = (ImageView) root.findViewById(R.id.ilike_head_isonline);
            offlineBadge = (ImageView) root.findViewById(R.id.ilike_head_isunonline);
            messageText = (TextView) root.findViewById(R.id.ilike_msg);
            noteText = (TextView) root.findViewById(R.id.ilike_note);
            timeText = (TextView) root.findViewById(R.id.ilike_time);
            chatButton = (ImageView) root.findViewById(R.id.ilike_im);
            moreButton = (ImageView) root.findViewById(R.id.ilike_more);
        }
    }
}
