/*
 * Uploads a chosen image file and then registers it as the user's icon in two chained POST
 * requests. uploadIcon reads only the image bounds to record the height in a static field, posts
 * the file, and on status 1 passes the returned url to saveIconPosition. saveIconPosition sends
 * that url with the position and the recorded height, and on status 1 updates the shared Contants
 * fields and notifies the handler. Both static fields are shared across calls: saveIconPosition
 * reads imageHeight and dismisses progressDialog, both of which uploadIcon sets, so uploadIcon
 * must run first.
 */
package com.telnorix.perdateenhance.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.Toast;

import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;
import com.telnorix.perdateenhance.http.HttpClient;
import com.telnorix.perdateenhance.http.JsonResponseHandler;
import com.telnorix.perdateenhance.http.RequestParams;
import com.telnorix.perdateenhance.widget.DialogHelper;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class IconUploader {
	private static ProgressDialog progressDialog;
	File iconFile;
	private static int imageHeight = 0;

	public static void uploadIcon(final Activity activity, final Handler handler,
			String filePath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		// Kept in a static field because saveIconPosition, which runs in a later callback, sends
		// it as "w".
		imageHeight = options.outHeight;
		File file = new File(filePath);
		// When the file is missing, no dialog is shown and no request is made; only an error toast
		// appears.
		if (file.exists()) {
			try {
				RequestParams params = new RequestParams();
				params.put("Filename", "icon.jpg");
				// The File object itself is passed so the request carries the file contents.
				params.put("filedata", file);
				params.put("device", "1");
				String requestUrl = Contants.uploadServerUrl;
				// This is a shared static dialog. saveIconPosition closes it when its request ends;
				// a failed upload closes it here.
				progressDialog = DialogHelper.createProgressDialog(activity,
						CommonUtils.getAppString(activity, R.string.loading));
				progressDialog.show();
				HttpClient client=new HttpClient();
				client.post(requestUrl, params,
						new JsonResponseHandler() {
							@Override
							public void onSuccess(JSONObject responseBody)
							{
								super.onSuccess(responseBody);
								try {
									int status = responseBody.getInt("status");
									// Only status 1 continues: the returned url is saved with
									// position 0,0. Any other status closes the dialog.
									switch (status) {
									case 1:
										Toast.makeText(
												activity,
												activity.getResources()
														.getString(
																R.string.addfriend),
												Toast.LENGTH_SHORT).show();
										String handUrl = responseBody
												.getString("url");
										// The dialog stays open here; the second request's
										// callbacks close it.
										saveIconPosition(handler, handUrl, 0, 0);
										break;
									default:
										progressDialog.dismiss();
									}
								} catch (JSONException e) {
									// A reply without an integer "status" or a "url" string ends
									// up here, so the dialog is still closed.
									progressDialog.dismiss();
									e.printStackTrace();
								}
							}

							@Override
							public void onFailure(Throwable error,
									JSONObject errorResponse) {
								super.onFailure(error, errorResponse);
								progressDialog.dismiss();
							}
						});
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Toast.makeText(activity, "图片错误！", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 保存icon位置
	 */
	public static void saveIconPosition(final Handler handler,
			final String iconKey, int iconX, int iconY) {
		RequestParams params = new RequestParams();
		params.put("s", iconKey);
		// Coordinates and height are sent as decimal strings built by concatenation.
		params.put("x", iconX + "");
		params.put("y", iconY + "");
		params.put("w", imageHeight + "");
		params.put("device", "1");

		String requestUrl = Contants.actionUrl + "user/icon/add";
		HttpClient client=new HttpClient();
		client.post(requestUrl, params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(JSONObject responseBody)
					{
						super.onSuccess(responseBody);
						// Every reply ends the dialog opened by uploadIcon.
						progressDialog.dismiss();
						try {
							int status = responseBody.getInt("status");
							switch (status) {
							// On status 1, updates the shared Contants fields and sends 1001 to
							// the handler.
							case 1:
								Contants.ownAvatarUrl = ImageUtil
										.getPagedFileName(
												responseBody
														.getString("icon"), 80);
								Contants.forceIconUpload = 0;
								Contants.profileChanged = 1;
								// The handler receives only the empty message 1001; the new icon
								// address is read from Contants.ownAvatarUrl.
								handler.sendEmptyMessage(1001);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(Throwable error,
							JSONObject errorResponse) {
						super.onFailure(error, errorResponse);
						progressDialog.dismiss();
					}
				});
	}

}
