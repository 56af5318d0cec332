/*
 * Shows a swipeable full-screen gallery of the image paths passed in the intent. The intent's
 * "note" mode decides what the screen offers: profile photo management (delete on the server, or
 * crop one to use as the icon) or a local-only feedback list that is handed back through
 * setResult. Server deletes run on a background thread and report through handler, which edits
 * both imagePaths and the shared Contants.galleryPhotos list and then updates the pager. Cropping
 * locates the cached copy of the current image, sends it to the system crop activity with request
 * code 3, and uploads the output from onActivityResult.
 */
package com.telnorix.perdateenhance.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.Volley;
import com.android.volley.RequestQueue;
import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;
import com.telnorix.perdateenhance.adapter.PhotoPagerAdapter;
import com.telnorix.perdateenhance.model.Label;
import com.telnorix.perdateenhance.util.HttpUtil;
import com.telnorix.perdateenhance.util.IconUploader;
import com.telnorix.perdateenhance.widget.DialogWidgets;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewImageActivity extends Activity implements OnClickListener
{
	private ViewPager viewPager;
	private int currentPage = 0;
	private List<String> imagePaths;
	private PhotoPagerAdapter imageAdapter;
	private RelativeLayout setPhotoLayout;
	private RequestQueue requestQueue;
	/**
	 * Holds the same list object as Contants.galleryPhotos, so the removal in handler changes the
	 * global list as well; deletePhoto reads getKey() from it by position to build the photoId.
	 */
	private List<Label> photoItems = Contants.galleryPhotos;
	private TextView photoCountText;
	private TextView photoItemPageText;
	private PhotoReceiver photoReceiver;

	private RelativeLayout setPhotoToIconLayout;
	private RelativeLayout deletePhotoLayout;
	/**
	 * The crop activity writes its output here, and IconUploader uploads from here; the path is
	 * icon.jpg in the external storage root.
	 */
	private String cropOutputPath;
	private File cacheFile;
	private RelativeLayout photoCountLayout;

	/**
	 * Read from the "note" extra and defaults to 1 when absent. It decides which action layouts
	 * show, how pager positions map to photoItems, and what Back and the broadcast do.
	 */
	private int mode;
	private RelativeLayout feedbackImageSetLayout;
	private Button cancelFeedbackButton;
	private Button deleteFeedbackButton;
	// intent 中 "note" 参数的取值
	private final int MODE_0 = 0;
	private final int MODE_1 = 1;
	private final int MODE_2 = 2;
	private final int MODE_3 = 3;
	private final int MODE_4 = 4;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zoomimage);

		// When global data is missing, the views are never bound and photoReceiver stays null;
		// onStart then sends the user to the splash screen.
		if (Contants.genderMaleValue == null)
			return;

		viewPager = (ViewPager) findViewById(R.id.imageviewpager);

		feedbackImageSetLayout = (RelativeLayout) findViewById(R.id.rl_feedback_image_set);
		cancelFeedbackButton = (Button) findViewById(R.id.canclefeedbackphoto);
		deleteFeedbackButton = (Button) findViewById(R.id.deletefeedbackphoto);
		cancelFeedbackButton.setOnClickListener(this);
		deleteFeedbackButton.setOnClickListener(this);

		setPhotoLayout = (RelativeLayout) findViewById(R.id.setphoto);
		setPhotoToIconLayout = (RelativeLayout) findViewById(R.id.setphototoicon);
		deletePhotoLayout = (RelativeLayout) findViewById(R.id.deletephoto);

		photoCountLayout = (RelativeLayout) findViewById(R.id.photo_count);
		photoCountText = (TextView) findViewById(R.id.zoom_photos_count);
		photoItemPageText = (TextView) findViewById(R.id.zoom_photos_item_page);

		photoReceiver = new PhotoReceiver();
		cropOutputPath = Environment.getExternalStorageDirectory() + "/icon.jpg";

		setPhotoToIconLayout.setOnClickListener(this);
		deletePhotoLayout.setOnClickListener(this);
		imagePaths = new ArrayList<String>();
		Intent intent = getIntent();
		imagePaths = intent.getStringArrayListExtra("images");
		currentPage = intent.getIntExtra("page", 0);
		mode = intent.getIntExtra("note", 1);
		// Mode 0 drops the first incoming path, so pager index i matches photoItems index i + 1;
		// deletePhoto and handler both depend on this offset.
		if (mode == MODE_0) {
			imagePaths.remove(0);
			setPhotoLayout.setVisibility(View.VISIBLE);
		}else if (mode == MODE_1){
			setPhotoLayout.setVisibility(View.INVISIBLE); 
		}else if (mode == MODE_2){
			setPhotoLayout.setVisibility(View.VISIBLE); 
		}else if (mode == MODE_3){
			setPhotoLayout.setVisibility(View.INVISIBLE);
			if (imagePaths.size() == 1){
				
				photoCountLayout.setVisibility(View.INVISIBLE);
			}
		}else if (mode == MODE_4){
			setPhotoLayout.setVisibility(View.INVISIBLE);
			feedbackImageSetLayout.setVisibility(View.VISIBLE);
		}
		
		// The counter is split across two views: the total as "/N" and the 1-based current page.
		// For example, page 0 of 4 reads "1" and "/4".
		photoCountText.setText("/" + imagePaths.size());
		photoItemPageText.setText((currentPage + 1) + "");
		imageAdapter = new PhotoPagerAdapter(this, imagePaths);
		viewPager.setAdapter(imageAdapter);
		viewPager.setCurrentItem(currentPage);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{

			@Override
			public void onPageSelected(int index)
			{

				photoItemPageText.setText((index + 1) + "");
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{

			}

			@Override
			public void onPageScrollStateChanged(int state)
			{

			}
		});

	}

	@Override
	public void onClick(View v)
	{
		int pos;
		switch (v.getId()) {

		case R.id.setphototoicon:
			// Cropping is skipped while Contants.currentPageIndex equals Contants.loadStateFailed.
			if (Contants.currentPageIndex != Contants.loadStateFailed) {
				cropCachedPhoto(viewPager.getCurrentItem());
			}
			break;

		// Both feedback buttons return the path list, possibly shortened, under "images" with
		// result code 1002. Back uses the same contract in mode 4.
		case R.id.canclefeedbackphoto:
			Intent intent = new Intent();
			intent.putStringArrayListExtra("images", (ArrayList) imagePaths);
			setResult(1002, intent);
			finish();
			break;
		case R.id.deletefeedbackphoto:
			// Feedback deletes are local only. When the list empties, the activity returns it and
			// finishes.
			pos = viewPager.getCurrentItem();
			imagePaths.remove(pos);
			if (imagePaths.size() == 0) {
				Intent intent1 = new Intent();
				intent1.putStringArrayListExtra("images", (ArrayList) imagePaths);
				setResult(1002, intent1);
				finish();
				break;
			}
			// The adapter is reattached so the pager rebuilds its pages. The selection stays at 0
			// or steps back one; for example, deleting index 2 of 3 leaves 2 items and selects
			// index 1.
			if (pos == 0) {
				photoCountText.setText("/" + imagePaths.size());
				imageAdapter.setUrls(imagePaths);
				viewPager.setAdapter(imageAdapter);
				viewPager.setCurrentItem(pos);

			} else {
				photoCountText.setText("/" + imagePaths.size());
				imageAdapter.setUrls(imagePaths);
				viewPager.setAdapter(imageAdapter);
				viewPager.setCurrentItem(pos - 1);

			}
			break;
		case R.id.deletephoto:
			Log.i("lyc", viewPager.getCurrentItem() + "");
			// Mode 0 passes pager index + 1 to deletePhoto to skip the dropped first entry; other
			// modes pass the pager index unchanged. Both ask for confirmation in a dialog that
			// neither Back nor an outside touch can cancel.
			if (mode == MODE_0) {
			DialogWidgets.AlertDialogBuilder builder = new DialogWidgets.AlertDialogBuilder(ViewImageActivity.this);
			builder.setTitle(R.string.dialog_note);

				builder.setMessage(R.string.delete_picture);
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
						deletePhoto(viewPager.getCurrentItem() + 1);
					}
				});
				builder.create().show();
		
			}else{
				DialogWidgets.AlertDialogBuilder builder = new DialogWidgets.AlertDialogBuilder(ViewImageActivity.this);
				builder.setTitle(R.string.dialog_note);

					builder.setMessage(R.string.delete_picture);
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
							deletePhoto(viewPager.getCurrentItem());
						}
					});
					builder.create().show();
		 

			}
			
			
			break;

		}
	}

	/**
	 * position indexes photoItems, not the pager. requestQueue is created lazily so onDestroy can
	 * stop it; the request itself goes through HttpUtil.post on a new thread.
	 */
	void deletePhoto(final int position)
	{
		if (requestQueue == null)
			requestQueue = Volley.newRequestQueue(ViewImageActivity.this);
		final String url = Contants.actionUrl + "user/photo/remove";
		final String params = "device=1&" + "photoId=" + photoItems.get(position).getKey();

		new Thread()
		{
			@Override
			public void run()
			{
				String result;
				try {
					result = HttpUtil.post(url, params);
					JSONObject object = new JSONObject(result);
					// Status 1 hands the position to handler on the main thread, and statuses 2, 3
					// and 500 show the error toast. Any other status produces no message or toast.
					switch (object.getInt("status")) {
					case 1:
						Message message = new Message();
						message.obj = position;
						message.what = 1;
						handler.sendMessage(message);
						break;
					case 2:
					case 3:
					case 500:
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(ViewImageActivity.this,
										Contants.appContext.getResources().getString(R.string.photoerror), Toast.LENGTH_SHORT).show();
							}
						});
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(ViewImageActivity.this,
									Contants.appContext.getResources().getString(R.string.photoerror), Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}.start();
	}

	/**
	 * Runs on the main thread. It is also passed to IconUploader.uploadIcon, but only what == 1 is
	 * acted on here.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(final Message msg)
		{
			switch (msg.what) {
			case 1:
				Contants.profileChanged = 1;
				int position = (Integer) msg.obj;
				// photoItems is trimmed first. In mode 0 the index is then reduced by one to reach
				// the matching pager entry; for example, deletePhoto(2) removes photoItems[2] and
				// then imagePaths[1].
				photoItems.remove(position);
				if (mode == MODE_0) {
					position--;
					imagePaths.remove(position);
				}else{
				imagePaths.remove(position);
				}
				Toast.makeText(ViewImageActivity.this, Contants.appContext.getResources().getString(R.string.photosuccess),
						Toast.LENGTH_SHORT).show();
				if (imagePaths.size() == 0) {
					finish();
				} else {
					// Only the adapter's URLs are replaced here. The selection moves to the
					// previous page unless index 0 was removed.
					if (position == 0) {
						photoCountText.setText("/" + imagePaths.size());
						imageAdapter.setUrls(imagePaths);
						viewPager.setCurrentItem(position);
					} else {
						photoCountText.setText("/" + imagePaths.size());
						imageAdapter.setUrls(imagePaths);
						viewPager.setCurrentItem(position - 1);
					}

				}
				break;
			}
		};
	};

	/**
	 * Rebuilds the cache path of the image at index as
	 * .../Android/data/<package>/cache/http/<c>/cache_<URL-encoded path with '*' removed>. Here
	 * <c> is the path's second-to-last character; for example, a path ending "a.jpg" uses folder
	 * "p".
	 */
	void cropCachedPhoto(int index)
	{
		String cacheDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;

		cacheDir = cacheDir + "Android/data/" + getPackageName() + "/cache/http/";

		String dirName = imagePaths.get(index).substring(imagePaths.get(index).length() - 2, imagePaths.get(index).length() - 1);
		cacheDir = cacheDir + dirName + File.separator;
		
		File file = null;
		try {
			String fileName = "cache_" + URLEncoder.encode(imagePaths.get(index).replace("*", ""), "UTF-8");
			// Decoding serves only as an existence check. A null bitmap means the cached file is
			// missing or unreadable, so a toast is shown and no crop starts.
			Bitmap bitmap = BitmapFactory.decodeFile(cacheDir + fileName);
			file = new File(cacheDir + fileName);
			if (bitmap == null) {
				Toast.makeText(this, getResources().getString(R.string.nophoto), Toast.LENGTH_SHORT).show();
				return;
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
		startCrop(Uri.fromFile(file));
	}

	public void startCrop(Uri uri)
	{
		// Requests a square 1:1 crop scaled to 300x300 from the system crop activity, written as
		// JPEG to cropOutputPath instead of returned in the intent. The result arrives in
		// onActivityResult under request code 3.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1); // 裁剪框比例
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 300); // 输出图片大小
		intent.putExtra("outputY", 300);

		intent.putExtra("return-data", false);
		intent.putExtra("noFaceDetection", true);
		// 设置输出格式
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(cropOutputPath)));
		startActivityForResult(intent, 3);
	}

	private void handleCropResult(Intent data)
	{
		if (data != null) {
			IconUploader.uploadIcon(this, handler, cropOutputPath);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode) {
		case 3:
			// Cancelled crops, or crops that return no intent, are ignored.
			if (data != null && resultCode == Activity.RESULT_OK) {
				handleCropResult(data);
			}
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back in mode 4 returns the image list the same way the feedback buttons do; in every
		// mode it finishes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mode == MODE_4) {
				Intent intent = new Intent();
				intent.putStringArrayListExtra("images", (ArrayList) imagePaths);
				setResult(1002, intent);
				finish();
			}else
			finish();

			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	 
	@Override
	protected void onStart()
	{
		super.onStart();

		// 全局数据为空时返回启动页
		if (Contants.genderMaleValue == null) {
			startActivity(new Intent(ViewImageActivity.this, SplashActivity.class));
			finish();
		} else {
			IntentFilter filter = new IntentFilter();
			filter.addAction("action.perdate.getphoto");
			registerReceiver(photoReceiver, filter);
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// photoReceiver is null only when onCreate returned early for missing global data.
		if (photoReceiver != null)
			unregisterReceiver(photoReceiver);
	}

	public class PhotoReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals("action.perdate.getphoto")) {
				// In modes 0 and 2 the broadcast toggles the action layout between visible and
				// invisible; in the other modes it closes the screen.
				if (mode==MODE_0||mode==MODE_2) {
					if (setPhotoLayout.getVisibility() == View.VISIBLE)
						setPhotoLayout.setVisibility(View.INVISIBLE);
					else
						setPhotoLayout.setVisibility(View.VISIBLE);
				} else {
					System.out.println("执行了短按");
					finish();
				}

			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Stops the queue that deletePhoto creates lazily, if one exists.
		if (requestQueue != null)
			requestQueue.stop();
	}
}
