/*
 * Runs a one-to-one chat screen with the user in Contants.peerUserId. Stored rows from ChatDao are
 * turned into Photo items in currentMessages, and MessageAdapter shows only the newest
 * pageIndex*10 of them; the window grows by ten each time older history is fetched over HTTP.
 * Text, stickers and images go out as JSON over the shared WebSocket with opt 1, translation
 * requests with opt 2, and an opt 0 message is sent on create and on destroy. Worker threads and
 * broadcasts post codes to messageHandler, which reloads from the database and refreshes the list
 * on the main thread. The emoji panel switches on faceTabMode between built-in emoji, built-in big
 * faces and downloaded sticker folders, and a language popup writes the chosen codes into Contants
 * fields that sendMessage and requestTranslation read.
 */
package com.telnorix.perdateenhance.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;
import com.telnorix.perdateenhance.adapter.BigFaceAdapter;
import com.telnorix.perdateenhance.adapter.BigFacePathAdapter;
import com.telnorix.perdateenhance.adapter.ContactAdapter;
import com.telnorix.perdateenhance.adapter.FaceAdapter;
import com.telnorix.perdateenhance.adapter.GridPagerAdapter;
import com.telnorix.perdateenhance.adapter.ViewPagerAdapter;
import com.telnorix.perdateenhance.database.ChatDao;
import com.telnorix.perdateenhance.model.Contact2;
import com.telnorix.perdateenhance.model.Moment;
import com.telnorix.perdateenhance.model.Photo;
import com.telnorix.perdateenhance.model.Record;
import com.telnorix.perdateenhance.util.BitmapCache;
import com.telnorix.perdateenhance.util.ChatService;
import com.telnorix.perdateenhance.util.CommonUtils;
import com.telnorix.perdateenhance.util.EmojiManager;
import com.telnorix.perdateenhance.util.GifView;
import com.telnorix.perdateenhance.util.HttpUtil;
import com.telnorix.perdateenhance.util.ImageLoaderHelper;
import com.telnorix.perdateenhance.util.ItemInfo;
import com.telnorix.perdateenhance.util.RoundImageView;
import com.telnorix.perdateenhance.util.SideMenuHelper;
import com.telnorix.perdateenhance.util.TimeFormatUtils;
import com.telnorix.perdateenhance.widget.DialogWidgets;
import com.telnorix.perdateenhance.widget.HeadPullToRefreshView;
import com.slidingmenu.lib.SlidingMenu;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity itself is the click listener for the face tab buttons and the item listener for
 * every emoji grid, so onClick dispatches on view id and onItemClick dispatches on faceTabMode.
 */
public class ChatActivity extends SlidingMenuActivity implements OnClickListener, OnItemClickListener {
    /**
     * Time of the oldest stored message with the peer. It is read from the database just before
     * each history request and sent as the time parameter, so each fetch asks for rows older than
     * what is already stored.
     */
    private String historyTime = null;
    /**
     * Built when the activity object is constructed. onPause replaces it with a fresh instance,
     * and the worker threads in sendMessage and handleSyncResponse write through it as well.
     */
    private ChatDao chatDb = new ChatDao(Contants.appContext);

    /**
     * View holder for one chat row. Every row inflates chat_item_right, which contains both the
     * left (received) and right (sent) halves; getView shows one half and hides the other, so the
     * lookups here are done once per inflated view and reused through setTag.
     */
    public class MessageViewReceiver {
        /**
         * 加载左边的布局
         */
        public RelativeLayout chatItemLeft;
        /**
         * 加载报头的布局
         */
        public TextView dateTimeView;

        /**
         * 加载发送消息的布局
         */
        public TextView rightContextView;
        /**
         * Animated sticker view on the sent side; it replaces sendContextLayout when a message's
         * flag is "1".
         */
        public GifView sendImageView;

        /**
         * 加载接受消息的布局
         */
        public TextView leftContextView;
        public GifView receiveImageView;

        /**
         * 头像,发送和接收的小图片
         */
        public RoundImageView selfIcon, otherIcon;
       
        /**
         * Shown only for rows whose two id/time fields are equal, which is how rows written
         * locally by sendMessage look.
         */
        public ImageView resendButton;
        
        public LinearLayout translationLayout;
        public TextView rightTransView;
        public TextView leftTransView;
        
        /**
         * The context layouts wrap the text bubble and the image holder and are hidden while a
         * sticker is shown in their place.
         */
        public RelativeLayout receiveContextLayout;
        public RelativeLayout sendContextLayout;
        public RelativeLayout sendTextLayout;
        public ImageView sendImageHolder;
        public RelativeLayout receiveTextLayout;
        public ImageView receiveImageHolder;
        
        public RelativeLayout chatItemRight;
        
        public ProgressBar progressBar;
        
        public MessageViewReceiver(View paramView) {
        	chatItemRight = (RelativeLayout) paramView.findViewById(R.id.chat_item_right);
			chatItemLeft = (RelativeLayout) paramView.findViewById(R.id.chat_item_left);
			dateTimeView = (TextView) paramView.findViewById(R.id.datetime);
			rightContextView = (TextView) paramView.findViewById(R.id.right_context);
			leftContextView = (TextView) paramView.findViewById(R.id.left_context);
			sendImageView = (GifView) paramView.findViewById(R.id.send_imge);
			receiveImageView = (GifView) paramView.findViewById(R.id.receive_imge);
			otherIcon = (RoundImageView) paramView.findViewById(R.id.icon);
			selfIcon = (RoundImageView) paramView.findViewById(R.id.self_icon);
			resendButton = (ImageView) paramView.findViewById(R.id.tv_send_again);
			translationLayout = (LinearLayout) paramView.findViewById(R.id.imretrans);
			
			rightTransView = (TextView) paramView.findViewById(R.id.right_transcontext);
			leftTransView = (TextView) paramView.findViewById(R.id.left_transcontext);
			
			receiveContextLayout = (RelativeLayout) paramView.findViewById(R.id.im_context_receive);
			sendContextLayout = (RelativeLayout) paramView.findViewById(R.id.im_context_send);
			sendTextLayout = (RelativeLayout) paramView.findViewById(R.id.im_text_send);
			sendImageHolder = (ImageView) paramView.findViewById(R.id.im_image_send);
			receiveTextLayout = (RelativeLayout) paramView.findViewById(R.id.im_text_receive);
			receiveImageHolder = (ImageView) paramView.findViewById(R.id.im_image_receive);
		}
    }

    /**
     * Static, so it is shared by every instance of this screen. It collects contact rows passed to
     * ChatDao.upsertUsers and is cleared at the start of each sendMessage call.
     */
    public static List<Contact2> pendingMessages = new ArrayList<Contact2>();
    public static List<Moment> pendingHistory = new ArrayList<Moment>();

    private ListView chatList;
    public Button faceButton, functionButton;
    private RelativeLayout titleInfoLayout;
    
    private EditText messageInput;

    public ViewPager facePager;
    public ViewPager functionPager;
    private List<View> functionPages;
    public ViewPagerAdapter functionPagerAdapter;

    /**
     * Number of sticker files per pager page when a downloaded folder is split in buildFacePages.
     */
    private int pageSize = 10;
    
    /**
     * Tick icons and labels of the language popup: thirteen automatic rows and six artificial
     * rows. They are looked up again every time showLanguagePopup inflates a new popup.
     */
    private ImageView selectIcon1, selectIcon2, selectIcon3, selectIcon4, selectIcon5, selectIcon6, selectIcon7, selectIcon8, selectIcon9,
	selectIcon10, selectIcon11, selectIcon12, selectIcon13, artificialIcon1, artificialIcon2, artificialIcon3, artificialIcon4,
	artificialIcon5, artificialIcon6;
    private TextView languageLabel1,languageLabel2,languageLabel3,languageLabel4,languageLabel5,languageLabel6,languageLabel7,languageLabel8,
			languageLabel9,languageLabel10,languageLabel11,languageLabel12,languageLabel13,
			artificialLabel1,artificialLabel2,artificialLabel3,artificialLabel4,artificialLabel5,artificialLabel6;
    private TextView languageFeeView, artificialFeeView, autoLanguageTitle, autoLanguageHint;
    
    /**
     * Replaced by a new PopupWindow on each showLanguagePopup call; the function page and
     * received-message taps close it when it is already showing.
     */
    public PopupWindow translatePopup;
    public ProgressBar loadingBar;
    
    public Map<String, String> paramMap = new HashMap<String, String>();
   
    public GridPagerAdapter historyAdapter;

    /**
     * Pages of facePager. The first and last entries are blank views, and faceAdapters holds the
     * adapters of the grids between them, so adapter index equals pager position minus one.
     */
    private List<View> faceViews;
    private List<Object> faceAdapters;
    private LanguageClickListener languageListener;
    private LinearLayout pageIndicatorLayout;

    /**
     * Emoji pages taken from EmojiManager for tabs 1 and 2; buildEmojiGrids makes one grid per
     * entry.
     */
    private List<List<ItemInfo>> faceGroups;
    /**
     * Sticker file paths of the selected downloaded folder, split into pages of pageSize; used
     * only while faceTabMode is 3.
     */
    private List<List<String>> imagePages;
    private List<String> imagePaths;
    private List<String> imageNames;

    /**
     * One indicator dot per faceViews entry, with the dots of the two blank pages hidden.
     */
    private List<ImageView> pageDots;
    /**
     * Number of ten-message pages the list shows. Each history load adds one, and switching chats
     * sets it back to 1.
     */
    public int pageIndex = 1;
    /**
     * Index of the visible grid within faceAdapters, i.e. pager position minus one.
     */
    private int pagerPosition = 0;
    /**
     * 1 means built-in emoji inserted into the text box, 2 means built-in big faces sent as
     * "[DADA_n]", and 3 means a downloaded sticker folder sent by file name.
     */
    private int faceTabMode;

    public List<Photo> messages;
    public MessageAdapter messageAdapter;
    public HeadPullToRefreshView refreshView;

    private RelativeLayout faceButtonsLayout;
    private LinearLayout faceMapLayout;
    private ImageView faceTabButton1;
    private ImageView faceTabButton2;
    /**
     * -10 while tab 1 is shown, -20 while tab 2 is shown, otherwise the index of the downloaded
     * folder tab. Click handlers compare against it to skip rebuilding the tab already on screen.
     */
    private int selectedFaceTab;
    private ImageView[] tabIcons;
    private ImageView faceMallButton;

    /**
     * Pixel sizes computed from dp in onCreate: sticker cells, big-face cells and the extra width
     * added beside big faces.
     */
    private int faceImageSize;
    private int bigImageSize;
    private int imageSpacing;
    
    private TextView titleView, newsCountView;
    private MessageReceiver messageReceiver;
    private SideMenuHelper slidingMenuHelper;
    public List<Contact2> contacts = new ArrayList<Contact2>();
    private ContactAdapter contactAdapter;
    private ListView contactList;

    public Context context;
    /**
     * Drawable ids of the default avatars used when no avatar URL is known.
     */
    private int selfIconRes;
    private int otherIconRes;
    
    /**
     * sendState is set to 1 before each send attempt and to 0 when the payment dialog replaces the
     * send; getView hides the resend button while it is 0. selectedPosition is the row whose
     * translation popup was opened, restored by handler code 2002.
     */
    private int sendState, selectedPosition;
    /**
     * Text and id of the received message chosen for translation; requestTranslation sends these
     * two values.
     */
    private String currentMsgText, currentMsgId;

    
    /**
     * 加载发送图片的辅助标记值
     */
    private String tempImagePath = "";
    /**
     * Passed as the mIndex extra to PreviewActivity so it knows which source to open.
     */
    private String cameraIndex = "-2";
    private String albumIndex = "-1";

	/**
	 * Full list of converted rows for the current peer, rebuilt by reloadMessagesFromDb and
	 * appended to by sendMessage and handleSyncResponse; the adapter only shows its tail.
	 */
	List<Photo> currentMessages = new ArrayList<Photo>();
	List<Photo> pastMessages = new ArrayList<Photo>();
	
	/**
	 * Holds both pagers; while it is visible a panel is open, and the back key closes the panel
	 * instead of leaving the screen.
	 */
	public RelativeLayout pagerContainer;
	
	/**
	 * Reapplies the current pageIndex window to currentMessages and notifies the list.
	 */
	private void refreshMessages() {
		messageAdapter.setMessages(currentMessages, pageIndex);
	}
	
	/**
	 * Takes the subList without the size check that setMessages makes, so currentMessages must
	 * hold at least pageIndex*10 entries when this is called.
	 */
	private void refreshRecentMessages() {
		messageAdapter.setRecentMessages(currentMessages, pageIndex);
	}

