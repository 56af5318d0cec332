/*
 * Lists chat contacts with name, last message time and text, unread badge, online state and
 * avatar, and lets the user open a profile, open a chat or delete a contact. Each row prefers the
 * last message time and content stored by ChatDao over the values in the Contact2 itself.
 * Deletion, from the confirm dialog or from the delete button a horizontal swipe reveals, goes
 * through removeContact. A background thread sends over the shared ChatService websocket, then a
 * message to the handler drops the row and clears the contact's stored data. Opening a chat or
 * profile passes the peer through static fields in Contants.
 */
package com.telnorix.perdateenhance.adapter;

import static android.widget.ImageView.ScaleType.FIT_XY;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;
import com.telnorix.perdateenhance.activity.ChatActivity;
import com.telnorix.perdateenhance.activity.OtherPageActivity;
import com.telnorix.perdateenhance.database.ChatDao;
import com.telnorix.perdateenhance.model.Contact2;
import com.telnorix.perdateenhance.util.ChatService;
import com.telnorix.perdateenhance.util.CommonUtils;
import com.telnorix.perdateenhance.util.TimeFormatUtils;
import com.telnorix.perdateenhance.widget.DialogWidgets;

import java.util.ArrayList;
import java.util.List;

import de.tavendo.autobahn.WebSocketConnection;

public class ContactAdapter extends BaseAdapter {

	private List<Contact2> items = new ArrayList<Contact2>();
	private Context context;
	/**
	 * Taken from ChatService.client at construction; removeContact sends through it.
	 */
	WebSocketConnection chatSocket;
	/**
	 * Touch positions shared by all rows: downX is set on ACTION_DOWN and compared with upX on
	 * ACTION_UP to detect a swipe.
	 */
	private float downX;
	private float upX;
	/**
	 * The one delete button a swipe has revealed, kept so a later touch or delete click can hide
	 * it.
	 */
	private Button swipedButton;


