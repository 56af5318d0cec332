/*
 * Lists visitor users as rows showing an avatar, an online marker, text and a relative time. Each
 * row has a chat button and a more button that opens one shared popup with gift and delete
 * actions. The more button records the tapped row in selectedPosition, and both popup actions read
 * that row back. Delete asks for confirmation, then posts to the server on a new thread and
 * reports success to the caller's Handler as what 1 with the bindId; setItems sends -3 when given
 * an empty list.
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
import com.telnorix.perdateenhance.widget.DialogWidgets;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class EncounterAdapter extends BaseAdapter {
    private LayoutInflater inflater;// 得到一个LayoutInfalter对象用来导入布局
    private List<UserInfo> items;// 将要显示的数据
    private Context context;
    private DisplayMetrics metrics;

    private Handler handler;
    private TextView giftView;
    private TextView deleteView;
    private PopupWindow popupWindow;
    private View popupView;
    /**
     * Index of the row whose more button last opened the popup; the gift and delete actions read
     * items at this index.
     */
    private int selectedPosition;

    public EncounterAdapter(Context context, List<UserInfo> items, Handler handler) {
        // The caller's list is copied, so later changes to it only show after setItems is called.
        this.items = new ArrayList<UserInfo>();
        this.items.addAll(items);
        this.context = context;
        this.handler = handler;
        inflater = LayoutInflater.from(context);
        metrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        popupView = inflater.inflate(R.layout.encounter_more_popu, null);
        giftView = (TextView) popupView.findViewById(R.id.encounter_gift);
        deleteView = (TextView) popupView.findViewById(R.id.encounter_delete);
        // One popup instance serves every row; it is built once here rather than per row.
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        // A background drawable together with outside-touchable lets a touch outside the popup
        // dismiss it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
    }

    public void setItems(List<UserInfo> items) {
        this.items.clear();
        this.items.addAll(items);
        // The list is notified before the empty check, so the view is already cleared when the
        // handler receives -3.
        this.notifyDataSetChanged();
        if (items.size() == 0) {
            handler.sendEmptyMessage(-3);
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final UserInfo user = (UserInfo) items.get(position);
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.encounter_ilike_item, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // 加载图片
        String imgUrl = user.getNickname();
        // 加载图片
        if ("1".equals(user.getPhone())) {
            // The nickname field holds the avatar URL here. A null or blank value falls back to
            // the default male avatar when phone is "1" and to the female one otherwise, and the
            // matching drawable shows while loading.
            Contants.imageLoader.defaultImage(R.drawable.pageman).loadImage(imgUrl == null || imgUrl.trim().equals("") ? Contants.defaultMaleAvatarUri : imgUrl,
                    holder.headView, ImageView.ScaleType.FIT_XY, ImageView.ScaleType.FIT_XY);
        } else {
            Contants.imageLoader.defaultImage(R.drawable.pagewomen).loadImage(imgUrl == null || imgUrl.trim().equals("") ? Contants.defaultFemaleAvatarUri : imgUrl,
                    holder.headView, ImageView.ScaleType.FIT_XY, ImageView.ScaleType.FIT_XY);
        }
        // 是否在线
        if ("true".equals(user.getAge())) {
            // 在线
            holder.onlineIcon.setVisibility(View.VISIBLE);
            // Only the online icon shows when the age field equals the string "true"; INVISIBLE
            // rather than GONE keeps both icons' space in the layout.
            holder.offlineIcon.setVisibility(View.INVISIBLE);
        } else {
            // 不在线
            holder.offlineIcon.setVisibility(View.VISIBLE);
            holder.onlineIcon.setVisibility(View.INVISIBLE);
        }

        holder.messageView.setText(user.getName() + ", " + user.getEmail());
        // 说明
        holder.noteView.setText(user.getStatus());

        // 时间
        Long time = Long.parseLong(user.getLevel());
        // The level field is parsed as a long timestamp, so a non-numeric value makes
        // Long.parseLong throw NumberFormatException while the row is bound.
        holder.timeView.setText(TimeFormatUtils.formatRelativeDate(time));
        // Listeners are set again on every bind, so a recycled row acts on the user it now shows,
        // captured as the final user and position.
        holder.imView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Chat opens only while Contants.currentPageIndex differs from
                // Contants.loadStateFailed. The peer's name, id and avatar URL are handed over
                // through shared Contants fields rather than Intent extras.
                if (Contants.currentPageIndex != Contants.loadStateFailed) {
                    // 创建意图(开启聊天界面)
                    Intent intent = new Intent(context, ChatActivity.class);
                    // 将用户信息存入全局变量
                    Contants.peerName = user.getName();
                    Contants.peerUserId = user.getUserId() + "";
                    Contants.peerAvatarUrl = user.getNickname();
                    // 打开聊天界面
                    context.startActivity(intent);
                }
            }
        });
        holder.moreView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping more while the popup is open only closes it, whichever row opened it.
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                } else {
                    // The row is recorded before the popup is shown, so gift and delete act on it.
                    selectedPosition = position;
                    int[] location = new int[2];
                    v.getLocationOnScreen(location);
                    Rect anchorRect =
                            new Rect(location[0], location[1], location[0]
                                    + v.getWidth(), location[1] + v.getHeight());
                    // This holds the tapped button's measured height, not a screen height.
                    final int screenHeight = v.getMeasuredHeight();
                    int heightDip = metrics.heightPixels - location[1];
                    // Opens upward when the space from the anchor's top to the screen bottom is
                    // under four anchor heights. Example: on a 1920 px screen, an anchor at y 1700
                    // with height 80 gives 220 < 320, so the popup goes above.
                    if (heightDip < screenHeight * 4) {// 上弹出
                        popupWindow.setBackgroundDrawable(context.getResources()
                                .getDrawable(R.drawable.encounter_more_bg_up));
                        // Measuring with UNSPECIFIED gives the popup's natural height, so its
                        // bottom edge lands on the anchor's top y.
                        popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                        popupWindow.showAtLocation(v, Gravity.NO_GRAVITY, location[0],
                         location[1] - popupView.getMeasuredHeight());
                    } else {// 下弹出
                        popupWindow
                                .setBackgroundDrawable(context.getResources()
                                        .getDrawable(R.drawable.encounter_more_bg));
                        // Otherwise the popup drops below the anchor with the downward background.
                        popupWindow.showAsDropDown(v);
                    }
                }
            }
        });
        // giftView and deleteView belong to the single popup, so each bind replaces their
        // listeners; the result is the same because they read selectedPosition rather than
        // position.
        giftView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, GiftActivity.class);
                // The selected row's user id is passed as the ID extra.
                intent.putExtra("ID", items.get(selectedPosition).getUserId());
                context.startActivity(intent);
                popupWindow.dismiss();
            }
        });
        deleteView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DialogWidgets.AlertDialogBuilder builder = new DialogWidgets.AlertDialogBuilder(context);
                builder.setTitle(R.string.dialog_note);
                builder.setMessage(R.string.delete_visiter);
                builder.setCancelable(false);
                builder.setCanceledOnTouchOutside(false);
                builder.setNegativeButton(R.string.alert_dialog_cancel, new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }

                });
                builder.setPositiveButton(R.string.alert_dialog_ok, new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Uses the row recorded when the popup opened, sending the user's token as
                        // bindId and the user id as visitorId.
                        removeVisitor(items.get(selectedPosition).getToken(), items.get(selectedPosition).getUserId());
                    }

                });
                builder.create().show();
                // The popup closes right after the dialog is shown; the dialog's OK button still
                // reads selectedPosition.
                popupWindow.dismiss();
            }
        });
        return convertView;
    }

    /**
     * Runs the request on a new thread and reports only success: status 1 sends message what 1
     * with the bindId. Any other status, or any exception while parsing, sends nothing.
     */
    public void removeVisitor(final String bindId, final String visitorId) {
        final String url = Contants.actionUrl + "visitor/remove?";
        // The two values are inserted into the form-style body as given and posted to the
        // visitor/remove path under Contants.actionUrl.
        final String params = "bindId=" + bindId + "&visitorId=" + visitorId;
        new Thread() {
            @Override
            public void run() {
                String resultDatas = HttpUtil.post(url, params);
                try {
                    JSONObject jsonObject = new JSONObject(resultDatas);
                    int status = jsonObject.getInt("status");
                    switch (status) {
                        // success
                    case 1:
                        Message msg = new Message();
                        msg.what = 1;
                        msg.obj = bindId;
                        // The message goes to the handler passed in by the caller and is handled
                        // on that handler's thread, where the caller can update the list.
                        handler.sendMessage(msg);
                        break;
                    default:
                        break;
                    }
                } catch (Exception e) {

                }
            }
        }.start();
    }

    /**
     * Caches the eight child views of an encounter_ilike_item row so rebinding skips those
     * lookups.
     */
    public static class ViewHolder {
        public ImageView headView;
        public ImageView onlineIcon;
        public ImageView offlineIcon;
        public TextView messageView;
        public TextView noteView;
        public TextView timeView;
        public ImageView imView;
        public ImageView moreView;

        public ViewHolder(View view) {

            headView = (ImageView) view.findViewById(R.id.ilike_head);
            onlineIcon = (ImageView) view.findViewById(R.id.ilike_head_isonline);
            offlineIcon = (ImageView) view.findViewById(R.id.ilike_head_isunonline);
            messageView = (TextView) view.findViewById(R.id.ilike_msg);
            noteView = (TextView) view.findViewById(R.id.ilike_note);
            timeView = (TextView) view.findViewById(R.id.ilike_time);
            imView = (ImageView) view.findViewById(R.id.ilike_im);
            moreView = (ImageView) view.findViewById(R.id.ilike_more);

        }
    }
}
