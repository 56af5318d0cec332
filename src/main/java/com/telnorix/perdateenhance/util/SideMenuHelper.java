/*
 * Builds and refreshes two views for a sliding-menu screen: the left menu from createMenuView and
 * the right chat-contacts panel from createImView. Displayed values are read from static Contants
 * fields. The update methods reread those fields to refresh the menu without rebuilding it, and
 * the menu's click listeners open screens and log events. Both create methods assign the view
 * fields that every other method writes to, so each must run before the methods that use its
 * views. The menu's scroll offset is kept in Contants.menuScrollY between saveScrollPosition and
 * restoreScrollPosition.
 */
package com.telnorix.perdateenhance.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.appevents.AppEventsLogger;
import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;
import com.telnorix.perdateenhance.activity.EncounterActivity;
import com.telnorix.perdateenhance.activity.EncounterList;
import com.telnorix.perdateenhance.activity.FaceMallActivity;
import com.telnorix.perdateenhance.activity.FavoriteActivity;
import com.telnorix.perdateenhance.activity.GoldActivity;
import com.telnorix.perdateenhance.activity.LotteryActivity;
import com.telnorix.perdateenhance.activity.MainActivity;
import com.telnorix.perdateenhance.activity.NoteActivity;
import com.telnorix.perdateenhance.activity.ReciveGiftActivity;
import com.telnorix.perdateenhance.activity.SelfPageActivity;
import com.telnorix.perdateenhance.activity.SetActivity;
import com.telnorix.perdateenhance.activity.TypeActivity;
import com.telnorix.perdateenhance.activity.VisitorActivity;
import com.telnorix.perdateenhance.adapter.ContactAdapter;
import com.telnorix.perdateenhance.widget.SearchDialog;
import com.slidingmenu.lib.SlidingMenu;

public class SideMenuHelper {

    /**
     * A new handler is created on each restoreScrollPosition call and bound to the calling
     * thread's Looper.
     */
    private Handler handler;

    /**
     * The view fields below are assigned by createMenuView or createImView and stay null until
     * that call. The public ones are left open for callers to read or change directly.
     */
    public ProgressBar progressBar;

    public TextView goldText;

    public LinearLayout noChatLayout;

    public ImageView levelImage;

    public TextView seeUserText;

    public ProgressBar titleProgressBar;

    private ListView imContactsList;

    private ImageView editButton;

    private View imView;

    public LinearLayout upgradeLayout;

    public LinearLayout getGoldLayout;

    public RelativeLayout transPageLayout;

    public LinearLayout stickerShopLayout;

    public LinearLayout onlineLayout;

    public RelativeLayout newsFeedLayout;

    public RelativeLayout visitorLayout;

    public RelativeLayout matchListLayout;

    public RelativeLayout giftBoxLayout;

    public RelativeLayout likeMeLayout;

    public LinearLayout encounterLayout;

    public LinearLayout favoriteLayout;

    public LinearLayout iLikeLayout;

    public LinearLayout settingLayout;

    public TextView msgNumText;

    public TextView aboutMeNumText;

    public TextView visitorNumText;

    public TextView matchListNumText;

    public TextView likeMeNumText;

    public TextView giftBoxNumText;

    public ScrollView menuScroll;

    public View menuView;

    /**
     * Assigned in createMenuView and targeted by both avatar loads. RoundImageView is not
     * imported, so it comes from this same package.
     */
    public RoundImageView headImage;

    public RelativeLayout chatLayout;


