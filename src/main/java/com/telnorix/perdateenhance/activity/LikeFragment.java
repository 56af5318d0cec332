/*
 * Shows the paged list of users returned by the encounter endpoint with type=initiative, loaded
 * twenty at a time. loadLikes posts the request on a new thread, parses the JSON there and reports
 * through handler, so users, page and the list views are changed on the UI thread. The first load
 * (mode 1) replaces the list and pulling the footer (mode 0) appends the next page. Tapping a row
 * copies that user's fields into Contants statics and opens OtherPageActivity; the link in the
 * empty view opens EncounterActivity.
 */
package com.telnorix.perdateenhance.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;
import com.telnorix.perdateenhance.adapter.EncounterILikeAdapter;
import com.telnorix.perdateenhance.model.UserInfo;
import com.telnorix.perdateenhance.util.HttpUtil;
import com.telnorix.perdateenhance.util.ImageUtil;
import com.telnorix.perdateenhance.widget.FootPullToRefreshView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LikeFragment extends BaseFragment {

	public Context context;
	public ListView listView;
	// 喜欢界面中所有对象数据
	private List<UserInfo> users;
	private EncounterILikeAdapter adapter;
	private FootPullToRefreshView footRefreshView;
	/**
	 * Next page to request, starting at 1; it only grows in handler code 0, once a page has
	 * arrived, and code -3 sets it back to 1.
	 */
	private int page = 1;
	private LinearLayout emptyView;
	private TextView seeLikeUserView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = getActivity();
		this.users = new ArrayList<UserInfo>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View localView = inflater.inflate(R.layout.encounter_ilike, null);
		listView = (ListView) localView.findViewById(R.id.encounter_ilike_list);
		emptyView = (LinearLayout) localView.findViewById(R.id.noLikeUser);
		seeLikeUserView = (TextView) localView
				.findViewById(R.id.tv_seeLikeUser);
		seeLikeUserView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		seeLikeUserView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, EncounterActivity.class);
				startActivity(intent);
			}
		});

		emptyView.setVisibility(View.GONE);
		adapter = new EncounterILikeAdapter(context, users, handler);
		listView.setAdapter(adapter);
		footRefreshView = (FootPullToRefreshView) localView
				.findViewById(R.id.ilike_foot_pull_refresh);
		footRefreshView
				.setOnFooterRefreshListener(new FootPullToRefreshView.OnFooterRefreshListener() {
					@Override
					public void onFooterRefresh(FootPullToRefreshView view) {
						loadLikes(0);
					}
				});
		// users is created in onCreate, so when only the view is rebuilt the list is kept and no
		// new request is made.
		if (users.size() == 0) {
			loadLikes(1);
		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent(context, OtherPageActivity.class);
				// The intent carries no extras; the chosen user reaches the next screen only
				// through these Contants fields, which are set before startActivity.
				Contants.peerUserId = users.get(position).getUserId();
				Contants.peerName = users.get(position).getName();
				Contants.peerAvatarUrl = users.get(position).getNickname();
				startActivity(intent);
			}
		});
		return localView;
	}

	/**
	 * 加载用户喜欢列表
	 */
	public void loadLikes(final int mode) {
		// Only the first page shows the progress dialog; later pages rely on the footer's own
		// indicator.
		if (page == 1) {
			showProgress(R.string.loading);
		}
		final String path = Contants.actionUrl + "encounter?";
		// index is zero-based: with page 1 it is 0, with page 3 it is 2, and size stays 20.
		final String requestData = "device=1&type=initiative&index="
				+ (page - 1) + "&size=20";
		Log.i("lyc", "path + requestData :" + path + requestData);

		// Captured so the thread tests the page it asked for, even if the handler changes page
		// before the reply is parsed.
		final int requestPage = page;
		new Thread() {
			@Override
			public void run() {
				String result = HttpUtil.post(path, requestData);
				try {
					JSONObject object = new JSONObject(result);
					switch (object.getInt("status")) {
					case 1:
						JSONArray array = object.getJSONArray("data");
						// An empty page shows the empty view when nothing has been loaded yet, or
						// the no-more toast when items already exist.
						if (array.length() == 0) {
							if (users.size() <= 0 && requestPage == 1) {
								handler.sendEmptyMessage(-2);
							} else if (array.length() == 0 && users.size() > 0) {
								handler.sendEmptyMessage(-1);
							}
						} else {
							// The page is collected here; code 0 adds it on the UI thread.
							List<UserInfo> loaded = new ArrayList<UserInfo>();
							for (int i = 0; i < array.length(); i++) {
								JSONObject item = array.getJSONObject(i);
								String id = item.getString("id");
								String name = item.getString("name");
								String icon = item.getString("icon");
								String icons = ImageUtil.getPagedFileName(icon,
										80);
								String gender = null;
								if (item.has("gender")) {
									gender = item.getString("gender");
								}
								// getString throws for a missing key, so one item without age,
								// about or another required field sends the whole page to the
								// catch and code 2; only gender may be absent, left null.
								String age = item.getString("age");
								String active = item.getString("active");
								String about = item.getString("about");
								String token = item.getString("bindId");
								String time = item.getString("time");

								UserInfo userInfo = new UserInfo(id, name,
										icons, gender, age, active, about,
										token, time);
								loaded.add(userInfo);
							}
							// One message is sent after the whole page is parsed, not one per item.
							handler.obtainMessage(0, mode, 0, loaded).sendToTarget();
						}
						if (requestPage == 1) {
							dismissProgress();
						}
						break;
					default:
						// Any status other than 1 just ends the footer refresh and leaves the list
						// as it is.
						handler.sendEmptyMessage(2);
						if (requestPage == 1) {
							dismissProgress();
						}
						break;
					}
				} catch (Exception e) {
					handler.sendEmptyMessage(2);
					if (requestPage == 1) {
						dismissProgress();
					}
				}
			}
		}.start();
	}

	/**
	 * Built as a field, so it runs on the UI thread; the adapter is also given this handler.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				emptyView.setVisibility(View.GONE);
				footRefreshView.onFooterRefreshComplete();
				// The list is cleared only here, after a status-1 page, so a failed reload keeps
				// the old items.
				if (msg.arg1 == 1) {
					users.clear();
				}
				// arg1 is the mode and obj the parsed page; after the items are added page moves
				// on, e.g. from 2 to 3, so the next footer pull asks for index 2.
				users.addAll((List<UserInfo>) msg.obj);
				adapter.updateItems(users);
				page++;
				break;
			case -1:
				emptyView.setVisibility(View.GONE);
				footRefreshView.onFooterRefreshComplete();
				Toast.makeText(context, R.string.no_more, Toast.LENGTH_SHORT)
						.show();
				break;
			case -2:
				emptyView.setVisibility(View.VISIBLE);
				break;
			case 1:
				// Code 1 takes a token in obj and removes only the first user whose token matches,
				// then shows the photosuccess toast even if none matched.
				String token = (String) msg.obj;
				for (int i = 0; i < users.size(); i++) {
					if (users.get(i).getToken().equals(token)) {
						users.remove(i);
						break;
					}
				}
				Toast.makeText(context,
						getResources().getString(R.string.photosuccess),
						Toast.LENGTH_SHORT).show();
				adapter.updateItems(users);
				break;
			case 2:
				footRefreshView.onFooterRefreshComplete();
				break;

			case -3:
				// Code -3 restarts from the first page with mode 1, so the list is replaced when
				// the new page arrives.
				page = 1;
				loadLikes(1);

			default:
				break;
			}
		}
	};
}
