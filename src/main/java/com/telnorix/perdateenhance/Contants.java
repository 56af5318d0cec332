/*
 * Holds the app's process-wide state as public static fields that any screen reads and writes
 * directly, with no locking, plus four helpers over one SharedPreferences file. The server-based
 * URLs are built once, when the class loads, from SERVER. Every helper goes through appContext,
 * which must be assigned before the first call, or the call throws NullPointerException. Writes
 * use commit, so each helper blocks its caller until the preference file is written.
 */
package com.telnorix.perdateenhance;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

import com.brilazo.common.image.ImageLoader;
import com.telnorix.perdateenhance.model.CurrentUser;
import com.telnorix.perdateenhance.model.Label;
import com.telnorix.perdateenhance.model.Moment;
import com.telnorix.perdateenhance.model.Record;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's shared state: server addresses, the logged-in user, hand-over values between
 * screens, counters and the settings kept in SharedPreferences. Many names do not say what
 * they hold; shared/survey/missing.md lists the meaning of each.
 */
public class Contants {

	/** The one setting for the server: system property perdate.server, else this machine. */
	public static final String SERVER = System.getProperty("perdate.server", "http://127.0.0.1:8086/");
	/**
	 * Every helper below uses this one file, so all keys, such as aboutMeKey and the others near
	 * the end, share a single namespace and must not collide.
	 */
	public static final String PREFS = "perdate";

