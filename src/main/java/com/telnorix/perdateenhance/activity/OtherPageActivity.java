/*
 * Shows another user's profile page: a header with a photo pager, avatar, online and membership
 * marks, and one list that switches between an info tab (AboutPageAdapter over infoValues) and a
 * notes tab (NoteAdapter2 over noteList). Network calls run on plain background threads that parse
 * JSON, fill fields of this activity and static Contants values, then post "what" codes to the
 * main-thread handler, which updates the views. onCreate starts loadProfile, and its
 * albumLoadedWhat message refreshes the header and, on the first load, starts loadNotes.
 * Pull-to-refresh listeners reload either the profile or the notes pages depending on tabMode. A
 * broadcast receiver registered in onStart and removed in onStop keeps the unread chat badge
 * current.
 */
package com.telnorix.perdateenhance.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;
import com.telnorix.perdateenhance.adapter.AboutPageAdapter;
import com.telnorix.perdateenhance.adapter.ContactAdapter;
import com.telnorix.perdateenhance.adapter.ImageViewPagerAdapter;
import com.telnorix.perdateenhance.adapter.NoteAdapter2;
import com.telnorix.perdateenhance.database.ChatDao;
import com.telnorix.perdateenhance.model.Contact2;
import com.telnorix.perdateenhance.model.Keyword;
import com.telnorix.perdateenhance.model.Label;
import com.telnorix.perdateenhance.model.ProfileDetail;
import com.telnorix.perdateenhance.model.Session;
import com.telnorix.perdateenhance.model.UserInfo;
import com.telnorix.perdateenhance.util.BitmapCache;
import com.telnorix.perdateenhance.util.CommonUtils;
import com.telnorix.perdateenhance.util.HttpUtil;
import com.telnorix.perdateenhance.util.ImageUtil;
import com.telnorix.perdateenhance.util.RoundImageView;
import com.telnorix.perdateenhance.util.SideMenuHelper;
import com.telnorix.perdateenhance.widget.ActionSheetWidget.ActionSheetBuilder;
import com.telnorix.perdateenhance.widget.DialogWidgets.AlertDialogBuilder;
import com.telnorix.perdateenhance.widget.PullToRefreshView;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMShareAPI;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uses the inherited slidingMenu for a left menu and a secondary chat menu. It is also the one
 * click listener for both tab labels and for each button that appears twice, once in the list
 * header and once in the floating bar.
 */
public class OtherPageActivity extends SlidingMenuActivity implements View.OnClickListener {

    private PullToRefreshView refreshView;
    private LinearLayout floatLayout;
    private View moreButton, moreButtonFloat, favoriteButton, favoriteButtonFloat, giftButton, giftButtonFloat, chatButton, chatButtonFloat, infoLayout;
    private TextView infoTab, noteTab;
    private ListView listView;
    /**
     * Pixel offset of the first visible list child, saved on a tab switch and handed back to
     * setSelectionFromTop so the header stays where it was.
     */
    private int scrollTop;
    private NoteAdapter2 noteAdapter;
    private LinearLayout emptyNoteLayout;
    private List<Session> noteList;
    private ViewPager viewPager;
    private TextView photoCountText, photoIndexText;
    /**
     * Rebuilt by updateProfileViews with one ImageView per entry in photoUrls, so its length
     * always equals the photo count at the time of the last rebuild.
     */
    private ImageView[] photoViews;
    private ImageView onlineIcon, offlineIcon, stealthIcon, cursorView;
    private RoundImageView headIcon;
    private List<Label> photoList;
    /**
     * tabMode is 0 for the info tab and 1 for the notes tab. pageIndex is 1-based, and the server
     * is asked for index pageIndex - 1. stopState comes from the profile's "stop" field and is
     * flipped by requestStop. A value of 0 makes the menu offer the stop action.
     */
    private int cursorIndex, cursorWidth, cursorHeight, tabWidth, tabMode, pageIndex = 1,
            stopState;
    private Context context;
    private UserInfo userInfo;
    private List<Contact2> imContacts = new ArrayList<>();
    private ListView rightListView;
    private ContactAdapter rightAdapter;
    private SendMsgReceiver actionReceiver;
    private SideMenuHelper menuHelper;
    private TextView unreadText;
    /**
     * Starts at 0 and is set to 1 by the first header pull on the info tab. It is not reset
     * anywhere here, so later albumLoadedWhat messages end the pull instead of loading notes
     * again.
     */
    private int isHeaderRefresh = 0;
    private AboutPageAdapter infoAdapter;
    /**
     * Static array shared with infoAdapter and recreated in onCreate with 14 slots. loadProfile
     * fills the slots by index. Slot 0 ends with the "about" text, written after the name. Slot 1
     * holds gender, 2 age, 3 language, 4 weight, 5 height, 6 sexuality, 7 relationship, 8 country,
     * 9 city, 10 education, 11 work, 12 income and 13 the simple id.
     */
    private static String[] infoValues;
    public String headUrl;
    private List<String> photoUrls;

    /**
     * Raw profile response body, stored before it is parsed. It is passed as the "JSONDATA" extra
     * to the album screen, and it holds an empty string until the first response arrives.
     */
    private String profileJson = "";
    /**
     * Set by message -2, when the first notes page came back empty, and cleared by message 1. The
     * notes-tab switch in onClick reads it to decide whether to show the empty layout.
     */
    private boolean noteLoadFailed = false;
    /**
     * Kept in a field because message -1 swaps in a do-nothing footer listener, and a header
     * refresh on the notes tab restores this one.
     */
    private PullToRefreshView.FooterRefreshListener footerRefreshListener;
    /**
     * Built only when message -1 arrives, so it stays null until the last notes page has been
     * reached.
     */
    private LinearLayout allLoadedFooter;

