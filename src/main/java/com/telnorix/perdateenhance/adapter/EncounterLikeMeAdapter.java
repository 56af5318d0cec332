/*
 * Binds a list of UserInfo rows into a ListView row layout showing avatar, online badge, name and
 * email, note and relative time, with a chat button and a more button. The more button opens
 * GiftActivity for its own row directly. A popup with gift and delete entries is built once, and
 * its listeners are set again on each getView call and choose the user through the position field.
 * removeLike posts the removal on a background thread and reports success to the Handler, which
 * also receives -3 when updateItems gets an empty list.
 */
package com.telnorix.perdateenhance.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class EncounterLikeMeAdapter extends BaseAdapter {
	/**
	 * Own list filled by copying in the constructor and updateItems; the caller's list is not
	 * kept.
	 */
	private List<UserInfo> items = new ArrayList<UserInfo>();
	private Context context;
	private Handler handler;
	private LayoutInflater inflater;

	private DisplayMetrics displayMetrics;
	private TextView giftView, deleteView;
	private View popupView;
	private PopupWindow popupWindow;
	/**
	 * Shared row index read at click time by the popup's gift and delete listeners.
	 */
	private int position;

	/**
	 * context must be an Activity, since it is cast to read the display metrics.
	 */
	public EncounterLikeMeAdapter(Context context, List<UserInfo> items,
			final Handler handler) {
		this.items.addAll(items);
		this.context = context;
		this.handler = handler;
		this.inflater = LayoutInflater.from(context);
		displayMetrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(displayMetrics);
		popupView = inflater.inflate(R.layout.encounter_more_popu, null);
		giftView = (TextView) popupView.findViewById(R.id.encounter_gift);
		deleteView = (TextView) popupView.findViewById(R.id.encounter_delete);
		popupWindow = new PopupWindow(popupView,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, false);
		// Background plus outside-touchable lets outside touches dismiss the popup.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
	}

	/**
	 * Replaces every row, redraws, then sends -3 to the handler when the new list is empty.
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
		// Null for every position; getView reads items directly.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final UserInfo item = items.get(position);
		LikeMeViewHolder holder;

		// reuse views
		if (convertView == null) {
			// The holder is made once per inflated view and kept in its tag for recycling.
			convertView = inflater.inflate(R.layout.encounter_likeme_item, null);
			holder = new LikeMeViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (LikeMeViewHolder) convertView.getTag();
		}
		// The avatar URL comes from getNickname; null or blank falls back to the male default when
		// getPhone is "1", else the female one.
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
		// getAge equal to "true" shows the online badge and hides the offline one; any other value
		// does the opposite.
		if ("true".equals(item.getAge())) {
			holder.onlineBadge.setVisibility(View.VISIBLE);
			holder.offlineBadge.setVisibility(View.INVISIBLE);
		} else {
			holder.offlineBadge.setVisibility(View.VISIBLE);
			holder.onlineBadge.setVisibility(View.INVISIBLE);
		}
		holder.messageText.setText(item.getName() + ", " + item.getEmail());
		holder.noteText.setText(item.getStatus());// 备注
		// getLevel must parse as a long, or NumberFormatException escapes getView.
		Long lastMessageTime = Long.parseLong(item.getLevel());
		holder.timeText.setText(TimeFormatUtils
				.formatRelativeDate(lastMessageTime));
		holder.chatButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Nothing happens while currentPageIndex equals loadStateFailed.
				if (Contants.currentPageIndex == Contants.loadStateFailed) {

					
			} else {
				
				// The chat peer is handed over only through static Contants fields; the intent has
				// no extras.
				Intent intent = new Intent(context, ChatActivity.class);
				Contants.peerName = item.getName();
				Contants.peerUserId = ""+item.getUserId();
				Contants.peerAvatarUrl = item.getNickname();
				
				context.startActivity(intent);
				}
			}
		});

		holder.moreButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Uses the position captured for this row, not the shared field, so each row's
				// more button opens gifts for its own user under the key "ID".
				Intent intent = new Intent(context, GiftActivity.class);
				intent.putExtra("ID", items.get(position)
						.getUserId());
				context.startActivity(intent);
			}
		});
		giftView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Reads the shared position field at click time.
				Intent intent = new Intent(context, GiftActivity.class);
				intent.putExtra("ID", items.get(EncounterLikeMeAdapter.this.position)
						.getUserId());
				context.startActivity(intent);
				popupWindow.dismiss();
			}
		});
		deleteView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// getUserId is sent as likeId and getToken as bindId; the popup closes right after
				// the request starts, without waiting for the reply.
				removeLike(items.get(EncounterLikeMeAdapter.this.position)
						.getUserId(),items.get(EncounterLikeMeAdapter.this.position).getToken());
				popupWindow.dismiss();
			}
		});

		return convertView;
	}

	
	/**
	 * Posts likeId and bindId, joined without URL encoding, to encounter/remove on a new thread;
	 * the full request is logged first under the tag "encounter".
	 */
	public void removeLike(final String likeId, final String bindId) {
		final String path = Contants.actionUrl + "encounter/remove?";
		final String requestData = "likeId=" + likeId +
				"&bindId=" +bindId ;
		Log.i("encounter", "path + requestData :"+path + requestData);
		Thread thread = new Thread() {
			public void run() {
				String str = HttpUtil.post(path, requestData);
				/* 更新数据到UI界面 */
				try {
					// Only status 1 sends what=1 with bindId as obj; other statuses and any
					// exception, including unparseable JSON, send nothing.
					JSONObject rb = new JSONObject(str);
					switch (rb.getInt("status")) {
					case 1:// 更新数据到UI界面
						Message msg = new Message();
						msg.what = 1;
						msg.obj=bindId;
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
	 * Caches one row's child views so recycled rows skip the lookups.
	 */
	public static class LikeMeViewHolder {
		public ImageView avatar;
		public ImageView onlineBadge;
		public ImageView offlineBadge;
		public TextView messageText;
		public TextView noteText;
		public TextView timeText;
		public ImageView moreButton;
		public ImageView chatButton;

		public LikeMeViewHolder(View root) {
			avatar = (ImageView) root.findViewById(R.id.likeme_head);
			onlineBadge = (ImageView) root
					.findViewById(R.id.likeme_head_isonline);
			offlineBadge = (ImageView) root
					.findViewById(R.id.likeme_head_isunonline);
			messageText = (TextView) root.findViewById(R.id.likeme_msg);
			noteText = (TextView) root.findViewById(R.id.likeme_note);
			timeText = (TextView) root.findViewById(R.id.likeme_time);
			chatButton = (ImageView) root.findViewById(R.id.likeme_im);
			moreButton = (ImageView) root.findViewById(R.id.likeme_more);
		}
	}
}