	/**
	 * Must be set before getUserPrefs, readString, writeString, writeStrings or writeInt is
	 * called; while it is null each of them throws NullPointerException.
	 */
	public static Context appContext;
	public static ImageLoader imageLoader;
	public static String actionUrl = SERVER;
	public static String baseUrl = SERVER;
	public static String serverUrl = SERVER;
	public static String androidUpdateUrl = SERVER + "pay";
	public static String payCheckUrl = SERVER + "pay/check";
	public static String uploadImageUrl = SERVER + "upload/note";
	public static String chatServerUrl;
	public static String stickerServerUrl;
	public static String uploadServerUrl;
	public static String feedbackServerUrl;
	/**
	 * MainActivity treats null here as no session: onCreate stops after setting the layout, and
	 * onStart opens SplashActivity and finishes. AlbumAdapter compares an album owner's id with
	 * this value to choose the upload cover.
	 */
	public static String genderMaleValue;
	public static String savedNickname;
	public static String ownAvatarUrl;
	public static int ownGender;
	public static String userSimpleId;
	public static String savedUserId;
	public static int networkType;
	/**
	 * Starts at 1, not 0.
	 */
	public static int currentPageIndex = 1;
	public static float scaleRatio;
	public static int pageSize;
	public static String userCountry;
	public static String userCity;
	public static boolean isAutoPlay;
	public static String lastLongitude;
	public static String lastLatitude;
	public static String localeTag;
	public static String deviceImei;
	public static int goldBalance;
	public static int userType;
	public static int privilegedUserType = 2;
	public static String userId;
	public static String userName;
	public static String userIcon;
	public static String simpleId;
	public static String token;
	public static int gender;
	public static int membership;
	public static int role;
	public static int iconForce;
	public static float balance;
	public static String peerUserId;
	public static String peerName;
	public static String peerAvatarUrl;
	public static int peerGender;
	public static int peerMembership;
	public static String peerAge;
	public static String peerCountry;
	public static boolean isLoggedIn;
	public static String currentTitle;
	public static CurrentUser currentUser;
	public static int unreadChatCount;
	public static int aboutMeCount;
	public static int visitorBadgeCount;
	public static int matchBadgeCount;
	public static int likeMeBadgeCount;
	public static int giftBadgeCount;
	public static int R;
	public static String installedVersion;
	public static String lastChatModeValue;
	public static String appVersion;
	public static String serverVersion;
	public static String appUpdateUrl;
	public static String apkFileName;
	public static int upgradeFlag;
	public static int forceIconUpload;
	public static boolean isPaused;
	public static boolean isInForeground;
	public static boolean isRequesting;
	public static boolean isRefreshing;
	public static boolean isLoadingMore;
	/**
	 * MainActivity reads true here as an ended session, resets it to false and returns to
	 * SplashActivity.
	 */
	public static boolean isScrolling;
	public static int retryCount;
	public static int pageNumber;
	public static long lastPollTime;
	public static long lastRefreshTime;
	public static int totalCount;
	public static int unreadCount;
	public static int unreadMatch;
	public static String currentTopic;
	public static String pendingUrl;
	/**
	 * These list fields are created once and never replaced in this class, so every caller works
	 * on the same instance and sees the others' changes.
	 */
	public static List<Moment> topicList = new ArrayList<Moment>();
	public static String pendingFilePath;
	public static int chatResumed;
	public static int currentPageNo;
	public static int sessionCount;
	public static float touchStartX;
	public static float touchStartY;
	public static float touchScale;
	public static String qqOpenId;
	public static String weiboUid;
	public static String deviceUuid;
	public static int defaultPageNo;
	public static ImageView coverImageView;
	public static int selectedCount;
	/**
	 * resultCancel is 2 and resultFail is 1.
	 */
	public static int resultCancel = 2;
	public static int resultFail = 1;
	public static List<Record> faceGroups = new ArrayList<Record>();
	public static List<File> cachedFiles = new ArrayList<File>();
	public static List<Bitmap> loadedBitmaps = new ArrayList<Bitmap>();
	public static int stickerFolderCount;
	public static String ownStickerDir;
	public static String cachePath;
	public static String possessFacePackDir = "perdate/face/possess/";
	public static String receiveFacePackDir = "perdate/face/receive/";
	public static int stickerFoldersChanged;
	/**
	 * Both request codes are 48, so a result cannot be told apart by request code alone.
	 */
	public static int requestCodeAlbum = 48;
	public static int requestCodeGallery = 48;
	public static String downloadDirName = "/perdata/photos/";
	public static Activity mainActivity;
	public static Activity loginActivity;
	public static Activity detailActivity;
	public static Activity phoneStepActivity;
	public static Activity registActivity;
	public static Activity photoActivity;
	public static Activity settingActivity;
	public static Activity registStepOneActivity;
	public static Activity registStepTwoActivity;
	public static Activity registStepThreeActivity;
	public static Activity registStepFourActivity;
	public static Activity registStepFiveActivity;
	public static int menuScrollY;
	public static boolean menuOpenedFromTitle;
	public static int profileChanged;
	public static int photoSheetOpen;
	public static int videoCount;
	public static int tabIndex;
	public static String savedSessionId;
	public static List<Label> galleryPhotos = new ArrayList<Label>();
	public static List<Label> photoList = new ArrayList<Label>();
	public static String tappedRowValue;
	public static boolean hasQqApp;
	public static boolean hasWeChatApp;
	/**
	 * Here genderMale is 1 and genderFemale is 2, while loadStateDone is 2 and loadStateFailed is
	 * 3; the groups overlap, so a bare 2 does not say which one is meant.
	 */
	public static int genderMale = 1;
	public static int genderFemale = 2;
	public static int loadStateDone = 2;
	public static int loadStateFailed = 3;
	public static Map<String, String> pendingPrefs = new HashMap<String, String>();
	/**
	 * This is the same map object as pendingPrefs, not a copy: a put through either name shows in
	 * both, and writeStrings(registInfo) persists pendingPrefs' entries too.
	 */
	public static Map<String, String> registInfo = pendingPrefs;
	public static String searchKeyword;
	public static String deviceId;
	public static String defaultChannel = "1";
	public static Uri defaultAvatarUri;
	public static Uri defaultMaleAvatarUri;
	public static Uri defaultFemaleAvatarUri;
	public static String defaultManIcon;
	public static String defaultWomanIcon;
	public static String aboutMeKey = "aboutMeNum";
	public static String gifNumKey = "gifNum";
	public static String matchNumKey = "matchNum";
	public static String visitorNumKey = "visitorNum";

	/**
	 * Looks the file up on each call; Android keeps one instance per file name, so repeated calls
	 * share it.
	 */
	public static SharedPreferences getUserPrefs() {
		return appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * Returns def when the key is absent, and throws ClassCastException when the key holds a value
	 * stored by writeInt.
	 */
	public static String readString(String key, String def) {
		return getUserPrefs().getString(key, def);
	}

	public static void writeString(String key, String value) {
		// The boolean from commit is dropped, so a failed write goes unnoticed by the caller.
		getUserPrefs().edit().putString(key, value).commit();
	}

	/**
	 * All entries go through one editor and one commit, so they are written together. A null value
	 * removes its key, and an empty map commits with no change.
	 */
	public static void writeStrings(Map<String, String> values) {
		SharedPreferences.Editor editor = getUserPrefs().edit();
		for (Map.Entry<String, String> entry : values.entrySet()) {
			editor.putString(entry.getKey(), entry.getValue());
		}
		editor.commit();
	}

	/**
	 * A key written here must be read as an int; readString on it throws ClassCastException.
	 */
	public static void writeInt(String key, int value) {
		getUserPrefs().edit().putInt(key, value).commit();
	}
}
