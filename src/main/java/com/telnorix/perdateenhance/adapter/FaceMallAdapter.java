/*
 * Shows sticker packs as rows with a name, a price and a thumbnail taken from frame 0 of the pack,
 * plus a button whose look comes from the record's tag and price. A click on the button opens
 * either a top-up dialog that starts TypeActivity or a confirmation dialog that calls buySticker.
 * buySticker posts to the server on a worker thread and reports through the handler field; on
 * success the handler marks the record as bought and calls downloadSticker. downloadSticker
 * fetches the frames behind a progress dialog and reports back through the same handler. Each
 * getView call replaces that handler, so results reach the one made by the latest call.
 */
package com.telnorix.perdateenhance.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;
import android.widget.Toast;

import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;
import com.telnorix.perdateenhance.activity.TypeActivity;
import com.telnorix.perdateenhance.model.Record;
import com.telnorix.perdateenhance.util.HttpUtil;
import com.telnorix.perdateenhance.util.ImageLoaderHelper;
import com.telnorix.perdateenhance.util.StorageUtil;
import com.telnorix.perdateenhance.widget.DialogWidgets;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FaceMallAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	/**
	 * Rows are shown in list order, and a row's position is its index here; the handler sets a
	 * record's tag to "true" once it is bought.
	 */
	public List<Record> faces;
	public List<String> stickerIds = new ArrayList<String>();
	/**
	 * Shared by the worker threads and the UI: what=1 means bought (obj holds the position), 0 buy
	 * failed, 2 download done, 3 download failed.
	 */
	public Handler handler;
	public Context context;

	public FaceMallAdapter(Context context) {
		this.inflater = LayoutInflater.from(context);
		this.faces = new ArrayList<Record>();
		this.context = context;
	}

	@Override
	public int getCount() {
		return faces.size();
	}

	@Override
	public Object getItem(int position) {
		// Always null, so callers must read faces by position instead.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Record record = faces.get(position);
		FaceMallHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.facemall_item, null);
			holder = new FaceMallHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (FaceMallHolder) convertView.getTag();
		}
		// Made on the thread running getView, so handleMessage runs on that thread's looper, which
		// is what downloadSticker needs. Its what=2 branch changes the button of the holder
		// captured here.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:// 答复成功
					// The position boxed by buySticker; the tag stays "true" however the download
					// ends, so the row shows as bought on every later bind.
					int i = (Integer) msg.obj;
					faces.get(i).setTag("true");
					// The description names the server folder and the score is used as the last
					// frame number, so score 5 fetches six frames, 0 through 5.
					downloadSticker(faces.get(i).getDescription(),
							faces.get(i).getScore());
					break;
				case 0:
					Toast.makeText(
							context,
							context.getResources().getString(R.string.buyFailed),
							Toast.LENGTH_SHORT).show();
					break;
				case 2:
					holder.buyButton.setText(R.string.downloadFaceDemo);
					holder.buyButton.setTextColor(android.graphics.Color.BLACK);
					holder.buyButton.setBackgroundResource(R.drawable.rang_buyed_shipe);
					holder.buyButton.setClickable(false);
					// Rebinds every row from the tags after the captured button has been changed
					// directly.
					FaceMallAdapter.this.notifyDataSetChanged();
					StorageUtil.syncFolders(context, null);
					Toast.makeText(
							context,
							context.getResources().getString(R.string.downloadComplete),
							Toast.LENGTH_SHORT).show();
					// Tells broadcast receivers for "action.face.download" that a pack has
					// finished downloading.
					Intent intent = new Intent();
					intent.setAction("action.face.download");
					context.sendBroadcast(intent);
					break;
				case 3:
					Toast.makeText(
							context,
							context.getResources().getString(R.string.downloadFailed),
							Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
			}
		};

		holder.nameText.setText(record.getNote());
		holder.priceText.setText(record.getRank() + " Gold");

		holder.buyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Not enough gold: offer to top up instead of buying
				if ((Contants.scaleRatio < record.getRank())
						&& (Contants.currentPageIndex != Contants.loadStateDone)) {
					// Taken only when both tests hold: Contants.scaleRatio is below the price and
					// Contants.currentPageIndex differs from Contants.loadStateDone. For example,
					// a price of 50 with scaleRatio 30 comes here unless currentPageIndex equals
					// loadStateDone.
					showGoldDialog();
				} else {
					// The record's title is what goes to the server as the stickerId, while
					// downloads use the description.
					showPayPalDialog(record.getTitle(), position);
				}
			}
		});

		// This must come after setOnClickListener, which makes the view clickable, or
		// setClickable(false) for a bought row would be undone; a price of 0 or less reads as free
		// but goes through the same purchase path.
		if ("true".equals(record.getTag())) {
			holder.buyButton.setText(R.string.downloadFaceDemo);
			holder.buyButton.setTextColor(android.graphics.Color.BLACK);
			holder.buyButton.setBackgroundResource(R.drawable.rang_buyed_shipe);
			holder.buyButton.setClickable(false);
		} else {
			if (record.getRank() > 0) {
				holder.buyButton.setText(R.string.buy);
				holder.buyButton.setTextColor(android.graphics.Color.WHITE);
				holder.buyButton.setBackgroundResource(R.drawable.facepkg_buy);
				holder.buyButton.setClickable(true);
			} else {
				holder.buyButton.setText(R.string.free);
				holder.buyButton.setTextColor(android.graphics.Color.WHITE);
				holder.buyButton.setBackgroundResource(R.drawable.facepkg_buy);
				holder.buyButton.setClickable(true);
			}
		}
		// The thumbnail is frame 0 of the package: a description of "abc" gives stickerServerUrl +
		// "abc/0.gif".
		String imgUrl = Contants.stickerServerUrl + record.getDescription() + "/0"
				+ ".gif";
		String imgUrl1 = imgUrl;
		Log.i("asmith", "imgUrl = " + imgUrl);
		// The error drawable is shown while the image loads and if it fails.
		Contants.imageLoader.defaultImage(R.drawable.error).loadImage(
				imgUrl == null || imgUrl.trim().equals("") ? ImageLoaderHelper
						.getResourceUri(context, R.drawable.error) : imgUrl1,
				holder.thumbnail, ScaleType.FIT_XY, ScaleType.FIT_XY);

		return convertView;
	}

	/**
	 * Looks up the four row views once per inflated row, so recycled rows skip findViewById.
	 */
	public static class FaceMallHolder {
		public ImageView thumbnail;
		public TextView nameText;
		public TextView priceText;
		public Button buyButton; 

		public FaceMallHolder(View view) {
			thumbnail = (ImageView) view.findViewById(R.id.facepkg_img);
			nameText = (TextView) view.findViewById(R.id.facepkg_name);
			priceText = (TextView) view.findViewById(R.id.facepkg_price);
			buyButton = (Button) view.findViewById(R.id.facepkg_buy);
		}
	}

	/**
	 * Posts "device=1&stickerId=<id>" to actionUrl + "sticker/buy" on a new thread. A status of 1
	 * sends what=1 with the position; any other status, a body that doesn't parse or any exception
	 * sends what=0.
	 */
	public void buySticker(final String stickerId, final int position) {
		new Thread() {
			String url = Contants.actionUrl + "sticker/buy";
			String body = "device=1" + "&stickerId=" + stickerId;

			@Override
			public void run() {
				String result = HttpUtil.post(url, body);
				try {
					JSONObject jsonObject = new JSONObject(result);
					int errorCode = jsonObject.getInt("status");
					switch (errorCode) {
					case 1:
						Message msg = new Message();
						msg.what = 1;
						msg.obj = position;
						handler.sendMessage(msg);
						break;
					default:
						handler.sendEmptyMessage(0);
						break;
					}
				} catch (Exception e) {
					handler.sendEmptyMessage(0);
				}
			}
		}.start();
	}

	/**
	 * Fetches frames 0 through count, so count + 1 requests, and stops at the first one that fails.
	 * It must be called on the UI thread because it builds and shows a dialog; handleMessage calls
	 * it from there.
	 */
	public void downloadSticker(final String stickerId, final int count) {
		// Built here, on the calling thread, before the worker starts.
		final ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setMax(100);
		progressDialog.setMessage(context.getResources().getString(R.string.download));
		progressDialog.show();
		new Thread() {
			int result;

			@Override
			public void run() {
				// Every frame but the last is fetched with flag 1, the last with 0
				for (int i = 0; i <= count; i++) {
					if (i != count) {
						result = HttpUtil.downloadEmoji(stickerId, i, 1);
					} else {
						result = HttpUtil.downloadEmoji(stickerId, i, 0);
					}
					// result keeps the last code returned, so after a break it holds the failing
					// value.
					if (result != 1) {
						break;
					}
					// The progress is the share of the count + 1 frames fetched so far, out of the
					// maximum 100.
					progressDialog.setProgress((i + 1) * 100 / (count + 1));
				}
				// The dialog closes however the loop ended. With count 3 a full run moves the bar
				// through 25, 50, 75 and 100. A negative count skips the loop and leaves result at
				// its default 0, which is reported as what=3.
				progressDialog.dismiss();
				// A frame that failed leaves the pack incomplete, which is reported as what=3.
				handler.sendEmptyMessage(result == 1 ? 2 : 3);
			}
		}.start();
	}

	/**
	 * OK starts TypeActivity with the extra "TYPE" set to 1; Cancel only dismisses the dialog.
	 */
	private void showGoldDialog() {
		DialogWidgets.AlertDialogBuilder builder = new DialogWidgets.AlertDialogBuilder(
				context);
		builder.setTitle(R.string.dialog_note);
		builder.setMessage(R.string.paygold);
		builder.setNegativeButton(R.string.alert_dialog_cancel,
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.setPositiveButton(R.string.alert_dialog_ok,
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent(context, TypeActivity.class);
						intent.putExtra("TYPE", 1);
						context.startActivity(intent);

					}

				});
		builder.create().show();
	}

	/**
	 * Nothing is bought until OK is pressed, which passes the same id and position on to
	 * buySticker.
	 */
	private void showPayPalDialog(final String stickerId, final int position) {
		DialogWidgets.AlertDialogBuilder builder = new DialogWidgets.AlertDialogBuilder(
				context);
		builder.setTitle(R.string.dialog_note);
		builder.setMessage(R.string.paypalinfo);
		builder.setNegativeButton(R.string.alert_dialog_cancel,
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.setPositiveButton(R.string.alert_dialog_ok,
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						buySticker(stickerId, position);
					}

				});
		builder.create().show();
	}
}