    /**
     * A badge shows its counter only when the counter is positive. Zero or a negative value hides
     * it with INVISIBLE, which keeps the layout space so the rows don't shift. The sources are
     * unreadChatCount for messages, aboutMeCount, visitorBadgeCount for visitors, matchBadgeCount for the match
     * list, likeMeBadgeCount for like-me and giftBadgeCount for the gift box. For example, 3 shows "3"
     * and 0 hides the badge.
     */
    public void updateBadges(){

        // Each of the six badges is tested independently, so one counter never affects another.
        // The method only reads Contants and must follow createMenuView, which assigns these
        // TextViews.
        if (Contants.unreadChatCount > 0){

            // Appending an empty string turns the int into its decimal text. Passing the int
            // itself to setText would make TextView treat it as a string resource id.
            msgNumText.setText(Contants.unreadChatCount + "");
            msgNumText.setVisibility(View.VISIBLE);

        } else {

            msgNumText.setVisibility(View.INVISIBLE);
        }

        if (Contants.aboutMeCount > 0){

            aboutMeNumText.setText(Contants.aboutMeCount + "");
            aboutMeNumText.setVisibility(View.VISIBLE);
        } else {
            aboutMeNumText.setVisibility(View.INVISIBLE);
        }

        if (Contants.visitorBadgeCount > 0){

            visitorNumText.setText(Contants.visitorBadgeCount + "");
            visitorNumText.setVisibility(View.VISIBLE);
        } else {
            visitorNumText.setVisibility(View.INVISIBLE);
        }

        if (Contants.matchBadgeCount > 0){

            matchListNumText.setText(Contants.matchBadgeCount + "");
            matchListNumText.setVisibility(View.VISIBLE);
        } else {

            matchListNumText.setVisibility(View.INVISIBLE);
        }

        if (Contants.likeMeBadgeCount > 0){
            likeMeNumText.setText(Contants.likeMeBadgeCount + "");
            likeMeNumText.setVisibility(View.VISIBLE);
        } else {
            likeMeNumText.setVisibility(View.INVISIBLE);
        }

        if (Contants.giftBadgeCount > 0){

            giftBoxNumText.setText(Contants.giftBadgeCount + "");
            giftBoxNumText.setVisibility(View.VISIBLE);
        } else {

            giftBoxNumText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Contants.ownGender equal to 1 selects the male placeholder and default male URI; any other
     * value selects the female ones. A null, empty or whitespace-only ownAvatarUrl falls back to
     * the default URI; otherwise ownAvatarUrl is passed as the image location.
     */
    public void loadHeadImage(){

        // This repeats the avatar choice made inside createMenuView, so the head image can be
        // refreshed later without rebuilding the menu. headImage must already be assigned.
        if (Contants.ownGender == Contants.genderMale) {

            Contants.imageLoader.defaultImage(R.drawable.pageman).loadImage(Contants.ownAvatarUrl == null || Contants.ownAvatarUrl.trim().equals("") ? Contants.defaultMaleAvatarUri : Contants.ownAvatarUrl
                    , headImage, ImageView.ScaleType.FIT_XY, ImageView.ScaleType.FIT_XY);

        } else {

            Contants.imageLoader.defaultImage(R.drawable.pagewomen).loadImage(Contants.ownAvatarUrl == null || Contants.ownAvatarUrl.trim().equals("") ? Contants.defaultFemaleAvatarUri : Contants.ownAvatarUrl
                    , headImage, ImageView.ScaleType.FIT_XY, ImageView.ScaleType.FIT_XY);
        }
    }


    /**
     * Shows the int value of Contants.scaleRatio, a space, then the localized gold label. If
     * scaleRatio carries a fraction, the cast truncates it toward zero, so 12.7 displays as "12"
     * followed by the label.
     */
    public void updateGold(){

        goldText.setText((int) Contants.scaleRatio + " " + Contants.appContext.getResources().getString(R.string.gold));
    }


    public void updateLevelIcon(){

        // Only the values 0, 1 and 2 are handled. Any other networkType leaves the icon's
        // visibility and background as the last matching call set them.
        switch (Contants.networkType){

            case 0:

                // INVISIBLE keeps the icon's space, so the name and gold beside it don't shift.
                levelImage.setVisibility(View.INVISIBLE);
                break;

            case 1:

                levelImage.setVisibility(View.VISIBLE);
                levelImage.setBackgroundResource(R.drawable.lanzuan);
                break;

            case 2:

                levelImage.setVisibility(View.VISIBLE);
                levelImage.setBackgroundResource(R.drawable.huangguan);
                break;
        }
    }


    /**
     * Reapplies the vertical offset saved in Contants.menuScrollY.
     */
    private Runnable restoreScroll = new Runnable() {

        @Override
        public void run(){

            // This runs later on the handler's thread, after the queued layout pass, so the
            // ScrollView has measured content to scroll within.
            menuScroll.scrollTo(0, Contants.menuScrollY);
        }
    };

    /**
     * Pair this with saveScrollPosition: save before the menu is torn down and restore after
     * createMenuView rebuilds it. Posting defers the scroll, because a ScrollView with no measured
     * content height would clamp the offset to zero.
     */
    public void restoreScrollPosition(){

        // new Handler() takes the current thread's Looper, so this must be called on a thread that
        // has one, normally the UI thread.
        handler = new Handler();
        handler.post(restoreScroll);
    }

    public void saveScrollPosition(){

        // Stored in a static field so the offset outlives this helper and its views; menuScroll
        // must already be assigned by createMenuView.
        Contants.menuScrollY = menuScroll.getScrollY();
    }


    /**
     * Builds the left menu in four steps: inflate menu_frame without a parent, assign every menu
     * field, fill in the name, badges, gold, level and avatar, then attach one click listener per
     * row. The activity starts each screen and is passed to the event logger, while the sliding
     * menu is used only by the chat row. Returns the view for the caller to attach; a second call
     * replaces every field from the first.
     */
    public View createMenuView(final Activity activity, final SlidingMenu menu){

        // With a null root, the layout parameters of the top element take effect only once the
        // caller adds the view to a parent.
        menuView = View.inflate(activity, R.layout.menu_frame, null);

        menuScroll = (ScrollView) this.menuView.findViewById(R.id.menu_scroll);

        TextView userName = (TextView) menuView.findViewById(R.id.tv_meun_username);
        goldText = (TextView) menuView.findViewById(R.id.tv_meun_usergold);
        RelativeLayout personalPage = (RelativeLayout) menuView.findViewById(R.id.ll_head_personal_page);
        upgradeLayout = (LinearLayout) menuView.findViewById(R.id.menu_upgrade);
        getGoldLayout = (LinearLayout) menuView.findViewById(R.id.menu_getgold);
        transPageLayout = (RelativeLayout) menuView.findViewById(R.id.menu_getTransPage);
        stickerShopLayout = (LinearLayout) menuView.findViewById(R.id.menu_stickershop);
        onlineLayout = (LinearLayout) menuView.findViewById(R.id.menu_online);
        newsFeedLayout = (RelativeLayout) menuView.findViewById(R.id.menu_newsfeed);
        chatLayout = (RelativeLayout) menuView.findViewById(R.id.menu_chat);
        visitorLayout = (RelativeLayout) menuView.findViewById(R.id.menu_visiter);
        favoriteLayout = (LinearLayout) menuView.findViewById(R.id.menu_favorite);
        giftBoxLayout = (RelativeLayout) menuView.findViewById(R.id.menu_giftbox);
        encounterLayout = (LinearLayout) menuView.findViewById(R.id.menu_encounter);
        matchListLayout = (RelativeLayout) menuView.findViewById(R.id.menu_matchlist);
        iLikeLayout = (LinearLayout) menuView.findViewById(R.id.menu_ilike);
        likeMeLayout = (RelativeLayout) menuView.findViewById(R.id.menu_likeme);

        settingLayout = (LinearLayout) menuView.findViewById(R.id.menu_setting);

        msgNumText = (TextView) menuView.findViewById(R.id.menu_msgnum);
        aboutMeNumText = (TextView) menuView.findViewById(R.id.menu_aboutmenum);
        visitorNumText = (TextView) menuView.findViewById(R.id.menu_visiternum);
        matchListNumText = (TextView) menuView.findViewById(R.id.menu_matchlistnum);
        likeMeNumText = (TextView) menuView.findViewById(R.id.menu_likemenum);
        giftBoxNumText = (TextView) menuView.findViewById(R.id.menu_giftboxnum);
        levelImage = (ImageView) menuView.findViewById(R.id.tv_meun_levelimage);

        // The nickname is set only here, so unlike the badges, gold and level it has no separate
        // refresh method.
        userName.setText(Contants.savedNickname);

        // These calls come after the lookups above because each writes into fields assigned there.
        updateBadges();
        updateGold();
        updateLevelIcon();

        // headImage is looked up after the update calls, which don't use it, and before the avatar
        // load below, which does.
        headImage = (RoundImageView) menuView.findViewById(R.id.iv_meun_head_img);

        // The URL is read into a local first, with the same fallback as loadHeadImage: a null,
        // empty or blank URL is replaced by the default URI for the gender branch.
        String path = Contants.ownAvatarUrl;

        if (Contants.ownGender == Contants.genderMale){

            Contants.imageLoader.defaultImage(R.drawable.pageman).loadImage(path == null || path.trim().equals("") ? Contants.defaultMaleAvatarUri : path
                    , headImage, ImageView.ScaleType.FIT_XY, ImageView.ScaleType.FIT_XY);

        } else {

            Contants.imageLoader.defaultImage(R.drawable.pagewomen).loadImage(path == null || path.trim().equals("") ? Contants.defaultFemaleAvatarUri : path
                    , headImage, ImageView.ScaleType.FIT_XY, ImageView.ScaleType.FIT_XY);
        }

        personalPage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v){

                Intent intent = new Intent(activity, SelfPageActivity.class);
                // Contants.genderMaleValue is passed as the "ID" extra of the own-page screen.
                intent.putExtra("ID", Contants.genderMaleValue);
                activity.startActivity(intent);

                AppEventsLogger logger = AppEventsLogger.newLogger(activity);
                logger.logEvent("SelfPageActivity");
            }
        });

