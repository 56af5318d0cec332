/*
 * Shows the most recent chat messages as list rows, each a Photo whose width picks a left or right
 * bubble layout, whose caption is the text and whose url holds a numeric time string. The
 * constructor and updateMessages both copy the given list and keep only its last currentPage * 20
 * entries, so a larger currentPage reveals older messages. getView then binds each row, and every
 * row's avatar comes from the shared Contants.peerAvatarUrl.
 */
package com.telnorix.perdateenhance.adapter;

import static android.widget.ImageView.ScaleType.FIT_XY;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;
import com.telnorix.perdateenhance.model.Photo;
import com.telnorix.perdateenhance.util.TimeFormatUtils;

import java.util.ArrayList;
import java.util.List;

public class ChatMessageAdapter extends BaseAdapter {

	private Context context;

	private List<Photo> messages;
	private int count;

	public ChatMessageAdapter(Context context, List<Photo> messages, int currentPage, Handler mHandler) {
		// Copying into a new ArrayList keeps later changes to the caller's list out of this
		// adapter. With 45 messages and currentPage 2, 40 is below 45, so the sublist runs from
		// index 5 to 45 and keeps the newest 40. With currentPage 3, 60 is not below 45 and all 45
		// are kept.
		List<Photo> tmpMessages = new ArrayList<Photo>(messages);
		if(messages.size() > currentPage * 20) {
			this.messages = tmpMessages.subList(tmpMessages.size() - currentPage * 20, tmpMessages.size());
		} else {
			this.messages = tmpMessages;
		}
		// getCount reads this cached count rather than the list, so it must be reset whenever
		// messages is reassigned.
		this.count = this.messages.size();
		this.context = context;
	}
	
	public void updateMessages(List<Photo> messages, int currentPage, Handler mHandler2) {
		List<Photo> tmpMessages = new ArrayList<Photo>(messages);
		if(messages.size() > currentPage * 20) {
			this.messages = tmpMessages.subList(tmpMessages.size() - currentPage * 20, tmpMessages.size());
		} else {
			this.messages = tmpMessages;
		}
		count = this.messages.size();
		// Notifying makes the ListView call getCount and getView again with the newly trimmed
		// list.
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the Photo at that position.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ChatMessageViewHolder holder = null;
		// 获取item的类型
		int itemViewType = messages.get(position).getWidth();

		if (convertView != null&& convertView.getTag(2130837869 + position)!=null) {
			holder = (ChatMessageViewHolder) convertView.getTag(2130837869 + position);
		} else {
			// 以下所用到的id，在chatitem中都已经配好
			holder = new ChatMessageViewHolder();
			// Width 1 selects the left bubble layout and width 0 the right one.
			if (itemViewType == 1) {
				convertView = View.inflate(context, R.layout.chat_item_left,
						null);

			} else if (itemViewType == 0) {
				convertView = View.inflate(context, R.layout.chat_item_right,
						null);
			}
			// holder中包括本地发送的聊天信息、需要展示的时间、以及本地的头像
			holder.time = (TextView) convertView.findViewById(R.id.datetime);
			holder.content = (TextView) convertView
					.findViewById(R.id.right_context);
			holder.avatar = (ImageView) convertView.findViewById(R.id.icon);
			convertView.setTag(2130837869 + position);

		}
		
		// When a message's url equals its thumbnail, the row's tv_send_again view is made visible.
		if (messages.get(position).getUrl().equals(messages.get(position).getThumbnail())) {
        		convertView.findViewById(R.id.tv_send_again).setVisibility(View.VISIBLE);
        	
        }

		holder.content.setText(messages.get(position).getCaption());

		String time = messages.get(position).getUrl();
		// parseLong throws NumberFormatException unless url is a plain integer string, so every
		// Photo shown here must carry a numeric time in url.
		Long date = Long.parseLong(time);
		String formatted = TimeFormatUtils.formatRelativeTime(date);
		holder.time.setText(formatted);
		holder.time.setVisibility(View.VISIBLE);

		// The avatar comes from Contants.peerAvatarUrl, which ContactAdapter sets before opening the
		// chat. When it is null nothing is loaded; when it is blank the default male URI is used.
		final String avatar = Contants.peerAvatarUrl;
			if (avatar != null) {
				Contants.imageLoader.defaultImage(R.drawable.pageman).loadImage(
						avatar == null || avatar.trim().equals("") ? Contants.defaultMaleAvatarUri : avatar, holder.avatar, FIT_XY, FIT_XY);
		}



		return convertView;
	}

	static class ChatMessageViewHolder {
		TextView time;
		TextView content;
		ImageView avatar;
		ProgressBar progress;
	}

}