	/**
	 * Created without a Looper argument, so it runs on the thread that builds the adapter;
	 * removeContact's worker thread hands list and database changes to it.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {

			switch (msg.what) {
			case 0:
				Toast.makeText(context, R.string.photoerror, Toast.LENGTH_SHORT)
				.show();
				break;
			// what 1 carries the removed contact's address in obj. If no item matches,
			// remove(null) leaves the list unchanged, but the stored messages and user record for
			// that address are still deleted.
			case 1:
				String address = (String) msg.obj;
				Contact2 tc = null;
				for(Contact2 cc:items){
					if(cc.getAddress().equals(address)){
						tc = cc;
						break;
					}
				}
				items.remove(tc);
				notifyDataSetChanged();
				ChatDao chatDao= new ChatDao(Contants.appContext);
				// 清空对应的聊天消息信息
				chatDao.deleteMessagesWithUser(address);
				chatDao.deleteUserById(address);

				break;
			default:
				break;
			}
		}

	};
	public ContactAdapter(List<Contact2> items,ListView listView, Context context) {
		// Entries are copied into the adapter's own list so updateItems can clear and refill it
		// without touching the caller's list.
		this.items.addAll(items);

		this.context = context;

		chatSocket = ChatService.client;
	}

	/** 更新数据 **/
	public void updateItems(List<Contact2> items) {
		this.items.clear();
		this.items.addAll(items);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		// 初始化holder
		ContactViewHolder holder= null;
		// 已经出现过
		if (view != null) {
			holder = (ContactViewHolder) view.getTag();
		} else {
			// 使用inflate去创建解析一个View
			view = View.inflate(context, R.layout.im_contants_adapter, null);
			// 创建一个ViewHolder对象
			holder = new ContactViewHolder(view);
			// 设置view里面的tag是
			view.setTag(holder);

		}
		holder.nameText.setText(items.get(position).getName());
		// 在数据库中获取对应的聊天记录并显示
		ChatDao dao = new ChatDao(Contants.appContext);
		String address = items.get(position).getAddress();
		String time = dao.getLastMessageTime(address);
		// Fallback order: the database's last message time, then the contact's own time, then an
		// empty string, which leaves the time text blank instead of parsing.
		if (CommonUtils.isBlankOrNull(time)) {
			time = items.get(position).getTime();
			if (CommonUtils.isBlankOrNull(time)) {
				time = "";
			}
		}

		if (time.length() > 0) {
			// A non-empty time must be a plain integer string, or parseLong throws.
			Long date = Long.parseLong(time);
			holder.timeText.setText(TimeFormatUtils.formatRelativeTime(date));
		} else {
			holder.timeText.setText("");
		}

		// Content follows the same database-first fallback as the time.
		String content = dao.getLastMessageContent(address);
		if (CommonUtils.isBlankOrNull(content)) {
			content = items.get(position).getLastMessage();
			if (CommonUtils.isBlankOrNull(content)) {
				content = "";
			}
		}
		holder.msgText.setText(content);

		// A zero count hides the badge but keeps its space; otherwise the count is shown as text.
		if (items.get(position).getUnreadCount() == 0) {
			holder.newMsgText.setVisibility(View.INVISIBLE);
		} else {
			holder.newMsgText.setText(items.get(position).getUnreadCount() + "");
			holder.newMsgText.setVisibility(View.VISIBLE);
		}
		// Only the exact string "0" means offline; any other value, null included, shows the
		// online icon.
		if ("0".equals(items.get(position).getOnlineState())) {
			holder.onlineIcon.setVisibility(View.INVISIBLE);
			holder.offlineIcon.setVisibility(View.VISIBLE);
		} else {
			holder.onlineIcon.setVisibility(View.VISIBLE);
			holder.offlineIcon.setVisibility(View.INVISIBLE);
		}

		// Listeners are set again on every bind, so the captured position always matches the row
		// the recycled view now shows.
		holder.deleteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(swipedButton != null) {
					swipedButton.setVisibility(View.INVISIBLE);
				}

				removeContact(items.get(position).getAddress());
			}
		});
		final String avatarUrl = items.get(position).getAvatarUrl();
		String gender =items.get(position).getGender();

		// Gender "1" uses the male placeholder and default avatar, any other value the female
		// ones; a null or blank URL falls back to the default URI.
		if ("1".equals(gender)) {
			Contants.imageLoader.defaultImage(R.drawable.pageman).loadImage(
					avatarUrl == null || avatarUrl.trim().equals("") ? Contants.defaultMaleAvatarUri : avatarUrl, holder.iconView, FIT_XY, FIT_XY);
		} else {
			Contants.imageLoader.defaultImage(R.drawable.pagewomen).loadImage(avatarUrl == null || avatarUrl.trim().equals("") ? Contants.defaultFemaleAvatarUri : avatarUrl,  holder.iconView, FIT_XY, FIT_XY);

		}


		holder.iconView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, OtherPageActivity.class);
				// OtherPageActivity gets the peer only through these static fields, so they are
				// set before the activity starts.
				Contants.peerUserId = items.get(position).getAddress();
				Contants.peerName = items.get(position).getName();
				Contants.peerAvatarUrl = avatarUrl;
				context.startActivity(intent);

			}
		});


			
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					int currentPageIndexTemp = Contants.currentPageIndex;
					// Clicks do nothing while Contants.currentPageIndex equals
					// Contants.loadStateFailed.
					if (currentPageIndexTemp != Contants.loadStateFailed ){	
					
					
						Contact2 contact = 	items.get(position);
						Contants.peerUserId = contact.getAddress();
						Contants.peerName = contact.getName();
						Contants.peerAvatarUrl = contact.getAvatarUrl();

				    
				    
					// When Contants.chatResumed is 1, an "action.change.chat" broadcast is sent instead
					// of starting ChatActivity.
					if(Contants.chatResumed == 1){
						Intent it = new Intent();
						it.setAction("action.change.chat");
						context.sendBroadcast(it);
					}else {
						Intent intent = new Intent(context, ChatActivity.class);
					
						context.startActivity(intent);
					}
					}
				}
			});

			
		// Only the OK button of the confirm dialog calls removeContact. Returning true consumes
		// the long press so the row's click listener does not also fire.
		view.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				DialogWidgets.AlertDialogBuilder alertBuilder = new DialogWidgets.AlertDialogBuilder(
						context);
				alertBuilder.setTitle(R.string.dialog_note);
				alertBuilder.setMessage(R.string.imdelete);
				alertBuilder.setNegativeButton(R.string.alert_dialog_cancel,
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.dismiss();
					}
				});
				alertBuilder.setPositiveButton(R.string.alert_dialog_ok,
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.dismiss();
						removeContact(items.get(position).getAddress());
					}
				});
				alertBuilder.create().show();
				return true;
			}
		});

		view.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ContactViewHolder selfHolder = (ContactViewHolder) v.getTag();
				// ACTION_DOWN records the start x. If a delete button is already showing, it is
				// hidden and the touch consumed, so that tap only dismisses it.
				if(event.getAction() == MotionEvent.ACTION_DOWN ) {
					downX = event.getX();
					if(swipedButton != null && swipedButton.getVisibility() == View.VISIBLE) {
						swipedButton.setVisibility(View.GONE);
						return true;
					}
					return false;
				}else if(event.getAction() == MotionEvent.ACTION_UP) {
					// A horizontal distance over 20 pixels reveals this row's delete button and
					// records it as swipedButton. Down at 100 and up at 130 gives 30, which shows
					// the button; up at 115 gives 15, which returns false.
					upX = event.getX();
					if(selfHolder.deleteButton != null && Math.abs(downX - upX) > 20) {//偏移量
						selfHolder.deleteButton.setVisibility(View.VISIBLE);
						swipedButton = selfHolder.deleteButton;
						return true;
					}
					return false;
				}else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					return true;
				}
				return false;
			}
		});

		return view;
	}

	public void removeContact(final String address) {
		// The websocket send runs off the main thread, and the what-1 message is posted only after
		// sendTextMessage returns, so the row and its stored data are removed after the send.
		new Thread(){
			public void run() {
				JsonObject map = new JsonObject();
				map.addProperty("address", address);
				map.addProperty("opt", 5);
				// 会出现阻塞
				chatSocket.sendTextMessage(map.toString());
				Message msg = new Message();
				msg.what = 1;
				msg.obj = address;
				handler.sendMessage(msg);
			};
		}.start();

	}

	// 清空
	public void clearItems() {
		// Empties the list without notifying, so the view changes only after a later
		// notifyDataSetChanged or updateItems.
		items.removeAll(items);
	}
	
}
