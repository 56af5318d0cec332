/*
 * Keeps a chat session in step with a server: it empties the local chat store, fetches contacts
 * over HTTP, opens a WebSocket and dispatches each non-empty JSON frame by its opt field into
 * ChatDao writes, Contants fields and numbered messages to the caller's Handler. connect starts
 * one background thread that loads contacts, connects, then runs a 15-second timer that drops and
 * reloads the connection until a text frame sets isPaused. onClose reopens the socket after one
 * second unless isLoadingMore is set, and sets retryCount to 1 so later contact results take the
 * reconnect path instead of rebuilding the user list. The contact list, the single client and many
 * Contants flags are static and are read and written from the caller's thread, the worker thread,
 * the timer threads and the socket callbacks.
 */
package com.telnorix.perdateenhance.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.google.gson.JsonObject;
import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;
import com.telnorix.perdateenhance.database.ChatDao;
import com.telnorix.perdateenhance.model.Contact2;
import com.telnorix.perdateenhance.model.Moment;

import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketHandler;
import de.tavendo.autobahn.WebSocketException;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so all callers share one socket, one contact list and one set of
 * Contants flags.
 */
public class ChatService {

	/**
	 * Refilled only by loadContacts on its retryCount 0 path, after being cleared; the opt 0
	 * reconnect path writes it to the database with upsertUsers as it stands.
	 */
	public static List<Contact2> contactList = new ArrayList<Contact2>();
	/**
	 * Created once and reused: initConnection calls connect on this same object after each drop,
	 * and the timer, onClose and the opt branches all send or disconnect through it.
	 */
	public static WebSocketConnection client = new WebSocketConnection();
	/**
	 * Tag for the LogUtils debug lines in this class.
	 */
	private static final String MYLOG = "MyLog1";