	/**
	 * Canonical paths resolve ".." segments and symbolic links before comparing. The target must
	 * start with the base plus a separator, so the base itself and a sibling such as "/a/st2"
	 * against "/a/st" are rejected; "/a/st/../x" becomes "/a/x" and fails too. Any IOException
	 * gives false.
	 */
	private static boolean isWithinFolder(String baseDir, String path) {
		try {
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

    /**
     * Codes posted to messageHandler. Codes 2002, 99, 101 and 2001 are used as plain literals
     * further down.
     */
    private static final int MSG_TRANSLATE_FAILED = 2222;
    private static final int MSG_REFRESH_LIST = 1111;
    private static final int MSG_SYNC_DONE = 741;
    private static final int MSG_NEW_MESSAGE = 300;
    private static final int MSG_HISTORY_LOADED = 20;
    private static final int MSG_FACES_LOADED = 88;
    private static final int MSG_SEND_FAILED = 10;
    
    /**
     * Holds the client that ChatService.client referred to when this object was constructed; every
     * outgoing JSON message on this screen is written through it.
     */
    de.tavendo.autobahn.WebSocketConnection socketSender = ChatService.client;
    
    /**
     * Set to this in onCreate; the anonymous listeners use it as their Context.
     */
    private Activity activity;

    /**
     * All setup is skipped when Contants.genderMaleValue is null; in that case only the layout is
     * set, and onStart then opens SplashActivity and finishes this screen.
     */
    @Override
    protected void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        setContentView(R.layout.chat_main);

        if (Contants.genderMaleValue != null) {
        	activity = this;
            slidingMenuHelper = new SideMenuHelper();
            messageReceiver = new MessageReceiver();
            
            // Loads emoji set 1 before the first grid build; faceGroups then holds the pages
            // EmojiManager exposes.
            EmojiManager.getInstance().load(getApplication(),1);
            faceGroups =  EmojiManager.getInstance().pages;

            this.context = this;
            this.sendState = 1;

            // -10 marks tab 1 as already built, so the first tap on tab 1 does not rebuild it.
            selectedFaceTab = -10;
            targetLanguage = null;
            
            this.faceButton = (Button) findViewById(R.id.btn_chat_face);
            this.functionButton = (Button) findViewById(R.id.btn_chat_function);
            this.faceButtonsLayout = (RelativeLayout) findViewById(R.id.facebuttons);
            this.faceMapLayout = (LinearLayout) findViewById(R.id.facebtnmap2);
            this.pageIndicatorLayout = (LinearLayout) findViewById(R.id.imgpoint);
            this.facePager = (ViewPager) findViewById(R.id.facepager);
            this.functionPager = (ViewPager) findViewById(R.id.functionpager);
            this.titleInfoLayout = (RelativeLayout) findViewById(R.id.title_info);
            this.pagerContainer = (RelativeLayout) findViewById(R.id.vp);
            this.loadingBar = (ProgressBar) findViewById(R.id.chatprogress);

            initFunctionPager();
            
            this.messageInput = ((EditText) findViewById(R.id.msg_input));
            
            // Mode 1 matches the emoji grids built a few lines below, so onItemClick casts to
            // FaceAdapter.
            this.faceTabMode = 1;
            // applyDimension multiplies by the screen density; at density 2.0 the three sizes
            // become 200, 120 and 20 pixels.
            faceImageSize = (int) TypedValue.applyDimension(
            		TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
            bigImageSize = (int) TypedValue.applyDimension(
            		TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
            imageSpacing = (int) TypedValue.applyDimension(
            		TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                    
            // Picks the default avatars for both sides; they swap when Contants.ownGender differs from
            // Contants.genderMale.
            if (Contants.ownGender == Contants.genderMale) {
                selfIconRes = R.drawable.pageman;
                otherIconRes = R.drawable.pagewomen;
            } else {
            	selfIconRes = R.drawable.pagewomen;
                otherIconRes = R.drawable.pageman;
            }
            
            // Order matters: buildEmojiGrids fills faceViews, setupFacePager hands it to the
            // pager, and buildPageIndicators creates one dot per entry of that same list.
            initFaceButtons();

            buildEmojiGrids();
            setupFacePager();
            buildPageIndicators();
                       
            // Touching the text box closes both panels and restores the collapsed button images;
            // returning false lets the EditText still handle the touch for cursor placement and
            // the soft keyboard.
            messageInput.setOnTouchListener(new OnTouchListener() {
            	@Override
                public boolean onTouch(View v, MotionEvent event) {
            		chatList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
            		pagerContainer.setVisibility(View.GONE);
            		facePager.setVisibility(View.GONE);
            		functionPager.setVisibility(View.GONE);
                    faceButton.setBackgroundResource(R.drawable.face);
                    functionButton.setBackgroundResource(R.drawable.function);
                    messageInput.requestFocus();
            		return false;
            	}
           });

            // Blocked by the VIP dialog while networkType is at most 0 and currentPageIndex
            // differs from loadStateDone. Otherwise it closes the face panel and toggles the
            // function panel; 8 is View.GONE.
            this.functionButton.setOnClickListener(new OnClickListener() {
            	@Override
                public void onClick(View paramAnonymousView) {
            		if (Contants.networkType <= 0 && Contants.currentPageIndex != Contants.loadStateDone) {
            			showVipDialog();
            		} else {
            			chatList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
            			facePager.setVisibility(View.GONE);
            			faceButton.setBackgroundResource(R.drawable.face);

      		        	InputMethodManager localObject = (InputMethodManager) getSystemService("input_method");
      		        	if (functionPager.getVisibility() == 8) {
      		        		functionButton.setBackgroundResource(R.drawable.functionopen);
      		        		View localView = getWindow().peekDecorView();
      		        		if (localView != null) {
      		        			((InputMethodManager) localObject).hideSoftInputFromWindow(localView.getWindowToken(), 0);
      		        		}
      		        		functionPager.setVisibility(View.VISIBLE);
                            pagerContainer.setVisibility(View.VISIBLE);
      		        		faceButtonsLayout.setVisibility(View.GONE);
      		        		pageIndicatorLayout.setVisibility(View.GONE);
      		        	} else {
      		        		functionButton.setBackgroundResource(R.drawable.function);
      		        		functionPager.setVisibility(View.GONE);
                            pagerContainer.setVisibility(View.GONE);
      		        	}
            		}
            	}
            });
            
            // Same gate as the function button. Opening the face panel hides the keyboard and
            // shows the tab row and page dots; closing it toggles the soft keyboard back.
            this.faceButton.setOnClickListener(new OnClickListener() {
            	@Override
		        public void onClick(View v) {
            		if (Contants.networkType <= 0 && Contants.currentPageIndex != Contants.loadStateDone) {
            			showVipDialog();
            		} else {
            			chatList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		        		functionButton.setBackgroundResource(R.drawable.function);
		        		functionPager.setVisibility(View.GONE);

		        		InputMethodManager localObject = (InputMethodManager) getSystemService("input_method");
		        		if (facePager.getVisibility() == View.GONE) {
		        			faceButton.setBackgroundResource(R.drawable.faceopen);
		        			View localView = getWindow().peekDecorView();
		        			if (localView != null) {
		        				((InputMethodManager) localObject).hideSoftInputFromWindow(localView.getWindowToken(), 0);
		        			}
		        			facePager.setVisibility(View.VISIBLE);
                            pagerContainer.setVisibility(View.VISIBLE);

		        			faceButtonsLayout.setVisibility(View.VISIBLE);
		        			pageIndicatorLayout.setVisibility(View.VISIBLE);
		        		} else {
		        			faceButton.setBackgroundResource(R.drawable.face);
		        			facePager.setVisibility(View.GONE);
                            pagerContainer.setVisibility(View.GONE);
		        			((InputMethodManager) localObject).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		        		}
            		}
		        }
            });
            
            // Runs after the pagers exist because the list and input listeners set up there hide
            // those pagers.
            initChatViews();

            // Runs once per creation with opt 0 for peerUserId; onDestroy repeats the same
            // call.
            JsonObject jsonBuilder = new JsonObject();
            jsonBuilder.addProperty("address", Contants.peerUserId);
            jsonBuilder.addProperty("opt", Integer.valueOf(0));
            socketSender.sendTextMessage(jsonBuilder.toString());
        }
    }
        
    /**
     * Opens the popup in page mode 0, in which the chosen language becomes Contants.deviceUuid for
     * outgoing messages instead of a target for one received message.
     */
    public void tsFunction(View view) {
    	if (translatePopup != null && translatePopup.isShowing()) {
    		translatePopup.dismiss();
    	} else {
    		showLanguagePopup(0);
    	}
    }
    
    /**
     * Stores the peer id in Contants.currentTitle as well as in the "ID" extra before opening
     * GiftActivity.
     */
    public void gfFunction(View view) {
    	Intent intent = new Intent(context, GiftActivity.class);
		intent.putExtra("ID", Contants.peerUserId);
		Contants.currentTitle = Contants.peerUserId;
		context.startActivity(intent);
    }
    
    /**
     * Clears Contants.photoList before opening the picker; the chosen image comes back through
     * onActivityResult with request code 10.
     */
    public void sendImageByAlbum(View view) {
    	Intent intent = new Intent(this, PreviewActivity.class);
		intent.putExtra("mIndex", albumIndex);
		Contants.photoList = null;
		startActivityForResult(intent, 10);
    }
    
    /**
     * Same flow as sendImageByAlbum, only with cameraIndex as the mIndex extra.
     */
    public void sendImageByCamera(View view) {
    	Intent intent = new Intent(this, PreviewActivity.class);
		intent.putExtra("mIndex", cameraIndex);
		Contants.photoList = null;
		startActivityForResult(intent, 10);
    }
    
    public String targetLanguage;
    /**
     * Each call builds a new popup and resets targetLanguage to null, so a popup closed without a
     * choice leaves no target. pageNo is stored in Contants.defaultPageNo and decides in
     * LanguageClickListener whether the choice sets the outgoing default or a one-time target.
     */
    public void showLanguagePopup(final int pageNo) {
    	targetLanguage = null;
    	View contentView = LayoutInflater.from(this).inflate(R.layout.pup_item, null);
		translatePopup = new PopupWindow(
				(View) findViewById(R.id.mainlayout), 
				ViewGroup.LayoutParams.WRAP_CONTENT, 
	    		ViewGroup.LayoutParams.WRAP_CONTENT);
		
		ColorDrawable dw = new ColorDrawable(0);

		translatePopup.setContentView(contentView);
		translatePopup.setOutsideTouchable(true);
		translatePopup.setFocusable(true);
		translatePopup.setBackgroundDrawable(dw);
		translatePopup.setAnimationStyle(R.style.PopupAnimation);
		
		//get the view location
		int[] location = new int[2];		
		titleInfoLayout.getLocationOnScreen(location);

		translatePopup.showAtLocation(getWindow().getDecorView(),
				Gravity.CENTER,0,0);
		
		// The fee lines are built as "<label>(<translationmsg><number><translationmsg2>)", with
		// Contants.touchStartX for automatic and Contants.touchStartY for artificial translation.
		String tst = ""+ Contants.touchStartX; 
		String tsa = ""+ Contants.touchStartY;
		String minimumpage = getResources().getString(R.string.translationmsg);
		getResources().getString(R.string.translationmsg1);
		String minimumpageValue = getResources().getString(R.string.translationmsg2);
		String autoLabel = getResources().getString(R.string.automatic_trans);
		String artificialLabel = getResources().getString(R.string.artificial_trans);
		tst = autoLabel + "(" + minimumpage + tst + minimumpageValue  + ")";
		tsa = artificialLabel + "(" + minimumpage + tsa + minimumpageValue + ")";

		autoLanguageTitle =  (TextView) contentView.findViewById(R.id.language);
		languageFeeView =  (TextView) contentView.findViewById(R.id.languageFee);
		languageFeeView.setText(tst);
		artificialFeeView =  (TextView) contentView.findViewById(R.id.artificialFeeTV);
		artificialFeeView.setText(tsa);
		selectIcon1 = (ImageView) contentView.findViewById(R.id.selectimg1);	
		selectIcon2 = (ImageView) contentView.findViewById(R.id.selectimg2);
		selectIcon3 = (ImageView) contentView.findViewById(R.id.selectimg3);
		selectIcon4 = (ImageView) contentView.findViewById(R.id.selectimg4);
		selectIcon5 = (ImageView) contentView.findViewById(R.id.selectimg5);
		selectIcon6 = (ImageView) contentView.findViewById(R.id.selectimg6);
		selectIcon7 = (ImageView) contentView.findViewById(R.id.selectimg7);
		selectIcon8 = (ImageView) contentView.findViewById(R.id.selectimg8);
		selectIcon9 = (ImageView) contentView.findViewById(R.id.selectimg9);
		selectIcon10 = (ImageView) contentView.findViewById(R.id.selectimg10);
		selectIcon11 = (ImageView) contentView.findViewById(R.id.selectimg11);
		selectIcon12 = (ImageView) contentView.findViewById(R.id.selectimg12);
		selectIcon13 = (ImageView) contentView.findViewById(R.id.selectimg13);
		artificialIcon1 = (ImageView) contentView.findViewById(R.id.artificialIV1);
		artificialIcon2 = (ImageView) contentView.findViewById(R.id.artificialIV2);
		artificialIcon3 = (ImageView) contentView.findViewById(R.id.artificialIV3);
		artificialIcon4 = (ImageView) contentView.findViewById(R.id.artificialIV4);
		artificialIcon5 = (ImageView) contentView.findViewById(R.id.artificialIV5);
		artificialIcon6 = (ImageView) contentView.findViewById(R.id.artificialIV6);
		
		languageLabel1 = (TextView) contentView.findViewById(R.id.language1);	
		languageLabel2 = (TextView) contentView.findViewById(R.id.language2);
		languageLabel3 = (TextView) contentView.findViewById(R.id.language3);
		languageLabel4 = (TextView) contentView.findViewById(R.id.language4);
		languageLabel5 = (TextView) contentView.findViewById(R.id.language5);
		languageLabel6 = (TextView) contentView.findViewById(R.id.language6);
		languageLabel7 = (TextView) contentView.findViewById(R.id.language7);
		languageLabel8 = (TextView) contentView.findViewById(R.id.language8);
		languageLabel9 = (TextView) contentView.findViewById(R.id.language9);
		languageLabel10 = (TextView) contentView.findViewById(R.id.language10);
		languageLabel11 = (TextView) contentView.findViewById(R.id.language11);
		languageLabel12 = (TextView) contentView.findViewById(R.id.language12);
		languageLabel13 = (TextView) contentView.findViewById(R.id.language13);
		
		artificialLabel1 = (TextView) contentView.findViewById(R.id.artificialTV1);
		artificialLabel2 = (TextView) contentView.findViewById(R.id.artificialTV2);
		artificialLabel3 = (TextView) contentView.findViewById(R.id.artificialTV3);
		artificialLabel4 = (TextView) contentView.findViewById(R.id.artificialTV4);
		artificialLabel5 = (TextView) contentView.findViewById(R.id.artificialTV5);
		artificialLabel6 = (TextView) contentView.findViewById(R.id.artificialTV6);
				
		languageListener = new LanguageClickListener();
		
		languageLabel1.setOnClickListener(languageListener);
		languageLabel2.setOnClickListener(languageListener);
		languageLabel3.setOnClickListener(languageListener);
		languageLabel4.setOnClickListener(languageListener);
		languageLabel5.setOnClickListener(languageListener);
		languageLabel6.setOnClickListener(languageListener);
		languageLabel7.setOnClickListener(languageListener);
		languageLabel8.setOnClickListener(languageListener);
		languageLabel9.setOnClickListener(languageListener);
		languageLabel10.setOnClickListener(languageListener);
		languageLabel11.setOnClickListener(languageListener);
		languageLabel12.setOnClickListener(languageListener);
		languageLabel13.setOnClickListener(languageListener);
		
		artificialLabel1.setOnClickListener(languageListener);
		artificialLabel2.setOnClickListener(languageListener);
		artificialLabel3.setOnClickListener(languageListener);
		artificialLabel4.setOnClickListener(languageListener);
		artificialLabel5.setOnClickListener(languageListener);
		artificialLabel6.setOnClickListener(languageListener);

		// Page mode 1 clears Contants.qqOpenId so the first row is highlighted; page mode 0 copies
		// Contants.deviceUuid into it so the current default is preselected.
		Contants.defaultPageNo = pageNo;
		if (Contants.defaultPageNo == 1) {
			Contants.qqOpenId = null;
		} else {
			Contants.qqOpenId = Contants.deviceUuid;
		}
		// Highlights the row matching the stored codes: automatic rows need Contants.weiboUid to
		// be "", artificial rows need it to be "zh". The codes compared here are the same strings
		// LanguageClickListener writes, including "zh-TW" for the automatic row and "zh-tw" for
		// the artificial one.
		if (Contants.qqOpenId == null) {
			languageLabel1.setTextColor(activity.getResources().getColor(R.color.trans));
		} else { 
			selectIcon1.setVisibility(View.INVISIBLE);
			if(Contants.qqOpenId.equals("zh") &&Contants.weiboUid.equals("")){
				selectIcon2.setVisibility(View.VISIBLE);
				languageLabel2.setTextColor(activity.getResources().getColor(R.color.trans));
			}
			if(Contants.qqOpenId.equals("zh-TW") &&Contants.weiboUid.equals("")){
				selectIcon3.setVisibility(View.VISIBLE);
				languageLabel3.setTextColor(activity.getResources().getColor(R.color.trans));
			}
			if(Contants.qqOpenId.equals("en") &&Contants.weiboUid.equals("")){
				selectIcon4.setVisibility(View.VISIBLE);
				languageLabel4.setTextColor(activity.getResources().getColor(R.color.trans));
			}
			if(Contants.qqOpenId.equals("ja") &&Contants.weiboUid.equals("")){
				selectIcon5.setVisibility(View.VISIBLE);
				languageLabel5.setTextColor(activity.getResources().getColor(R.color.trans));
			}
			if(Contants.qqOpenId.equals("ko") &&Contants.weiboUid.equals("")){
				selectIcon6.setVisibility(View.VISIBLE);
				languageLabel6.setTextColor(activity.getResources().getColor(R.color.trans));
			}
			if(Contants.qqOpenId.equals("de") &&Contants.weiboUid.equals("")){
				selectIcon7.setVisibility(View.VISIBLE);
				languageLabel7.setTextColor(activity.getResources().getColor(R.color.trans));
			}
			if(Contants.qqOpenId.equals("es") &&Contants.weiboUid.equals("")){
				selectIcon8.setVisibility(View.VISIBLE);
				languageLabel8.setTextColor(activity.getResources().getColor(R.color.trans));
			}
			if(Contants.qqOpenId.equals("fr") &&Contants.weiboUid.equals("")){
				selectIcon9.setVisibility(View.VISIBLE);
				languageLabel9.setTextColor(activity.getResources().getColor(R.color.trans));
			}
			if(Contants.qqOpenId.equals("it") &&Contants.weiboUid.equals("")){
				selectIcon10.setVisibility(View.VISIBLE);
				languageLabel10.setTextColor(activity.getResources().getColor(R.color.trans));
			}
			if(Contants.qqOpenId.equals("nl") &&Contants.weiboUid.equals("")){
				selectIcon11.setVisibility(View.VISIBLE);
				languageLabel11.setTextColor(activity.getResources().getColor(R.color.trans));
			}
			if(Contants.qqOpenId.equals("pt") &&Contants.weiboUid.equals("")){
				selectIcon12.setVisibility(View.VISIBLE);
				languageLabel12.setTextColor(activity.getResources().getColor(R.color.trans));
			}
			if(Contants.qqOpenId.equals("ru") &&Contants.weiboUid.equals("")){
				selectIcon13.setVisibility(View.VISIBLE);
				languageLabel13.setTextColor(activity.getResources().getColor(R.color.trans));
			}
			
			if(Contants.qqOpenId.equals("en") &&Contants.weiboUid.equals("zh")){
				artificialIcon1.setVisibility(View.VISIBLE);
				artificialLabel1.setTextColor(activity.getResources().getColor(R.color.trans));
			}
			if(Contants.qqOpenId.equals("ru") &&Contants.weiboUid.equals("zh")){
				artificialIcon2.setVisibility(View.VISIBLE);
				artificialLabel2.setTextColor(activity.getResources().getColor(R.color.trans));
			}
			if(Contants.qqOpenId.equals("ko") &&Contants.weiboUid.equals("zh")){
				artificialIcon3.setVisibility(View.VISIBLE);
				artificialLabel3.setTextColor(activity.getResources().getColor(R.color.trans));
			}
			if(Contants.qqOpenId.equals("de") &&Contants.weiboUid.equals("zh")){
				artificialIcon4.setVisibility(View.VISIBLE);
				artificialLabel4.setTextColor(activity.getResources().getColor(R.color.trans));
			}
			if(Contants.qqOpenId.equals("zh-tw") &&Contants.weiboUid.equals("zh")){
				artificialIcon5.setVisibility(View.VISIBLE);
				artificialLabel5.setTextColor(activity.getResources().getColor(R.color.trans));
			}
			if(Contants.qqOpenId.equals("ja") &&Contants.weiboUid.equals("zh")){
				artificialIcon6.setVisibility(View.VISIBLE);
				artificialLabel6.setTextColor(activity.getResources().getColor(R.color.trans));
			}
		}
    }
        
    /**
     * Sends an opt 2 request for currentMsgText and currentMsgId. Type 1 carries only the target
     * "tl"; type 2 also carries the source "sl" from Contants.weiboUid, stores the waiting text as
     * the row's translation and posts 2002 so the list reloads and returns to selectedPosition.
     * Any other type sends nothing.
     */
    public void requestTranslation(int transType) {
    	if (transType == 1) {
			JsonObject jsonObj = new JsonObject();
            jsonObj.addProperty("address", Contants.genderMaleValue);
            jsonObj.addProperty("from", Contants.peerUserId);
            jsonObj.addProperty("txt", currentMsgText);			
            jsonObj.addProperty("id", currentMsgId);
            jsonObj.addProperty("transType", Integer.valueOf(transType));
            jsonObj.addProperty("tl", targetLanguage);
            jsonObj.addProperty("opt", Integer.valueOf(2));
            socketSender.sendTextMessage(jsonObj.toString());
		} else if (transType == 2) { 			
			JsonObject jsonObj = new JsonObject();
            jsonObj.addProperty("address", Contants.genderMaleValue);
            jsonObj.addProperty("from", Contants.peerUserId);
            jsonObj.addProperty("txt", currentMsgText);			
            jsonObj.addProperty("id", currentMsgId);
            jsonObj.addProperty("tl", targetLanguage);
            jsonObj.addProperty("sl", Contants.weiboUid);
            jsonObj.addProperty("transType", Integer.valueOf(transType));
            jsonObj.addProperty("opt", Integer.valueOf(2));
            socketSender.sendTextMessage(jsonObj.toString());
			ChatDao cdb = new ChatDao(Contants.appContext);
			String waiting = getResources().getString(R.string.trans_waiting);
			cdb.updateMessageTranslation(currentMsgId, waiting);
			messageHandler.sendEmptyMessage(2002);
		}
    }
    
    /**
     * The message joins the translationmsg strings with Contants.touchStartX and touchStartY; both
     * buttons only dismiss the dialog.
     */
    public void showTranslateNoteDialog() {
	    DialogWidgets.AlertDialogBuilder builder = new DialogWidgets.AlertDialogBuilder(this);
	    builder.setTitle(R.string.dialog_note);
  		String tst = ""+ Contants.touchStartX;
  		String tsa = ""+ Contants.touchStartY;
  		String minimumpage = getResources().getString(R.string.translationmsg);
  		String address = getResources().getString(R.string.translationmsg1);
  		String minimumpageValue = getResources().getString(R.string.translationmsg2);
	    builder.setMessage(minimumpage + tst + address + tsa + minimumpageValue);
	    builder.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
	      @Override
	      public void onClick(DialogInterface di, int i) {
	        di.dismiss();
	      }
	    });
	    builder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
		      @Override
		      public void onClick(DialogInterface di, int i) {
		        di.dismiss();
		      }
		    });
	    builder.create().show();
	}
      
