/*
 * Binds a list of Session posts to feed rows and handles the actions each row offers. getView
 * fills a recycled row from one Session: text and translation become emoji spannables, images show
 * as one picture or a grid, and praiser names and comments are built as child views. Taps open
 * activities or start background threads that POST to Contants.actionUrl. On success those threads
 * change the shared Session objects and send a message to the caller's Handler: 1 after praise or
 * comment changes, and 2 with the post id after a post delete. Several rows read and write global
 * Contants fields, such as the peer avatar, login flag and page state.
 */
package com.telnorix.perdateenhance.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;
import com.telnorix.perdateenhance.activity.ChatActivity;
import com.telnorix.perdateenhance.activity.CommentActivity;
import com.telnorix.perdateenhance.activity.JuBaoActivity;
import com.telnorix.perdateenhance.activity.OtherPageActivity;
import com.telnorix.perdateenhance.activity.TypeActivity;
import com.telnorix.perdateenhance.activity.ViewImageActivity;
import com.telnorix.perdateenhance.model.Keyword;
import com.telnorix.perdateenhance.model.ProfileDetail;
import com.telnorix.perdateenhance.model.Session;
import com.telnorix.perdateenhance.model.UserInfo;
import com.telnorix.perdateenhance.util.CommonUtils;
import com.telnorix.perdateenhance.util.EmojiManager;
import com.telnorix.perdateenhance.util.HttpUtil;
import com.telnorix.perdateenhance.util.MyLinerlayout;
import com.telnorix.perdateenhance.util.TimeFormatUtils;
import com.telnorix.perdateenhance.util.TranslationPopup;
import com.telnorix.perdateenhance.util.TranslationPopup2;
import com.telnorix.perdateenhance.widget.ActionSheetWidget;
import com.telnorix.perdateenhance.widget.MyGridView;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoteAdapter2 extends BaseAdapter {
	
	private LayoutInflater inflater;
	private Context context;
	private Handler handler;
	/**
	 * The adapter's own list, filled by copying references, so it holds the same Session objects
	 * as the caller. Background threads add to and remove from these objects' praise and comment
	 * lists.
	 */
	private List<Session> notes;
	private TranslationPopup2 translator;
	private Dialog dialog;
	/**
	 * Scratch field that getView overwrites for the message text and again for the translation. It
	 * holds only the last spannable built.
	 */
	private SpannableString spannedText;
	/**
	 * Set by the share menu item just before share() runs, and read by share() to build the share
	 * content.
	 */
	private String shareText = "";
	private String shareImageUrl = "";
    public PopupWindow popupWindow;
	private TranslationPopup commentHelper;
	/** Request code and "commentFrom" value for CommentActivity; NoteAdapter3 uses 4. */
	protected int commentRequestCode = 1;
	/**
	 * Preloads emoji group 1 so toSpannable can render emoji in rows. Both translation helpers get
	 * the same Handler that receives this adapter's refresh messages.
	 */
	public NoteAdapter2(Context context, List<Session> list, Handler handler) {
		inflater = LayoutInflater.from(context);
		this.context = context;
		notes = new ArrayList<Session>();
		notes.addAll(list);
		this.handler = handler;
		// 预加载表情
		EmojiManager.getInstance().load(context, 1);
		translator = new TranslationPopup2(context, handler);
		commentHelper = new TranslationPopup(context, handler);
	}

	/**
	 * Replaces the contents of the adapter's list, not the list object. Rows bound earlier keep
	 * their captured Session references until this redraw.
	 */
	public void  refresh(List<Session> list) {
		notes.clear();
		notes.addAll(list);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		
		return notes.size();
	}

	@Override
	public Object getItem(int position) {
		
		return null;
	}

	@Override
	public long getItemId(int position) {
		
		return position;
	}

	/**
	 * Standard holder reuse. Every visibility, text and listener is set again on each call,
	 * because a recycled view still carries the previous row's state.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		NoteViewHolder holder;
		// A fresh row is inflated with a null parent, and its NoteViewHolder is kept in the tag so
		// later calls skip the findViewById lookups.
		if (convertView == null) {
			convertView = inflater
					.inflate(R.layout.activity_note_item, null);
			holder = new NoteViewHolder(convertView);
			convertView.setTag(holder);
		} else {

			holder = (NoteViewHolder) convertView.getTag();
		}
		//获取动态对象
		final Session note = notes.get(position);
		//获取用户信息
		UserInfo userInfo = note.getUser();
        // Every row loads the same avatar: Contants.peerAvatarUrl when it is non-blank, otherwise a
        // default chosen by Contants.peerGender, with the matching placeholder drawable.
        if("1".equals(Contants.peerGender)){
		   Contants.imageLoader .defaultImage(R.drawable.pageman)  
			.loadImage((Contants.peerAvatarUrl != null && !Contants.peerAvatarUrl.trim().equals(""))?Contants.peerAvatarUrl:Contants.defaultMaleAvatarUri,holder.avatar,ScaleType.FIT_XY,ScaleType.FIT_XY);
           
        }else{
		   Contants.imageLoader .defaultImage(R.drawable.pagewomen)  
			   .loadImage((Contants.peerAvatarUrl != null && !Contants.peerAvatarUrl.trim().equals(""))?Contants.peerAvatarUrl:Contants.defaultFemaleAvatarUri,holder.avatar,ScaleType.FIT_XY,ScaleType.FIT_XY);
		
       }
         
		// getToken() must hold a decimal number. parseLong throws NumberFormatException on
		// anything else, including an empty string. The place label comes from the global
		// Contants.peerCountry, not from the post.
		Long time = Long.parseLong(note.getToken());
		holder.timeText.setText(TimeFormatUtils.formatRelativeDate(time));
		holder.addressText.setText(Contants.peerCountry);

		// getDeviceId() is the original message body and getLocale() its translation. Each
		// TextView is hidden with GONE when its string is blank, so an empty row takes no space.
		if (!CommonUtils.isBlankOrNull(note.getDeviceId())) {

			spannedText = EmojiManager.getInstance().toSpannable(context,note.getDeviceId());
			holder.messageText.setText(spannedText);

			holder.messageText.setVisibility(View.VISIBLE);
		} else {
			// 隐藏原文
			holder.messageText.setVisibility(View.GONE);
		}

		if (!CommonUtils.isBlankOrNull(note.getLocale())) {

			spannedText = EmojiManager.getInstance().toSpannable(context, note.getLocale());
			holder.translatedText.setText(spannedText);
			holder.translatedText.setVisibility(View.VISIBLE);
		} else {
			// 隐藏翻译
			holder.translatedText.setVisibility(View.GONE);
		}

		// getRoles() holds the image URLs. More than one uses a new NotePhotoAdapter in the grid,
		// exactly one loads into the single ImageView with FIT_START, and none hides both views.
		if (note.getRoles().size() > 1) {
			holder.messageImage.setVisibility(View.GONE);
			holder.imageGrid.setVisibility(View.VISIBLE);
			NotePhotoAdapter pag = new NotePhotoAdapter(context, note.getRoles());
			holder.imageGrid.setAdapter(pag);
		} else if (note.getRoles().size() == 1) {
			holder.imageGrid.setVisibility(View.GONE);
			holder.messageImage.setVisibility(View.VISIBLE);
		    Contants.imageLoader .defaultImage(R.drawable.new_default)  
			     .loadImage(note.getRoles().get(0),holder.messageImage,ScaleType.FIT_START,ScaleType.FIT_START);
		} else {

			holder.messageImage.setVisibility(View.GONE);
			holder.imageGrid.setVisibility(View.GONE);
		}

		// getClientId() picks the header. "1" hides the type label and appends the "say" string
		// and a full-width colon. "2" shows the icon label, and any other value shows the photo
		// label. In each case a non-empty email is appended after a comma.
		if ("1".equals(note.getClientId())) {
			holder.typeText.setVisibility(View.GONE);
			if (!"".equals(userInfo.getEmail()) && userInfo.getEmail() != "") {

				holder.nameText.setText(userInfo.getName() + "," + userInfo.getEmail() + " " + context.getResources().getString(R.string.newsfeed_say) + "：");
			} else {

				holder.nameText.setText(userInfo.getName()+ " " + context.getResources().getString(R.string.newsfeed_say) + "：");
			}

		} else if("2".equals(note.getClientId())){
			holder.typeText.setVisibility(View.VISIBLE);
			holder.typeText.setText(R.string.newsfeed_icon);
			if (!"".equals(userInfo.getEmail()) && userInfo.getEmail() != "") {
				holder.nameText.setText(userInfo.getName() + "," + userInfo.getEmail());
			} else {
				holder.nameText.setText(userInfo.getName());
			}
		}else{
			holder.typeText.setVisibility(View.VISIBLE);
			holder.typeText.setText(R.string.newsfeed_photo);
			if (!"".equals(userInfo.getEmail()) && userInfo.getEmail() != "") {
				holder.nameText.setText(userInfo.getName() + "," + userInfo.getEmail());
			} else {
				holder.nameText.setText(userInfo.getName());
			}
			
		}
		
		
		// Both badges follow the global login flag, so every row shows the same online or offline
		// state whatever its author.
		if(Contants.isLoggedIn){
			holder.onlineBadge.setVisibility(View.VISIBLE);
			holder.offlineBadge.setVisibility(View.INVISIBLE);
		}else{
			holder.onlineBadge.setVisibility(View.INVISIBLE);
			holder.offlineBadge.setVisibility(View.VISIBLE);
		}
		
		// The listeners below need a final reference to this row's holder. They then act on the
		// views of whatever row they were attached to.
		final NoteViewHolder itemHolder = holder;

		// 举报按钮的监听事件
			holder.reportButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View reportView) {
					
					View contentView = LayoutInflater.from(context).inflate(R.layout.note_jubao_pop, null);
			        //创建PopupWindow实例
			        final PopupWindow window = new PopupWindow(contentView, -2, -2,true);
			        // 设置PopupWindow的背景
			        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			        // 设置PopupWindow是否能响应外部点击事件
			        window.setOutsideTouchable(false);
			        window.setAnimationStyle(R.style.PopupAnimation);
			        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			        int width = wm.getDefaultDisplay().getWidth(); 
					int x = width / 2 - itemHolder.reportButton.getWidth() /2;
					DisplayMetrics dm = new DisplayMetrics();  
					((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);  
					int[] location = new int[2];
				 
				    reportView.getLocationOnScreen(location);
				    Rect anchorRect = new Rect(location[0], location[1], location[0]
				    + reportView.getWidth(), location[1] 
				    + reportView.getHeight());
				    // The button's own measured height is the unit. For example, on a
				    // 1920-pixel-high screen with the button top at 1800 and height 60, 120 is
				    // less than 240, so the content is measured and shown above the button.
				    // Otherwise it drops down below with the other background.
				    int rootViewHeight = reportView.getMeasuredHeight();
				    // 靠近屏幕底部时在按钮上方弹出
				    if (dm.heightPixels - location[1] < rootViewHeight *4) {
				        window.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.jubao_bg_down));
				        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
				        window.showAtLocation(reportView, Gravity.NO_GRAVITY, location[0], location[1] - contentView.getMeasuredHeight());
				    } else {
				        window.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.jubao_bg));
				        window.showAsDropDown(reportView);
				    } 
			        
			        LinearLayout chat = (LinearLayout) contentView.findViewById(R.id.tv_note_chat);
			        chat.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View chatView) {
							// The chat entry does nothing while the global page index equals
							// loadStateFailed. When it does open the chat, it also closes the
							// popup.
							if(Contants.currentPageIndex != Contants.loadStateFailed){
								Intent intent = new Intent(context, ChatActivity.class);				
								context.startActivity(intent);
								window.dismiss();
								
							}
							
						}
					});
			        //分享
			        LinearLayout share = (LinearLayout) contentView.findViewById(R.id.tv_note_share);
			        share.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View shareView) {
							// Builds the share content for this post: its body, or the default
							// share message when the body is blank, plus the first image URL or
							// "". share() then reads these fields.
							if (!CommonUtils.isBlankOrNull(note.getDeviceId())) {
								shareText = note.getDeviceId();
							}else{
								shareText = context.getResources().getString(R.string.share_message);
							}
							if (note.getRoles().size() >= 1) {
								shareImageUrl = note.getRoles().get(0);
							}else{
								shareImageUrl = "";
							}
							share();
							window.dismiss();
						}
					});
			        
			        //举报
			        LinearLayout jubao = (LinearLayout) contentView.findViewById(R.id.tv_note_jubao);
			        // The report entry is hidden, and the delete entry below shown, only when the
			        // post owner's id equals Contants.genderMaleValue. The two entries are
			        // therefore never visible together.
			        if(note.getUser().getUserId().equals(Contants.genderMaleValue)){
			        	jubao.setVisibility(View.GONE);
			        }else{
			        	jubao.setVisibility(View.VISIBLE);
			        	
			        	
			        	jubao.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View jubaoView) {
								Intent intent = new Intent(context, JuBaoActivity.class);
								intent.putExtra("id", note.getUser().getUserId());
								context.startActivity(intent);
								window.dismiss();
							}
						});
			        	
			        }
			        // 删除
			        LinearLayout delete = (LinearLayout) contentView.findViewById(R.id.tv_note_delete);
			        if (note.getUser().getUserId().equals(Contants.genderMaleValue)) {
			        	delete.setVisibility(View.VISIBLE);
			        	
			        	delete.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View deleteView) {
								//动态删除
								deleteDynamic(note.getSessionId());
								window.dismiss();
							}
						});
			        	
					} else {
						delete.setVisibility(View.GONE);
					}
			        
			        
				}
			});

	
		
		// 处理点赞点击事件
			holder.praiseButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View praiseView) {
					// Praising is allowed only while the post has no loaded praisers. The button
					// is disabled and swapped to the praised drawable at once, before the server
					// answers, and the scale animation plays on it.
					if(note.getKeywords().size()<= 0){
						addPraise(note,note.getUser().getUserId(),note.getSessionId());
						itemHolder.praiseButton.setClickable(false);
						itemHolder.praiseButton.setBackgroundResource(R.drawable.note_praiselater);
						// 加载动画
						Animation scaleAnimation = AnimationUtils.loadAnimation(
								context, R.anim.dianzan_anim);
						// 使用ImageView显示动画
						itemHolder.praiseButton.startAnimation(scaleAnimation);
					
					}
				}
			});
			holder.praiseLaterButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View praiseLaterView) {
				}
			});
			// 显示评论数量

			if (!note.getTimezone().equals("0")) {
				// getTimezone() carries the comment count. The exact string "0" hides it with
				// INVISIBLE, which keeps its space so the icons do not shift.
				holder.commentCountText.setVisibility(View.VISIBLE);
				holder.commentCountText.setText(""+ note.getTimezone());
				holder.commentCountText.setTextSize(12);
			} else {
				holder.commentCountText.setVisibility(View.INVISIBLE);
			}
			// 显示点赞数量
			if (!note.getRegion().equals("0") && !note.getRegion().equals("")) {
				 // A loaded praiser list wins over getRegion(). With region "5" and no praisers,
				 // the count shows 5 on the unpraised drawable, while three loaded praisers show 3
				 // on the praised one. A region of "0" or "" hides the count.
				 if(note.getKeywords().size()> 0){
					 holder.praiseCountText.setVisibility(View.VISIBLE);
						holder.praiseCountText.setText(""+ note.getKeywords().size());
						holder.praiseCountText.setTextSize(12);
						holder.praiseButton.setBackgroundResource(R.drawable.note_praiselater);
				 }else
				{
					holder.praiseCountText.setVisibility(View.VISIBLE);
					holder.praiseCountText.setText(""+ note.getRegion());
					holder.praiseCountText.setTextSize(12);
					holder.praiseButton.setBackgroundResource(R.drawable.note_praise);
				}
				
			} else {
				holder.praiseButton.setBackgroundResource(R.drawable.note_praise);
				holder.praiseCountText.setVisibility(View.INVISIBLE);
			}

			// 处理评论点击事件
			holder.commentButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View commentView) {
					
					// Offline, meaning networkType is zero or less, and not at loadStateDone, this
					// shows a toast and opens TypeActivity instead of the comment page.
					if (Contants.networkType <= 0 && Contants.currentPageIndex != Contants.loadStateDone) {
						Toast.makeText(context, R.string.updatemoreerror, 0).show();
						Intent intent = new Intent(context, TypeActivity.class);				
						context.startActivity(intent);
							
					}else{
						if (Contants.currentPageIndex != Contants.loadStateFailed) {
							if(note.getUser().getPhone() != "" + Contants.ownGender ){
								// 进入评论页面
								String replyId = note.getUser().getUserId();
								String dynamicId = note.getSessionId();
								// Type "0" means a comment on the post itself. The row position
								// travels as a string, and commentRequestCode serves as both the
								// commentFrom extra and the request code, so the result can be
								// matched back to this row.
								Intent intent = new Intent(context, CommentActivity.class);
								intent.putExtra("type", "0");
								intent.putExtra("name",  note.getUser().getName());
								intent.putExtra("replyId", replyId);
								intent.putExtra("dynamicId", dynamicId);
								intent.putExtra("position", "" + position);
								intent.putExtra("commentFrom", commentRequestCode+"");
								((Activity)context).startActivityForResult(intent, commentRequestCode);
							
								
							}
							
							 
							// Comments are fetched only the first time, while the post has none.
							// Afterwards the profiles list is non-empty and the network is not
							// queried again.
							if (note.getProfiles().size() <= 0) {
								// 加载当前评论
								loadComments(position, note.getSessionId());		
								
							} 
						}
					}
				}
			});

			// 翻译按钮单击事件
			holder.translateButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View translateView) {
					// Sends the body, post id and owner id to the translation popup. A blank body
					// only shows a toast.
					if (!CommonUtils.isBlankOrNull(note.getDeviceId())) {
						translator.show3(note.getDeviceId(),note.getSessionId() , note.getUser().getUserId());
						
					}else{
						Toast.makeText(context, R.string.no_trans_context, 0).show();
					}

				}
			});
			
			// 查看单张大图
			holder.messageImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View imageView) {

					// The single-image viewer gets a one-element list starting at page 0. The note
					// extra 3 is passed the same way as in the grid handler below.
					Intent intent = new Intent(context,ViewImageActivity.class);
					// 创建一个集合用于存放图片地址
					List<String> listurls = new ArrayList<String>();
					// 将当前图片地址加入集合
					listurls.add(note.getRoles().get(0));
					// 用于存放图片地址集合传递到ViewImageActivity页面(context)
					intent.putStringArrayListExtra("images",(ArrayList<String>) listurls);
					// 初始化页
					intent.putExtra("page", 0);
					// 标志位
					intent.putExtra("note", 3);
					context.startActivity(intent);
				}
			});
			// 点击九宫格中的图片查看大图
			holder.imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Here position is the tapped grid cell, which shadows the row position. The
					// viewer receives every image URL of the post and opens at that cell.
					Intent intent = new Intent(context,ViewImageActivity.class);
					//创建一个集合用于存放图片地址
					List<String> list = new ArrayList<String>();
					//将集合添放到图片地址集合中
					for (String url : note.getRoles()) {
						list.add(url);
					}
					//用于存放图片地址集合传递到ViewImageActivity页面(context)
					intent.putStringArrayListExtra("images", (ArrayList<String>) list);
					//初始化页
					intent.putExtra("page", position);
					//标志位
					intent.putExtra("note", 3);
					context.startActivity(intent);
				}
			});
			
		
			// 显示点赞信息
				showPraisers(note.getKeywords(),holder.praiseNamesLayout);
			// 控制评论信息显示隐藏
			if (note.getProfiles().size() > 0) {
				// Comment views are rebuilt from getProfiles() on every bind. The post id and
				// owner id are passed so each comment can offer reply or delete.
				holder.commentsLayout.setVisibility(View.VISIBLE);
				String dynamicId = note.getSessionId();
				// 加载当前评论
				showComments(note.getProfiles(), holder.commentsLayout,position,dynamicId,note.getUser().getUserId());
			}else{
				holder.commentsLayout.setVisibility(View.GONE);
				
			}

		
		
		return convertView;
	}
	
	// 删除动态消息
	public void deleteDynamic(final String dynamicId) {
		// Runs the POST on a new thread. Only status 1 sends what=2 with the post id. Any other
		// status, a body that is not JSON, or any exception is swallowed, so the Handler hears
		// nothing.
		final String url = Contants.actionUrl + "dynamic/remove?";
		final String params = "dynamicId=" + dynamicId;
		Thread loadNote = new Thread() {
			// 重写父类的run()
			@Override
			public void run() {
				String result = HttpUtil.post(url, params);
				try {
					JSONObject jsonObject = new JSONObject(result);
					// A switch with one case. Every status other than 1 falls through without any
					// effect.
					switch (jsonObject.getInt("status")) {
					case 1:

						Message msg = new Message();
						msg.what = 2;
						msg.obj = dynamicId;
						handler.sendMessage(msg);
						
						break;
					}

				} catch (Exception e) {
				}
			}
		};
		loadNote.start();
	}
	

	// 加载评论列表数据
	private void loadComments(final int position, final String dynamicId) {
		// The thread appends parsed comments straight to the Session at the given index of the
		// adapter's list, so that index must still point at the same post when the response
		// arrives.
		String url = Contants.actionUrl + "comment/query?";
		String params = "device=1" + "&dynamicId=" + dynamicId;
		// 实例化线程
		final Thread loadComment = new Thread() {
			// 重写父类的run()
			@Override
			public void run() {
				String result = HttpUtil.post(url, params);
				try {
					JSONObject jsonObject = new JSONObject(result);
					switch (jsonObject.getInt("status")) {
					// 判断返回状态成功
					case 1:
						// 解析成功
						JSONArray jsonArray = jsonObject.getJSONArray("data");
						// 遍历读取评论信息
						for (int i = 0; i < jsonArray.length(); i++) {
							// Each JSON object becomes a ProfileDetail with an empty last field,
							// and message 1 is sent after every append. Three comments therefore
							// produce three refresh messages.
							jsonObject = jsonArray.getJSONObject(i);
							// 获取唯一标识
							String id = jsonObject.getString("id");
							// 获取评论内容
							String words = jsonObject.getString("words");
							// 获取当前评论人id唯一标识
							String posterId = jsonObject.getString("posterId");
							// 获取当前评论人名称
							String posterName = jsonObject.getString("posterName");
							String posterSimpleId = jsonObject.getString("posterSimpleId");
							
							String item_image = jsonObject.getString("posterIcon");
							// 获取被评论人id唯一标识
							String replyId = jsonObject.getString("replyId");
							
							String replySimpleId = jsonObject.getString("replySimpleId");
							
							// 获取被评论人名称
							String replyName = jsonObject.getString("replyName");
							String replyIcon = jsonObject.getString("replyIcon");
							// 获取当前评论时间
							String time = jsonObject.getString("time");
							// 生成当前评论对象
							ProfileDetail Pro = new ProfileDetail(id, words,
									posterId, posterSimpleId, posterName, item_image, replyId,
									replySimpleId, replyName, replyIcon, time,"");
							// 评论内容的添加
							notes.get(position).getProfiles().add(Pro);
							// 发送消息
							handler.sendEmptyMessage(1);
						}

						
						break;
					}
				} catch (JSONException e) {
					
					e.printStackTrace();
				}
			}

			

		};
		loadComment.start();
	}
	
	
	// 添加当前用户点赞
	private void addPraise(final Session note, final String fid, final String did){
		// fid is the post owner's id and did the post id. On status 1 the praiser list is reloaded
		// on a second thread rather than updated locally.
		final String url = Contants.actionUrl + "praise/add?";
		final String params = "device=1" + "&fid=" + fid + "&did=" + did;
		// 实例化线程
		Thread addPraise = new Thread() {
			// 重写父类的run()
			@Override
			public void run() {
				String result = HttpUtil.post(url, params);
				try {
					JSONObject jsonObject = new JSONObject(result);
					switch (jsonObject.getInt("status")) {
					case 1:
						// This starts another thread, so the fresh praiser list arrives after this
						// run() has already returned.
						loadPraises(note ,  did);
						
						break;
					}

				} catch (Exception e) {

				}
			}

		};
		addPraise.start();
		
	}

	
	/**
	 * Appends one Keyword per praiser from alias, id and icon. On the praise-button path the list
	 * starts empty, so it ends up holding the server's list.
	 */
	private void loadPraises(final Session note ,  final String  did) {
		final String url = Contants.actionUrl + "praise/query?";
		final String params = "device=1" + "&did=" + did;
		Thread loadPraises = new Thread() {
			@Override
			public void run() {
				String result = HttpUtil.post(url, params);
				try {
					JSONObject jsonObject = new JSONObject(result);
					switch (jsonObject.getInt("status")) {
					case 1:// 解析结果
						JSONArray jsonArray = jsonObject.getJSONArray("data");
						// 解析data
						for (int i = 0; i < jsonArray.length(); i++) {
							jsonObject = jsonArray.getJSONObject(i);
							// 取得昵称
							String word = jsonObject.getString("alias");
							// 取得Id
							String id = jsonObject.getString("id");
							String category = jsonObject.getString("icon");
							// 以上是一个点赞对象即人的信息
							Keyword keyword = new Keyword(word, id, category);
							// 加入list
							note.getKeywords().add(keyword);
						}

						// Stores the praiser count as a string, which keeps the praise count in
						// getView in step with the loaded list.
						note.setRegion(""+jsonArray.length());

						handler.sendEmptyMessage(1);
						break;
					}
				} catch (Exception e) {
				}
			}
		};
		loadPraises.start();
	}
	

	// 动态评论数据封装
	private SpannableStringBuilder buildCommentText(final ProfileDetail item,
			final int position, final String dynamicId, final int index) {
		// 执行返回对象
		SpannableString spanString = new SpannableString("");
		// 获取评论人字符串
		SpannableStringBuilder sb = new SpannableStringBuilder(spanString);
		// Builds the line in this order: getProvince() name, the " reply " word, getHobby() name,
		// " : ", the emoji text of getGender(), the optional getWeight() text, and a one-character
		// icon. Each span range is summed from the raw string lengths of these parts.
		String nickname1 = item.getProvince();
		String nickname2 = item.getHobby();
		String gender = item.getGender();
		
		sb.append(nickname1);
		// The name spans have empty onClick bodies. They exist for updateDrawState, which sets the
		// blue name color and removes the link underline.
		sb.setSpan(new ClickableSpan() {

			@Override
			public void onClick(View widget) {
			}

			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				ds.setColor(context.getResources().getColor(R.color.note_praiseblue_name));
				ds.setUnderlineText(false);
			}

		}, 0, nickname1.length(), 0);
		// 取得回复字样
		String reply = " " + context.getResources().getString(R.string.reply) + " ";
		// 回复评论接口人
		sb.append(reply);
		sb.setSpan(new ClickableSpan() {

			@Override
			public void onClick(View widget) {
			}

			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				// The connecting reply word gets its own fixed color int, not a resource color.
				ds.setColor(-10592931);
				ds.setUnderlineText(false);
			}

		}, nickname1.length(), nickname1.length() + reply.length(), 0);
		// 设置字符串
		sb.append(item.getHobby());
		sb.setSpan(new ClickableSpan() {

			@Override
			public void onClick(View widget) {
			}

			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				ds.setColor(context.getResources().getColor(R.color.note_praiseblue_name));
				ds.setUnderlineText(false);
			}

		}, nickname1.length() + reply.length(), nickname1.length() + reply.length() + nickname2.length(), 0);
		// The comment span assumes the emoji spannable keeps the raw text length. For example,
		// "Ann", " reply ", "Bo" and "hi" give a span from 3+7+2+3=15 to 17, and the icon then
		// covers 17 to 18.
		String commentInput = item.getGender();

		Spannable sp = EmojiManager.getInstance().toSpannable(context,
				item.getGender());
		sb.append(" : ");
		sb.append(sp);
		// Tapping the comment body offers delete when the commenter's id from getBirthday() equals
		// Contants.genderMaleValue. Otherwise it opens CommentActivity with type "1" as a reply to
		// that commenter.
		sb.setSpan(new ClickableSpan() {

			@Override
			public void onClick(View widget) {
				// 只能删除自己发的动态 不能回复
					if (item.getBirthday().equals(Contants.genderMaleValue)) {
						confirmDeleteComment(item.getNickname(), dynamicId,
								index, position);
					} else {
						String replyId = item.getBirthday();
						// The cast below needs the adapter's context to be an Activity.
						// Any other context throws ClassCastException on tap, here and wherever
						// the same cast appears.
						Intent intent = new Intent(context, CommentActivity.class);
						intent.putExtra("type", "1");
						intent.putExtra("name",  item.getProvince());
						intent.putExtra("replyId", replyId);
						intent.putExtra("dynamicId", dynamicId);
						intent.putExtra("position", "" + position);
						intent.putExtra("commentFrom", commentRequestCode+"");
						((Activity)context).startActivityForResult(intent, commentRequestCode);
					}
			}

			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				ds.setColor(context.getResources().getColor(R.color.login_regist));
				ds.setUnderlineText(false);
			}

		}, nickname1.length() + reply.length() + 3 + nickname2.length(),
				nickname1.length() + reply.length() + 3 + nickname2.length()
						+ commentInput.length(), 0);
		// An empty suffix is written back as "" so the icon offsets below can add
		// getWeight().length() as zero. A non-empty suffix is appended and colored like a name.
		if (item.getWeight().equals("") || item.getWeight() == null) {
			item.setWeight("");
			
		}else{
			sb.append(item.getWeight());
			sb.setSpan(new ClickableSpan() {

				@Override
				public void onClick(View widget) {
				}

				public void updateDrawState(TextPaint ds) {
					super.updateDrawState(ds);
					ds.setColor(context.getResources().getColor(R.color.note_praiseblue_name));
					ds.setUnderlineText(false);
				}

			}, nickname1.length() + reply.length() + 3 + nickname2.length()
					+ gender.length(), nickname1.length() + reply.length() + 3
					+ nickname2.length() + gender.length()
					+ item.getWeight().length(), 0);
		}
		// 用占位字符显示翻译图标
		String s3 = "p";

		// The letter "p" is only a placeholder. The ImageSpan over that single character draws the
		// translation icon in its place.
		sb.append(s3);

		final ImageSpan on = new ImageSpan(context, R.drawable.comment_translation);

		sb.setSpan(on, nickname1.length() + reply.length() + 3
				+ nickname2.length() + gender.length()
				+ item.getWeight().length(), nickname1.length()
				+ reply.length() + 4 + nickname2.length() + gender.length()
				+ item.getWeight().length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		// This span covers the same character as the icon, so tapping the icon sends the comment
		// text, post id and comment index to the translation helper.
		sb.setSpan(new ClickableSpan() {

			@Override
			public void onClick(View widget) {
				commentHelper.show2(
						item.getGender(),dynamicId, Contants.genderMaleValue , index);
			}

		}, nickname1.length() + reply.length() + 3 + nickname2.length()
				+ gender.length() + item.getWeight().length(),
				nickname1.length() + reply.length() + 4 + nickname2.length()
						+ gender.length() + item.getWeight().length(),
				Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		
		return sb;
	}

	
	/**
	 * Shows a two-button action sheet. Only the positive button calls deleteComment, and both
	 * buttons dismiss the sheet.
	 */
	private void confirmDeleteComment(final String commentId,
			final String dynamicId, final int index, final int position) {
		ActionSheetWidget.ActionSheetBuilder builder = new ActionSheetWidget.ActionSheetBuilder(context);
		builder.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.setPositiveButton(R.string.imdelete, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteComment(commentId, dynamicId, index, position);
						dialog.dismiss();
					}
				});
		ActionSheetWidget as = builder.create();
		as.show();
	}
	
	//删除我自己的评论信息
	private void deleteComment(final String commentId,final String dynamicId, final int index, final int position) {
		// Needs both the comment id and the post id on the server side. index and position locate
		// the local copy that is removed on success.
		final String url = Contants.actionUrl + "comment/remove?";
		final String params = "device=1" + "&commentId=" + commentId	+ "&dynamicId=" + dynamicId;
		Thread deleteComment = new Thread() {
			// 重写父类的run()
			@Override
			public void run() {
				// 解析结果
				String result = HttpUtil.post(url, params);
				try {
					JSONObject jsonObject = new JSONObject(result);
					switch (jsonObject.getInt("status")) {
					// Removes by the index the comment had when the row was built. If the list has
					// changed since then, a different entry or an IndexOutOfBoundsException can
					// result.
					case 1:
						//从数据列表中移除
						notes.get(position).getProfiles().remove(index);
						//发出提示
						handler.sendEmptyMessage(1);
						break;
					}
				} catch (JSONException e) {

					e.printStackTrace();
				}
			}
		};
		deleteComment.start();
	}
	
	
	
    /**
     * Rebuilds the praiser strip from scratch on each call. An empty list hides the strip;
     * otherwise old children are removed first so rebinding never duplicates names.
     */
    public void showPraisers(List<Keyword>  likeList,MyLinerlayout praiseNamesLayout){
    	 //取点赞对象 判断大小
    	 if (likeList.size() <= 0) {
			praiseNamesLayout.setVisibility(View.GONE);
		} else {
			// 设置当前点赞信息集合
			praiseNamesLayout.setVisibility(View.VISIBLE);
			// 将目前的点赞用户清空
			praiseNamesLayout.removeAllViews();
			// 遍历刷新点赞人
			for (int i = 0; i < likeList.size(); i++) {
				System.out.println(likeList.get(i).getWord());
				// 获取当前名称
				final String name = likeList.get(i).getWord().toString();
				// 获取category属性值
				final String category = likeList.get(i).getId();
				// 获取头像
				final String image = likeList.get(i).getCategory();
				// 创建自定义点赞布局item
				LinearLayout item = (LinearLayout) LayoutInflater.from(context)
						.inflate(R.layout.note_praises_item, null);
				// 只有第一项显示点赞图标
				if (i == 0) {
					ImageView itemImg = (ImageView) item.findViewById(R.id.note_praises_item_image);
					itemImg.setVisibility(View.VISIBLE);
				}else{
					ImageView itemImg = (ImageView) item.findViewById(R.id.note_praises_item_image);
					itemImg.setVisibility(View.GONE);
				}
				// 控制名称的显示，并在名字后为添加、。
				TextView itemName = (TextView) item
						.findViewById(R.id.note_praises_item_name);
				// With three names A, B and C, the views read "A、", "B、" and "C". Only A shows the
				// praise icon and only C shows the end view.
				if (i >= likeList.size() - 1) {
					// 最后一个用户不添加、
					itemName.setText(name);
				} else {
					// 不是最后一个添加、
					itemName.setText(name +"、");
				}
				// 点击名字查看对方主页
				itemName.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Writes the praiser into global Contants fields before opening
						// OtherPageActivity. getView builds every row's avatar from
						// Contants.peerAvatarUrl, so rows bound after this tap show this praiser's
						// avatar.
						Intent intent = new Intent(context,OtherPageActivity.class);
						//记录标准值下次获取
						Contants.peerUserId = category;
						Contants.peerName = name;
						Contants.peerAvatarUrl = image;
						((Activity)context).startActivity(intent);
					}
				});

				// 只有最后一项显示结尾
				if (i == likeList.size() - 1) {
					// The end view appears only on the last item, matching the separator rule
					// above.
					TextView itemNull = (TextView) item
							.findViewById(R.id.note_praises_item_end);
					itemNull.setVisibility(View.VISIBLE);
				}else{
					TextView itemNull = (TextView) item
							.findViewById(R.id.note_praises_item_end);
					itemNull.setVisibility(View.GONE);
				}
				praiseNamesLayout.addView(item);
			}
		}
    	
    }
	
	
	   //展现当前评论信息
		public void showComments(final List<ProfileDetail> list,LinearLayout commentLayout,
				final int position, final String dynamicId, final String itemId) {
			// A null layout is skipped silently. Otherwise all children are cleared and one
			// note_comment_item is inflated per comment, with index fixed to its list position for
			// later deletes.
			if (commentLayout != null) {
				// 清空上一次的数据
				commentLayout.removeAllViews();
				// 判断list的项
				if (list.size() <= 0) {
					commentLayout.setVisibility(View.GONE);
				} else {
					commentLayout.setVisibility(View.VISIBLE);
					// 遍历数据

					for (int i = 0; i < list.size(); i++) {
						
						final ProfileDetail comment = list.get(i);
						
						LinearLayout item = (LinearLayout) LayoutInflater
								.from(context).inflate(R.layout.note_comment_item, null);
						final int index = i;
						TextView text = (TextView) item.findViewById(R.id.comment_nicknameOne);
						// Needed for the ClickableSpans from buildCommentText to receive taps.
						// Without it the name, body and icon spans only draw.
						text.setMovementMethod(LinkMovementMethod.getInstance());

						item.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								System.out.println("这里是回复");
							}
						});
						// Long-pressing a comment offers delete only when the post owner's id
						// equals Contants.genderMaleValue. This differs from the tap path, which
						// checks the commenter's id.
						item.setOnLongClickListener(new View.OnLongClickListener() {

							@Override
							public boolean onLongClick(View v) {
								if (Contants.genderMaleValue.equals(itemId)) {
									confirmDeleteComment(
											comment.getNickname(), dynamicId,
											index, position);
								} else {
									System.out.println("长按了条评论");
								}
								// Returning true consumes the long press, so no click is delivered
								// after it.
								return true;
							}
						});
						text.setOnLongClickListener(new View.OnLongClickListener() {

							@Override
							public boolean onLongClick(View v) {
								if (Contants.genderMaleValue.equals(itemId)) {
									confirmDeleteComment(
											comment.getNickname(), dynamicId,
											index, position);
								} else {
									System.out.println("长按了条评论");
								}
								return true;
							}
						});
						// The text is set as SPANNABLE so the clickable and image spans built for
						// this comment stay in effect.
						text.setText(buildCommentText(comment, position, dynamicId, index),TextView.BufferType.SPANNABLE);
						
						commentLayout.addView(item);
					}

				}
			}
		}
	
	
	
	/**
	 * Opens the share panel with four platforms. It uses the text and image chosen by the popup's
	 * share entry and the share title string, with the user's simple id appended to the target
	 * link. The result callbacks do nothing.
	 */
	private void share() {
		 
		final SHARE_MEDIA[] displaylist = new SHARE_MEDIA[] { SHARE_MEDIA.QZONE,
				SHARE_MEDIA.QQ, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.FACEBOOK };
		
		UMImage image;
		// A non-blank image URL is shared as a remote image; otherwise the app logo drawable is
		// used. Both branches cast the context to Activity.
		if(!CommonUtils.isBlankOrNull(shareImageUrl)){
			image = new UMImage((Activity)context ,shareImageUrl );
		}else{
			image = new UMImage((Activity)context ,R.drawable.about_logo );
		}
		     
		new ShareAction((Activity)context)
		   .setDisplayList(displaylist)
           .withText(shareText)
           .withTitle(context.getResources().getString(R.string.share_title))
           .withTargetUrl("http://www.sharelink.example/?sid=" + Contants.userSimpleId)
           .withMedia(image)
           .setListenerList(new UMShareListener() {
				
				@Override
				public void onResult(SHARE_MEDIA platform) {
					
				}
				
				@Override
				public void onError(SHARE_MEDIA platform, Throwable error) {
					
				}
				
				@Override
				public void onCancel(SHARE_MEDIA platform) {
					
				}
	        }).open();
		
	}	

	
	/**
	 * Holds references to one row's child views so getView looks them up only once per inflated
	 * row.
	 */
	public class NoteViewHolder {

		public ImageView avatar;
		public ImageView reportButton;
		public ImageView messageImage;
		public TextView nameText;
		public EditText editText;
		public TextView addressText;
		public TextView timeText;
		public TextView messageText;
		public TextView translatedText;
		public MyGridView imageGrid;
		public ImageView onlineBadge;
		public ImageView offlineBadge;
		public MyLinerlayout praiseNamesLayout;
		
		public LinearLayout commentsLayout;
		public LinearLayout chatLayout;
		public LinearLayout translateLayout;
		public LinearLayout shareLayout;
		
		
		
		public LinearLayout commentEnterLayout;
		public TextView praiseNameText;
		public ImageView praiseButton;
		public ImageView praiseLaterButton;
		public ImageView commentButton;
		public ImageView translateButton;
		public TextView commentCountText;
		public TextView praiseCountText;
		public TextView typeText;
		
		
		/**
		 * Every field is looked up by its id in activity_note_item. If an id is missing from that
		 * layout, the field stays null and the first use in getView throws.
		 */
		public NoteViewHolder(View view) {
			avatar = (ImageView) view.findViewById(R.id.note_user_head);
			onlineBadge = (ImageView) view.findViewById(R.id.note_user_head_isonline);
			offlineBadge = (ImageView) view.findViewById(R.id.note_user_head_isunonline);
			
			messageImage = (ImageView) view.findViewById(R.id.note_msg_img);
			reportButton = (ImageView) view.findViewById(R.id.note_jubao);
			nameText = (TextView) view.findViewById(R.id.note_user_name);
			addressText = (TextView) view.findViewById(R.id.note_user_address);

			timeText = (TextView) view.findViewById(R.id.note_user_time);

			messageText = (TextView) view.findViewById(R.id.note_msg_context);
			translatedText = (TextView) view.findViewById(R.id.note_trans_context);
			typeText = (TextView) view.findViewById(R.id.note_msg_type);

			praiseButton = (ImageView) view.findViewById(R.id.note_praise);
			praiseLaterButton = (ImageView) view.findViewById(R.id.note_praiselater);
			praiseCountText = (TextView) view.findViewById(R.id.note_praise_total);
			commentButton = (ImageView) view.findViewById(R.id.note_comment);
			commentCountText = (TextView) view.findViewById(R.id.note_comment_total);
			translateButton = (ImageView) view.findViewById(R.id.note_translation);

			commentEnterLayout = (LinearLayout) view.findViewById(R.id.note_Comment_Enter);
			praiseNameText = (TextView) view.findViewById(R.id.note_praiseblue_name);
			praiseNamesLayout = (MyLinerlayout) view.findViewById(R.id.note_prasieblue_name_ll);
			
			commentsLayout = (LinearLayout) view.findViewById(R.id.note_comment_msg);
			chatLayout = (LinearLayout) view.findViewById(R.id.note_chat);
			translateLayout = (LinearLayout) view.findViewById(R.id.note_translate);
			shareLayout = (LinearLayout) view.findViewById(R.id.note_share);
			imageGrid = (MyGridView) view.findViewById(R.id.note_msg_imgs);

		}
	}

}