	// 判断网络是否连接
	public static boolean isNetworkAvailable(Context context) {
		// Reports true as soon as any entry from getAllNetworkInfo is CONNECTED; a missing
		// service, a null array or no connected entry gives false.
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Resets the local store and counters on the calling thread, then starts one background thread
	 * for the HTTP load, the socket and the keep-alive timer; the handler receives what codes 700,
	 * 701, 702, 745, 746, 747, 748, 749 and 7444 from that thread, the timers and the socket
	 * callbacks.
	 */
	@SuppressWarnings("resource")
	public static void connect(final Handler handler) {
		// Messages and users are wiped before any fetch, so every row stored afterwards comes from
		// this session's HTTP load or socket frames.
		ChatDao chatDao1 = new ChatDao(Contants.appContext);
		chatDao1.clearMessages();
		chatDao1.clearUsers();
		// 重新启动socket的线程参数设置
		Contants.pageNumber = 1;
		// With pageNumber back at 1, the first timer tick only advances it; unreadCount and
		// totalCount stay 0 until contacts or messages set them to 1.
		Contants.unreadCount = 0;
		// isPaused must start false, or the first tick would cancel the keep-alive timer at once;
		// a text frame sets it true later.
		Contants.isPaused = false;
		Contants.isInForeground = false;
		Contants.totalCount = 0;
		// 获取消息列表纪录，超时重连15秒
		new Thread() {
			public void run() {
				// False means a dropped socket is reopened by onClose; the opt 100 branch sets it
				// true to stop that.
				Contants.isLoadingMore = false;
				// The HTTP load runs before the socket opens and reads retryCount, which connect
				// does not reset, so a value of 1 left by an earlier drop makes it skip the list
				// rebuild.
				loadContacts();
				// 初始化socket连接
				initConnection();
				// 重连，超过15秒没有消息请求，主要是客户端已断开
				Timer keepAlive = new Timer(true);
				// The first tick runs at once (delay 0) and only moves pageNumber from 1 to 2.
				// From the next tick, 15 s later, each tick calls client.disconnect() and reloads contacts.
				// This repeats only while isPaused stays false.
				keepAlive.schedule(new TimerTask() {
					// isRefreshing is checked first and cancels the timer whatever isPaused holds;
					// the pageNumber test only decides between the first-tick step and a forced
					// drop and reload.
					public void run() {
						if (!Contants.isRefreshing) {
							if (!Contants.isPaused) {
								if (Contants.pageNumber == 1) {
									Contants.pageNumber++;
									System.out.println("第一次" + Contants.pageNumber);
								} else {
									LogUtils.Logger.d(MYLOG, "登陆时重连");
									Contants.isInForeground = true;
									// No socket is opened here; reopening is left to onClose and
									// its one-second timer.
									client.disconnect();
									loadContacts();
									System.out.println("没连上断开" + Contants.pageNumber);
								}
							} else {
								Contants.isInForeground = false;
								System.out.println("去掉定时器" + Contants.pageNumber);
								keepAlive.cancel();
							}
						} else {
							System.out.println("应用关闭去掉定时器");
							keepAlive.cancel();
						}
					}
				}, 0, 15000); // 0秒后开始，每15秒执行一次重连
			};

			// Posts token, URL-encoded nickname, locale and device=1 to the contacts endpoint; on
			// status 1 it stamps lastRefreshTime and, only when retryCount is 0, rebuilds
			// contactList, replaces the stored users and posts 701. A null or empty reply or any
			// other status changes nothing, and a JSONException, including a missing key in any
			// entry, is printed and ends the method wherever it struck.
			private void loadContacts() {
				// 获取联系人列表
				String strContactsResult = HttpUtil.post(Contants.actionUrl
						+ "contacts?", "token=" + Contants.savedUserId + "&name="
						+ Uri.encode(Contants.savedNickname) + "&lang=" + Contants.localeTag
						+ "&device=1");
				JSONObject resultJsonObject;
				if (strContactsResult != null && !"".equals(strContactsResult)) {
					try {
						resultJsonObject = new JSONObject(strContactsResult);
						System.out.println("是最近联系人列表内容:"
								+ strContactsResult);
						switch (resultJsonObject.getInt("status")) {
						case 1:
							// 刷新时间
							Contants.lastRefreshTime = System.currentTimeMillis();
							// 若是线程请求重连，则不刷新用户列表
							if (Contants.retryCount == 0) {
								JSONArray jsonArray = resultJsonObject
										.getJSONArray("data");
								JSONObject jsonobject;
								if (contactList.size() > 0) {
									contactList.clear();
								}
								// totalCount works as a 0/1 flag: an empty data array gives 0, any
								// entries give 1.
								if (jsonArray.length() == 0) {
									Contants.totalCount = 0;
								} else {
									Contants.totalCount = 1;
								}
								for (int i = 0; i < jsonArray.length(); i++) {
									jsonobject = jsonArray.getJSONObject(i);
									String strUid = jsonobject.getString("id");
									String strNickname = jsonobject
											.getString("name");
									String strAvatarUrl = "";
									// A non-empty icon becomes a sized file name through
									// getPagedFileName with 80; an empty one leaves the avatar as
									// an empty string.
									if (jsonobject.getString("icon") != null
											&& !"".equals(jsonobject.getString("icon"))) {
										strAvatarUrl = ImageUtil
												.getPagedFileName(
														jsonobject
																.getString("icon"),
														80);
									}
									String strmsg = jsonobject.getString("txt");
									// A digits-only time is kept as text; any other form goes
									// through TimeFormatUtils.parseDateMillis, so both kinds end
									// up as strings.
									String strSentTime;
									// 是否为时间搓
									if (CommonUtils.isDigits(jsonobject
											.getString("time"))) {
										strSentTime = jsonobject
												.getString("time");
									} else {
										strSentTime = TimeFormatUtils
												.parseDateMillis(jsonobject
														.getString("time"));
									}
									String strGender = jsonobject
											.getString("gender");
									boolean blOnlineStatus = jsonobject
											.getBoolean("active");
									// The active boolean is stored as "1" or "0".
									String strOnlineStatus = "0";
									if (blOnlineStatus) {
										strOnlineStatus = "1";
									}
									contactList.add(new Contact2(strUid,
											strNickname, strGender,
											strAvatarUrl, strOnlineStatus,
											strmsg, strSentTime));
								}
								System.out.println("1211212添加到联系人列表");
								ChatDao chatDao1 = new ChatDao(Contants.appContext);
								// The database gets the whole list in one replaceUsers call after
								// the loop, so a failing entry skips both this write and the 701
								// message, leaving contactList partly filled.
								chatDao1.replaceUsers(contactList);
								Contants.unreadCount = 1;
								handler.sendEmptyMessage(701);
							}
							break;
						default:
							break;
						}
					} catch (JSONException e) {
						System.out.println("获取联系人列表失败1231231312");
						e.printStackTrace();
					}
				}
			};

			// 初始化Socket连接
			final void initConnection() {
				// Stamps lastPollTime and connects with token, init=1 and device=1; onClose's
				// timer calls this again, so each reconnect reuses the same client with a new
				// handler object.
				try {
					Contants.lastPollTime = System.currentTimeMillis();
					client.connect(Contants.chatServerUrl + "?token=" + Contants.savedUserId
							+ "&init=1&device=1",
							new WebSocketHandler() {
								// isRequesting stays true while the socket is open; onClose clears
								// it.
								@Override
								public void onOpen() {
									// 客户端连接成功
									Contants.isRequesting = true;
								}

								@Override
								public void onBinaryMessage(byte[] data) {
								}

								// Runs for every close, wanted or not: isRequesting and isPaused
								// are cleared, then isLoadingMore chooses between reconnecting and
								// staying down.
								@Override
								public void onClose(int cod, String txt) {
									Contants.isRequesting = false;
									Contants.isPaused = false;
									LogUtils.Logger.d(MYLOG, "断开");
									// 断开后1秒重连
									if (!Contants.isLoadingMore) {
										// 向父类发送消息
										handler.sendEmptyMessage(702);

										// retryCount 1 routes later opt 0 frames and HTTP loads to
										// their reconnect paths; in this class only the opt 100
										// shutdown branch sets it back to 0.
										Contants.retryCount = 1;

										// A one-shot daemon timer whose task cancels it before
										// reconnecting; each further close schedules another, so
										// attempts repeat every second for as long as onClose
										// fires with isLoadingMore false.
										Timer keepAlive = new Timer(
												true);
										keepAlive
												.schedule(
														new TimerTask() {

															@Override
															public void run() {
																keepAlive
																		.cancel();
																initConnection();
																System.out
																		.println("1秒重连");
																LogUtils.Logger.d(
																		MYLOG,
																		"重连");
															}
														}, 1000);
									} else {
										// With isLoadingMore set, the close counts as intended and
										// nothing is rescheduled.
										LogUtils.Logger.d(MYLOG, "正常断开");
										client.disconnect();
									}
								}

								@Override
								public void onRawTextMessage(byte[] data) {
								}

								// Every branch builds its own ChatDao, and one catch covers them
								// all, so a frame missing a required key is dropped after whatever
								// writes and handler messages already happened.
								@Override
								public void onTextMessage(String json) {
									System.out.println("返回数据" + json);

									// Any text frame sets isPaused, so the next keep-alive tick
									// cancels the 15-second timer for good; only onClose clears it
									// again.
									Contants.isPaused = true;

									try {
										// A null frame also takes this branch, since the
										// empty-string test is evaluated first and cannot throw.
										if ("".equals(json) || json == null) {
											LogUtils.Logger.d(MYLOG, "因空发送心跳");
											JsonObject jsonBuilder = new JsonObject();
											jsonBuilder.addProperty("opt",
													Integer.valueOf(100));
											client.sendTextMessage(jsonBuilder
													.toString());
										} else {
											JSONObject responseJson = new JSONObject(
													json);
											// opt picks the branch: 1 single message, 2
											// translation, 3 history, 0 recent contacts, 4 one
											// user's state, 5 one user record, 6 data forwarded as
											// 746, 100 account counters, 500 client.disconnect(). Other
											// values are ignored.
											int msgType2 = responseJson
													.getInt("opt");

											if (msgType2 == 1) {
												// Only status 1 is handled; any other status leaves
												// this frame without effect.
												switch (responseJson
														.getInt("status")) {
												case 1:
													ChatDao chatDao = new ChatDao(
															Contants.appContext);
													// topicList is replaced and then holds just this one
													// message when 700 is posted.
													Contants.topicList = new ArrayList<Moment>();
													List<Moment> moreList = new ArrayList<Moment>();
													List<Contact2> firstUserList = new ArrayList<Contact2>();

													JSONObject dataObject = responseJson
															.getJSONObject("msg");
													String strMsgId = dataObject
															.getString("id");
													String strFrom = dataObject
															.getString("address");
													// "from" keys the conversation. If it equals
													// genderMaleValue, the last update time goes under
													// "address" and the message is stored with flag "0".
													// Otherwise it is stored under "from" with flag "1",
													// and only then is unreadChatCount counted.
													Contants.currentTopic = dataObject
															.getString("from");
													String strMsg = dataObject
															.getString("txt");
													String strMsgTrans;
													// transType is optional and defaults to empty;
													// without a trans field, type "2" stores the
													// trans_waiting string as the translation, which an
													// opt 2 frame for the same msgId can later
													// overwrite, and any other type stores an empty one.
													String strTransType = dataObject
															.has("transType") ? dataObject
															.getString("transType")
															: "";

													// 是否有翻译内容
													if (dataObject
															.has("trans")) {
														strMsgTrans = dataObject
																.getString("trans");
													} else {
														// 是否需要翻译
														if (strTransType
																.equals("2")) {
															strMsgTrans = Contants.appContext
																	.getResources()
																	.getString(
																			R.string.trans_waiting);
														} else {
															strMsgTrans = "";
														}
													}

													// 是否为时间搓
													String strSentTime;
													if (CommonUtils
															.isDigits(dataObject
																	.getString("time"))) {
														strSentTime = dataObject
																.getString("time");
													} else {
														strSentTime = TimeFormatUtils
																.parseDateMillis(dataObject
																		.getString("time"));
													}
													// msgType is read as an int and made text; the opt 0
													// branch reads it as a string directly.
													String strMessageType = "" + dataObject
															.getInt("msgType");
													String strMessageUrl = null;
													if (dataObject
															.has("url")) {
														strMessageUrl = dataObject
																.getString("url");
													}
													Contants.pendingUrl = strMsg;
													Contants.topicList.clear();
													Contants.topicList.add(new Moment(
															Contants.currentTopic,
															strMsgId,
															strFrom,
															Contants.currentTopic,
															strMsg, ""
																	+ strMsgTrans,
															"1", strSentTime,
															strMessageType,
															strMessageUrl));
													if (!Contants.currentTopic
															.equals(Contants.genderMaleValue)) {
														chatDao.updateLastUpdateTime(
																Contants.currentTopic,
																strSentTime);
														Contants.unreadChatCount++;
														chatDao.insertMessages(Contants.topicList);
													} else if (Contants.currentTopic
															.equals(Contants.genderMaleValue)) {
														chatDao.updateLastUpdateTime(
																strFrom,
																strSentTime);
														moreList.add(new Moment(
																Contants.currentTopic,
																strMsgId,
																strFrom,
																Contants.currentTopic,
																strMsg,
																""
																		+ strMsgTrans,
																"0",
																strSentTime,
																strMessageType,
																strMessageUrl));
														chatDao.insertMessages(moreList);
													}
													// The partner checked is currentTopic, or address
													// when currentTopic equals genderMaleValue; if
													// isFirstUserSaved returns false for that one-entry
													// list, an opt 4 request naming the partner goes out
													// on the same socket.
													if (!Contants.currentTopic
															.equals(Contants.genderMaleValue)) {
														firstUserList
																.add(new Contact2(
																		""
																				+ Contants.currentTopic,
																		null,
																		null,
																		null,
																		"1",
																		""
																				+ strMsg,
																		""
																				+ strSentTime));
														if (!chatDao
																.isFirstUserSaved(firstUserList)) {
															JsonObject jsonBuilder = new JsonObject();
															jsonBuilder.addProperty(
																	"address",
																	Contants.currentTopic);
															jsonBuilder.addProperty(
																	"opt",
																	Integer.valueOf(4));
															client.sendTextMessage(jsonBuilder
																	.toString());
														}
													} else if (Contants.currentTopic
															.equals(Contants.genderMaleValue)) {
														firstUserList
																.add(new Contact2(
																		""
																				+ strFrom,
																		null,
																		null,
																		null,
																		null,
																		null,
																		null));
														if (!chatDao
																.isFirstUserSaved(firstUserList)) {
															JsonObject jsonBuilder = new JsonObject();
															jsonBuilder.addProperty(
																	"address",
																	strFrom);
															jsonBuilder.addProperty(
																	"opt",
																	Integer.valueOf(4));
															client.sendTextMessage(jsonBuilder
																	.toString());
														}
													}
													// totalCount 1 and 700 follow every status 1 frame,
													// whichever branch stored it.
													Contants.totalCount = 1;
													handler.sendEmptyMessage(700);
												}
											} else if (msgType2 == 2) {
												Contants.topicList = new ArrayList<Moment>();
												ChatDao chatDao = new ChatDao(
														Contants.appContext);
												String strMsgId = responseJson
														.getString("msgId");
												String strMsgTrans = responseJson
														.getString("transResult");
												int nTransType = responseJson
														.getInt("transType");
												String strFrom = null;
												String strTo = null;
												// transType 1 takes the conversation from from and
												// the recipient from address; 2 sets currentTopic to
												// genderMaleValue with no recipient; any other value
												// leaves both null.
												Contants.currentTopic = null;
												if (nTransType == 1) {
													strFrom = responseJson
															.getString("from");
													strTo = responseJson
															.getString("address");
													Contants.currentTopic = strFrom;
												} else if (nTransType == 2) {
													Contants.currentTopic = Contants.genderMaleValue;
												}

												// The Moment put in topicList carries only ids and
												// the translation, with no text, time or type.
												Contants.topicList.add(new Moment(
														Contants.currentTopic, strMsgId,
														strTo, Contants.currentTopic,
														null, ""
																+ strMsgTrans,
														"1", null, null, null));
												// 入库翻译消息
												if (chatDao
														.messageExists(strMsgId)) {
													chatDao.updateMessageTranslation(
															strMsgId,
															strMsgTrans);
												}
												// The translation is written only for a msgId
												// already stored, yet 700 is posted either way.
												handler.sendEmptyMessage(700);
											} else if (msgType2 == 3) {
												// 历史消息

												ChatDao chatDao = new ChatDao(
														Contants.appContext);
												// History entries are keyed by their from value like
												// opt 1; ids already stored are skipped, the rest go
												// in one insert with flag "0", and 745 is posted
												// even when nothing was new.
												JSONArray jsonArray = responseJson
														.getJSONArray("data");

												JSONObject jsonobject;
												List<Moment> moreList = new ArrayList<Moment>();
												for (int i = 0; i < jsonArray
														.length(); i++) {
													jsonobject = jsonArray
															.getJSONObject(i);
													String strMsgId = jsonobject
															.getString("id");
													String strFrom = jsonobject
															.getString("address");
													String strTo = jsonobject
															.getString("from");
													// txt and trans may be absent here and default to
													// empty strings; in opt 0, txt is required.
													String strMsg = "";
													if (jsonobject
															.has("txt")) {
														strMsg = jsonobject
																.getString("txt");
													}
													String strMsgTrans = "";
													if (jsonobject
															.has("trans")) {
														strMsgTrans = jsonobject
																.getString("trans");
													}
													String strSentTime;
													// 是否为时间搓
													if (CommonUtils
															.isDigits(jsonobject
																	.getString("time"))) {
														strSentTime = jsonobject
																.getString("time");
													} else {
														strSentTime = TimeFormatUtils
																.parseDateMillis(jsonobject
																		.getString("time"));
													}
													String strMessageType = "" + jsonobject
															.getInt("msgType");
													String strMessageUrl = null;
													if (jsonobject
															.has("url")) {
														strMessageUrl = jsonobject
																.getString("url");
													}
													if (!chatDao
															.messageExists(strMsgId)) {
														moreList.add(new Moment(
																strTo,
																strMsgId,
																strFrom,
																strTo,
																strMsg,
																""
																		+ strMsgTrans,
																"0",
																strSentTime,
																strMessageType,
																strMessageUrl));
													}
												}
												chatDao.insertMessages(moreList);
												handler.sendEmptyMessage(745);
											} else if (msgType2 == 0) {
												// 最近联系人列表内容
												System.out
														.println("是最近联系人列表内容");
												switch (responseJson
														.getInt("status")) {
												// Status 1 always stamps lastRefreshTime; retryCount
												// 0 and 1 choose the two paths below and any other
												// value does nothing more.
												case 1:
													// 刷新时间
													Contants.lastRefreshTime = System
															.currentTimeMillis();
													// 若是线程请求重连，则不刷新用户列表
													if (Contants.retryCount == 0) {
														// First-load path: every id in active is marked
														// online, then each msg entry is inserted with flag
														// "1" and counted in unreadChatCount with no
														// duplicate check.
														ChatDao chatDao = new ChatDao(
																Contants.appContext);
														JSONArray activeArray = responseJson
																.getJSONArray("active");
														for (int i = 0; i < activeArray
																.length(); i++) {
															chatDao.updateOnlineStatus(
																	activeArray
																			.getString(i),
																	"1");
														}
														List<Moment> moreList = new ArrayList<Moment>();
														JSONArray jsonArray = responseJson
																.getJSONArray("msg");

														JSONObject jsonobject;
														for (int i = 0; i < jsonArray
																.length(); i++) {
															jsonobject = jsonArray
																	.getJSONObject(i);
															String strMsgId = jsonobject
																	.getString("id");
															String strFrom = jsonobject
																	.getString("address");
															String strTo = jsonobject
																	.getString("from");
															String strMsg = jsonobject
																	.getString("txt");
															String strMsgTrans = jsonobject
																	.has("trans") ? jsonobject
																	.getString("trans")
																	: "";
															String strSentTime;
															// 是否为时间搓
															if (CommonUtils
																	.isDigits(jsonobject
																			.getString("time"))) {
																strSentTime = jsonobject
																		.getString("time");
															} else {
																strSentTime = TimeFormatUtils
																		.parseDateMillis(jsonobject
																				.getString("time"));
															}
															String strMessageType = jsonobject
																	.getString("msgType");
															String strMessageUrl = null;
															if (jsonobject
																	.has("url")) {
																strMessageUrl = jsonobject
																		.getString("url");
															}
															moreList.add(new Moment(
																	strTo,
																	strMsgId,
																	strFrom,
																	strTo,
																	strMsg,
																	""
																			+ strMsgTrans,
																	"1",
																	strSentTime,
																	strMessageType,
																	strMessageUrl));
															Contants.unreadChatCount++;
														}
														chatDao.insertMessages(moreList);
														Contants.unreadCount = 1;
														handler.sendEmptyMessage(701);
													} else if (Contants.retryCount == 1) {
														// Reconnect path: only msg entries not already
														// stored are added and counted; currentTopic ends as
														// the last entry's from, and while isFirstUserSaved
														// sees contacts for every entry, the opt 4 request
														// names only that last partner and is skipped when
														// it equals genderMaleValue.
														System.out
																.println("重连之后，获取的最近消息");
														// 以下为重连后
														ChatDao chatDao = new ChatDao(
																Contants.appContext);
														Contants.topicList = new ArrayList<Moment>();
														List<Contact2> List = new ArrayList<Contact2>();
														JSONArray jsonArray = responseJson
																.getJSONArray("msg");
														if (jsonArray.length() > 0) {
															Contants.totalCount = 1;
														}

														JSONObject jsonobject;
														for (int i = 0; i < jsonArray
																.length(); i++) {
															jsonobject = jsonArray
																	.getJSONObject(i);
															String strMsgId = jsonobject
																	.getString("id");
															String strFrom = jsonobject
																	.getString("address");
															Contants.currentTopic = jsonobject
																	.getString("from");
															String strMsg = jsonobject
																	.getString("txt");
															String strMsgTrans = jsonobject
																	.has("trans") ? jsonobject
																	.getString("trans")
																	: "";
															String strSentTime;
															// 是否为时间搓
															if (CommonUtils
																	.isDigits(jsonobject
																			.getString("time"))) {
																strSentTime = jsonobject
																		.getString("time");
															} else {
																strSentTime = TimeFormatUtils
																		.parseDateMillis(jsonobject
																				.getString("time"));
															}
															String strMessageType = jsonobject
																	.getString("msgType");
															String strMessageUrl = null;
															if (jsonobject
																	.has("url")) {
																strMessageUrl = jsonobject
																		.getString("url");
															}
															// 存入用户列表
															List.add(new Contact2(
																	""
																			+ Contants.currentTopic,
																	null,
																	null,
																	null,
																	"1",
																	""
																			+ strMsg,
																	""
																			+ strSentTime));
															// 存入chatlist
															Contants.pendingUrl = strMsg;
															if (!chatDao
																	.messageExists(strMsgId)) {
																Contants.topicList
																		.add(new Moment(
																				Contants.currentTopic,
																				strMsgId,
																				strFrom,
																				Contants.currentTopic,
																				strMsg,
																				""
																						+ strMsgTrans,
																				"1",
																				strSentTime,
																				strMessageType,
																				strMessageUrl));
																Contants.unreadChatCount++;
															}
														}

														if (!chatDao
																.isFirstUserSaved(List)) {
															if (!Contants.currentTopic
																	.equals(Contants.genderMaleValue)) {
																JsonObject jsonBuilder = new JsonObject();
																jsonBuilder.addProperty(
																		"address",
																		Contants.currentTopic);
																jsonBuilder.addProperty(
																		"opt",
																		Integer.valueOf(4));
																client.sendTextMessage(jsonBuilder
																		.toString());
															}
														}
														chatDao.insertMessages(Contants.topicList);
														Contants.unreadCount = 1;
														// contactList is written back as left by the last
														// HTTP load; this path does not change it.
														chatDao.upsertUsers(contactList);
														handler.sendEmptyMessage(700);
													}
													break;
												default:
													break;
												}
											} else if (msgType2 == 4) {
												// 单个用户的状态，包含可能的用户上线
												ChatDao chatDao = new ChatDao(
														Contants.appContext);
												JSONObject userObject = responseJson
														.getJSONObject("data");
												chatDao.updateOnlineStatus(
														userObject
																.getString("uid"),
														userObject
																.getBoolean("active") ? "1"
																: "0");
												handler.sendEmptyMessage(7444);
											} else if (msgType2 == 5) {
												// Unlike loadContacts, icon goes to getPagedFileName
												// even when empty, and the single record is added
												// with insertUsers instead of replacing the list.
												ChatDao chatDao = new ChatDao(
														Contants.appContext);
												List<Contact2> nList = new ArrayList<Contact2>();
												JSONObject jsonobject = responseJson
														.getJSONObject("data");
												String strUid = jsonobject
														.getString("id");
												String strNickname = jsonobject
														.getString("name");

												String strAvatarUrl = ImageUtil
														.getPagedFileName(
																jsonobject
																		.getString("icon"),
																80);
												String strmsg = jsonobject
														.getString("txt");
												String strSentTime1 = jsonobject
														.getString("time");
												String strSentTime;
												// 是否为时间搓
												if (CommonUtils
														.isDigits(jsonobject
																.getString("time"))) {
													strSentTime = strSentTime1;
												} else {
													strSentTime = TimeFormatUtils
															.parseDateMillis(strSentTime1);
												}
												String strGender = jsonobject
														.getString("gender");
												boolean blOnlineStatus = jsonobject
														.getBoolean("active");
												String strOnlineStatus = "0";
												if (blOnlineStatus) {
													strOnlineStatus = "1";
												}

												nList.add(new Contact2(strUid,
														strNickname, strGender,
														strAvatarUrl,
														strOnlineStatus,
														strmsg, strSentTime));

												chatDao.insertUsers(nList);
												handler.sendEmptyMessage(7444);
											} else if (msgType2 == 6) {
												// data is handed on unparsed as a String in obj
												// under what 746.
												String data = responseJson
														.getString("data");
												Message msgDownloading = new Message();
												msgDownloading.what = 746;
												msgDownloading.obj = data;
												handler.sendMessage(msgDownloading);
											} else if (msgType2 == 100) {
												// Each counter is copied only when it differs from
												// the stored value; blFlag gathers any change so 749
												// is posted once per frame, and only then.
												boolean blFlag = false;

												// 金币数量
												if (Contants.scaleRatio != responseJson
														.getInt("gold")) {
													Contants.scaleRatio = responseJson
															.getInt("gold");
													blFlag = true;
												}

												if (Contants.networkType != responseJson
														.getInt("membership")) {
													Contants.networkType = responseJson
															.getInt("membership");
													blFlag = true;
												}

												if (Contants.currentPageIndex != responseJson
														.getInt("role")) {
													Contants.currentPageIndex = responseJson
															.getInt("role");
													blFlag = true;
												}

												JSONObject ratioJson = responseJson
														.getJSONObject("interact");

												if (Contants.giftBadgeCount != ratioJson
														.getInt("gift")) {
													Contants.giftBadgeCount = ratioJson
															.getInt("gift");
													blFlag = true;
												}

												if (Contants.visitorBadgeCount != ratioJson
														.getInt("visitor")) {
													Contants.visitorBadgeCount = ratioJson
															.getInt("visitor");
													blFlag = true;
												}

												// comment plus praise, which counts 0 when absent,
												// forms aboutMeCount: comment 3 with no praise gives
												// 3, with praise 2 gives 5.
												int nCommentDis = ratioJson
														.getInt("comment");

												int nPraiseDis = 0;
												if (ratioJson
														.has("praise")) {
													nPraiseDis = ratioJson
															.getInt("praise");
												} else {
													nPraiseDis = 0;
												}

												if (Contants.aboutMeCount != (nCommentDis + nPraiseDis)) {
													Contants.aboutMeCount = nCommentDis
															+ nPraiseDis;
													blFlag = true;
												}

												if (Contants.matchBadgeCount != ratioJson
														.getInt("match")) {
													Contants.matchBadgeCount = ratioJson
															.getInt("match");
													blFlag = true;
												}

												if (Contants.likeMeBadgeCount != ratioJson
														.getInt("passive")) {
													Contants.likeMeBadgeCount = ratioJson
															.getInt("passive");
													blFlag = true;
												}

												// 若是有变动，则通知界面更新状态
												if (blFlag) {
													Message messageStatus = new Message();
													messageStatus.what = 749;
													handler.sendMessage(messageStatus);
												}

												// This test runs on every opt 100 frame, not only on
												// a change: when role matches loadStateFailed,
												// isLoadingMore true keeps onClose from
												// reconnecting, retryCount 0 restores the first-load
												// path, and 747 is posted before the disconnect.
												if (Contants.currentPageIndex == Contants.loadStateFailed) {
													Contants.isLoadingMore = true;
													Contants.retryCount = 0;
													Message messageFee = new Message();
													messageFee.what = 747;
													handler.sendMessage(messageFee);
													client.disconnect();
												}

												// 前台分页多少
												int nPageSize = responseJson
														.getInt("amount");
												// The amount check still runs after that disconnect;
												// only a changed value updates pageSize and posts
												// 748.
												if (nPageSize != Contants.pageSize) {
													Contants.pageSize = nPageSize;
													// 通知更新分页大小
													Message messageStatus = new Message();
													messageStatus.what = 748;
													handler.sendMessage(messageStatus);
												}
											} else if (msgType2 == 500) {
												// Only disconnects; whether onClose then reconnects
												// depends on isLoadingMore as it stands.
												client.disconnect();
											}
										}
									} catch (JSONException e) {
										System.out
												.println("获取最近联系人列表解析出错××");
										e.printStackTrace();
									}

								}
							});
				} catch (WebSocketException e) {
					// On h, client.disconnect() runs and no reconnect is scheduled from here.
					client.disconnect();
					e.printStackTrace();
				}
			}
		}.start();
	};

}