    /**
     * Cancel sets Contants.deviceUuid to null, so later sends carry no "tl" field and the
     * send-button cost check passes. OK closes the language popup and opens TypeActivity with TYPE
     * 1.
     */
    private void showGoldDialog() {
	    DialogWidgets.AlertDialogBuilder builder = new DialogWidgets.AlertDialogBuilder(this);
	    builder.setTitle(R.string.dialog_note);
	    builder.setMessage(R.string.paygold);
	    builder.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
		      @Override
		      public void onClick(DialogInterface di, int i) {
		        di.dismiss();
		        Contants.deviceUuid = null;
		      }
		    });
		    builder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
		      @Override
		      public void onClick(DialogInterface di, int i) {
		        di.dismiss();
		        if (translatePopup != null) {
		        	translatePopup.dismiss();
		        }
		        Intent intent = new Intent(activity, TypeActivity.class);
				intent.putExtra("TYPE", 1);
				startActivity(intent);
		      }
		    });
	    builder.create().show();
	}
      
    /**
     * Shown by every VIP-gated control; the upgrade button opens TypeActivity without extras.
     */
    private void showVipDialog() {
	    DialogWidgets.AlertDialogBuilder builder = new DialogWidgets.AlertDialogBuilder(this);
	    builder.setTitle(R.string.updatetovip);
	    builder.setMessage(R.string.tovipforchat);
	    builder.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
		      @Override
		      public void onClick(DialogInterface di, int i) {
		        di.dismiss();
		      }
		    });
		    builder.setPositiveButton(R.string.updatetovip, new DialogInterface.OnClickListener() {
		      @Override
		      public void onClick(DialogInterface di, int i) {
		        di.dismiss();
		        Intent intent = new Intent(ChatActivity.this, TypeActivity.class);
				startActivity(intent);
		      }
		    });
	    builder.create().show();
	}
        
    /**
     * While a panel is open the back key only closes it and restores the button images; otherwise
     * the normal back handling runs.
     */
    @Override
    public void onBackPressed(){
    	if (pagerContainer.getVisibility() != View.VISIBLE) {
    		super.onBackPressed();
    	} else {
	    	facePager.setVisibility(View.GONE);
	    	functionPager.setVisibility(View.GONE);
            pagerContainer.setVisibility(View.GONE);
	    	faceButton.setBackgroundResource(R.drawable.face);
	    	functionButton.setBackgroundResource(R.drawable.function);
    	}
    }

    /**
     * The function pager has a single page inflated from the function layout.
     */
    private void initFunctionPager() {
		LayoutInflater inflater = this.getLayoutInflater();
	
		functionPages = new ArrayList<View>();
		functionPages.add(inflater.inflate(R.layout.function, null));
		
		functionPagerAdapter = new ViewPagerAdapter(functionPages);
		functionPager.setAdapter(functionPagerAdapter);
    }

    /**
     * Builds one tab per downloaded sticker folder. tabIcons and Contants.loadedBitmaps are
     * indexed in parallel, both sized by Contants.stickerFolderCount, and Contants.cachedFiles must
     * hold at least that many folders.
     */
    @SuppressLint("NewApi") public void loadFaceIcons() {
		// Each folder's "icon" file becomes its tab image. decodeFile yields null for a missing or
		// unreadable icon; the null is still stored in Contants.loadedBitmaps so indexes stay
		// aligned, and the tab shows no image.
		tabIcons = new ImageView[Contants.stickerFolderCount];
		int width = (int) TypedValue.applyDimension(
	              			TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
		int height = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
		int padding = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics());
		Contants.loadedBitmaps = new ArrayList<Bitmap>();
		for (int i = 0; i < Contants.stickerFolderCount; i++) {
		    
			/** 下面开始动态加载表情包头像**/
			final File folder = Contants.cachedFiles.get(i);
			Bitmap tabBitmap = BitmapFactory.decodeFile(
					folder.getAbsolutePath() + File.separator + "icon");
			Contants.loadedBitmaps.add(tabBitmap);
			
			
			tabIcons[i] = new ImageView(activity);
			tabIcons[i].setId(i);
			tabIcons[i].setScaleType(ImageView.ScaleType.FIT_CENTER);
			tabIcons[i].setPadding(padding, padding, padding, padding);
			tabIcons[i].setLayoutParams(new LayoutParams(width, height));
			// Restores the white highlight when the tabs are rebuilt while a downloaded tab is
			// selected.
			if (selectedFaceTab == i) {
				tabIcons[i].setBackgroundColor(Color.parseColor("#ffffff"));
			}
			if (tabBitmap != null) {
				tabIcons[i].setImageBitmap(tabBitmap);
			}
			faceMapLayout.addView(tabIcons[i]);
			// Copied into a final local so each listener remembers its own tab index.
			final int tabIndex = i;
			// Clears all highlights except the tabs whose icon failed to load, highlights this tab
			// and switches to mode 3. The folder is reloaded only when another tab was selected or
			// no pages exist yet; the work runs on a new thread because loadFaceFolder may
			// download files, and the grids are built when MSG_FACES_LOADED arrives.
			tabIcons[i].setOnClickListener(new OnClickListener() {
				@SuppressLint("ResourceAsColor")
				@Override
				public void onClick(View v) {
					faceTabButton1.setBackgroundColor(Color.parseColor("#00000000"));
					faceTabButton2.setBackgroundColor(Color.parseColor("#00000000"));
					for (int j = 0; j < Contants.stickerFolderCount; j++) {
						if (Contants.loadedBitmaps.get(j) != null) {
							tabIcons[j].setBackgroundColor(Color.parseColor("#00000000"));
						}
					}
					
					tabIcons[tabIndex].setBackgroundColor(Color.parseColor("#ffffff"));
					faceTabMode = 3;
					if (selectedFaceTab != tabIndex || imagePages == null) {
						pageIndicatorLayout.removeAllViews();
						facePager.removeAllViews();
						loadingBar.setVisibility(View.VISIBLE);
						new Thread() {
							@Override
							public void run() {
								loadFaceFolder(folder);

								selectedFaceTab = tabIndex;
							}
						}.start();
					} 
				}
			});
		}
	}

	/**
	 * For any view except the mall button, clears all tab highlights first; downloaded tabs are
	 * cleared only when tabIcons was built, i.e. when the folder count matches
	 * Contants.cachedFiles.
	 */
	@Override
	@SuppressLint("ResourceAsColor") 
	public void onClick(final View arg0) {
		if (arg0.getId() != R.id.facemall) {
			if (Contants.stickerFolderCount == Contants.cachedFiles.size()) {
				for (int i = 0; i < Contants.stickerFolderCount; i++) {
					tabIcons[i].setBackgroundColor(Color.parseColor("#00000000"));
				}
			}
			faceTabButton1.setBackgroundColor(Color.parseColor("#00000000"));
			faceTabButton2.setBackgroundColor(Color.parseColor("#00000000"));
		}
		switch (arg0.getId()) {
			// The mall result comes back with request code 0, where onActivityResult rebuilds the
			// tabs if the folder list changed.
			case R.id.facemall: {
				startActivityForResult(new Intent(context, FaceMallActivity.class), 0);
				break;
			}
			case R.id.facebutton1:
				// Skipped when tab 1 is already shown with pages loaded; otherwise the emoji set
				// is reloaded and grids, pager and dots are rebuilt in that order after the old
				// dots are removed.
				if (!(selectedFaceTab == -10 && faceGroups != null)) {
				pageIndicatorLayout.removeAllViews();
				faceTabButton1.setBackgroundColor(Color.parseColor("#ffffff"));
				faceTabMode = 1;
				EmojiManager.getInstance().load(getApplication(),faceTabMode);
		        faceGroups =  EmojiManager.getInstance().pages;
				buildEmojiGrids();
				setupFacePager();
				buildPageIndicators();
				selectedFaceTab = -10;
				}
				break;
	        // Builds the big-face grids from set 2, then loads set 1 into EmojiManager again.
	        case R.id.facebutton2:
	        	if(!(selectedFaceTab==-20&&faceGroups!=null)){
				pageIndicatorLayout.removeAllViews();
				faceTabButton2.setBackgroundColor(Color.parseColor("#ffffff"));
				faceTabMode = 2;
				EmojiManager.getInstance().load(getApplication(),faceTabMode);
		        faceGroups =  EmojiManager.getInstance().pages;
			    buildEmojiGrids();
				setupFacePager();
				buildPageIndicators();
				selectedFaceTab=-20;
				EmojiManager.getInstance().load(getApplication(),1);
	        	}
				break;
		}
	}
	
	/**
	 * Runs on a worker thread. The expected file count comes from the Contants.faceGroups record
	 * whose description equals the folder name (the last match wins, 0 if none). When the folder
	 * under Contants.ownStickerDir is missing or has fewer files than that count, indices 0 to
	 * count are downloaded, the last with flag 0 and the rest with flag 1; with count 3 that is 0,
	 * 1 and 2 with flag 1 and 3 with flag 0.
	 */
	public void loadFaceFolder(File folder) {
		//get the name of current folder
		String folderName = folder.getName();
		int count = 0;
		for (int i=0; i<Contants.faceGroups.size(); i++) {
			Record record = Contants.faceGroups.get(i);
			if (record.getDescription().equals(folderName)) {
				count = record.getScore();
			}
		}
		File currentFolder = new File(Contants.ownStickerDir + folderName + "/");
		if (!currentFolder.exists()) {
			currentFolder.mkdirs();
			for (int j=0; j<=count; j++) {
				if (j != count) {
					HttpUtil.downloadEmoji(folderName, j, 1);
				} else {
					HttpUtil.downloadEmoji(folderName, j, 0);
				}
			}
		} else if (currentFolder.listFiles().length < count) {
			for (int k=0; k<=count; k++) {
				if (k != count) {
					HttpUtil.downloadEmoji(folderName, k, 1);
				} else {
					HttpUtil.downloadEmoji(folderName, k, 0);
				}
			}
		}
		// Pages are built from the passed folder, and the finished-load code is posted so the
		// views are rebuilt on the main thread.
		buildFacePages(folder);
		messageHandler.sendEmptyMessage(MSG_FACES_LOADED);
	}
	
	/**
	 * Every file except "icon" becomes a sticker path; the names are kept in the same order as the
	 * paths.
	 */
	public void buildFacePages(File folder) {
		imagePaths = new ArrayList<String>();
		imageNames = new ArrayList<String>();
		imagePages = new ArrayList<List<String>>();
		for (File file : folder.listFiles()) {
			if (!file.getName().equals("icon")) {
				imagePaths.add(file.getAbsolutePath());
				imageNames.add(file.getName());
			}
		}
		if(imagePaths.size() <= pageSize) {
			// Up to pageSize stickers fit on one page, which is the path list itself.
			imagePages.add(imagePaths);
		} else {
			// The division is rounded up. With 25 paths there are 3 pages and endPageSize is 5;
			// with 20 paths there are 2 and the last page is full.
			int pageSizes = (int)Math.ceil(imagePaths.size() / (double)pageSize);
			int endPageSize = imagePaths.size() - (pageSizes - 1) * pageSize;
			for(int i=0; i<pageSizes; i++) {
				List<String> pages = new ArrayList<String>();
				int count = 0;
				for(int j=i*pageSize; j<(i+1)*pageSize; j++) {
					// On the last page only endPageSize items are added, so j never reads past the
					// end; with 25 paths the last page covers j 20 to 29 and keeps only 20 to 24.
					if(i<pageSizes-1 || count<endPageSize)	{
						pages.add(imagePaths.get(j));
					} 
					count++;
				}
				imagePages.add(pages);
			}
		}
	}
	
    /**
     * Tab 1 starts highlighted. Downloaded-folder tabs are added only when cachedFiles already
     * holds exactly Contants.stickerFolderCount folders.
     */
    public void initFaceButtons() {
        this.faceTabButton1 = ((ImageView) findViewById(R.id.facebutton1));
        this.faceTabButton2 = ((ImageView) findViewById(R.id.facebutton2));
        this.faceMallButton = ((ImageView) findViewById(R.id.facemall));

        this.faceTabButton1.setBackgroundColor(Color.parseColor("#ffffff"));
        this.faceTabButton1.setOnClickListener(this);
        this.faceTabButton2.setOnClickListener(this);
        this.faceMallButton.setOnClickListener(this);
        // The tabs are views, so they are built on the UI thread.
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (Contants.stickerFolderCount > 0 && Contants.cachedFiles.size() == Contants.stickerFolderCount) {
					loadFaceIcons();
				}
			}
		});
    }
    
    /**
     * 解析表情图片
     */
    @SuppressLint("NewApi") 
    private void buildEmojiGrids() {
        // A blank page is placed before and after the grids so the pager can bounce back from
        // either end in setupFacePager. Mode 1 builds seven-column FaceAdapter grids, any other
        // mode five-column BigFaceAdapter grids, and faceAdapters gets the adapters in the same
        // order as the grids.
        this.faceViews = new ArrayList<View>();
      
        View emptyView1 = new View(this);
        emptyView1.setBackgroundColor(Color.TRANSPARENT);
        
        this.faceViews.add(emptyView1);
        
        this.faceAdapters = new ArrayList<Object>();
        for (int i=0; i<this.faceGroups.size(); i++) {
        	GridView gv = new GridView(this);
            Object adapter = null;
        	if (faceTabMode == 1) {
        		FaceAdapter simpleAdapter = new FaceAdapter(this, faceGroups.get(i));
            	gv.setAdapter(simpleAdapter);
            	adapter = simpleAdapter;
            	gv.setNumColumns(7);
            	gv.setVerticalSpacing(20);
        		
        	} else {
        		BigFaceAdapter bigFaceAdapter = new BigFaceAdapter(this, faceGroups.get(i));
            	gv.setAdapter(bigFaceAdapter);
            	adapter = bigFaceAdapter;
            	gv.setNumColumns(5);
            	gv.setVerticalSpacing(10);
        	}
            faceAdapters.add(adapter);
        	
        	gv.setOnItemClickListener(this);
            gv.setBackgroundColor(Color.TRANSPARENT);
            gv.setHorizontalSpacing(1);
            gv.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            gv.setCacheColorHint(0);
            gv.setPadding(5, 0, 5, 0);
            gv.setSelector(new ColorDrawable(Color.TRANSPARENT));
            gv.setGravity(Gravity.CENTER);
            faceViews.add(gv);
        }
        View emptyView2 = new View(this);
        emptyView2.setBackgroundColor(Color.TRANSPARENT);
        faceViews.add(emptyView2);
    }
    
    /**
     * Same page layout as buildEmojiGrids, but each grid shows one page of sticker paths from
     * imagePages through BigFacePathAdapter in five columns.
     */
    @SuppressLint("NewApi") 
    private void buildStickerGrids() {
        this.faceViews = new ArrayList<View>();
        
        View emptyView1 = new View(this);
        emptyView1.setBackgroundColor(Color.TRANSPARENT);
        
        this.faceViews.add(emptyView1);
        
        this.faceAdapters = new ArrayList<Object>();
        for (int i=0; i<this.imagePages.size(); i++) {
        	GridView gv = new GridView(this);
        	BigFacePathAdapter bigFaceAdapter = new BigFacePathAdapter(this, imagePages.get(i));
        	gv.setAdapter(bigFaceAdapter);
            faceAdapters.add(bigFaceAdapter);
        	
        	gv.setOnItemClickListener(this);
        	gv.setNumColumns(5);
            gv.setBackgroundColor(Color.TRANSPARENT);
            gv.setHorizontalSpacing(1);
            gv.setVerticalSpacing(10);
            gv.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            gv.setCacheColorHint(0);
            gv.setPadding(5, 0, 5, 0);
            gv.setSelector(new ColorDrawable(Color.TRANSPARENT));
            faceViews.add(gv);
        }
        View emptyView2 = new View(this);
        emptyView2.setBackgroundColor(Color.TRANSPARENT);
        faceViews.add(emptyView2);
    }
    
    /**
     * Starts on item 1, the first real grid. When the user reaches a blank end page the pager
     * jumps back one page and marks that dot; with three grids, faceViews and pageDots have five
     * entries, selecting 4 jumps to 3 and selecting 0 jumps to 1. pagerPosition is updated first,
     * so it is briefly -1 or one past the last grid until the jump's own callback resets it.
     */
    private void setupFacePager() {
    	facePager.setAdapter(new ViewPagerAdapter(faceViews));
        facePager.setCurrentItem(1); 
        pagerPosition = 0;
        facePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
            	pagerPosition = position - 1;
            	updatePageIndicator(position);
            	if (position == pageDots.size() - 1 || position == 0) {
                    if (position == 0) {
                        facePager.setCurrentItem(position + 1);
                        pageDots.get(1).setBackgroundResource(R.drawable.d2);
                    } else {
                    	facePager.setCurrentItem(position - 1);
                    	pageDots.get(position - 1).setBackgroundResource(R.drawable.d2);
                    }
                }
            }

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
    }

    
    /**
     * Adds one 8-pixel dot with 10-pixel side margins per page, hides the blank end pages and
     * marks dot 1 as current. It does not clear the layout; callers remove the old dots
     * beforehand.
     */
    private void buildPageIndicators() {
        this.pageDots = new ArrayList<ImageView>();
        for (int i=0; i<faceViews.size(); i++) {
            ImageView localImageView = new ImageView(this);
            localImageView.setBackgroundResource(R.drawable.d1);
            LinearLayout.LayoutParams localLayoutLp = new LinearLayout.LayoutParams(
            		new ViewGroup.LayoutParams(
            	            ViewGroup.LayoutParams.WRAP_CONTENT, 
            		ViewGroup.LayoutParams.WRAP_CONTENT));
            localLayoutLp.leftMargin = 10;
            localLayoutLp.rightMargin = 10;
            localLayoutLp.width = 8;
            localLayoutLp.height = 8;
            pageIndicatorLayout.addView(localImageView, localLayoutLp);
            if (i == 0 || i == faceViews.size() - 1) {
            	localImageView.setVisibility(View.GONE);
            }
            if (i == 1) {
            	localImageView.setBackgroundResource(R.drawable.d2);
            }
            pageDots.add(localImageView);
        }
    }

    /**
     * Starts at 1 because dot 0 belongs to the hidden blank page.
     */
    public void updatePageIndicator(int position) {
    	for (int i=1; i<pageDots.size(); i++) {
        	if (position == i) {
        		pageDots.get(i).setBackgroundResource(R.drawable.d2);
        	} else {
        		pageDots.get(i).setBackgroundResource(R.drawable.d1);
        	}
        }
    }
    
    /**
     * Mode 1 edits the text box; mode 2 and mode 3 send the chosen face at once as a type-1
     * message.
     */
    @Override
    @SuppressLint("NewApi")
    public void onItemClick(AdapterView<?> parent, View view, int position,
    		long id) {
    	if (faceTabMode == 1) {
	    	ItemInfo item = (ItemInfo) ((FaceAdapter) faceAdapters.get(pagerPosition)).getItem(position);
	        // The delete item removes one character before the cursor; nothing happens when the
	        // cursor is at position 0.
	        if (item.getPosition() == R.drawable.face_del_icon) {
	        	int selection = messageInput.getSelectionStart();
	        	String text = messageInput.getText().toString();
	        	if (selection > 0) {
	        		String text2 = text.substring(selection - 1, selection);
	        		// When the cursor stands after a "]", everything from the "[" before it is
	        		// removed as one emoji.
	        		if ("]".equals(text2)) {
	              		int start = text.lastIndexOf("[", selection - 1);
	                  	int end = selection;
	                  	// With no "[" before the cursor, only the single "]" is removed by the
	                  	// fallback below.
	                  	if (start >= 0) {
	              			messageInput.getText().delete(start, end);
	              			return;
	                  	}
	              	}
	        		messageInput.getText().delete(selection - 1, selection);
	        	}
	        }
	        // Any item with a non-empty name is appended as an image span carrying that name.
	        if (!TextUtils.isEmpty(item.getName())) {
	        	SpannableString spannableString = EmojiManager.getInstance().createImageSpan(
	                    activity, item.getPosition(), item.getName());
		        messageInput.append(spannableString);
	        }
    	} else if (faceTabMode == 2) {
    		// Big-face numbers are computed as ten per page: the fourth cell (position 3) on the
    		// second grid (pagerPosition 1) sends "[DADA_13]".
    		sendMessage("[DADA_" + (pagerPosition*10+position) + "]", 1);
    	} else {
    		// The name is taken from the path after "/" + genderMaleValue + "/", then its second
    		// segment, cut at the first dot. If that part is "abc/abc_3.gif" the result is "abc_3"
    		// and "[abc_3]" is sent, which getView maps back to ownStickerDir + "abc/abc_3".
    		String imgName = (imagePages.get(pagerPosition).get(position).split("/" + Contants.genderMaleValue + "/"))[1].split("/")[1].split("[.]")[0];
			sendMessage("[" + imgName + "]", 1);
    	}
    }
    
    /**
     * Clears BitmapCache and closes the side menu so the chat content is in view when this screen
     * is reached again.
     */
    @Override
    protected void onNewIntent(Intent paramIntent) {
        super.onNewIntent(paramIntent);
        BitmapCache.getInstance().clear();
        slidingMenu.showContent(true);
    }

    /**
     * 初始化聊天的View
     */
    public void initChatViews() {
    	// Header views must be added before setAdapter, so the "load more" label is attached to
    	// the list before messageAdapter is set.
    	newsCountView = (TextView) findViewById(R.id.tv_im_news_nums);
		titleView = (TextView) findViewById(R.id.tv_im_back_title);
		if (Contants.peerName != null) {
			titleView.setText(Contants.peerName);
		}
		titleView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, OtherPageActivity.class);
    			startActivity(intent);
			}
		});
		chatList = (ListView) findViewById(R.id.chat_list_view);
	
		TextView loadMsg = new TextView(this);
    	loadMsg.setText(getResources().getString(R.string.Drop_more_msg));
    	loadMsg.setTextSize(12);
    	loadMsg.setPadding(0, 12, 0, 0);
    	loadMsg.setTextColor(getResources().getColor(R.color.loadMsg));
    	loadMsg.setGravity(Gravity.CENTER);
    	// Tapping the label fetches history older than the earliest stored message, behind the
    	// same VIP gate as the other controls.
    	loadMsg.setOnClickListener(new OnClickListener() {
    		@Override
			public void onClick(View v) {
    			if (Contants.networkType <= 0 && Contants.currentPageIndex != Contants.loadStateDone) {
        			showVipDialog();
        		} else {
	    			historyTime = chatDb.getFirstMessageTime(Contants.peerUserId);
	    			loadHistory(Contants.peerUserId, historyTime);
        		}
			}
		});
    	chatList.addHeaderView(loadMsg);
		messages = new ArrayList<Photo>();
		messageAdapter = new MessageAdapter(this, messages, pageIndex);
		chatList.setAdapter(messageAdapter);
		refreshView = (HeadPullToRefreshView) findViewById(R.id.refresh_foot);
    	// Pull-to-refresh uses the same history fetch; when the VIP dialog blocks it, the header
    	// is reset here because no load starts, while a successful load resets it in
    	// MSG_HISTORY_LOADED.
    	refreshView.setOnHeaderRefreshListener(new HeadPullToRefreshView.OnHeaderRefreshListener() {
			@Override
			public void onRefresh(HeadPullToRefreshView view) {
				if (Contants.networkType <= 0 && Contants.currentPageIndex != Contants.loadStateDone) {
        			showVipDialog();
        			refreshView.resetHeader();
        		} else {
        			historyTime = chatDb.getFirstMessageTime(Contants.peerUserId);
        			loadHistory(Contants.peerUserId, historyTime);
        		}
			}
		});
    	
    	// While a finger is down, transcript mode is disabled so new rows do not snap the list to
    	// the bottom under the user; lifting the finger enables it again. Returning false keeps
    	// normal list scrolling.
    	chatList.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					chatList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
		    		facePager.setVisibility(View.GONE);
		    		functionPager.setVisibility(View.GONE);
                    pagerContainer.setVisibility(View.GONE);
                    faceButton.setBackgroundResource(R.drawable.face);
                    functionButton.setBackgroundResource(R.drawable.function);
					InputMethodManager inputMethodManager = (InputMethodManager) getSystemService("input_method");
	        		inputMethodManager.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
					break;
				case MotionEvent.ACTION_UP:
					chatList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
					break;
				}
				return false;
			}
		});

		findViewById(R.id.btn).setOnClickListener(new OnClickListener() { // 发送按钮
			@Override
			public void onClick(View v) {
				if (Contants.networkType <= 0 && Contants.currentPageIndex != Contants.loadStateDone) {
        			showVipDialog();
        		} else {
		        	sendState = 1;
		            // Text is trimmed first, so spaces alone count as empty; more than 300
		            // characters is refused with a toast.
		            String text = messageInput.getText().toString().trim();
		            if (TextUtils.isEmpty(text)) {
		            	showToast(R.string.infotext);
		            } else if (text.length() > 300) {
		            	showToast(R.string.newserror2);
		            } else {
		            	int chatSize = text.length();
		            	// The message is sent if any check passes: Contants.pageSize is at least
		            	// the length, no default translation language is set, scaleRatio exceeds
		            	// length times touchStartX, currentPageIndex equals loadStateDone, or
		            	// networkType is 2. For a 20-character text with touchStartX 2, scaleRatio
		            	// 50 passes since 50 > 40. Otherwise sendState becomes 0, the text stays
		            	// in the box and the payment dialog opens.
		            	if (Contants.pageSize >= chatSize || Contants.deviceUuid == null 
		            		|| Contants.scaleRatio > chatSize * Contants.touchStartX 
		            		|| Contants.currentPageIndex == Contants.loadStateDone
		            		|| Contants.networkType == 2) {
		    	            messageInput.setText("");
		    	            sendMessage(text, 0);            	
		    			} else {
		    				sendState = 0;
		    		    	showGoldDialog(); 
		            	}
        			}
				}
			}
		});

		findViewById(R.id.bt_im_back_mean).setOnClickListener(new OnClickListener() { 
			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
		});
		// The side menu lists contacts from contactAdapter and is built by SideMenuHelper.
		View sideMenuView = View.inflate(this, R.layout.act_right_im, null);	
		contactList = (ListView) sideMenuView.findViewById(R.id.lv_im_contacts);
		contactAdapter = new ContactAdapter(contacts, contactList, activity);
		

		LinearLayout sender = (LinearLayout) findViewById(R.id.button_sends);		
		// Drags that start on the input row do not pull the sliding menu open.
		slidingMenu.addIgnoredView(sender);
		slidingMenu.setMenu(slidingMenuHelper.createImView(activity, contactAdapter));
        // When Contants.unreadCount is 1 the menu's progress bar is hidden, and the empty-chat
        // note is shown only when totalCount is 0.
        if (Contants.unreadCount == 1) {
        	slidingMenuHelper.hideProgressBar();
        	if (Contants.totalCount == 0) {
				slidingMenuHelper.showNoChat();
			} else {
				slidingMenuHelper.hideNoChat();
			}
        }
        if (Contants.isPaused) {
        	slidingMenuHelper.hideTitleProgress();
        }
        slidingMenu.setMode(SlidingMenu.RIGHT);
        // Opening the menu hides the keyboard and reloads the contact counts.
        slidingMenu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
			@Override
			public void onOpened() {
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService("input_method");
        		inputMethodManager.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
				reloadContacts();
			}	
        });
		
		findViewById(R.id.bt_im_news).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						slidingMenu.showMenu(true);
					}
			});
	}
    
    /**
     * Contants.chatResumed is 1 while the screen is in front; onStop sets it back to 0.
     */
    @Override
    protected void onResume() {
        // Calls MobclickAgent.onResume after the contact reload; onPause makes the matching
        // MobclickAgent.onPause call.
        super.onResume();
        Contants.chatResumed = 1;
        reloadContacts();
        
	    MobclickAgent.onResume(this); //友盟计算时长
    }

    /**
     * Marks this chat's messages as read first, so the contact list counts exclude them.
     */
    private void reloadContacts() {
    	// Marking this peer's messages read before counting keeps them out of the per-user counts;
    	// contacts is replaced by the newly read list.
    	ChatDao cdb = new ChatDao(Contants.appContext);
		cdb.markSenderMessagesRead(Contants.peerUserId);
		contacts = cdb.getUsersWithMessageCount();
		contactAdapter.updateItems(contacts);
    }
    
    /**
     * The receiver is registered on each start and unregistered in onStop, so the two must stay
     * paired. onStop checks for null because messageReceiver is only created when onCreate ran its
     * setup.
     */
    @Override
    protected void onStart() {
      super.onStart();
      if (Contants.genderMaleValue == null) { 
    	  	startActivity(new Intent(this, SplashActivity.class));
    	  	finish();
      } else {
      	// Gives the open panel focus again when the screen returns with a panel showing.
      	if (pagerContainer.getVisibility() == View.VISIBLE) {
	  		pagerContainer.setFocusable(true);
	  		pagerContainer.setFocusableInTouchMode(true);
	  		pagerContainer.requestFocus();
	  		pagerContainer.requestFocusFromTouch();
	 	}
      	IntentFilter filter = new IntentFilter();
        filter.addAction("action.send.msg");
        filter.addAction("action.change.chat");
        filter.addAction("action.send.hisdorymsg");
        filter.addAction("action.change.userTransPage");
        registerReceiver(messageReceiver, filter);
        // Reloads from the database on every start, so rows stored while the screen was stopped
        // are shown.
        reloadMessagesFromDb();
      }
    }

    /**
     * Marks the peer's messages read whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
      super.onPause();
      chatDb = new ChatDao(Contants.appContext);
      chatDb.markSenderMessagesRead(Contants.peerUserId);
      MobclickAgent.onPause(this); //友盟计算时长
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (messageReceiver != null) {
          unregisterReceiver(messageReceiver);
        }
        Contants.chatResumed = 0;
    }
    
    /**
     * Repeats the opt 0 message sent in onCreate for the same peer.
     */
    @Override
    protected void onDestroy() {
      super.onDestroy();
      JsonObject jsonBuilder = new JsonObject();
      jsonBuilder.addProperty("address", Contants.peerUserId);
      jsonBuilder.addProperty("opt", Integer.valueOf(0));
      socketSender.sendTextMessage(jsonBuilder.toString());
    }
    
    /**
     * Runs on the main thread. Each action is tested separately and mostly forwarded to
     * messageHandler; a chat change reloads rows for the new Contants.peerUserId, closes the menu
     * and then sets pageIndex to 1, so the reload still uses the earlier window size.
     */
    public class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("action.send.msg")) {
				messageHandler.sendEmptyMessage(MSG_NEW_MESSAGE);
			}
			if (action.equals("action.change.chat")) {
				if (Contants.peerName != null) {
					titleView.setText(Contants.peerName);
				}
				reloadMessagesFromDb();
				slidingMenu.toggle();
				pageIndex = 1;
				chatList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
			}
			if (action.equals("action.send.hisdorymsg")) {
				messageHandler.sendEmptyMessage(MSG_HISTORY_LOADED);
			}
			// Handler code 99 shows the translation-page note; that note sets
			// Contants.selectedCount to 1, so later broadcasts do not show it again while it stays
			// 1.
			if (action.equals("action.change.userTransPage")) {
				if (Contants.selectedCount == 0 && Contants.pageSize < 100) {
					messageHandler.sendEmptyMessage(99);
				}
			}
		}
    }
    
    /**
     * The first argument is sent as "fid" and the second as "time". The POST runs on a new thread;
     * each returned item is stored with "0", missing "txt", "trans" or "url" fields become empty
     * or null, and ids already in the database are skipped so repeated fetches add no duplicates.
     */
    public void loadHistory(String url, String qual) {
		final String fUrl = Contants.actionUrl + "chat/history?";
		final String fValue = "device=1&fid=" + url + "&time=" + qual;
		new Thread() {
			@Override
			public void run() {
				String fResult = HttpUtil.post(fUrl, fValue);
				try {
					JSONObject obj = new JSONObject(fResult);
					ChatDao cdb = new ChatDao(Contants.appContext);
					List<Moment> dbMessages = new ArrayList<Moment>();
					JSONArray array = obj.getJSONArray("data");
					for (int i = 0; i < array.length(); i++) {
						JSONObject itemObj = array.getJSONObject(i);
						String messageId = itemObj.getString("id");
						String chatOwner = itemObj.getString("address");
						String messageSender = itemObj.getString("from");
						String messageText = "";
						if (itemObj.has("txt")) {
							messageText = itemObj.getString("txt");
						}
						String transText = "";
						if (itemObj.has("trans")) {
							transText = itemObj.getString("trans");
						}
						String sendTime = "";
						// An all-digit time is kept as is; any other form is converted by
						// TimeFormatUtils.parseDateMillis.
						if (CommonUtils.isDigits(itemObj.getString("time"))) {
							sendTime = itemObj.getString("time");
						} else {
							sendTime = TimeFormatUtils.parseDateMillis(itemObj.getString("time"));
						} 
						String contentType = itemObj.getInt("msgType") + "";
						String sendwhere = null;
						if (itemObj.has("url")) {
							sendwhere = itemObj.getString("url");
						}
						
						if (!cdb.messageExists(messageId)) {
							dbMessages.add(new Moment(messageSender, messageId, chatOwner,
									messageSender, messageText, transText + "", "0", sendTime, contentType,sendwhere));
						}
					}
					cdb.insertMessages(dbMessages);
					
					// Posted only after the rows are stored. On a JSON error nothing is posted, so
					// pageIndex does not grow and the refresh header is not reset.
					messageHandler.sendEmptyMessage(MSG_HISTORY_LOADED);
			    } catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

    
    /**
     * Rows are read before the database marks them read, so the loop below still sees the old
     * state: every row still marked "1" lowers Contants.unreadChatCount. Each row then becomes a
     * Photo whose side is 0 when its author is Contants.genderMaleValue and 1 otherwise; getView
     * reads that side through getWidth.
     */
    public void reloadMessagesFromDb() {
    	List<Moment> dbMessages = chatDb.getMessagesWithUser(Contants.peerUserId);
    	chatDb.markSenderMessagesRead(Contants.peerUserId);
    	for (Moment momentV : dbMessages) {
			// Each row still marked "1" is switched to "0" and lowers Contants.unreadChatCount by one,
			// never below zero.
			if ("1".equals(momentV.getVisibility())) {
				momentV.setVisibility("0");
				if (Contants.unreadChatCount > 0) {
					Contants.unreadChatCount--;
				}
			}
		}
    	
    	if (currentMessages.size() > 0) {
    		currentMessages.clear();
    	}
    	for (int i=0; i<dbMessages.size(); i++) {
    		String owner = dbMessages.get(i).getAuthorName();
			int index = owner.equals(Contants.genderMaleValue) ? 0 : 1;
			currentMessages.add(new Photo(dbMessages.get(i).getTitle(), dbMessages.get(i).getLikes(), index, dbMessages.get(i).getCreatedAt(), 
					dbMessages.get(i).getPlace(), dbMessages.get(i).getTags(), dbMessages.get(i).getUpdatedAt()));
    	}
    	
    	// newsCountView is null only before initChatViews has run.
    	if (newsCountView != null) {
			if (Contants.unreadChatCount > 0) {
				newsCountView.setText(Contants.unreadChatCount + "");
				newsCountView.setVisibility(View.VISIBLE);
			} else {
				newsCountView.setVisibility(View.GONE);
			}
		}
    	
    	messageAdapter.setMessages(currentMessages, pageIndex);
    }
        
    /**
     * Created with the activity on the main thread, so every case runs there and may touch views,
     * whichever thread posted the code.
     */
    public Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Rebuilds rows from the database, updates the unread badge, reloads the contacts and
			// reapplies the page window.
			case MSG_NEW_MESSAGE:  
				chatList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
				reloadMessagesFromDb();
				
				if (newsCountView != null) {
					if (Contants.unreadChatCount > 0) {
						newsCountView.setText(Contants.unreadChatCount + "");
						newsCountView.setVisibility(View.VISIBLE);
					} else {
						newsCountView.setVisibility(View.GONE);
					}
				}
		        if (slidingMenu.isMenuShowing()) {
		        	reloadContacts();
		        }
		        reloadContacts();
		        refreshMessages();
				break;
			case MSG_SYNC_DONE: 
				chatList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
				if (newsCountView != null) {
					if (Contants.unreadChatCount > 0) {
						newsCountView.setText(Contants.unreadChatCount + "");
						newsCountView.setVisibility(View.VISIBLE);
					} else {
						newsCountView.setVisibility(View.GONE);
					}
				}
				refreshMessages();
				break;
			case MSG_REFRESH_LIST: 
				chatList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
				reloadMessagesFromDb();
				break;
			// The window grows by ten before the rows are rebuilt, so the fetched older messages
			// come into view.
			case MSG_HISTORY_LOADED:
				refreshView.resetHeader();
				pageIndex++;
				refreshMessages();
				reloadMessagesFromDb();
				break;
			// The sticker pages were filled on the worker thread; the old dots were removed by the
			// tab click before loading started.
			case MSG_FACES_LOADED:
				loadingBar.setVisibility(View.GONE);
				buildStickerGrids();
				setupFacePager();
				buildPageIndicators();
				break;
			// Shows the failure toast. sendMessage also posts this code after storing its local
			// copy, and handleSyncResponse posts it on a non-1 status or a parse error.
			case MSG_SEND_FAILED: 
				Toast.makeText(ChatActivity.this, R.string.sendfailer, Toast.LENGTH_SHORT).show();
				if (chatDb == null) {
					chatDb = new ChatDao(activity);
				}
				chatList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
				refreshMessages();
				break;
			case 101:
				refreshMessages();
				break;
			case 2001:
				refreshMessages();
				break;
			case 99:
				showTransPageNote();
				break;
			case MSG_TRANSLATE_FAILED:
				chatList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
				Toast.makeText(activity, getResources().getString(R.string.translatefailer), Toast.LENGTH_SHORT).show();
				break;
			// Follows requestTranslation type 2: reloads so the waiting text appears, updates
			// badge and contacts, and scrolls back to the row whose popup was opened.
			case 2002:
				reloadMessagesFromDb();
				if (newsCountView != null) {
					if (Contants.unreadChatCount > 0) {
						newsCountView.setText(Contants.unreadChatCount + "");
						newsCountView.setVisibility(View.VISIBLE);
					} else {
						newsCountView.setVisibility(View.GONE);
					}
				}
		        if (slidingMenu.isMenuShowing()) {
		        	reloadContacts();
		        }
		        reloadContacts();
		        chatList.setSelection(selectedPosition);
		        contactAdapter.notifyDataSetChanged();
				break;
			}
		}    	
	};

    /**
     * Status 1 carries a "msg" array whose fields are all read with getString, so one missing
     * field throws and takes the failure path in the catch block. Each message is stored in the
     * database and, when it belongs to this chat, also added to currentMessages; the contact rows
     * in pendingMessages are upserted in all three paths.
     */
    public void handleSyncResponse(String response) {
		try {
			JSONObject responseObject = new JSONObject(response);
			int status = responseObject.getInt("status");
			switch (status) {
			case 1:
				List<Moment> pendingSaved = new ArrayList<Moment>();
				
				JSONArray sentSocketMsg = responseObject.getJSONArray("msg");
				int i = 0;
				for (i = 0; i < sentSocketMsg.length(); i++) {
					JSONObject sentMsg = sentSocketMsg.getJSONObject(i);
					String messageId = sentMsg.getString("id");
					String chatOwner = sentMsg.getString("address");
					String messageSender = sentMsg.getString("from");
					String messageText = sentMsg.getString("txt");
					String transType = sentMsg.getString("transType");
					String sendTime = sentMsg.getString("time");
					String sendImg = sentMsg.getString("url");
					String contentType = sentMsg.getString("msgType");
					
					// Messages from peerUserId or from genderMaleValue are stored with "0";
					// all others are stored with "1".
					if (messageSender.equals(Contants.peerUserId)
							||messageSender.equals(Contants.genderMaleValue)) {
						pendingSaved.add(new Moment(Contants.peerUserId, messageId, chatOwner, messageSender,
								messageText, transType + "", "0", sendTime, contentType,sendImg));
						// Side 0 is used when the chat owner is peerUserId; a message sent by
						// peerUserId is added again with side 1.
						if (chatOwner.equals(Contants.peerUserId)) {
							pendingMessages.add(new Contact2(chatOwner + "", Contants.peerName, 
									null, Contants.peerAvatarUrl + "", "1", messageText + "", sendTime + ""));
				            currentMessages.add(new Photo(messageId, sendTime, 0, messageText,
								transType, contentType, null));
			            }
						if(messageSender.equals(Contants.peerUserId))
						{
				            currentMessages.add(new Photo(messageId, sendTime, 1, messageText,
									transType, contentType, null));
						}
					} else {
						pendingSaved.add(new Moment(messageSender, messageId, chatOwner, messageSender,
								messageText, transType + "", "1", sendTime, contentType,sendImg));
					}
				}
				// Stored as one batch after the loop, then MSG_SYNC_DONE refreshes the list on the
				// main thread.
				chatDb.insertMessages(pendingSaved);
				chatDb.upsertUsers(pendingMessages);
				Message msg = new Message();
				msg.what = MSG_SYNC_DONE;
				messageHandler.sendMessage(msg);
				break;
			default:
				Message msg0 = new Message();
				msg0.what = MSG_SEND_FAILED;
				String now = System.currentTimeMillis() + "";
				chatDb.upsertUsers(pendingMessages);
				messageHandler.sendMessage(msg0);
				break;
			}
		} catch (Exception e) {
			Message msg1 = new Message();
			msg1.what = MSG_SEND_FAILED;
			String now1 = System.currentTimeMillis() + "";
			chatDb.upsertUsers(pendingMessages);
			messageHandler.sendMessage(msg1); 
		} 
	}
    
    /**
     * Keeps its own copy of the newest pageIndex*10 rows. With 35 rows and pageIndex 2 it holds
     * rows 15 to 34; with pageIndex 4 it holds all 35.
     */
    public class MessageAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<Photo> messages = new ArrayList<Photo>();
		private int messageCount;
		private Context context;

		public MessageAdapter(Context context, List<Photo> messageArr, int pageIndex) {
			List<Photo> messageList = new ArrayList<Photo>(messageArr);
			this.inflater = LayoutInflater.from(context);
			if (messageArr.size() > pageIndex * 10) {
				messages.addAll(messageList.subList(messageList.size() - pageIndex * 10, messageList.size()));
			} else {
				messages.addAll(messageList);
			}
			messageCount = messages.size();
			this.context = context;
			
		}
		
		/**
		 * Copies the input first, so later changes to currentMessages do not alter the shown rows
		 * until the next call.
		 */
		public void setMessages(List<Photo> messageArr, int pageIndex) {
			List<Photo> messageList = new ArrayList<Photo>(messageArr);
			if (messageArr.size() > pageIndex * 10) {
				messages.clear();
				messages.addAll(messageList.subList(messageList.size() - pageIndex * 10, messageList.size()));	
			} else {
				messages.clear();
				messages.addAll(messageList);
			}
			messageCount = messages.size();
			this.notifyDataSetChanged();
		}
		
		public void setRecentMessages(List<Photo> messageArr, int pageIndex) {
			List<Photo> messageList = new ArrayList<Photo>(messageArr);
			messages.clear();
			messages.addAll(messageList.subList(messageList.size() - pageIndex * 10, messageList.size()));
			messageCount = messages.size();
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return messageCount;
		}
		
		/**
		 * Returns the position itself, not a Photo; callers needing the row use the private
		 * messages list.
		 */
		@Override
		public Object getItem(int i) {
			return i;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		/**
		 * The Handler made per bind runs on the main thread and sets a downloaded sticker path on
		 * this holder's receive view. getUrl must parse as a long because it drives the date
		 * header.
		 */
		@Override
		public View getView(final int i, View view, ViewGroup viewGroup) {
			MessageViewReceiver receiver = null;
			if (view == null) {
				view = inflater.inflate(R.layout.chat_item_right, null);
				receiver = new MessageViewReceiver(view);
				view.setTag(receiver);
			} else {
				receiver = (MessageViewReceiver) view.getTag();
			}
			final MessageViewReceiver holder = receiver;
			
			@SuppressLint("HandlerLeak") 
			final Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case 1:
						String path = (String) msg.obj;
						holder.receiveImageView.setMoviePaht(path);
						break;
					}
				}
			};
			String resendable = messages.get(i).getUrl();
			String sentTime = messages.get(i).getThumbnail();
			String content = messages.get(i).getCaption();
			String flag = messages.get(i).getAlbum();
			final String imgUrl = messages.get(i).getOwner();
			final String trans = messages.get(i).getCreatedAt();
	    	
			Long timestamp = Long.parseLong(resendable);
			// The first row always shows its date; later rows show it only when at least two
			// minutes passed since the row above, so rows at 10:00 and 10:01 share one header
			// while 10:03 gets its own.
			if (i == 0) {
				receiver.dateTimeView.setText(TimeFormatUtils.formatFullDateTime(timestamp));
				receiver.dateTimeView.setVisibility(View.VISIBLE);
			} else {
				Long timestampBefore = Long.parseLong(messages.get(i - 1).getUrl());
				long between = TimeFormatUtils.minutesBetween(timestamp, timestampBefore);
				if (between >= 2L) {
					receiver.dateTimeView.setText(TimeFormatUtils.formatFullDateTime(timestamp));
					receiver.dateTimeView.setVisibility(View.VISIBLE);
				} else {
					receiver.dateTimeView.setVisibility(View.GONE);
				}
			}
			// Side 0 uses the right half and side 1 the left half of the same item view.
			if (messages.get(i).getWidth() == 0) {
				receiver.chatItemLeft.setVisibility(View.GONE);
	    		receiver.chatItemRight.setVisibility(View.VISIBLE);
	    		
	    		// A non-empty translation is shown under the sent text with emoji codes turned
	    		// into images.
	    		if (!"".equals(trans)) {
	    			SpannableString spannableString = EmojiManager.getInstance().toSpannable(this.context, trans);
	    			receiver.rightTransView.setText(spannableString);
	    			receiver.rightTransView.setVisibility(View.VISIBLE);
	    		} else {
	    			receiver.rightTransView.setVisibility(View.GONE);
	    		}
	    		
	    		if (flag != null && !"".equals(flag)) {
	    			if ("1".equals(flag.trim())) {
	    				receiver.sendContextLayout.setVisibility(View.GONE);
	    				receiver.sendImageView.setVisibility(View.VISIBLE);
	    				// Sticker text is "[group_n]". The brackets are stripped and the part
	    				// before the first underscore picks the folder. For example, "[abc_3]"
	    				// becomes the file Contants.ownStickerDir + "abc/abc_3". "[DADA_7]" instead maps
	    				// to the drawable "dada7".
	    				String name = content.substring(1, content.length() - 1);
	    				String[] names = name.split("_");
	    				if ("DADA".equals(names[0])) {
	    					receiver.sendImageView.setLayoutParams(
	    							new LayoutParams(bigImageSize+imageSpacing, bigImageSize));
	    					String resName = "dada" + names[1].trim();
	    					int imagResId = context.getResources().getIdentifier(resName, "drawable", context.getPackageName());
	    					receiver.sendImageView.setMovieResource(imagResId);
	    				} else {
	    					receiver.sendImageView.setLayoutParams(new LayoutParams(faceImageSize, faceImageSize));
	    					String path = Contants.ownStickerDir + names[0] + "/" + name;
	    					// Only paths inside Contants.ownStickerDir are loaded; anything else shows the
	    					// error drawable.
	    					if (isWithinFolder(Contants.ownStickerDir, path)) {
	    						receiver.sendImageView.setMoviePaht(path);
	    					} else {
	    						receiver.sendImageView.setMovieResource(R.drawable.error);
	    					}
	    				}
	    			} else {
	    				receiver.sendImageView.setVisibility(View.GONE);
	    				receiver.sendContextLayout.setVisibility(View.VISIBLE);
	    			
	    				// The text bubble and the image holder are shown independently, so a row
	    				// can show text, an image, both or neither.
	    				if (content != null && !"".equals(content)) {
	    					receiver.sendTextLayout.setVisibility(View.VISIBLE);
	    					SpannableString spannableString = EmojiManager.getInstance().toSpannable(this.context, content);
	    					receiver.rightContextView.setText(spannableString);
	    				} else {
	    					receiver.sendTextLayout.setVisibility(View.GONE);
	    				}
	    			
	    				if (imgUrl == null || "".equals(imgUrl)) {
	    					receiver.sendImageHolder.setVisibility(View.GONE);
	    				} else {
	    					receiver.sendImageHolder.setVisibility(View.VISIBLE);
	    				    // The null check here repeats the branch above, so imgUrl is always
	    				    // the URL loaded; the error drawable is the placeholder.
	    				    Contants.imageLoader
                                    .defaultImage(R.drawable.error)
                                    .loadImage(
                                		    (imgUrl == null || imgUrl.trim().equals("") ? ImageLoaderHelper
                                            .getResourceUri(context, R.drawable.error) : imgUrl),
                                            receiver.sendImageHolder, ScaleType.CENTER_CROP, ScaleType.CENTER_CROP);
	    					receiver.sendImageHolder.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View arg0) {
									Intent intent = new Intent(activity, ViewImageActivity.class);
									List<String> imageUrls = new ArrayList<String>();
									imageUrls.add(imgUrl);
								    intent.putStringArrayListExtra("images", (ArrayList<String>) imageUrls);
								    intent.putExtra("page", 0);
								    intent.putExtra("note", 3);
								    startActivity(intent);
								}
	    					});
	    				}
	    			}
	    		}
	    		// Rows written by sendMessage carry the same millisecond string in both fields, so
	    		// they show the resend button unless the last send attempt ended in the payment
	    		// dialog.
	    		if (resendable.equals(sentTime) && sendState != 0) {
	    			receiver.resendButton.setVisibility(View.VISIBLE);
	    			final String msgContent = messages.get(i).getCaption().toString().trim();
					final String flags = messages.get(i).getAlbum();
					// An empty flag counts as type 0; any other flag must be a decimal number or
					// parseInt throws.
					final int msgType = (flags == null || "".equals(flags)) ? 0 : Integer.parseInt(flags);
	    			
	    			// remove the old copy of this message, then send it again
	    			receiver.resendButton.setOnClickListener(new OnClickListener() {
	    				@Override
	    				public void onClick(View view) {
	    					// Deletes the stored row and the first matching entry in
	    					// currentMessages, then sends the trimmed caption again. A row with an
	    					// empty caption, such as an image-only message, is deleted but not
	    					// resent.
	    					chatDb.deleteMessageById(messages.get(i).getThumbnail());
	    					for (Photo m : currentMessages) {
	    						if (m.getThumbnail().equals(messages.get(i).getThumbnail())) {
	    							currentMessages.remove(m);
	    							break;
	    						}
	    					}
	    					if (msgContent != null && msgContent.length() > 0) {
	    						sendMessage(msgContent, msgType);
	    					}
	    				}
	    			});
	    		} else {
	    			receiver.resendButton.setVisibility(View.INVISIBLE);
	    		}
	    		/**
	    		 * 自定义图片加载
	    		 */
	    		if (CommonUtils.isBlankOrNull(Contants.ownAvatarUrl)) {
			          receiver.selfIcon.setImageResource(selfIconRes);
			     } else {
				     Contants.imageLoader.defaultImage(
							 selfIconRes)
						 .loadImage(
								 (Contants.ownAvatarUrl == null || Contants.ownAvatarUrl
								 .trim().equals("") ? ImageLoaderHelper
								 .getResourceUri(context, selfIconRes) : Contants.ownAvatarUrl),
								 receiver.selfIcon, ScaleType.FIT_XY, ScaleType.FIT_XY);
			     }
	    		 
	    		 receiver.selfIcon.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(activity, SelfPageActivity.class);
						startActivity(intent);
					}
				});
				/**
				 * 加载接受方消息的UI
				 */
	    	} else {
	    		// Received stickers first show the error drawable as a placeholder. When both
	    		// candidate paths stay inside their roots, the sticker file is used if present,
	    		// else the cached copy under Contants.cachePath; when neither exists it is
	    		// downloaded with flag 2 on a new thread and the path is posted to the row's
	    		// handler. For "[abc_3]" the two paths end in "abc/abc_3", and the part after "_"
	    		// must be numeric.
	    		receiver.chatItemLeft.setVisibility(View.VISIBLE);
	    		receiver.chatItemRight.setVisibility(View.GONE);
	    		
	    		if (flag != null && !"".equals(flag)) {
	    			if ("1".equals(flag)) {
	    				receiver.receiveContextLayout.setVisibility(View.GONE);
	    				receiver.receiveImageView.setVisibility(View.VISIBLE);
	    				String name = content.substring(1, content.length()-1);
	    				String[] names = name.split("_");
	    				if ("DADA".equals(names[0])) {
	    					receiver.receiveImageView.setLayoutParams(new LayoutParams(
	    							bigImageSize+imageSpacing, bigImageSize));
	    					String resName = "dada" + names[1].trim();
	    					int imagResId = context.getResources().getIdentifier(resName, "drawable", context.getPackageName());
	    					receiver.receiveImageView.setMovieResource(imagResId);
	    				} else {
	    					receiver.receiveImageView.setLayoutParams(new LayoutParams(faceImageSize, faceImageSize));
	    					receiver.receiveImageView.setMovieResource(R.drawable.error);
	    				    String path = Contants.ownStickerDir + names[0] + "/" + name;
	    				    final String faceGroupName = name.split("_")[0];
	    				    final int faceIndex = Integer.parseInt(name.split("_")[1]);	
	    				    File originalFile = new File(path);
	    				    File cachedFile = new File(Contants.cachePath + faceGroupName +"/" + faceGroupName + "_" + faceIndex);
	    				    //if original file isn't exists, 
	    				    //load the cache file in cache path
	    				    if (!isWithinFolder(Contants.ownStickerDir, path)
	    				    		|| !isWithinFolder(Contants.cachePath, cachedFile.getPath())) {
	    				    	receiver.receiveImageView.setMovieResource(R.drawable.error);
	    				    } else if (!originalFile.exists()) {
	    				    	if (!cachedFile.exists()) {
	    				    		new Thread() {
	    								@Override
	    								public void run() {
	    									HttpUtil.downloadEmoji(faceGroupName, faceIndex, 2);

	    									Message msg = new Message();
	    									msg.what = 1;	
	    									msg.obj = Contants.cachePath + faceGroupName +"/" + faceGroupName + "_" + faceIndex;
	    									handler.sendMessage(msg);
	    								}
	    							}.start();
	    				    	} else {
	    				    		String imPath = Contants.cachePath + faceGroupName +"/" + faceGroupName + "_" + faceIndex;
	    				    		receiver.receiveImageView.setMoviePaht(imPath);
	    				    	}
	    				    } else {
	    					    receiver.receiveImageView.setMoviePaht(path);
	    				    }
	    				}
	    			} else {
	    				receiver.receiveImageView.setVisibility(View.GONE);
	    				receiver.receiveContextLayout.setVisibility(View.VISIBLE);
	    			
	    				if (content != null && !"".equals(content)) {
	    					receiver.receiveTextLayout.setVisibility(View.VISIBLE);
	    					SpannableString spannableString = EmojiManager.getInstance().toSpannable(this.context, content);
	    					receiver.leftContextView.setText(spannableString);
	    				} else {
	    					receiver.receiveTextLayout.setVisibility(View.GONE);
	    				}
	    				
	    				if (imgUrl != null && !"".equals(imgUrl)) {
	    					receiver.receiveImageHolder.setVisibility(View.VISIBLE);
	    					Contants.imageLoader
	                                .defaultImage(R.drawable.error)
	                                .loadImage(
	                                		(imgUrl == null || imgUrl.trim().equals("") ? ImageLoaderHelper
	                                        .getResourceUri(context, R.drawable.error) : imgUrl),
		                                    receiver.receiveImageHolder, ScaleType.CENTER_CROP, ScaleType.CENTER_CROP);
	    					receiver.receiveImageHolder.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View arg0) {
									Intent intent = new Intent(activity, ViewImageActivity.class);
									List<String> imageUrls = new ArrayList<String>();
									imageUrls.add(imgUrl);
								    intent.putStringArrayListExtra("images", (ArrayList<String>) imageUrls);
								    intent.putExtra("page", 0);
								    intent.putExtra("note", 3);
								    startActivity(intent);
								}
	    					});
	    				} else {
	    					receiver.receiveImageHolder.setVisibility(View.GONE);
	    				}
	    			}
	    		}
	    		
	    		// Tapping a received bubble opens the language popup in page mode 1 for that
	    		// message, recording its text, id and row; tapping while the popup is open only
	    		// closes it. The two branches differ in whether a translation is shown and whether
	    		// translationLayout is made visible.
	    		if (!"".equals(trans)) {
	    			SpannableString spannableString = EmojiManager.getInstance().toSpannable(this.context, trans);
	    			receiver.receiveTextLayout.setClickable(true);
	    			receiver.receiveTextLayout.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
				    		if (translatePopup != null && translatePopup.isShowing()) {
			            		translatePopup.dismiss();
			            	} else {
			            		currentMsgText = messages.get(i).getCaption().toString().trim();
				            	currentMsgId =  messages.get(i).getThumbnail().toString().trim();
				            	InputMethodManager localObject = (InputMethodManager) getSystemService("input_method");
				        		View localView = getWindow().peekDecorView();
				        		if (localView != null) {
				        			((InputMethodManager) localObject).hideSoftInputFromWindow(localView.getWindowToken(), 0);
				        		}
				        		
			            		showLanguagePopup(1); 
			            		selectedPosition = i;
			            	}
						}
					});
	    			receiver.leftTransView.setText(spannableString);
	    			receiver.leftTransView.setVisibility(View.VISIBLE);
	    		} else {
	    			receiver.translationLayout.setVisibility(View.VISIBLE);
	    			receiver.leftTransView.setVisibility(View.GONE);
	    			receiver.receiveTextLayout.setClickable(true);
	    			receiver.receiveTextLayout.setOnClickListener(new OnClickListener() {
	    				@Override
						public void onClick(View v) {
	    					if (translatePopup != null && translatePopup.isShowing()) {
			            		translatePopup.dismiss();
			            	} else {
			            		currentMsgText = messages.get(i).getCaption().toString().trim();
				            	currentMsgId =  messages.get(i).getThumbnail().toString().trim();
				            	InputMethodManager localObject = (InputMethodManager) getSystemService("input_method");
				        		View localView = getWindow().peekDecorView();
				        		if (localView != null) {
				        			((InputMethodManager) localObject).hideSoftInputFromWindow(localView.getWindowToken(), 0);
				        		}
				        		
			            		showLanguagePopup(1); 
			            		selectedPosition = i;
			            	}
						}
					});
	    		}
	    		/**
	    		 * 自定义图片加载
	    		 */
	    		if (CommonUtils.isBlankOrNull(Contants.peerAvatarUrl)) {
				          receiver.otherIcon.setImageResource(otherIconRes);
				     } else {
					     Contants.imageLoader.defaultImage(
								 otherIconRes)
							 .loadImage(
									 (Contants.peerAvatarUrl == null || Contants.peerAvatarUrl
											 .trim().equals("") ? ImageLoaderHelper
									 .getResourceUri(context, otherIconRes) : Contants.peerAvatarUrl),
									 receiver.otherIcon, ScaleType.FIT_XY, ScaleType.FIT_XY);

				}
		    		 
	    		receiver.otherIcon.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							Intent intent = new Intent(activity, OtherPageActivity.class);
							startActivity(intent);
						}
					});
	    	}

	    	return view;
		}
    }
    
    /**
     * Sets selectedCount to 1 before showing, and neither the back key nor an outside touch
     * dismisses it; OK opens TypeActivity with TYPE 2.
     */
    private void showTransPageNote() {
    	Contants.selectedCount = 1;
	    DialogWidgets.AlertDialogBuilder builder = new DialogWidgets.AlertDialogBuilder(this);
	    builder.setTitle(R.string.dialog_note);
	    builder.setMessage(R.string.trans_page_note);
	    builder.setCancelable(false);
	    builder.setCanceledOnTouchOutside(false);
	    builder.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
	      @Override
	      public void onClick(DialogInterface di, int i) {
	        di.dismiss();
	      }
	    });
	    builder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
	      @Override
	      public void onClick(DialogInterface di, int i) {
	        di.dismiss();
	        Intent intent = new Intent(ChatActivity.this, TypeActivity.class);
			intent.putExtra("TYPE", 2);
			startActivity(intent);
	      }
	    });
	    builder.create().show();
	}
        	
	/**
	 * Translation fields are added only when Contants.deviceUuid is non-empty and the message is
	 * neither a sticker (type 1) nor an empty type-0 image. A non-empty Contants.weiboUid makes it
	 * type 2 with "sl", else type 1. Text "hi" with deviceUuid "en" and weiboUid "" gives
	 * {"tl":"en","transType":1,"address":peer,"txt":"hi","opt":1,"msgType":0}.
	 */
	public void sendMessage(final String text, final int v) {
		pendingMessages.clear();
		pendingHistory.clear();
		final JsonObject sendObj = new JsonObject();
		if (Contants.deviceUuid != null && !Contants.deviceUuid.equals("") 
        		&& v != 1 && (v != 0 || text.length() != 0)) {
			if (Contants.weiboUid != null && !Contants.weiboUid.equals("")) {
				sendObj.addProperty("tl", Contants.deviceUuid);
	            sendObj.addProperty("transType", Integer.valueOf(2));
	            sendObj.addProperty("sl", Contants.weiboUid);        		
	        } else {
        		sendObj.addProperty("tl", Contants.deviceUuid);
	            sendObj.addProperty("transType", Integer.valueOf(1));            		
        	}
		}
		sendObj.addProperty("address", Contants.peerUserId);
		sendObj.addProperty("txt", text);
		sendObj.addProperty("opt", Integer.valueOf(1));
		sendObj.addProperty("msgType", Integer.valueOf(v));
		if (v == 0 && text.length() ==0) {
			sendObj.addProperty("url", tempImagePath);
		}
		// The socket write runs on a new thread. While Contants.isRequesting is false, the message
		// is also stored locally with the current millis as id and time, added to currentMessages
		// and to the contact list before the handler refreshes the screen.
		new Thread() {
    		@Override
    		public void run() {
                socketSender.sendTextMessage(sendObj.toString());	
                if (!Contants.isRequesting) {
        			String now = System.currentTimeMillis()+ "";
					Message msg = new Message();
					msg.what = MSG_SEND_FAILED;	
	                // save to db immediately
	                chatDb.insertMessage(new Moment(Contants.peerUserId, now, Contants.peerUserId, 
	                		Contants.genderMaleValue, text, "", "0", now, v+"","")); 
	              
	                currentMessages.add(new Photo(now, now, 0, text, "", v+"",""));

	                pendingMessages.add(new Contact2(Contants.peerUserId + "", Contants.peerName + "", 
							null, Contants.peerAvatarUrl + "", "1", text + "", now));
					// update contact list
	                chatDb.upsertUsers(pendingMessages);
	                messageHandler.sendMessage(msg);
                }
    		}
    	}.start();
	}
    
  	/**
  	 * Code 10 returns the picked image path; a non-empty path sends an empty type-0 message, which
  	 * makes sendMessage attach it as "url". Code 0 comes back from the face mall and rebuilds the
  	 * folder tabs only when Contants.stickerFoldersChanged is 1, which is reset first.
  	 */
  	@Override
	protected void onActivityResult(int requestCode, final int resultCode, Intent data) {
		switch (requestCode) {
		//获取图片
		case 10:
			if (data != null) {
				tempImagePath = data.getExtras().getString("temporarySendImage");
		        if (!"".equals(tempImagePath)) {
		        	sendMessage("", 0);
		        }
		    }
			break;
		case 0:		
			if (Contants.stickerFoldersChanged == 1) {
				Contants.stickerFoldersChanged = 0;
				faceMapLayout.removeAllViews();
				if (Contants.stickerFolderCount > 0 && Contants.cachedFiles.size() == Contants.stickerFolderCount ) {
				   loadFaceIcons();
				 }
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);  	
  	}
  	
  	/**
  	 * A new listener is created with each popup, so languageMode starts at 0 there and keeps the
  	 * last row's mode while the popup stays open: 0 for the first row, 1 for automatic rows, 2 for
  	 * artificial rows.
  	 */
  	class LanguageClickListener implements OnClickListener {
		int languageMode = 0;
	
		@Override
		public void onClick(View v) {
			// A Contants.currentPageNo of 1 is reset to 0 on any language tap.
			if (Contants.currentPageNo == 1) {
				Contants.currentPageNo = 0;
			}
			// All ticks are cleared before the tapped row gets its tick, so only one row shows a
			// tick; label colours set earlier are left as they are.
			selectIcon1.setVisibility(View.INVISIBLE);
			selectIcon2.setVisibility(View.INVISIBLE);
			selectIcon3.setVisibility(View.INVISIBLE);
			selectIcon4.setVisibility(View.INVISIBLE);
			selectIcon5.setVisibility(View.INVISIBLE);
			selectIcon6.setVisibility(View.INVISIBLE);
			selectIcon7.setVisibility(View.INVISIBLE);
			selectIcon8.setVisibility(View.INVISIBLE);
			selectIcon9.setVisibility(View.INVISIBLE);
			selectIcon10.setVisibility(View.INVISIBLE);
			selectIcon11.setVisibility(View.INVISIBLE);
			selectIcon12.setVisibility(View.INVISIBLE);
			selectIcon13.setVisibility(View.INVISIBLE);
	
			artificialIcon1.setVisibility(View.INVISIBLE);
			artificialIcon2.setVisibility(View.INVISIBLE);
			artificialIcon3.setVisibility(View.INVISIBLE);
			artificialIcon4.setVisibility(View.INVISIBLE);
			artificialIcon5.setVisibility(View.INVISIBLE);
			artificialIcon6.setVisibility(View.INVISIBLE);
			switch (v.getId()) {
			case R.id.language1:
				selectIcon1.setVisibility(View.VISIBLE);
				languageLabel1.setTextColor(activity.getResources().getColor(R.color.trans));
				languageMode = 0;
				Contants.qqOpenId = null;
				Contants.weiboUid = "";
				Contants.coverImageView = null;
				break;
			case R.id.language3:
				selectIcon3.setVisibility(View.VISIBLE);
				languageLabel3.setTextColor(activity.getResources().getColor(R.color.trans));
				Contants.qqOpenId = "zh-TW";
				Contants.weiboUid = "";
				languageMode = 1;
				Contants.coverImageView = selectIcon3;
				break;
			case R.id.language5:
				selectIcon5.setVisibility(View.VISIBLE);
				languageLabel5.setTextColor(activity.getResources().getColor(R.color.trans));
				Contants.qqOpenId = "ja";
				Contants.weiboUid = "";
				languageMode = 1;
				Contants.coverImageView = selectIcon5;
				break;
			case R.id.language7:
				selectIcon7.setVisibility(View.VISIBLE);
				languageLabel7.setTextColor(activity.getResources().getColor(R.color.trans));
				Contants.qqOpenId = "de";
				Contants.weiboUid = "";
				languageMode = 1;
				Contants.coverImageView = selectIcon7;
				break;
			case R.id.language9:
				selectIcon9.setVisibility(View.VISIBLE);
				languageLabel9.setTextColor(activity.getResources().getColor(R.color.trans));
				Contants.qqOpenId = "fr";
				Contants.weiboUid = "";
				languageMode = 1;
				Contants.coverImageView = selectIcon9;
				break;
			case R.id.language11:
				selectIcon11.setVisibility(View.VISIBLE);
				languageLabel11.setTextColor(activity.getResources().getColor(R.color.trans));
				Contants.qqOpenId = "nl";
				Contants.weiboUid = "";
				languageMode = 1;
				Contants.coverImageView = selectIcon11;
				break;
			case R.id.language13:
				selectIcon13.setVisibility(View.VISIBLE);
				languageLabel13.setTextColor(activity.getResources().getColor(R.color.trans));
				Contants.qqOpenId = "ru";
				Contants.weiboUid = "";
				languageMode = 1;
				Contants.coverImageView = selectIcon13;
				break;
			case R.id.language2:
				selectIcon2.setVisibility(View.VISIBLE);
				languageLabel2.setTextColor(activity.getResources().getColor(R.color.trans));
				Contants.qqOpenId = "zh";
				Contants.weiboUid = "";
				languageMode = 1;	
				Contants.coverImageView = selectIcon2;
				break;
			case R.id.language4:
				selectIcon4.setVisibility(View.VISIBLE);
				languageLabel4.setTextColor(activity.getResources().getColor(R.color.trans));
				Contants.qqOpenId = "en";
				Contants.weiboUid = "";
				languageMode = 1;
				Contants.coverImageView = selectIcon4;
				break;
			case R.id.language6:
				selectIcon6.setVisibility(View.VISIBLE);
				languageLabel6.setTextColor(activity.getResources().getColor(R.color.trans));
				Contants.qqOpenId = "ko";
				Contants.weiboUid = "";
				languageMode = 1;
				Contants.coverImageView = selectIcon6;
				break;
			case R.id.language8:
				selectIcon8.setVisibility(View.VISIBLE);
				languageLabel8.setTextColor(activity.getResources().getColor(R.color.trans));
				Contants.qqOpenId = "es";
				Contants.weiboUid = "";
				languageMode = 1;
				Contants.coverImageView = selectIcon8;
				break;
			case R.id.language10:
				selectIcon10.setVisibility(View.VISIBLE);
				languageLabel10.setTextColor(activity.getResources().getColor(R.color.trans));
				Contants.qqOpenId = "it";
				Contants.weiboUid = "";
				languageMode = 1;	
				Contants.coverImageView = selectIcon10;
				break;
			case R.id.language12:
				selectIcon12.setVisibility(View.VISIBLE);
				languageLabel12.setTextColor(activity.getResources().getColor(R.color.trans));
				Contants.qqOpenId = "pt";
				Contants.weiboUid = "";
				languageMode = 1;
				Contants.coverImageView = selectIcon12;
				break;
			case R.id.artificialTV1:
				artificialIcon1.setVisibility(View.VISIBLE);
				artificialLabel1.setTextColor(activity.getResources().getColor(R.color.trans));
				Contants.qqOpenId = "en";
				Contants.weiboUid = "zh";
				languageMode = 2;
				Contants.coverImageView = artificialIcon1;
				break;
			case R.id.artificialTV3:
				artificialIcon3.setVisibility(View.VISIBLE);
				artificialLabel3.setTextColor(activity.getResources().getColor(R.color.trans));
				Contants.qqOpenId = "ko";
				Contants.weiboUid = "zh";
				languageMode = 2;
				Contants.coverImageView = artificialIcon3;
				break;
			case R.id.artificialTV5:
				artificialIcon5.setVisibility(View.VISIBLE);
				artificialLabel5.setTextColor(activity.getResources().getColor(R.color.trans));
				Contants.qqOpenId = "zh-tw";
				Contants.weiboUid = "zh";
				languageMode = 2;
				Contants.coverImageView = artificialIcon5;
				break;
			case R.id.artificialTV2:
				artificialIcon2.setVisibility(View.VISIBLE);
				artificialLabel2.setTextColor(activity.getResources().getColor(R.color.trans));
				Contants.qqOpenId = "ru";
				Contants.weiboUid = "zh";
				languageMode = 2;
				Contants.coverImageView = artificialIcon2;
				break;
			case R.id.artificialTV4:
				artificialIcon4.setVisibility(View.VISIBLE);
				artificialLabel4.setTextColor(activity.getResources().getColor(R.color.trans));
				Contants.qqOpenId = "de";
				Contants.weiboUid = "zh";
				languageMode = 2;
				Contants.coverImageView = artificialIcon4;
				break;
			case R.id.artificialTV6:
				artificialIcon6.setVisibility(View.VISIBLE);
				artificialLabel6.setTextColor(activity.getResources().getColor(R.color.trans));
				Contants.qqOpenId = "ja";
				Contants.weiboUid = "zh";
				languageMode = 2;
				Contants.coverImageView = artificialIcon6;
				break;
			}
	
			// In page mode 0 the choice becomes Contants.deviceUuid, the default sendMessage uses;
			// in page mode 1 it becomes targetLanguage for the single message being translated.
			if (Contants.defaultPageNo == 0) {
				Contants.deviceUuid = Contants.qqOpenId;
			} else {
				targetLanguage = Contants.qqOpenId;
			}
	
			translatePopup.dismiss();
			// targetLanguage stays null in page mode 0 and after choosing the first row, so no
			// request is made. Automatic translation passes when scaleRatio exceeds length times
			// touchStartX (10 characters with touchStartX 3 need more than 30), or on
			// loadStateDone or resultCancel; artificial also accepts pageSize at least the length
			// and uses touchStartY. Otherwise the payment dialog opens.
			if (targetLanguage != null) {
				if(languageMode == 1) {
		        	if(Contants.scaleRatio > currentMsgText.length()*Contants.touchStartX 
		        			|| Contants.currentPageIndex == Contants.loadStateDone
		        			|| Contants.networkType == Contants.resultCancel ) {
						requestTranslation(languageMode);
					} else {
						showGoldDialog();
					}
				} else if(languageMode == 2) {
					if((Contants.pageSize >= currentMsgText.length()||Contants.scaleRatio > currentMsgText.length()*Contants.touchStartY) 
							|| Contants.currentPageIndex == Contants.loadStateDone
							|| Contants.networkType == Contants.resultCancel) {
						requestTranslation(languageMode);
					} else {
						showGoldDialog();
					}
				}
			}
		}
	}
}