    /**
     * Builds the "all loaded" row shown under the last note: a light grey vertical LinearLayout
     * holding one centred grey 14sp TextView. setMargins takes pixels, so the 15 top and bottom
     * margins are not density-scaled.
     */
    private LinearLayout createFooterView() {
        LinearLayout networkLinearLayout = new LinearLayout(this);
        networkLinearLayout.setBackgroundColor(Color.parseColor("#ededed"));
        LinearLayout.LayoutParams networkParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        networkLinearLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams networkTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        networkTextParams.setMargins(0, 15, 0, 15);
        TextView networkLayout = new TextView(this);
        networkLayout.setLayoutParams(networkTextParams);
        networkLayout.setText("已加载全部"); // 设置显示文本
        networkLayout.setGravity(Gravity.CENTER);
        networkLayout.setTextColor(Color.parseColor("#848484"));
        networkLayout.setTextSize(14);
        networkLinearLayout.addView(networkLayout, networkTextParams);
        return networkLinearLayout;
    }

    /**
     * Message codes for the album and profile results and the favourite toast. They are kept well
     * above the small codes (-2 to 12) that the notes paging and the stop toggle post.
     */
    private final int loadAlbumWhat = 100, albumLoadedWhat = 200, favorSuccessWhat = 300;

    /**
     * Created during field initialisation of the activity, which runs on the main thread. Every
     * handleMessage call therefore runs there and may touch views. The worker threads below talk
     * to the UI only through these codes.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Code 0 is the neutral outcome from a failed or non-success request. It ends
                    // both pull gestures and leaves the list and pageIndex unchanged.
                    refreshView.onHeaderRefreshComplete();
                    refreshView.onFooterRefreshComplete();
                    break;
                case -1:
                    refreshView.onHeaderRefreshComplete();
                    refreshView.onFooterRefreshComplete();
                    // After the last page, the footer listener is replaced by one that only ends
                    // the pull. Further pulls on the notes tab request nothing until a header refresh.
                    refreshView.setOnFooterRefreshListener(new PullToRefreshView.FooterRefreshListener() {
                        @Override
                        public void onFooterRefresh(PullToRefreshView v) {
                            refreshView.onFooterRefreshComplete();
                        }
                    });
                    allLoadedFooter = createFooterView();
                    // The adapter is set again after addFooterView so the list picks up the new
                    // footer. A header refresh removes it again.
                    listView.addFooterView(allLoadedFooter);
                    noteAdapter.refresh(noteList);
                    listView.setAdapter(noteAdapter);
                    break;
                case 1:
                    // Code 1 follows a non-empty page that the worker thread has already appended
                    // to noteList. The adapter only redraws here, on the main thread.
                    refreshView.onHeaderRefreshComplete();
                    refreshView.onFooterRefreshComplete();
                    noteLoadFailed = false;
                    emptyNoteLayout.setVisibility(View.GONE);
                    noteAdapter.refresh(noteList);
                    // Advancing only after a successful page means a failed request retries the
                    // same page. For example, after the first page pageIndex becomes 2, so the
                    // next loadNotes sends index=1.
                    pageIndex = pageIndex + 1;
                    break;
                case -2:
                    noteLoadFailed = true;
                    // The empty layout appears only when the notes tab is showing. noteLoadFailed
                    // still lets the tab switch show it later.
                    if (tabMode == 1) {
                        emptyNoteLayout.setVisibility(View.VISIBLE);
                    }
                    refreshView.onHeaderRefreshComplete();
                    refreshView.onFooterRefreshComplete();
                    break;
                case 2:
                    // msg.obj must be a String session id. Only the first note with that id is
                    // removed before the list is redrawn, and an id with no match just redraws.
                    String sessionId = (String) msg.obj;
                    for (int i = 0; i < noteList.size(); i++) {
                        if (noteList.get(i).getSessionId().equals(sessionId)) {
                            noteList.remove(i);
                            break;
                        }
                    }
                    noteAdapter.refresh(noteList);
                    break;
                case 11:
                    Toast.makeText(OtherPageActivity.this, getResources().getString(R.string.photosuccess), Toast.LENGTH_SHORT).show();
                    break;
                case 12:
                    Toast.makeText(OtherPageActivity.this, getResources().getString(R.string.photoerror), Toast.LENGTH_SHORT).show();
                    break;
                case 4:
                    // msg.obj is a String pair {sessionId, locale}. Unlike code 2, every note with
                    // a matching id gets the locale.
                    String[] localeData = (String[]) msg.obj;
                    for (Session note : noteList) {
                        if (note.getSessionId().equals(localeData[0])) {
                            note.setLocale(localeData[1]);
                        }
                    }
                    noteAdapter.refresh(noteList);
                    break;
                case 5:
                    // msg.obj is {sessionId, text, profileIndex}. The text is wrapped in
                    // parentheses, so "3" becomes "(3)", and set as the weight of the profile
                    // entry at the parsed index. A non-numeric index throws NumberFormatException
                    // on the main thread.
                    String[] user2Data = (String[]) msg.obj;
                    for (Session note : noteList) {
                        if (note.getSessionId().equals(user2Data[0])) {
                            note.getProfiles().get(Integer.parseInt(user2Data[2])).setWeight("(" + user2Data[1] + ")");
                        }
                    }
                    noteAdapter.refresh(noteList);
                    break;
                case loadAlbumWhat:
                    loadAlbum();
                    break;
                case albumLoadedWhat:
                    // loadProfile stores the profile's gender (1 male, 2 female) in
                    // Contants.peerGender. When it equals Contants.ownGender, both the
                    // floating bar and the info layout stay hidden.
                    int gender = Contants.peerGender;
                    if (Contants.ownGender == gender) {
                        floatLayout.setVisibility(View.GONE);
                        infoLayout.setVisibility(View.GONE);
                    } else {
                        infoLayout.setVisibility(View.VISIBLE);
                    }
                    // Runs after the visibility choice so the header views are rebuilt from the
                    // photoUrls and static values the worker thread just filled.
                    updateProfileViews();
                    //load notes of current peer only when profile request from peer page, not from header pull refresh
                    if (isHeaderRefresh == 0) {
                        loadNotes();
                    } else {
                        refreshView.onHeaderRefreshComplete();
                    }
                    // Pushes the freshly filled infoValues to the info adapter so the tab reflects
                    // this response even when it was produced by a header pull.
                    infoAdapter.setAboutTexts(infoValues);
                    break;
                case favorSuccessWhat:
                    Toast.makeText(OtherPageActivity.this, getResources().getString(R.string.photosuccess), Toast.LENGTH_SHORT).show();
                    break;
            }

        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_page);
        context = this;
        // All view setup depends on Contants.genderMaleValue. When it is null the fields stay
        // unset, and onStart sends the user to SplashActivity and finishes this activity.
        if (Contants.genderMaleValue != null) {
            floatLayout = (LinearLayout) findViewById(R.id.other_page_xuanfu);
            listView = (ListView) findViewById(R.id.page_note_list);

            // Both header views are added before any setAdapter call, an order that older ListView
            // releases require for headers to show.
            View headerView = View.inflate(this, R.layout.activity_other_page_header, null);
            listView.addHeaderView(headerView);
            View fixedView = View.inflate(this, R.layout.activity_other_page_xuanfu, null);
            // This second header is the in-list copy of the action bar. floatLayout is the pinned
            // copy that the scroll listener shows once this row has scrolled off.
            listView.addHeaderView(fixedView);

            unreadText = (TextView) findViewById(R.id.tv_main_im_title);
            infoLayout = findViewById(R.id.rl_otherl_info);

            moreButton = findViewById(R.id.llo3);
            favoriteButton = findViewById(R.id.page_favorite);
            giftButton = findViewById(R.id.llo1);
            chatButton = findViewById(R.id.llo4);
            moreButtonFloat = findViewById(R.id.llo3_xf);
            favoriteButtonFloat = findViewById(R.id.page_favorite_xf);
            giftButtonFloat = findViewById(R.id.llo1_xf);
            chatButtonFloat = findViewById(R.id.llo4_xf);
            infoTab = (TextView) findViewById(R.id.page_text1);
            noteTab = (TextView) findViewById(R.id.page_text2);

            // Fourteen slots match indices 0 to 13 written by loadProfile. The same array object
            // is given to infoAdapter, so later writes into it are seen once setAboutTexts is
            // called.
            infoValues = new String[14];
            photoUrls = new ArrayList<>();
            emptyNoteLayout = (LinearLayout) findViewById(R.id.noNote);
            noteList = new ArrayList<>();

            // Both adapters live for the whole activity, and tab switches only swap which one the
            // ListView uses. The notes adapter also receives the handler.
            noteAdapter = new NoteAdapter2(this, noteList, handler);
            infoAdapter = new AboutPageAdapter(this, infoValues);
            // The info tab is shown first, matching the default tabMode of 0.
            listView.setAdapter(infoAdapter);

            if (Contants.peerName != null) {
                TextView title = (TextView) findViewById(R.id.tv_mean_title);
                title.setText(Contants.peerName);
                TextView middletitle = (TextView) findViewById(R.id.otherpagename);
                middletitle.setText(Contants.peerName);
            }

            //随滑动显示或隐藏悬浮栏
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // firstVisibleItem of 1 or more means the profile header has left the screen,
                    // so the pinned bar takes over. Otherwise INVISIBLE hides it while keeping its
                    // space, whereas same-gender pages use GONE.
                    if (firstVisibleItem >= 1) {
                        if (Contants.ownGender == Contants.peerGender) {
                            floatLayout.setVisibility(View.GONE);
                        } else {
                            floatLayout.setVisibility(View.VISIBLE);
                        }
                    } else {
                        floatLayout.setVisibility(View.INVISIBLE);
                    }
                }
            });

            infoTab.setOnClickListener(this);
            noteTab.setOnClickListener(this);
            moreButton.setOnClickListener(this);
            moreButtonFloat.setOnClickListener(this);
            favoriteButton.setOnClickListener(this);
            favoriteButtonFloat.setOnClickListener(this);
            giftButton.setOnClickListener(this);
            giftButtonFloat.setOnClickListener(this);
            chatButton.setOnClickListener(this);
            chatButtonFloat.setOnClickListener(this);

            // menuHelper must exist before initSideMenu builds the menus. loadProfile can start
            // before refreshView is looked up because its results arrive as handler messages,
            // which run only after onCreate returns on the same thread.
            menuHelper = new SideMenuHelper();
            initCursor();
            initSideMenu();
            loadProfile();

            refreshView = (PullToRefreshView) findViewById(R.id.note_pull_refresh_view);
            refreshView.setOnHeaderRefreshListener(new PullToRefreshView.HeaderRefreshListener() {
                @Override
                public void onHeaderRefresh(PullToRefreshView view) {
                    // On the info tab a pull reloads the profile. The flag makes the
                    // albumLoadedWhat handling end the pull instead of loading notes.
                    if (tabMode == 0) {//更新资料
                        isHeaderRefresh = 1;
                        loadProfile();
                    } else {//更新动态
                        // Resetting to page 1 makes loadNotes clear noteList on success and ask
                        // for index 0. Restoring the saved listener and removing the footer undoes
                        // what message -1 did.
                        pageIndex = 1;
                        refreshView.setOnFooterRefreshListener(footerRefreshListener);
                        listView.removeFooterView(allLoadedFooter);
                        loadNotes();
                    }
                }
            });
            // Assigned after the header listener, which reads the field only when a pull happens,
            // so the field is already set by then.
            footerRefreshListener = new PullToRefreshView.FooterRefreshListener() {
                @Override
                public void onFooterRefresh(PullToRefreshView view) {
                    if (tabMode == 0) {
                        // The info tab has no paging, so a footer pull is simply closed.
                        refreshView.onFooterRefreshComplete();
                    } else {
                        loadNotes();
                    }
                }
            };
            refreshView.setOnFooterRefreshListener(footerRefreshListener);
        }
    }

    /**
     * Returns the top edge in pixels of the first visible child, which is zero or negative once
     * scrolled. It returns 0 when the list has no children yet.
     */
    public int getFirstItemTop() {
        View v = listView.getChildAt(0);
        return v == null ? 0 : v.getTop();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.llo3:
            case R.id.llo3_xf:
                showMoreDialog();
                break;
            case R.id.page_favorite:
            case R.id.page_favorite_xf:
                // Favourite and chat are ignored while Contants.currentPageIndex equals
                // Contants.loadStateFailed. Gift and the tab switches are not gated this way.
                if (Contants.currentPageIndex != Contants.loadStateFailed) {
                    addFavorite();
                }
                break;
            case R.id.llo1:
            case R.id.llo1_xf:
                Intent intent = new Intent(this, GiftActivity.class);
                intent.putExtra("ID", Contants.peerUserId);
                startActivity(intent);
                break;
            case R.id.llo4:
            case R.id.llo4_xf:
                if (Contants.currentPageIndex != Contants.loadStateFailed) {
                    startActivity(new Intent(OtherPageActivity.this, ChatActivity.class));
                }
                break;
            case R.id.page_text1: {
                if (tabMode == 1) {
                    // Item 0 is placed at the saved offset. For example, a first child at -120
                    // puts the header 120px above the top, so the header position survives the
                    // adapter swap while deeper rows do not.
                    scrollTop = getFirstItemTop();
                    listView.setAdapter(infoAdapter);
                    listView.setSelectionFromTop(0, scrollTop);
                    emptyNoteLayout.setVisibility(View.GONE);
                    tabMode = 0;

                    // The cursor slides from tabWidth back to 0 over 100 ms. setFillAfter keeps it
                    // at the end position because the image matrix itself is not changed.
                    Animation animation = new TranslateAnimation(tabWidth, 0, 0, 0);
                    animation.setFillAfter(true);
                    animation.setDuration(100);
                    cursorView.startAnimation(animation);
                }
            }
            break;
            case R.id.page_text2: {
                if (tabMode == 0) {
                    // Same offset trick as the info-tab branch, so both tabs share one header
                    // position.
                    scrollTop = getFirstItemTop();
                    listView.setAdapter(noteAdapter);
                    listView.setSelectionFromTop(0, scrollTop);
                    // noteLoadFailed stays set while the first page is empty, so the
                    // empty layout returns on every switch to this tab.
                    if (noteLoadFailed) {
                        emptyNoteLayout.setVisibility(View.VISIBLE);
                    }
                    tabMode = 1;
                    // Slides the cursor one tab width to the right, under the notes label.
                    Animation animation = new TranslateAnimation(0, tabWidth, 0, 0);
                    animation.setFillAfter(true);
                    animation.setDuration(100);
                    cursorView.startAnimation(animation);
                }
            }
            break;
        }
    }

    /**
     * Looks the header views up again on every call and rebuilds the photo pager from photoUrls.
     * It is called from the albumLoadedWhat message, after the worker thread has refilled the
     * list.
     */
    void updateProfileViews() {
        viewPager = (ViewPager) findViewById(R.id.otherviewphoto);
        headIcon = (RoundImageView) findViewById(R.id.otherpageicon);
        onlineIcon = (ImageView) findViewById(R.id.iv_other_head_isonline);
        offlineIcon = (ImageView) findViewById(R.id.iv_other_head_isunonline);
        stealthIcon = (ImageView) findViewById(R.id.iv_other_head_isstealth);
        stealthIcon.setVisibility(View.GONE);// hide stealth icon

        photoCountText = (TextView) findViewById(R.id.photos_count);
        photoIndexText = (TextView) findViewById(R.id.photos_item_page);
        // With 3 photos the counter reads "1" over "/3". With none it reads "0/0".
        photoCountText.setText("/" + photoUrls.size());
        if (photoUrls.size() == 0) {
            photoIndexText.setText("0");
        } else {
            photoIndexText.setText("1");
        }
        // Contants.isLoggedIn is taken from the profile's "active" field, so it picks between the
        // online and offline icons.
        if (Contants.isLoggedIn) {
            onlineIcon.setVisibility(View.VISIBLE);
            offlineIcon.setVisibility(View.INVISIBLE);
        } else {
            onlineIcon.setVisibility(View.INVISIBLE);
            offlineIcon.setVisibility(View.VISIBLE);
        }
        // A null or blank headUrl falls back to the default avatar URI. Comparing
        // Contants.ownGender with Contants.genderFemale picks the male or female default.
        if (Contants.ownGender == Contants.genderFemale) {
            Contants.imageLoader.defaultImage(R.drawable.pageman).loadImage((headUrl == null || headUrl.trim().equals("")) ? Contants.defaultMaleAvatarUri : headUrl, headIcon, ImageView.ScaleType.FIT_XY, ImageView.ScaleType.FIT_XY);
        } else {
            Contants.imageLoader.defaultImage(R.drawable.pagewomen).loadImage((headUrl == null || headUrl.trim().equals("")) ? Contants.defaultFemaleAvatarUri : headUrl, headIcon, ImageView.ScaleType.FIT_XY, ImageView.ScaleType.FIT_XY);
        }

        // Each click listener captures its own final index, so the full-screen viewer opens at the
        // photo that was tapped.
        photoViews = new ImageView[photoUrls.size()];
        for (int photoIndex = 0; photoIndex < photoViews.length; photoIndex++) {
            photoViews[photoIndex] = new ImageView(this);
            final int index = photoIndex;
            photoViews[photoIndex].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(OtherPageActivity.this, ViewImageActivity.class);
                    // The cast holds because onCreate creates photoUrls as an ArrayList.
                    intent.putStringArrayListExtra("images", (ArrayList<String>) photoUrls);
                    intent.putExtra("note", 1);
                    intent.putExtra("page", index);
                    intent.putExtra("gender", Contants.peerGender);
                    startActivity(intent);
                }
            });

        }
        viewPager.setAdapter(new ImageViewPagerAdapter(context, photoViews, photoUrls, Contants.peerGender, 1));
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int arg0) {
                // Pager positions are 0-based, and the counter shows them 1-based.
                photoIndexText.setText("" + (arg0 + 1));
            }
        });

        ImageView imageView = (ImageView) findViewById(R.id.otherpageimage);
        // Membership 0 hides the badge, and 1 and 2 show different drawables. Any other value
        // leaves the badge as it was.
        switch (Contants.peerMembership) {
            case 0:
                imageView.setVisibility(View.INVISIBLE);
                break;
            case 1:
                imageView.setVisibility(View.VISIBLE);
                imageView.setBackgroundResource(R.drawable.lanzuan);
                break;
            case 2:
                imageView.setVisibility(View.VISIBLE);
                imageView.setBackgroundResource(R.drawable.huangguan);
                break;
            default:
                break;
        }


    }

    /**
     * Requests 20 notes per page at index pageIndex - 1 for Contants.peerUserId on a new thread.
     * The worker thread appends to noteList directly, and the handler redraws and advances
     * pageIndex.
     */
    public void loadNotes() {
        final String url = Contants.actionUrl + "user/dynamic?";
        final String data = "device=1&index=" + (pageIndex - 1) + "&size=20&sid=" + Contants.peerUserId;
        new Thread() {
            @Override
            public void run() {
                String notesJSON = HttpUtil.post(url, data);
                try {
                    JSONObject listAll = new JSONObject(notesJSON);
                    int status = listAll.getInt("status");
                    switch (status) {
                        case 1:
                            // The first page replaces the list only once the server reports
                            // success, so a failed refresh keeps the old notes on screen.
                            if (pageIndex == 1 && noteList.size() > 0) {
                                noteList.clear();
                            }
                            JSONArray dataArray = listAll.getJSONArray("data");

                            // An empty page sends -2 when nothing has been loaded on page 1, and
                            // sends -1 when earlier pages exist. The -1 path installs the "all
                            // loaded" footer.
                            if (dataArray.length() == 0) {
                                if (noteList.size() <= 0 && pageIndex == 1) {
                                    handler.sendEmptyMessage(-2);
                                } else if (dataArray.length() == 0 && noteList.size() > 0) {
                                    handler.sendEmptyMessage(-1);
                                }
                                break;
                            }
                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject item = dataArray.getJSONObject(i);
                                String noteSessionId = item.getString("id");
                                String noteType = item.getString("type");
                                String noteContent = item.getString("content");
                                JSONArray images = item.getJSONArray("urls");
                                String noteImages = null;
                                for (int j = 0; j < images.length(); j++) {
                                    String url = (String) images.get(j);
                                    // Rewrites any size suffix to _p180. For example, "x_p640.jpg"
                                    // becomes "x_p180.jpg".
                                    String noteImage = url.replaceAll("_p\\d+", "_p180");
                                    // The URLs are joined with commas here and split again by
                                    // CommonUtils.splitCommaList. A note with no URLs passes null.
                                    noteImages = (noteImages == null) ? noteImage : noteImages + "," + noteImage;
                                }
                                String noteTime = item.getString("time");
                                String noteLocation = "";
                                // "total" and "praiseTotal" are optional fields, and both default
                                // to an empty string when absent.
                                if (item.has("total")) {
                                    noteLocation = item.getString("total");
                                }
                                String noteTransmitCount = "";
                                if (item.has("praiseTotal")) {
                                    noteTransmitCount = item.getString("praiseTotal");
                                }
                                ArrayList<Keyword> noteKeywords = new ArrayList<>();
                                ArrayList<ProfileDetail> noteApprcomment = new ArrayList<>();
                                // Every note carries the userInfo built by loadProfile. The first
                                // loadNotes call is made only from the profile result message, so
                                // userInfo is set by then.
                                Session tSession = new Session(noteSessionId, noteType, noteContent,
                                        CommonUtils.splitCommaList(noteImages), noteTime, userInfo, "", noteTransmitCount, noteKeywords, noteLocation, noteApprcomment);
                                noteList.add(tSession);
                            }
                            handler.sendEmptyMessage(1);
                            break;
                        default:
                            handler.sendEmptyMessage(0);
                    }
                } catch (Exception e) {
                    handler.sendEmptyMessage(0);
                }
            }
        }.start();
    }

    /**
     * Fetches the peer's albums on a new thread and flattens every photo of every album into
     * photoUrls and photoList. It then replaces Contants.galleryPhotos and posts albumLoadedWhat
     * as loadProfile does. Errors are only printed.
     */
    public void loadAlbum() {
        final String url = Contants.actionUrl + "album/get";
        final String data = "device=1&friendId=" + Contants.peerUserId + "&userId=" + Contants.genderMaleValue;
        new Thread() {
            @Override
            public void run() {
                try {
                    String albumJSON = HttpUtil.post(url, data);
                    JSONObject listAll = new JSONObject(albumJSON);
                    int status = listAll.getInt("status");
                    switch (status) {
                        case 1:
                            JSONArray dataArray = listAll.getJSONArray("data");
                            // photoUrls is cleared on the worker thread, and a fresh photoList
                            // replaces the old one.
                            photoList = new ArrayList<>();
                            photoUrls.clear();
                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject pitem = dataArray.getJSONObject(i);
                                JSONArray photos = pitem.getJSONArray("photos");
                                String albumId = pitem.getString("id");
                                for (int j = 0; j < photos.length(); j++) {
                                    JSONObject item = photos.getJSONObject(j);
                                    String photoId = item.getString("id");
                                    String photoUrl = item.getString("url");
                                    // Album photos use the _p0 suffix. For example, "y_p180.jpg"
                                    // becomes "y_p0.jpg", while notes use _p180.
                                    String url = photoUrl.replaceAll("_p\\d+", "_p0");
                                    photoUrls.add(url);
                                    Label label = new Label(photoId, "", url, albumId);
                                    photoList.add(label);
                                }
                            }
                            Contants.galleryPhotos = photoList; // gallery
                            dismissProgress();
                            Message alataMsg = new Message();
                            alataMsg.what = albumLoadedWhat;
                            handler.sendMessage(alataMsg);
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }.start();
    }

    /**
     * Shows a progress dialog, then fetches the peer profile on a new thread. It fills infoValues,
     * userInfo, photoUrls, stopState, headUrl and several static Contants fields, then posts
     * albumLoadedWhat. Every outcome dismisses the progress dialog.
     */
    void loadProfile() {
        final String url = Contants.actionUrl + "user/profile?";
        final String data = "device=1&sid=" + Contants.peerUserId;

        showProgress(R.string.loading);
        new Thread() {
            @Override
            public void run() {
                try {
                    String profileJSON = HttpUtil.post(url, data);
                    profileJson = profileJSON;
                    JSONObject listAll = new JSONObject(profileJSON);
                    int status = listAll.getInt("status");
                    if (status == 1) {
                        JSONObject jdata = listAll.getJSONObject("data");
                        // stopState is loaded here before any toggle, so the menu label matches
                        // the server value.
                        stopState = jdata.getInt("stop");
                        JSONObject jbase = jdata.getJSONObject("base");
                        String id = jbase.getString("id");

                        infoValues[0] = jbase.getString("name");
                        Contants.peerAge = jbase.getString("age");
                        infoValues[2] = Contants.peerAge;
                        Contants.peerCountry = jbase.getString("country");
                        infoValues[8] = Contants.peerCountry;
                        //1是男，2是女
                        Contants.peerGender = jbase.getInt("gender");
                        //1是男，2是女，用于显示个人信息
                        if (Contants.peerGender == Contants.genderMale) {
                            infoValues[1] = getResources().getString(R.string.man);
                        }
                        if (Contants.peerGender == Contants.genderFemale) {
                            infoValues[1] = getResources().getString(R.string.woman);
                        }
                        //身高
                        int height = jbase.getInt("height");
                        String[] heightArray = getResources().getStringArray(R.array.heigh);
                        // -1 means unset and leaves the slot empty. Any other value indexes the
                        // resource array, so height 5 shows heightArray[5]. An out-of-range value
                        // throws and ends in the catch block.
                        if (height == -1) {
                            infoValues[5] = "";
                        } else {
                            infoValues[5] = heightArray[height];
                        }
                        //头像
                        headUrl = ImageUtil.getPagedFileName(jbase.getString("icon"), 80);
                        // The head URL goes to Contants.ownAvatarUrl when this profile's id
                        // equals Contants.genderMaleValue, and to Contants.peerAvatarUrl otherwise.
                        if (id.equals(Contants.genderMaleValue)) {
                            Contants.ownAvatarUrl = headUrl;
                        } else {
                            Contants.peerAvatarUrl = headUrl;
                        }
                        //体重
                        int weight = jbase.getInt("weight");
                        String[] weightArray = getResources().getStringArray(R.array.weight);
                        if (weight == -1) {
                            infoValues[4] = "";
                        } else {
                            infoValues[4] = weightArray[weight];
                        }
                        //性取向
                        int sexuality = jbase.getInt("sexuality");
                        String[] interestArray = getResources().getStringArray(R.array.interest);
                        if (sexuality == -1) {
                            infoValues[6] = "";
                        } else {
                            infoValues[6] = interestArray[sexuality];
                        }
                        //关于我
                        infoValues[0] = jbase.getString("about");

                        //住址
                        infoValues[9] = jbase.getString("city");
                        //职业
                        infoValues[11] = jbase.getString("work");
                        //教育情况
                        int education = jbase.getInt("education");
                        String[] eduArray = getResources().getStringArray(R.array.edcuation);
                        if (education == -1) {
                            infoValues[10] = "";
                        } else {
                            infoValues[10] = eduArray[education];
                        }
                        //收入情况
                        int income = jbase.getInt("income");
                        String[] incomeArray = getResources().getStringArray(R.array.icome);
                        if (income == -1) {
                            infoValues[12] = "";
                        } else {
                            infoValues[12] = incomeArray[income];
                        }
                        //id
                        if (jbase.has("simpleId")) {
                            infoValues[13] = jbase.getString("simpleId");
                        } else {
                            infoValues[13] = "";
                        }

                        // These two static values drive the online icon and the membership badge
                        // in updateProfileViews.
                        Contants.isLoggedIn = jbase.getBoolean("active");
                        Contants.peerMembership = jbase.getInt("membership");
                        //语言
                        String language = jbase.getString("language");
                        // Slot 3 takes the entry of R.array.language at the same position as the
                        // matching code, so the resource array must keep this order. An unknown
                        // code leaves slot 3 as it was.
                        if (!"".equals(language)) {
                            String language0 = "zh";
                            String language1 = "zh-TW";
                            String[] jsfLanguage = {language0, language1, "en", "ja", "ko", "de", "es", "fr", "it", "nl", "pt", "ru"};
                            String[] jsfLanguages = getResources().getStringArray(R.array.language);
                            for (int i = 0; i < jsfLanguage.length; i++) {
                                if (jsfLanguage[i].equals(language)) {
                                    infoValues[3] = jsfLanguages[i];
                                }
                            }
                        }
                        //婚姻
                        int marriage = jbase.getInt("relationship");
                        String[] marriageArray = getResources().getStringArray(R.array.marriages);
                        if (marriage == -1) {
                            infoValues[7] = "";
                        } else {
                            infoValues[7] = marriageArray[marriage];
                        }

                        // Numeric fields such as gender and membership are read with getString,
                        // which org.json converts to their text form.
                        userInfo = new UserInfo(
                                jbase.getString("id"),
                                jbase.getString("name"),
                                jbase.getString("gender"),
                                jbase.getString("membership"),
                                headUrl,
                                jbase.getString("age"),
                                jbase.getString("country"),
                                jbase.getString("city"));
                        //照片
                        JSONArray photo = jdata.getJSONArray("photo");
                        photoList = new ArrayList<>();
                        photoUrls.clear();
                        for (int j = 0; j < photo.length(); j++) {
                            JSONObject item = photo.getJSONObject(j);
                            String photoAlbumId = item.getString("albumId");
                            String photoId = item.getString("id");
                            String photoUrl = item.getString("url");
                            photoUrls.add(photoUrl);
                            Label label = new Label(photoId, "", photoUrl, photoAlbumId);
                            photoList.add(label);
                        }
                        Contants.galleryPhotos = photoList; // gallery
                        // The progress dialog is dismissed before the result message, so the
                        // header is rebuilt with the dialog gone.
                        dismissProgress();
                        Message msg = new Message();
                        msg.what = albumLoadedWhat;
                        handler.sendMessage(msg);
                    } else if (status == 500) {
                        showInfoToast(listAll.getString("info"));
                        dismissProgress();
                        if (isHeaderRefresh != 0) {
                            handler.sendEmptyMessage(0);
                        }
                    } else {
                        showInfoToast(listAll.getString("info"));
                        dismissProgress();
                        if (isHeaderRefresh != 0) {
                            handler.sendEmptyMessage(0);
                        }
                    }
                } catch (Exception e) {
                    dismissProgress();
                    if (isHeaderRefresh != 0) {
                        handler.sendEmptyMessage(0);
                    }
                }
            }
        }.start();
    }

    /**
     * Posts favorSuccessWhat only on status 1. Other statuses and any exception pass silently.
     */
    public void addFavorite() {
        final String url = Contants.actionUrl + "favor/add?";
        final String data = "device=1&favorId=" + Contants.peerUserId;
        new Thread() {
            @Override
            public void run() {
                String unFavoritedJSON = HttpUtil.post(url, data);
                try {
                    JSONObject resultAll = new JSONObject(unFavoritedJSON);
                    int status = resultAll.getInt("status");
                    switch (status) {
                        case 1:
                            handler.sendEmptyMessage(favorSuccessWhat);
                            break;
                    }
                } catch (Exception e) {
                }
            }
        }.start();
    }

    /**
     * Stopping needs a confirmation dialog and sends type 1. Undoing it when stopState is not 0
     * sends type 0 at once.
     */
    public void confirmStopToggle() {
        if (stopState == 0) {
            // confirm to stop
            AlertDialogBuilder builder = new AlertDialogBuilder(this);
            builder.setTitle(R.string.dialog_note);
            builder.setMessage(R.string.stop_note);
            builder.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int w) {
                    d.dismiss();
                    requestStop(1);
                }
            });
            builder.create().show();

        } else {
            requestStop(0);
        }
    }

    /**
     * type is sent as given. On status 1 the worker thread flips stopState so the next
     * showMoreDialog shows the other label, and codes 11 and 12 post the toasts.
     */
    public void requestStop(int type) {
        final String url = Contants.actionUrl + "user/stop";
        final String data = "device=1&type=" + type + "&stopId=" + Contants.peerUserId;
        new Thread() {
            @Override
            public void run() {
                String request = HttpUtil.post(url, data);
                try {
                    JSONObject resultAll = new JSONObject(request);
                    int status = resultAll.getInt("status");
                    switch (status) {
                        case 1:
                            if (stopState == 0) {
                                stopState = 1;
                            } else {
                                stopState = 0;
                            }
                            handler.sendEmptyMessage(11);
                            break;
                        default:
                            handler.sendEmptyMessage(12);
                            break;
                    }
                } catch (Exception e) {
                }
            }
        }.start();
    }

    /**
     * Opens the report screen with the peer's id in the "id" extra.
     */
    public void reportUser() {
        Intent intent = new Intent(this, JuBaoActivity.class);
        intent.putExtra("id", Contants.peerUserId);
        startActivity(intent);
    }

    /**
     * Builds the action sheet with album, stop or unstop, and report actions. The stop label is
     * read from stopState when the sheet is built, not when it is tapped.
     */
    public void showMoreDialog() {
        ActionSheetBuilder builder = new ActionSheetBuilder(this);
        builder.setCancelButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setFirstButton(R.string.album, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(OtherPageActivity.this, AblumActivity.class);
                intent.putExtra("id", Contants.peerUserId);
                intent.putExtra("page", 1);
                // The raw profile response goes along, so the album screen receives this page's
                // profile data.
                intent.putExtra("JSONDATA", profileJson);
                startActivity(intent);
            }
        });
        String stopText = (stopState == 0) ? getResources().getString(R.string.stop) : getResources().getString(R.string.unstop);
        builder.setSecondButton(stopText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                confirmStopToggle();
            }
        });
        builder.setThirdButton(R.string.report, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                reportUser();
            }
        });
        builder.create().show();
    }

    /**
     * 初始化下划线
     */
    private void initCursor() {
        // Stretches the underline bitmap to half the screen width through the image matrix. For
        // example, a 1080px screen and a 60px bitmap give tabWidth 540 and a horizontal scale of
        // 9. The vertical scale is cursorHeight / cursorHeight, which is 1.
        cursorView = (ImageView) findViewById(R.id.cursor);
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.titleprogress);
        cursorWidth = bmp.getWidth();
        cursorHeight = bmp.getHeight();

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        tabWidth = dm.widthPixels / 2;
        float scaleWidth = (float) tabWidth / cursorWidth;
        float scaleHeight = (float) cursorHeight / cursorHeight;

        cursorIndex = 0;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        // cursorIndex is 0 here, so the translation is 0 and the cursor starts under the info tab.
        matrix.postTranslate(cursorIndex * tabWidth, 0);
        cursorView.setImageMatrix(matrix);

        // A zero-distance animation with fillAfter sets the cursor's animated position, from which
        // the tab clicks start their 0 to tabWidth slides.
        Animation animation = new TranslateAnimation(0, 0, 0, 0);
        animation.setFillAfter(true);
        animation.setDuration(100);
        cursorView.startAnimation(animation);
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        BitmapCache.getInstance().clear();
        slidingMenu.showContent(true);
    }

    /**
     * Reloads the contact list with per-contact message counts from ChatDao, updates the title
     * badge, and refreshes the chat menu adapter once it exists. It runs in onResume and on every
     * "action.send.msg" broadcast.
     */
    private void refreshUnreadCount() {
        imContacts = new ChatDao(Contants.appContext).getUsersWithMessageCount();
        if (unreadText != null) {
            // The badge shows Contants.unreadChatCount only when it is positive.
            if (Contants.unreadChatCount > 0) {
                unreadText.setVisibility(View.VISIBLE);
                unreadText.setText(Contants.unreadChatCount + "");
            } else {
                unreadText.setVisibility(View.GONE);
            }
        }
        if (rightAdapter != null) {
            rightAdapter.updateItems(imContacts);
        }
    }

    public void initSideMenu() {
        View imView = View.inflate(this, R.layout.act_right_im, null);
        rightListView = (ListView) imView.findViewById(R.id.lv_im_contacts);
        rightAdapter = new ContactAdapter(imContacts, rightListView, this);

        // Adding the photo header as an ignored view keeps horizontal swipes there for the photo
        // pager instead of opening a menu.
        RelativeLayout deadzone = (RelativeLayout) findViewById(R.id.page_img);
        slidingMenu.addIgnoredView(deadzone);

        slidingMenu.setMenu(menuHelper.createMenuView(this, slidingMenu));
        slidingMenu.setSecondaryMenu(menuHelper.createImView(this, rightAdapter));

        // When Contants.unreadCount is 1, the menu's progress bar is hidden, and
        // Contants.totalCount picks between the no-chat state and the list.
        if (Contants.unreadCount == 1) {
            menuHelper.hideProgressBar();
            if (Contants.totalCount == 0) {
                menuHelper.showNoChat();
            } else {
                menuHelper.hideNoChat();
            }
        }
        if (Contants.isPaused) {
            menuHelper.hideTitleProgress();
        }

        findViewById(R.id.bt_mean_mean).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //左侧菜单
                slidingMenu.showMenu(true);
            }
        });
        findViewById(R.id.bt_IM).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slidingMenu.showSecondaryMenu(true);
            }
        });
    }

    /**
     * Registers for "action.send.msg" while the activity is visible. Without
     * Contants.genderMaleValue it goes to SplashActivity and finishes instead.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (Contants.genderMaleValue != null) {
            actionReceiver = new SendMsgReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("action.send.msg");
            registerReceiver(actionReceiver, filter);
        } else {
            startActivity(new Intent(OtherPageActivity.this, SplashActivity.class));
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The null check matches the onStart branch that registers nothing, so unregisterReceiver
        // is only called for a registered receiver.
        if (actionReceiver != null) {
            unregisterReceiver(actionReceiver);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshUnreadCount();
        menuHelper.updateBadges();
        menuHelper.restoreScrollPosition();
        // MobclickAgent.onResume here pairs with MobclickAgent.onPause in onPause, as the
        // analytics library expects for each visible period.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The share library gets every result first. Only request code 1 with data is then treated
        // as a new comment on a note.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && null != data) {
            String noteSessionId = data.getExtras().getString("id");
            String noteComment = data.getExtras().getString("words");
            String noteFounderId = data.getExtras().getString("posterId");
            String noteFounderLove = data.getExtras().getString("posterSimpleId");
            String noteFounderName = data.getExtras().getString("posterName");
            String noteFounderHeadPic = data.getExtras().getString("posterIcon");
            String noteCommentUserId = data.getExtras().getString("replyId");
            String noteCommentUserLove = data.getExtras().getString("replySimpleId");
            String noteCommentUserName = data.getExtras().getString("replyName");
            String noteCommentUserHeadPic = data.getExtras().getString("replyIcon");
            String noteCommentTime = data.getExtras().getString("time");
            int notePosition = Integer.parseInt(data.getExtras().getString("position"));
            // A reply is built from the returned extras, with an empty final field, and appended
            // to that note's profile list.
            ProfileDetail tprofiled = new ProfileDetail(noteSessionId, noteComment, noteFounderId, noteFounderLove, noteFounderName, noteFounderHeadPic, noteCommentUserId,
                    noteCommentUserLove, noteCommentUserName, noteCommentUserHeadPic, noteCommentTime, "");
            // "position" must be a decimal index into noteList. The list is redrawn directly.
            noteList.get(notePosition).getProfiles().add(tprofiled);
            noteAdapter.refresh(noteList);
        }
    }

    /**
     * Non-static inner class, so onReceive can call this activity's refreshUnreadCount and reach
     * its menuHelper.
     */
    public class SendMsgReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked again even though the filter only admits "action.send.msg".
            if (intent.getAction().equals("action.send.msg")) {
                refreshUnreadCount();
                menuHelper.updateBadges();
            }
        }
    }
}