        // The upgrade, gold and trans-page rows all open TypeActivity and differ only in the
        // "TYPE" extra: none here, 1 for the gold row and 2 for the trans-page row.
        upgradeLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v){

                Intent intent = new Intent(activity, TypeActivity.class);

                activity.startActivity(intent);

                AppEventsLogger logger = AppEventsLogger.newLogger(activity);
                logger.logEvent("upgradeActivity");
            }
        });


        getGoldLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v){

                Intent intent = new Intent(activity, TypeActivity.class);
                intent.putExtra("TYPE", 1);
                activity.startActivity(intent);

                AppEventsLogger logger = AppEventsLogger.newLogger(activity);
                logger.logEvent("getGodeActivity");
            }
        });


        // The gold amount opens the gold screen, the level icon the lucky draw.
        goldText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                activity.startActivity(new Intent(activity, GoldActivity.class));
            }
        });
        // Neither the gold text nor the level icon logs an event, unlike the menu rows.
        levelImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                activity.startActivity(new Intent(activity, LotteryActivity.class));
            }
        });


        transPageLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v){

                Intent intent = new Intent(activity, TypeActivity.class);
                intent.putExtra("TYPE", 2);
                activity.startActivity(intent);

                AppEventsLogger logger = AppEventsLogger.newLogger(activity);
                logger.logEvent("getTransPageActivity");
            }
        });


        stickerShopLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v){

                Intent intent = new Intent(activity, FaceMallActivity.class);
                activity.startActivity(intent);

                AppEventsLogger logger = AppEventsLogger.newLogger(activity);
                logger.logEvent("FaceMallActivity");
            }
        });


        onlineLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v){

                Intent intent = new Intent(activity, MainActivity.class);
                activity.startActivity(intent);

                AppEventsLogger logger = AppEventsLogger.newLogger(activity);
                logger.logEvent("onlineActivity");
            }
        });


        newsFeedLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v){

                Intent intent = new Intent(activity, NoteActivity.class);
                activity.startActivity(intent);

                AppEventsLogger logger = AppEventsLogger.newLogger(activity);
                logger.logEvent("newsFeedActivity");
            }
        });


        chatLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v){

                // Chat starts no activity; it opens the sliding menu's secondary panel, and true
                // requests the animated transition.
                menu.showSecondaryMenu(true);

                AppEventsLogger logger = AppEventsLogger.newLogger(activity);
                logger.logEvent("chat");
            }
        });


        visitorLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v){

                // The visitor badge is cleared before the screen opens. Writing 0 under
                // visitorNumKey keeps the stored count in step with the in-memory one, but the
                // badge view itself changes only on the next updateBadges call.
                Contants.visitorBadgeCount = 0;
                Contants.writeInt(Contants.visitorNumKey, 0);

                Intent intent = new Intent(activity, VisitorActivity.class);
                activity.startActivity(intent);

                AppEventsLogger logger = AppEventsLogger.newLogger(activity);
                logger.logEvent("VisitorActivity");
            }
        });


        favoriteLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v){

                Intent intent = new Intent(activity, FavoriteActivity.class);

                activity.startActivity(intent);

                AppEventsLogger logger = AppEventsLogger.newLogger(activity);
                logger.logEvent("FavoriteActivity");
            }
        });


        giftBoxLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v){

                Intent intent = new Intent(activity, ReciveGiftActivity.class);
                activity.startActivity(intent);

                AppEventsLogger logger = AppEventsLogger.newLogger(activity);
                logger.logEvent("giftBoxActivity");
            }
        });


        encounterLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v){

                Intent intent = new Intent(activity, EncounterActivity.class);
                activity.startActivity(intent);

                AppEventsLogger logger = AppEventsLogger.newLogger(activity);
                logger.logEvent("encounterActivity");
            }
        });


        matchListLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v){

                // without a membership level the user is sent to the upgrade page instead
                if (Contants.networkType <= 0 && Contants.currentPageIndex != Contants.loadStateDone){

                    // Both conditions must hold to block. For example, networkType 0 with
                    // currentPageIndex unequal to loadStateDone shows the toast and opens
                    // TypeActivity. networkType 1, or currentPageIndex equal to loadStateDone,
                    // falls through to the list.
                    Toast.makeText(Contants.appContext, R.string.updatemoreerror, Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(activity, TypeActivity.class);
                    activity.startActivity(intent);

                } else {

                    // The badge is cleared only on the allowed path, so a blocked tap keeps the
                    // count. It is reset in memory and written as 0 under matchNumKey.
                    Contants.matchBadgeCount = 0;
                    Contants.writeInt(Contants.matchNumKey, 0);

                    Intent intent = new Intent(activity, EncounterList.class);
                    // Three rows open EncounterList and differ only in "select": 0 for I-like, 1
                    // for like-me and 2 for the match list.
                    intent.putExtra("select", 2);
                    activity.startActivity(intent);

                    AppEventsLogger logger = AppEventsLogger.newLogger(activity);
                    // The match-list, I-like and like-me rows all log the same event name,
                    // "LikeActivity".
                    logger.logEvent("LikeActivity");
                }
            }
        });


        // Unlike the match-list and like-me rows, this row has no membership gate.
        iLikeLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v){

                Intent intent = new Intent(activity, EncounterList.class);
                intent.putExtra("select", 0);
                activity.startActivity(intent);

                AppEventsLogger logger = AppEventsLogger.newLogger(activity);
                logger.logEvent("LikeActivity");
            }
        });


        likeMeLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v){

                // This is the same gate as the match-list row, with the same outcome when blocked.
                if (Contants.networkType <= 0 && Contants.currentPageIndex != Contants.loadStateDone){

                    Toast.makeText(Contants.appContext, R.string.updatemoreerror, Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(activity, TypeActivity.class);
                    activity.startActivity(intent);

                } else {

                    // Only the in-memory count is reset here; nothing is written, in contrast to
                    // the visitor and match-list rows.
                    Contants.likeMeBadgeCount = 0;

                    Intent intent = new Intent(activity, EncounterList.class);
                    intent.putExtra("select", 1);
                    activity.startActivity(intent);

                    AppEventsLogger logger = AppEventsLogger.newLogger(activity);
                    logger.logEvent("LikeActivity");
                }
            }
        });

        settingLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v){

                Intent intent = new Intent(activity, SetActivity.class);
                // The settings screen receives "activity" set to "main" as its extra.
                intent.putExtra("activity", "main");
                activity.startActivity(intent);

                AppEventsLogger logger = AppEventsLogger.newLogger(activity);
                logger.logEvent("settingActivity");
            }
        });

        return this.menuView;
    }


    /**
     * Builds the contacts panel: inflate act_right_im, link the edit icon to SearchDialog and the
     * underlined text to MainActivity, and bind the given adapter to the contacts list. The show
     * and hide methods below need this call first because it assigns progressBar, titleProgressBar
     * and noChatLayout. Each call replaces the previous panel's views in these fields.
     */
    public View createImView(final Context context, final ContactAdapter adapter){

        imView = View.inflate(context, R.layout.act_right_im, null);

        editButton = (ImageView) imView.findViewById(R.id.iv_title_edit);
        editButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v){

                // SearchDialog is started as an activity through the given context.
                Intent intent = new Intent(context, SearchDialog.class);
                context.startActivity(intent);
            }
        });

        progressBar = (ProgressBar) imView.findViewById(R.id.progressbar);
        titleProgressBar = (ProgressBar) imView.findViewById(R.id.titleprogressbar);
        noChatLayout = (LinearLayout) imView.findViewById(R.id.noChat);
        seeUserText = (TextView) imView.findViewById(R.id.tv_seeUser);
        // setFlags replaces the paint's whole flag set with the underline flag rather than adding
        // it to the flags already there.
        seeUserText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

        seeUserText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v){

                Intent intent = new Intent(context, MainActivity.class);
                context.startActivity(intent);
            }
        });

        imContactsList = (ListView) imView.findViewById(R.id.lv_im_contacts);
        // The list shows whatever the given adapter supplies; its contents change only through
        // that adapter.
        imContactsList.setAdapter(adapter);

        return this.imView;
    }


    public void hideProgressBar(){

        // GONE removes the main progress bar from the layout, while the title spinner uses
        // INVISIBLE so the title bar keeps its space for showTitleProgress.
        progressBar.setVisibility(View.GONE);
    }

    public void hideTitleProgress(){

        titleProgressBar.setVisibility(View.INVISIBLE);
    }

    public void showTitleProgress(){

        titleProgressBar.setVisibility(View.VISIBLE);
    }

    public void showNoChat(){

        // showNoChat and hideNoChat toggle the empty-chat placeholder; hiding it uses GONE, which
        // frees its space.
        noChatLayout.setVisibility(View.VISIBLE);
    }

    public void hideNoChat(){

        noChatLayout.setVisibility(View.GONE);
    }

}
