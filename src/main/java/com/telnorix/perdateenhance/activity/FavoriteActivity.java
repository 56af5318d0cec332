/*
 * Lists the user's favorited users, fetched twenty per page, with an empty-state link back to
 * MainActivity. The list sits inside a sliding menu whose right pane lists chat contacts.
 * loadFavorites requests a page on a worker thread and reports through handler codes. Code 0
 * appends the rows on the UI thread and advances page, so the next footer pull asks for the
 * following page. Tapping a row copies that user's details into Contants and opens
 * OtherPageActivity. Chat contacts reload from ChatDao on each resume and on each
 * "action.send.msg" broadcast that arrives while the screen is started.
 */
package com.telnorix.perdateenhance.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;
import com.telnorix.perdateenhance.adapter.ContactAdapter;
import com.telnorix.perdateenhance.adapter.ILikeAdapter;
import com.telnorix.perdateenhance.database.ChatDao;
import com.telnorix.perdateenhance.model.Contact2;
import com.telnorix.perdateenhance.model.UserInfo;
import com.telnorix.perdateenhance.util.BitmapCache;
import com.telnorix.perdateenhance.util.HttpUtil;
import com.telnorix.perdateenhance.util.ImageUtil;
import com.telnorix.perdateenhance.util.SideMenuHelper;
import com.telnorix.perdateenhance.widget.FootPullToRefreshView;
import com.slidingmenu.lib.SlidingMenu;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FavoriteActivity extends SlidingMenuActivity {

    /**
     * A 1-based page counter; requests send page - 1 as the index. It advances only when code 0
     * handles a non-empty page, so an empty or failed page is asked for again on the next pull.
     */
    private int page = 1;
    private ListView imListView;
    private ContactAdapter imAdapter;
    public Context context;
    private LinearLayout emptyView;
    private TextView seeUserView;
    private TextView emptyTextView;
    /**
     * Changed only on the UI thread, in the handler; the worker thread only reads its size.
     */
    private List<UserInfo> favorites;
    private ILikeAdapter favoriteAdapter;
    private SideMenuHelper menuHelper;
    public ListView contactList;
    /**
     * Replaced by a fresh list from ChatDao each time loadContacts runs.
     */
    private List<Contact2> contacts = new ArrayList<Contact2>();
    private MessageReceiver  receiver;
    private FootPullToRefreshView refreshView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.visiter_activity);
        // Without genderMaleValue, setup stops here, and onStart then opens SplashActivity and
        // finishes.
        if(Contants.genderMaleValue == null){
            return;
        }

        context = this;
        favorites = new ArrayList<UserInfo>();
        menuHelper = new SideMenuHelper();
        contactList = (ListView)findViewById(R.id.encounter_ilike_list);
        findViewById(R.id.bt_IM).setVisibility(View.INVISIBLE);
        ((TextView)findViewById(R.id.tv_mean_title)).setText(getResources().getString(R.string.favorite));
        emptyView = (LinearLayout) findViewById(R.id.noVisitor);
        seeUserView = (TextView) findViewById(R.id.tv_seeUser);
        emptyTextView = (TextView) findViewById(R.id.no_favorite);
        emptyTextView.setText(R.string.no_Collection);
        seeUserView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        seeUserView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FavoriteActivity.this, MainActivity.class);
                startActivity(intent);
                FavoriteActivity.this.finish();
            }
        });
        // handler is set by a field initializer, so it already exists before onCreate runs and can
        // be handed to the adapter here.
        favoriteAdapter = new ILikeAdapter(context,favorites,handler);
        contactList.setAdapter(favoriteAdapter);

        refreshView = (FootPullToRefreshView)findViewById(R.id.ilike_foot_pull_refresh);
        // Each footer pull requests the next page. The footer indicator is cleared by the
        // handler's codes -1, 0 and 2.
        refreshView.setOnFooterRefreshListener(new FootPullToRefreshView.OnFooterRefreshListener() {
            @Override
            public void onFooterRefresh(FootPullToRefreshView view) {
                loadFavorites();
            }
        });

        loadFavorites();

        // position indexes favorites directly, which holds only while the list has no header view.
        // The user's id, name and getNickname value are put into the Contants peer fields before
        // OtherPageActivity starts.
        contactList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(context, OtherPageActivity.class);
                Contants.peerUserId = favorites.get(position).getUserId();
                Contants.peerName = favorites.get(position).getName();
                Contants.peerAvatarUrl = favorites.get(position).getNickname();
                startActivity(intent);
            }
        });
        // Runs last in onCreate and creates imAdapter, which loadContacts needs when onResume
        // runs.
        setupSlidingMenu();
    }

    public void loadFavorites(){
        // Only the first page shows the blocking progress dialog; later pages use the footer
        // indicator.
        if(page == 1){
            showProgress(R.string.loading);
        }
        String url = Contants.actionUrl + "user/favor?";
        // For page 3 this sends device=1&index=2&size=20.
        String entity = "device=1&" +
                "index=" + (page -1) + "&" +
                "size=20";
        // A copy of page, so the success path dismisses the dialog according to the page that was
        // requested, even if page changes before the response arrives.
        final int requestPage = page;
        new Thread(){

            public void run() {
                String response = HttpUtil.post(url, entity);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    switch (jsonObject.getInt("status")){
                        case 1:
                            JSONArray jsonArray = jsonObject.getJSONArray("data");
                            // An empty first page with nothing loaded sends -2, which shows the
                            // empty view. An empty page after rows already exist sends -1, which
                            // shows the no-more toast.
                            if(jsonArray.length() == 0){
                                if(FavoriteActivity.this.favorites.size() <= 0
                                        && page == 1){
                                    FavoriteActivity.this.handler.sendEmptyMessage(-2);
                                } else{
                                    if(jsonArray.length() == 0
                                            && FavoriteActivity.this.favorites.size() > 0){
                                        FavoriteActivity.this.handler.sendEmptyMessage(-1);
                                    }
                                }

                            }else{
                                List<UserInfo> loaded = new ArrayList<UserInfo>();
                                for(int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObjectItem = jsonArray.getJSONObject(i);
                                    String userId = jsonObjectItem.getString("id");
                                    String userName = jsonObjectItem.getString("name");
                                    String avatar = ImageUtil.getPagedFileName(jsonObjectItem.getString("icon"),
                                            80);
                                    String age = jsonObjectItem.getString("age");
                                    String active = jsonObjectItem.getString("active");
                                    String mood = jsonObjectItem.getString("about");
                                    String bindId = jsonObjectItem.getString("bindId");
                                    String vipPhoto = jsonObjectItem.getString("time");
                                    // A missing key among id, name, icon, age, active, about,
                                    // bindId and time makes getString throw, so the whole page
                                    // goes to the catch and sends code 2.
                                    UserInfo userInfo = new UserInfo(userId, userName, avatar,null,age,active,mood,bindId,vipPhoto);
                                    // Items are collected on the worker thread into a separate
                                    // list. Code 0 then appends them to the adapter's list on
                                    // the UI thread.
                                    loaded.add(userInfo);
                                }
                                FavoriteActivity.this.handler.obtainMessage(0, loaded).sendToTarget();
                            }
                            if(requestPage ==1){
                                dismissProgress();
                            }
                            break;
                        // A status other than 1 counts as a failure: code 2 clears the footer and
                        // leaves page unchanged.
                        default:
                            FavoriteActivity.this.handler.sendEmptyMessage(2);
                            if(page ==1){
                                dismissProgress();
                            }
                            break;
                    }
                } catch(Exception e) {
                    FavoriteActivity.this.handler.sendEmptyMessage(2);
                    if(page ==1){
                        dismissProgress();
                    }
                }
            }
        }.start();
    }

    /**
     * Built with the activity on the main thread, so it handles messages there. Codes: -3 reload
     * from page 1, -2 show the empty view, -1 no more pages, 0 append a page, 1 remove a favorite,
     * 2 request failed.
     */
    private Handler  handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                case -3:
                    // Restarts paging at page 1, which also brings back the blocking progress
                    // dialog.
                    page = 1;
                    FavoriteActivity.this.loadFavorites();
                    break;
                case -2:
                    FavoriteActivity.this.emptyView.setVisibility(View.VISIBLE);
                    break;
                case -1:
                    FavoriteActivity.this.emptyView.setVisibility(View.GONE);
                    refreshView.onFooterRefreshComplete();
                    Toast.makeText(context,R.string.no_more, Toast.LENGTH_SHORT).show();
                    break;
                case 0:
                    FavoriteActivity.this.refreshView.onFooterRefreshComplete();
                    // msg.obj is the list the worker built; page is incremented here only after
                    // the rows have been added.
                    favorites.addAll((List<UserInfo>) msg.obj);
                    FavoriteActivity.this.favoriteAdapter.updateItems(favorites);
                    FavoriteActivity.this.page++;
                    break;
                case 1:
                    FavoriteActivity.this.emptyView.setVisibility(View.GONE);
                    String favoriteId = (String) msg.obj;
                    // Removes only the first favorite whose token equals the id in msg.obj, then
                    // stops searching.
                    for(int i = 0; i < favorites.size(); i++) {
                        if(favorites.get(i).getToken().equals(favoriteId)) {
                            favorites.remove(i);
                            break;
                        }
                    }
                    Toast.makeText(context,context.getResources().getString(R.string.photosuccess), Toast.LENGTH_SHORT).show();
                    FavoriteActivity.this.favoriteAdapter.updateItems(favorites);
                    break;
                case 2:
                    FavoriteActivity.this.emptyView.setVisibility(View.GONE);
                    FavoriteActivity.this.refreshView.onFooterRefreshComplete();
                    break;
            }
        }
    };

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // 清空图片缓存
        BitmapCache.getInstance().clear();
        // Closes any open menu so that the content shows when the activity receives a new intent.
        slidingMenu.showContent(true);
    }

    /**
     * imAdapter is created in setupSlidingMenu, which onCreate runs before onResume calls this.
     */
    private void loadContacts(){
        // Reads chat users and their message counts on the calling thread, which is the main
        // thread both from onResume and from the receiver.
        contacts = new ChatDao(Contants.appContext).getUsersWithMessageCount();
        imAdapter.updateItems(contacts);
    }

    public void setupSlidingMenu (){
        View rightView = View.inflate(this, R.layout.act_right_im, null);
        imListView = (ListView) rightView.findViewById(R.id.lv_im_contacts);
        // The right pane's adapter starts over the current contacts list; loadContacts later gives
        // it fresh lists through updateItems.
        imAdapter = new ContactAdapter(contacts, imListView, this);

        slidingMenu.setMenu(menuHelper.createMenuView(this, slidingMenu));
        slidingMenu.setSecondaryMenu(menuHelper.createImView(this, imAdapter));

        // When Contants.unreadCount is 1, the menu's progress bar is hidden, and the no-chat hint
        // shows only if Contants.totalCount is 0.
        if (Contants.unreadCount == 1) {
            menuHelper.hideProgressBar();
            if (Contants.totalCount == 0) {
                menuHelper.showNoChat();
            }else{
                menuHelper.hideNoChat();
            }
        }
        if(Contants.isPaused){
            menuHelper.hideTitleProgress();
        }
        // At first only the left menu can be swiped open. Opening it switches the mode to
        // LEFT_RIGHT so the chat pane can be reached, and closing it switches back to LEFT.
        slidingMenu.setMode(SlidingMenu.LEFT);
        findViewById(R.id.bt_mean_mean).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slidingMenu.showMenu(true);
            }
        });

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

    @Override
    protected void onStart() {
        super.onStart();
        if(Contants.genderMaleValue != null){
            // The receiver is registered here and unregistered in onStop, so contact updates
            // arrive only while the screen is started.
            receiver = new MessageReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("action.send.msg");
            registerReceiver(receiver, filter);
        } else {
            startActivity(new Intent(this,SplashActivity.class));
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // receiver stays null when onStart went to SplashActivity, so no receiver that was never
        // registered gets unregistered.
        if(receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 刷新聊天列表
        loadContacts();
        // The badges update after the contacts have been reloaded.
        menuHelper.updateBadges();
        menuHelper.restoreScrollPosition();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }


    /**
     * Handles only "action.send.msg", refreshing the chat pane and the badges on the main thread.
     */
    public class MessageReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent){
            if(intent.getAction().equals("action.send.msg")){
                loadContacts();
                menuHelper.updateBadges();
            }
        }
    }
}
