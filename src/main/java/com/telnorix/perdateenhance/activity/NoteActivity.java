/*
 * Shows a feed of notes in two tabs: tab 1 is paged from all/dynamic, 20 notes at a time, and tab
 * 0 is fetched in one request from dynamic/relation. A sliding side menu holds the chat contact
 * list. loadNotes parses each response on a background thread and posts it to handler, which
 * applies it on the main thread only if its tab and page still match currentTab and pageIndex.
 * Pull-to-refresh and tab switches reset pageIndex to 1 through resetPaging. An empty later page
 * swaps in a no-op footer listener and an all-loaded footer until the next reset. The same handler
 * is handed to NoteAdapter and also edits notes in place for messages 2, 4 and 5.
 */
package com.telnorix.perdateenhance.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;
import com.telnorix.perdateenhance.adapter.ContactAdapter;
import com.telnorix.perdateenhance.adapter.NoteAdapter;
import com.telnorix.perdateenhance.database.ChatDao;
import com.telnorix.perdateenhance.model.Contact2;
import com.telnorix.perdateenhance.model.Keyword;
import com.telnorix.perdateenhance.model.ProfileDetail;
import com.telnorix.perdateenhance.model.Session;
import com.telnorix.perdateenhance.model.UserInfo;
import com.telnorix.perdateenhance.util.BitmapCache;
import com.telnorix.perdateenhance.util.HttpUtil;
import com.telnorix.perdateenhance.util.ImageUtil;
import com.telnorix.perdateenhance.util.SideMenuHelper;
import com.telnorix.perdateenhance.util.CommonUtils;
import com.telnorix.perdateenhance.widget.PullToRefreshView;
import com.slidingmenu.lib.SlidingMenu;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMShareAPI;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NoteActivity extends SlidingMenuActivity implements View.OnClickListener {
    private ListView noteList;
    private Button addAlbumButton;
    private ImageView cursorView;
    /**
     * Pixel offset of the first visible row, saved when the tab changes and handed to
     * setSelectionFromTop on a switch.
     */
    private int savedScrollTop;
    private PullToRefreshView refreshView;
    /**
     * Notes shown in the list; they are changed only on the main thread, by handler and
     * onActivityResult, and then pushed to noteAdapter with setNotes.
     */
    private List<Session> notes;
    private NoteAdapter noteAdapter;
    /**
     * Next page to request, counting from 1, so the server index sent is one less. It is set to 1
     * on refresh or tab switch and grows by one for each page that is applied.
     */
    private int pageIndex = 1;
    private TextView newsTab;
    private TextView relationTab;
    private TextView badgeView;
    // 1: 新鲜事, 0: 与我相关
    private int currentTab;
    /**
     * Tab index the cursor is drawn under; initCursor sets it to 0, so the matrix shift tabWidth *
     * cursorOffset is 0.
     */
    private int cursorOffset;
    private int cursorWidth;
    private int cursorHeight;
    /**
     * Half the screen width in pixels; the cursor animations move by this much between the two
     * tabs.
     */
    private int tabWidth;
    //消息菜单的adapter
    private ContactAdapter imContactAdapter;
    private ListView imContactList;
    //im联系人的列表
    private List<Contact2> imContacts = new ArrayList<>();
    private ActionReceiver actionReceiver;
    private SideMenuHelper menuHelper;
    /**
     * Footer listener that loads the next page; it is kept in a field because LOADED_FINISHED
     * replaces it and resetPaging puts it back.
     */
    private PullToRefreshView.FooterRefreshListener pagingListener;
    /**
     * Non-null only while the all-loaded footer is attached, so resetPaging removes it at most
     * once and can run on every refresh or tab switch.
     */
    private LinearLayout finishedFooter;

    // removes the all-loaded footer and puts the paging listener back
    private void resetPaging() {
        if (finishedFooter != null) {
            noteList.removeFooterView(finishedFooter);
            finishedFooter = null;
        }
        // Restores page loading after LOADED_FINISHED swapped in its no-op listener.
        refreshView.setOnFooterRefreshListener(pagingListener);
    }

    // footer shown once all notes are loaded
    private LinearLayout createFooterView() {
        LinearLayout footerView = new LinearLayout(this);
        footerView.setBackgroundColor(Color.parseColor("#ededed"));
        LinearLayout.LayoutParams footerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        footerView.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // 15 above and below the label; setMargins takes raw pixels, not dp.
        lp.setMargins(0, 15, 0, 15);
        TextView loadedAll = new TextView(this);
        loadedAll.setLayoutParams(lp);
        loadedAll.setText("已加载全部");
        loadedAll.setGravity(Gravity.CENTER);
        loadedAll.setTextColor(Color.parseColor("#848484"));
        loadedAll.setTextSize(14);
        footerView.addView(loadedAll, lp);
        return footerView;
    }

    /**
     * Message codes for loadNotes results; the handler's other codes 2, 4, 5 and 1888 share the
     * same what field, so these values stay distinct from them.
     */
    private static final int LOADED_FINISHED = -1;
    private static final int LOAD_SUCCESSED = 1;
    private static final int LOAD_FAILED = 0;


    /**
     * Returns the top of the row at adapter position item relative to the list, or 0 when that row
     * is not on screen. The list holds views only for visible rows, so the child index is item
     * minus the first visible position: with positions 5 to 9 visible, item 7 is child 2.
     */
    public int getItemTop(int item) {
        int firstVisibleItem = noteList.getFirstVisiblePosition();
        System.out.println("条目" + firstVisibleItem);
        int top = 0;
        View c = noteList.getChildAt(item - firstVisibleItem);
        if (c == null) {
            top = 0;
        } else {
            if (firstVisibleItem >= 1) {
                top = c.getTop();
            } else {
                top = c.getTop();
            }
            System.out.println("TOP" + top);
            System.out.println("noteList.getHeight():" + noteList.getHeight());
            System.out.println("firstVisiblePosition * c.getHeight():" + firstVisibleItem * c.getHeight());

        }
        return top;
    }

    // sizes the list view to the total height of its items
    public static void fitListViewHeight(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        // Each row is built fresh from the adapter and measured at its natural size, then the
        // dividers between rows are added: three 100 px rows with a 2 px divider give 300 + 2 * 2
        // = 304. The list must already have layout params.
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View listItem = adapter.getView(i, null, listView);
            listItem.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note);
        // The screen is built only when Contants.genderMaleValue is set; otherwise onStart sends
        // the user to SplashActivity and finishes, and the fields here stay null.
        if (Contants.genderMaleValue != null) {
            noteList = (ListView) findViewById(R.id.note_list);
            //        两个左右按钮
            findViewById(R.id.bt_left_menu).setVisibility(View.VISIBLE);
            findViewById(R.id.bt_back_mean).setVisibility(View.INVISIBLE);
            addAlbumButton = (Button) findViewById(R.id.add_ablum);
            TextView backText = (TextView) findViewById(R.id.tv_back_title);
            backText.setText(R.string.newsfeed);
            addAlbumButton.setVisibility(View.VISIBLE);
            newsTab = (TextView) findViewById(R.id.note_text1);
            relationTab = (TextView) findViewById(R.id.note_text2);
            badgeView = (TextView) findViewById(R.id.note_aboutmenum);
            // The badge shows the pending about-me count and is hidden at zero or below.
            if (Contants.aboutMeCount <= 0) {
                badgeView.setVisibility(View.GONE);
            } else {
                badgeView.setVisibility(View.VISIBLE);
                badgeView.setText(Contants.aboutMeCount + "");
            }
            newsTab.setOnClickListener(this);
            relationTab.setOnClickListener(this);


            // Starts on tab 1 with an empty list for handler to fill. The adapter holds this same
            // list object and also gets handler, so it can post messages back.
            currentTab = 1;
            notes = new ArrayList<Session>();
            noteAdapter = new NoteAdapter(this, notes, handler);

            noteList.setAdapter(noteAdapter);
            initCursor();
            // refreshView is assigned only below, but the load posts its result to handler, which
            // runs on the main thread after onCreate returns, so refreshView is set by then.
            loadNotes(currentTab);

            refreshView = (PullToRefreshView) findViewById(R.id.note_pull_refresh_view);
            refreshView.setOnHeaderRefreshListener(new PullToRefreshView.HeaderRefreshListener() {

                @Override
                public void onHeaderRefresh(PullToRefreshView view) {
                    // A pull from the top restarts at page 1; LOAD_SUCCESSED then clears notes
                    // before adding the new page.
                    pageIndex = 1;
                    resetPaging();
                    loadNotes(currentTab);
                }
            });
            pagingListener = new PullToRefreshView.FooterRefreshListener() {

                @Override
                public void onFooterRefresh(PullToRefreshView view) {
                    // Only tab 1 is paged. Tab 0 comes in one request, so a footer pull there just
                    // shows a toast and ends both refresh indicators.
                    if (currentTab == 1) {
                        loadNotes(currentTab);
                    } else {
                        Toast.makeText(Contants.appContext, R.string.no_more, Toast.LENGTH_SHORT).show();
                        refreshView.onHeaderRefreshComplete();
                        refreshView.onFooterRefreshComplete();
                    }
                }
            };
            refreshView.setOnFooterRefreshListener(pagingListener);

//        add album
            addAlbumButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent creatNote = new Intent(NoteActivity.this, AddNoteActivity.class);
                    startActivity(creatNote);

                }
            });

            // menuHelper must exist before initSlidingMenu, which builds both menus from it.
            menuHelper = new SideMenuHelper();
            initSlidingMenu();
        }
    }

    public int getItemHeight(ListView listView, int itemPosition) {
        // Measures a freshly built row at the given position and returns its height plus one
        // divider, or 0 without an adapter. measure(0, 0) passes an unspecified spec of size 0, so
        // the row takes its natural size.
        int totleHeight = 0;
        ListAdapter adapter = listView.getAdapter(); // 得到所加载数据的适配器

        if (adapter == null) {
            return totleHeight;
        }
        View listItem = adapter.getView(itemPosition, null, listView);
        listItem.measure(0, 0);  // 计算子项View 的宽高
        totleHeight = listItem.getMeasuredHeight();

        return totleHeight + listView.getDividerHeight();
    }

    private void initCursor() {
        cursorView = (ImageView) findViewById(R.id.cursor);
        // The cursor bitmap is stretched across one tab: on a 1080 px wide screen with a 60 px
        // bitmap, tabWidth is 540 and widthScale is 9, while the height scale stays 1.
        Bitmap cursorBmp = BitmapFactory.decodeResource(getResources(), R.drawable.titleprogress);
        cursorWidth = cursorBmp.getWidth();
        cursorHeight = cursorBmp.getHeight();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
//        每一项的宽度为1/2屏宽
        tabWidth = dm.widthPixels / 2;

        float widthScale = (float) tabWidth / (float) cursorWidth;
//        不用缩放高度，所以高度的缩放比率直接为1
        float heightScale = (float) cursorHeight / (float) cursorHeight;
        cursorOffset = 0;
//        通过矩阵控制图形的偏移
        Matrix matrix = new Matrix();
        matrix.postScale(widthScale, heightScale);
        matrix.postTranslate(tabWidth * cursorOffset, 0);
//      重画图片
        cursorView.setImageMatrix(matrix);
        // A zero-length translation with fillAfter pins the cursor at its spot under the first tab
        // before any tab click animates it.
        Animation offsetTab = new TranslateAnimation(0, 0, 0, 0);
        offsetTab.setFillAfter(true);
        offsetTab.setDuration(100);
        cursorView.startAnimation(offsetTab);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent to this running activity drops cached bitmaps and closes the side menu to
        // show the feed.
        BitmapCache.getInstance().clear();
        slidingMenu.showContent(true);
    }

    //刷新联系人的对话
    private void loadImContacts() {
        // Rereads contacts with their message counts from ChatDao and hands the new list to the
        // adapter; imContactAdapter must already have been built by initSlidingMenu.
        ChatDao mChatDao = new ChatDao(Contants.appContext);
        imContacts = mChatDao.getUsersWithMessageCount();
        imContactAdapter.updateItems(imContacts);
    }

    //初始化侧滑
    public void initSlidingMenu() {
        // The contact list view from the inflated layout is given to ContactAdapter, while the
        // secondary menu view itself comes from menuHelper.createImView.
        View imLayout = (View) View.inflate(this, R.layout.act_right_im, null);
        imContactList = (ListView) imLayout.findViewById(R.id.lv_im_contacts);
        imContactAdapter = new ContactAdapter(imContacts, imContactList, this);
//        设置menu
        slidingMenu.setMenu(menuHelper.createMenuView(this, slidingMenu));
        //设置右边（二级）侧滑菜单
        slidingMenu.setSecondaryMenu(menuHelper.createImView(this, imContactAdapter));
        // When Contants.unreadCount is 1, the progress bar is hidden, and the no-chat view is
        // shown if Contants.totalCount is 0 and hidden otherwise. For other values both are left
        // as createImView built them.
        if (Contants.unreadCount == 1) {
            menuHelper.hideProgressBar();
            if (Contants.totalCount == 0) {
                menuHelper.showNoChat();
            } else {
                menuHelper.hideNoChat();
            }
        }
        slidingMenu.setMode(SlidingMenu.LEFT);
        //左上侧滑按钮的单击事件监听
        findViewById(R.id.bt_left_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slidingMenu.showMenu(true);
            }
        });
        //侧滑菜单打开时允许左右两侧滑动，关闭后只允许左侧
        slidingMenu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
            @Override
            public void onOpened() {
                slidingMenu.setMode(SlidingMenu.LEFT_RIGHT);
            }
        });
        slidingMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
            @Override
            public void onClosed() {
                slidingMenu.setMode(SlidingMenu.LEFT);
            }
        });
    }

    public void loadNotes(final int noteType) {
        // The blocking progress dialog is shown only for a first page; later pages rely on the
        // footer indicator.
        if (pageIndex == 1) {
            showProgress(R.string.loading, false);
        }

        String actionUrl;
        String requestUrl;
        // Tab 1 sends a zero-based index and a page size of 20, so pageIndex 3 asks for index=2.
        // Tab 0 sends no paging values.
        if (noteType == 1) {
            actionUrl = Contants.actionUrl + "all/dynamic?";
            requestUrl = "device=1&index=" + (pageIndex - 1) + "&size=20";
        } else {
            actionUrl = Contants.actionUrl + "dynamic/relation?";
            requestUrl = "device=1";
        }

        final String url = actionUrl;
        final String queryParams = requestUrl;
        // The page number is captured now so the handler can tell a late reply from one for the
        // current page after a refresh or tab switch.
        final int requestPage = pageIndex;

        // The network call runs off the main thread, and every result, failures included, goes
        // back through handler.
        new Thread() {
            @Override
            public void run() {
                String result = HttpUtil.post(url, queryParams);
                try {
                    JSONObject json = new JSONObject(result);
                    int status = json.getInt("status");
                    // Only status 1 counts as success. Any other status, a missing field or
                    // unparsable text ends in LOAD_FAILED, which leaves pageIndex as it was, so
                    // the same page is asked for again.
                    switch (status) {
                        case 1: {
                            // Parsed into a local list; the handler applies it on the main thread,
                            // where the first page replaces the list instead of appending to it.
                            List<Session> loaded = new ArrayList<Session>();
                            JSONArray list = new JSONArray();
                            // The two endpoints return their array under different keys, list and
                            // data.
                            if (noteType == 1) {
                                list = json.getJSONArray("list");
                            } else {
                                list = json.getJSONArray("data");
                            }
                            //                                已经加载到最低部
                            if (list.length() == 0 && requestPage > 1 && notes.size() > 0) {
                                // An empty page counts as the end only past page 1 and with notes
                                // already shown; an empty first page goes through LOAD_SUCCESSED
                                // and clears the list.
                                handler.obtainMessage(LOADED_FINISHED, noteType, requestPage).sendToTarget();
                                dismissProgress();
                            } else {
                                for (int i = 0; i < list.length(); i++) {
                                    JSONObject postJson = list.getJSONObject(i);
                                    String sessionId = postJson.getString("id");
                                    String type = postJson.getString("type");
                                    String content = postJson.getString("content");

                                    JSONArray urlList = postJson.getJSONArray("urls");
                                    String urlsString = null;
                                    for (int j = 0; j < urlList.length(); j++) {
                                        String itemUrl = (String) urlList.get(j);
                                        // Each size suffix of _p plus digits is rewritten to
                                        // _p180, so a_p640.jpg becomes a_p180.jpg. The urls are
                                        // joined with commas, and urlsString stays null for an
                                        // empty array before splitCommaList splits it.
                                        itemUrl = itemUrl.replaceAll("_p\\d+", "_p180");
                                        urlsString = (urlsString == null) ? itemUrl : urlsString + "," + itemUrl;
                                    }

                                    String postTime = postJson.getString("time");
                                    String authorId = postJson.getString("uid");
                                    String authorName = postJson.getString("name");
                                    // The author flag is "1" when active is true and "0"
                                    // otherwise.
                                    String isMember = "0";
                                    if (postJson.getBoolean("active")) {
                                        isMember = "1";
                                    }
                                    String icon = ImageUtil.getPagedFileName(postJson.getString("icon"), 80);
                                    // age, country, total and praiseTotal are optional: missing
                                    // age and country stay null, and missing counts become empty
                                    // strings.
                                    String age = null;
                                    if (postJson.has("age")) {
                                        age = postJson.getString("age");
                                    }
                                    String country = null;
                                    if (postJson.has("country")) {
                                        country = postJson.getString("country");
                                    }
                                    UserInfo author = new UserInfo(authorId,
                                            authorName, isMember, null, icon, age, country, null);

                                    String totalReply = "";
                                    if (postJson.has("total")) {
                                        totalReply = postJson.getString("total");
                                    }
                                    String totalLike = "";
                                    if (postJson.has("praiseTotal")) {
                                        totalLike = postJson.getString("praiseTotal");
                                    }
                                    ArrayList<Keyword> keywords = new ArrayList<Keyword>();
                                    ProfileDetail reply = new ProfileDetail(null, null,
                                            null, null, null, null, null, null, null, null, null, null);
                                    ArrayList<ProfileDetail> replies = new ArrayList<ProfileDetail>();
                                    Session session = new Session(sessionId, type, content, CommonUtils.splitCommaList(urlsString),
                                            postTime, author, "", totalLike, keywords, totalReply, replies);

                                    loaded.add(session);
                                }
                                // arg1 and arg2 carry the tab and page the request was made for.
                                handler.obtainMessage(LOAD_SUCCESSED, noteType, requestPage, loaded).sendToTarget();
                                dismissProgress();
                            }
                            if (requestPage == 1) {
                                dismissProgress();
                            }
                        }
                        break;
                        default: { // request failed
                            handler.sendEmptyMessage(LOAD_FAILED);
                            dismissProgress();
                        }
                        break;
                    }
                } catch (Exception e) {
                    handler.sendEmptyMessage(LOAD_FAILED);
                    dismissProgress();
                }
            }
        }.start();
    }

    /**
     * Runs on the main thread that created the activity and is the only place loaded pages are
     * applied. Load results first end both refresh indicators and are then checked against
     * currentTab and pageIndex.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LOADED_FINISHED:
//                    不是加载下一页了
                    refreshView.onHeaderRefreshComplete();
                    refreshView.onFooterRefreshComplete();
                    // A finished signal for an older tab or page is ignored once the indicators
                    // are ended.
                    if (msg.arg1 != currentTab || msg.arg2 != pageIndex) {
                        break;
                    }
                    // Further footer pulls only end their own indicator until resetPaging restores
                    // pagingListener.
                    refreshView.setOnFooterRefreshListener(new PullToRefreshView.FooterRefreshListener() {
                        @Override
                        public void onFooterRefresh(PullToRefreshView view) {
                            refreshView.onFooterRefreshComplete();
                        }
                    });
                    finishedFooter = createFooterView();
                    noteList.addFooterView(finishedFooter);
                    noteAdapter.setNotes(notes);
                    // The adapter is set again after addFooterView so the list rebuilds with the
                    // footer included.
                    noteList.setAdapter(noteAdapter);
                    break;
                case LOAD_SUCCESSED:
                    refreshView.onHeaderRefreshComplete();
                    refreshView.onFooterRefreshComplete();
                    // NoteAdapter2 sends this code without a page after a note's comments or
                    // praises change, to redraw the list.
                    if (msg.obj == null) {
                        noteAdapter.setNotes(notes);
                        break;
                    }
                    // Results for a tab or page that is no longer current are dropped.
                    if (msg.arg1 != currentTab || msg.arg2 != pageIndex) {
                        break;
                    }
                    // Page 1 replaces the list and later pages append. With pageIndex 2 on tab 1,
                    // a reply for page 2 is appended and pageIndex becomes 3.
                    if (pageIndex == 1) {
                        notes.clear();
                    }
                    notes.addAll((List<Session>) msg.obj);
                    noteAdapter.setNotes(notes);

                    pageIndex++;
                    break;
                case LOAD_FAILED:
                    refreshView.onHeaderRefreshComplete();
                    refreshView.onFooterRefreshComplete();
                    break;
                case 2:
                    // msg.obj is a note id; only the first note with that id is removed before the
                    // list is redrawn.
                    String sessionId = (String) msg.obj;
                    for (int i = 0; i < notes.size(); i++) {
                        Session currentSession = notes.get(i);
//                    删除主贴
                        if (currentSession.getSessionId().equals(sessionId)) {
                            notes.remove(i);
                            break;
                        }
                    }
                    noteAdapter.setNotes(notes);
                    break;
                case 5: {
                    // msg.obj holds a note id, a count and a reply index as strings, and the reply
                    // at that index in each matching note gets the weight "(count)". So {"42",
                    // "3", "0"} sets reply 0 of note 42 to "(3)". The index must be a number
                    // inside that note's reply list.
                    String[] countValues = (String[]) msg.obj;
                    for (Session session : notes) {
                        if (session.getSessionId().equals(countValues[0])) {
                            List<ProfileDetail> currentReplies = session.getProfiles();
                            int replyIndex = Integer.parseInt(countValues[2]);
                            ProfileDetail profile = currentReplies.get(replyIndex);
                            profile.setWeight("(" + countValues[1] + ")");
                        }
                    }
                    noteAdapter.setNotes(notes);
                }
                break;

                case 4:
                    // msg.obj holds a note id and a value that is stored with setLocale on every
                    // note with that id.
                    String[] updatedValues = (String[]) msg.obj;

                    for (Session session : notes) {
                        if (session.getSessionId().equals(updatedValues[0])) {
                            session.setLocale(updatedValues[1]);
                        }
                    }
                    noteAdapter.setNotes(notes);

                    break;
                case 1888://条目滑动的距离
                    // Only logs the top and height of the row at arg2; nothing in the list
                    // changes.
                    int messageItem = msg.arg1;
                    int messagedItemIndex = msg.arg2;
                    System.out.println("条目离顶部的距离   " + getItemTop(messagedItemIndex) + "  item：" + messagedItemIndex);
                    System.out.println("条目的高度:" + getItemHeight(noteList, messagedItemIndex));
                    System.out.println("执行了100");
                    break;

            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // The broadcast receiver is registered only for a logged-in screen; without
        // Contants.genderMaleValue the activity hands over to SplashActivity and finishes.
        if (Contants.genderMaleValue != null) {
            actionReceiver = new ActionReceiver();
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction("action.send.msg");
            iFilter.addAction("action.send.keyboardheight");
            registerReceiver(actionReceiver, iFilter);
        } else {
            startActivity(new Intent(NoteActivity.this, SplashActivity.class));
            finish();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // The null check covers a first onStart that redirected without registering. A receiver
        // made in onStart is removed here, and a new one is made at the next onStart.
        if (actionReceiver != null) {
            unregisterReceiver(actionReceiver);
        }
    }

    public class ActionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A new chat message broadcast rereads the contact list and updates the menu badges.
            if (action.equals("action.send.msg")) {
                loadImContacts();
                menuHelper.updateBadges();
            } else if (action.equals("action.send.keyboardheight")) {
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Contacts and badges are refreshed each time the screen returns, because the receiver is
        // off while the activity is stopped.
        loadImContacts();
        menuHelper.updateBadges();
        menuHelper.restoreScrollPosition();
        // The analytics onResume here is paired with the onPause call below.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to the share library first, whatever its request code.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        // Request 1 returns a new comment. Its extras give the comment, its poster, who it replies
        // to, the time and the note's list position as a string.
        if (requestCode == 1 && data != null) {
            String commentId = data.getExtras().getString("id");
            String content = data.getExtras().getString("words");
            String authorId = data.getExtras().getString("posterId");
            String authorSid = data.getExtras().getString("posterSimpleId");
            String authorName = data.getExtras().getString("posterName");
            String icon = data.getExtras().getString("posterIcon");

            String replyId = data.getExtras().getString("replyId");
            String replySid = data.getExtras().getString("replySimpleId");
            String replyName = data.getExtras().getString("replyName");
            String replyIcon = data.getExtras().getString("replyIcon");

            String commentTime = data.getExtras().getString("time");
            String positionString = data.getExtras().getString("position");
            // position must index notes; the comment is appended to that note's replies and the
            // list is redrawn.
            int position = Integer.parseInt(positionString);
            ProfileDetail newComment = new ProfileDetail(commentId, content, authorId,
                    authorSid, authorName, icon, replyId, replySid, replyName,
                    replyIcon, commentTime, "");
            notes.get(position).getProfiles().add(newComment);

            // Redraws the list.
            noteAdapter.setNotes(notes);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public int getFirstItemTop() {
        // Top of the first visible row relative to the list, zero or negative when scrolled part
        // way into it, and 0 for an empty list.
        View v = noteList.getChildAt(0);
        return (v == null) ? 0 : v.getTop();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.note_text1:
                // Acts only when switching from tab 0. The saved offset is applied first, then
                // savedScrollTop is read again from the list.
                if (currentTab == 0) {
//        新动态页面,保存新鲜事的滑动位置
                    System.out.println("新鲜事页面");
                    pageIndex = 1;
                    resetPaging();
                    currentTab = 1;
                    loadNotes(currentTab);
                    noteList.setSelectionFromTop(0, savedScrollTop);
                    savedScrollTop = getFirstItemTop();
                    // The cursor slides from the second tab at x = tabWidth back to x = 0 and
                    // stays there.
                    Animation newsFeedTab = new TranslateAnimation(tabWidth, 0, 0, 0);
                    newsFeedTab.setFillAfter(true);
                    newsFeedTab.setDuration(100);
                    cursorView.startAnimation(newsFeedTab);
                }

                break;
            case R.id.note_text2:
                if (currentTab == 1) {
                    //        取消红点
                    Contants.aboutMeCount = 0;
                    if (Contants.aboutMeCount <= 0) {
                        badgeView.setVisibility(View.GONE);
                    } else {
                        badgeView.setVisibility(View.VISIBLE);
                        badgeView.setText(Contants.aboutMeCount + "");
                    }
                    Contants.writeInt(Contants.aboutMeKey, 0);
//              与我相关页面
                    System.out.println("与我相关页面");
                    // Here the offset is saved before the list is scrolled to row 0 with it.
                    savedScrollTop = getFirstItemTop();
                    pageIndex = 1;
                    resetPaging();
                    noteList.setSelectionFromTop(0, savedScrollTop);
                    currentTab = 0;
                    loadNotes(currentTab);
                    // The cursor slides from x = 0 to x = tabWidth under the second tab.
                    Animation aboutMeTab = new TranslateAnimation(0, tabWidth, 0, 0);
                    aboutMeTab.setFillAfter(true);
                    aboutMeTab.setDuration(100);
                    cursorView.startAnimation(aboutMeTab);
                }
                break;
        }
    }
}
