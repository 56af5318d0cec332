/*
 * Lets the user compose a news-feed note of text, inline emoji and at most one picture, then
 * publishes it. Emoji groups from EmojiManager become GridViews in a ViewPager framed by two blank
 * pages, and a row of dots is kept in step with the pager. A camera or album picture is decoded,
 * previewed and re-saved as a JPEG under external storage. Sending uploads that file first; a
 * success message carrying the returned URL then calls publishNote, whose result comes back
 * through the same handler. noteText and the visibility of imageLayout carry state between these
 * steps.
 */
package com.telnorix.perdateenhance.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;
import com.telnorix.perdateenhance.adapter.FaceAdapter;
import com.telnorix.perdateenhance.adapter.ViewPagerAdapter;
import com.telnorix.perdateenhance.http.HttpClient;
import com.telnorix.perdateenhance.http.JsonResponseHandler;
import com.telnorix.perdateenhance.http.RequestParams;
import com.telnorix.perdateenhance.util.CommonUtils;
import com.telnorix.perdateenhance.util.EmojiManager;
import com.telnorix.perdateenhance.util.HttpUtil;
import com.telnorix.perdateenhance.util.ImageUtil;
import com.telnorix.perdateenhance.util.ItemInfo;
import com.telnorix.perdateenhance.util.TranslationPopup2;
import com.telnorix.perdateenhance.widget.ActionSheetWidget;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AddNoteActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private TextView backText;
	private TextView titleEdit;
	private TextView title;
	private Button backTitleButton;
	private EditText noteMsg;
	private ImageView faceButton;
	private ImageView photoButton;
	private ImageView translateButton;

	public ViewPager facePager;
	private List<View> pages;
	private List<List<ItemInfo>> faceGroups;
	private List<Object> pageAdapters;
	private List<ImageView> pointViews;

	private LinearLayout pointLayout;
	private LinearLayout faceArea;
	/**
	 * Index into pageAdapters, which is the pager position minus one because of the leading blank
	 * page; pager position 1 maps to adapter 0.
	 */
	private int currentPage = 0;
	private String noteText = "";
	private ImageView noteImage;
	private ImageView imageDeleteButton;
	private RelativeLayout imageLayout;
	/**
	 * The camera is told to write to externalDir/"image.jpg", and onActivityResult reads
	 * storagePath + "/image.jpg"; both are built from the same storage root.
	 */
	private String storagePath = Environment.getExternalStorageDirectory()
			.toString();
	private final File externalDir = Environment.getExternalStorageDirectory();
	private final int cameraRequestCode = 1;
	private final int albumRequestCode = 2;

	private TranslationPopup2 translator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_note);
		// Views and listeners are set up only when Contants.genderMaleValue is non-null. Otherwise
		// onStart sends the user to SplashActivity and finishes, and these fields stay null.
		if (Contants.genderMaleValue != null) {
			noteMsg = (EditText) findViewById(R.id.add_note_msg);
			backText = (TextView) findViewById(R.id.info_back_text);
			titleEdit = (TextView) findViewById(R.id.info_title_edit);
			backTitleButton = (Button) findViewById(R.id.info_back_title);
			title = (TextView) findViewById(R.id.info_title);
			facePager = (ViewPager) findViewById(R.id.note_facepager);
			pointLayout = (LinearLayout) findViewById(R.id.note_imgpoint);
			faceButton = (ImageView) findViewById(R.id.add_note_face);
			photoButton = (ImageView) findViewById(R.id.add_note_photo);
			translateButton = (ImageView) findViewById(R.id.add_note_translate);
			faceArea = (LinearLayout) findViewById(R.id.note_face_area);
			noteImage = (ImageView) findViewById(R.id.add_note_img);
			imageLayout = (RelativeLayout) findViewById(R.id.add_image_layout);
			imageDeleteButton = (ImageView) findViewById(R.id.add_note_img_delete);

			// faceGroups is read from the singleton's pages list after load(…, 1) has run.
			EmojiManager.getInstance().load(getApplication(), 1);
			faceGroups = EmojiManager.getInstance().pages;
			translator = new TranslationPopup2(this, handler);

			backText.setVisibility(View.VISIBLE);
			backTitleButton.setVisibility(View.INVISIBLE);
			title.setVisibility(View.VISIBLE);
			title.setText(R.string.newsfeed);

			// initFaces fills pages before initPager hands them to the adapter, and initPointViews
			// sizes the dot row from pages.size().
			initFaces();
			initPager();
			initPointViews();

			faceButton.setOnClickListener(this);
			photoButton.setOnClickListener(this);
			translateButton.setOnClickListener(this);
			imageLayout.setOnClickListener(this);
			imageDeleteButton.setOnClickListener(this);
			titleEdit.setOnClickListener(this);
			backText.setOnClickListener(this);

			// Touching the text field hides the emoji panel. Returning false lets the EditText
			// still handle the touch for cursor placement and the keyboard.
			noteMsg.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					faceArea.setVisibility(View.GONE);
					noteMsg.requestFocus();
					return false;
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.info_title_edit:
			// With a picture showing, the upload runs even when the text is blank, and publishing
			// waits for handler message 1. Without a picture, blank text sends nothing.
			noteText = noteMsg.getText().toString();
			if (imageLayout.getVisibility() == View.VISIBLE) {
				// The directory and name match those passed to ImageUtil.saveBitmapJpeg after a
				// picture is chosen.
				final File imageFile = new File(storagePath
						+ "/perdata/images/notephtot");
				uploadImage(imageFile);
			} else {
				if (!CommonUtils.isBlankOrNull(noteText)) {
					publishNote(noteText, "");
				}
			}

			break;
		case R.id.info_back_text:
			this.finish();
			break;
		case R.id.add_note_face:
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// When the panel is shown, it is made INVISIBLE (it keeps its space) and the keyboard
			// is toggled. Otherwise the keyboard is hidden through the decor view's window token
			// and the panel is shown.
			if (faceArea.getVisibility() == View.VISIBLE) {
				faceArea.setVisibility(View.INVISIBLE);
				// 切换软键盘
				inputManager.toggleSoftInput(0,
						InputMethodManager.HIDE_NOT_ALWAYS);

			} else {
				// 隐藏软键盘
				View vw = getWindow().peekDecorView();
				if (vw != null) {
					inputManager.hideSoftInputFromWindow(
							vw.getWindowToken(), 0);
				}
				faceArea.setVisibility(View.VISIBLE);
			}

			break;
		case R.id.add_note_photo:
			showImageChooser();
			if (faceArea.getVisibility() == View.VISIBLE) {
				faceArea.setVisibility(View.GONE);
			}
			break;

		case R.id.add_note_translate:
			noteText = noteMsg.getText().toString();
			translator.show3(noteText, "", Contants.genderMaleValue);
			break;
		case R.id.add_note_img_delete:
			// Hiding the layout is what makes a later send skip the upload and publish text only.
			imageLayout.setVisibility(View.INVISIBLE);
			noteImage.setImageBitmap(null);
			break;

		}
	}

	@SuppressLint("NewApi")
	private void initFaces() {
		// Builds pages as one blank view, one 7-column GridView per face group, then another blank
		// view. With 3 groups, pages.size() is 5 and pageAdapters.size() is 3; adapter i belongs
		// to pager position i + 1.
		pages = new ArrayList<View>();
		View nullView1 = new View(this);
		nullView1.setBackgroundColor(Color.TRANSPARENT);
		pages.add(nullView1);
		pageAdapters = new ArrayList<Object>();
		for (int i = 0; i < faceGroups.size(); i++) {
			GridView view = new GridView(this);
			FaceAdapter adapter = new FaceAdapter(this, faceGroups.get(i));
			view.setAdapter(adapter);
			pageAdapters.add(adapter);

			view.setNumColumns(7);
			view.setVerticalSpacing(20);
			view.setOnItemClickListener(this);
			view.setBackgroundColor(Color.TRANSPARENT);
			view.setHorizontalSpacing(1);
			view.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
			view.setCacheColorHint(0);
			view.setPadding(5, 0, 5, 0);
			view.setSelector(new ColorDrawable(Color.TRANSPARENT));
			view.setGravity(Gravity.CENTER);
			pages.add(view);
		}
		View nullView2 = new View(this);
		nullView2.setBackgroundColor(Color.TRANSPARENT);
		pages.add(nullView2);
	}

	private void initPager() {
		facePager.setAdapter(new ViewPagerAdapter(pages));
		// Position 1 shows the first grid. The listener is attached after this call, so no
		// onPageSelected runs before pointViews exists.
		facePager.setCurrentItem(1);
		currentPage = 0;
		facePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Positions 0 and pages.size() - 1 are the blank pages, and selecting one bounces
				// to its neighbour. With 5 pages, reaching position 4 jumps to 3 and lights dot 3.
				// The bounce selects a grid page again, which resets currentPage from its
				// temporary value.
				currentPage = position - 1;
				selectPoint(position);
				if (position == 0) {
					facePager.setCurrentItem(position + 1);
					pointViews.get(1).setBackgroundResource(R.drawable.d2);
				} else if (position == pages.size() - 1) {
					facePager.setCurrentItem(position - 1);
					pointViews.get(position - 1).setBackgroundResource(
							R.drawable.d2);
				}

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	/**
	 * There is one dot per page, including the blank ones, which are GONE, so a dot's index equals
	 * its pager position. Dot 1 starts lit to match setCurrentItem(1). Each dot is 8 by 8 pixels
	 * with 10-pixel side margins.
	 */
	private void initPointViews() {
		pointViews = new ArrayList<ImageView>();
		for (int i = 0; i < pages.size(); i++) {
			ImageView v = new ImageView(this);
			v.setBackgroundResource(R.drawable.d1);
			LayoutParams params = new LayoutParams(new ViewGroup.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			params.leftMargin = 10;
			params.rightMargin = 10;
			params.width = 8;
			params.height = 8;
			pointLayout.addView(v, params);
			if (i == 0 || i == pages.size() - 1) {
				v.setVisibility(View.GONE);
			}
			if (i == 1) {
				v.setBackgroundResource(R.drawable.d2);
			}
			pointViews.add(v);
		}
	}

	/**
	 * The loop starts at 1, skipping hidden dot 0. An index of 0 lights nothing, which is why
	 * onPageSelected lights dot 1 itself in that case.
	 */
	public void selectPoint(int index) {
		for (int i = 1; i < pointViews.size(); i++) {
			if (index == i) {
				pointViews.get(i).setBackgroundResource(R.drawable.d2);
			} else {
				pointViews.get(i).setBackgroundResource(R.drawable.d1);
			}
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// One listener serves every grid, so the adapter is chosen by currentPage rather than by
		// parent.
		FaceAdapter adapter = (FaceAdapter) pageAdapters.get(currentPage);
		ItemInfo item = (ItemInfo) adapter.getItem(position);
		// The delete icon removes a whole "[…]" token when the character before the cursor is "]".
		// For "hi[smile]" with the cursor at 9, lastIndexOf finds "[" at 2 and delete(2, 9) leaves
		// "hi". Otherwise it removes one character, and with the cursor at 0 it removes nothing.
		if (item.getPosition() == R.drawable.face_del_icon) {
			int selection = noteMsg.getSelectionStart();
			String text = noteMsg.getText().toString();
			if (selection > 0) {
				String text2 = text.substring(selection - 1, selection);
				if ("]".equals(text2)) {
					int start = text.lastIndexOf("[", selection - 1);
					if (start >= 0) {
						noteMsg.getText().delete(start, selection);
						return;
					}
				}
				noteMsg.getText().delete(selection - 1, selection);
			}

		}
		// Any item with a non-empty name is appended as an image span at the end of the text, not
		// at the cursor.
		if (!TextUtils.isEmpty(item.getName())) {
			SpannableString ss = EmojiManager.getInstance().createImageSpan(
					this, item.getPosition(), item.getName());
			noteMsg.append(ss);
		}
	}

	public void showImageChooser() {

		ActionSheetWidget.ActionSheetBuilder b = new ActionSheetWidget.ActionSheetBuilder(this);
		b.setCancelButton(R.string.alert_dialog_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		b.setFirstButton(R.string.registAlbum, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				arg0.dismiss();
				Intent photoIntent = new Intent(Intent.ACTION_GET_CONTENT);
				photoIntent.setType("image/*");
				startActivityForResult(photoIntent, albumRequestCode);
			}

		});
		b.setSecondButton(R.string.registcamera, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				arg0.dismiss();
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				final File image = new File(externalDir, "image.jpg");
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(image));
				startActivityForResult(intent, cameraRequestCode);
			}

		});
		b.create().show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case cameraRequestCode:
			if (resultCode == RESULT_OK) {
				// The result intent is not used here. If decoding returns null, the preview and
				// the saved file stay as they were.
				Bitmap b = ImageUtil.decodeSampled(storagePath + "/image.jpg");
				if (b != null) {
					imageLayout.setVisibility(View.VISIBLE);
					noteImage.setImageBitmap(b);
					// Re-saving puts pictures from either source at the one path that the send
					// step uploads.
					ImageUtil.saveBitmapJpeg(b, storagePath + "/perdata/images",
							"notephtot");
				}
				
			}
			break;

		case albumRequestCode:
			if (resultCode == RESULT_OK && data != null) {

				// 得到图片的全路径
				Uri uri = data.getData();
				// The content URI is resolved to a file path through the DATA column. A null
				// cursor leaves the preview unchanged.
				String[] proj = { MediaStore.Images.Media.DATA };
				Cursor cursor = managedQuery(uri, proj, null, null, null);
				if (cursor != null) {
					int column_index = cursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					cursor.moveToFirst();
					String path = cursor.getString(column_index);
					if (Build.VERSION.SDK_INT < 14) {
						cursor.close();
					}

					Bitmap b = ImageUtil.decodeSampled(path);
					if (b != null) {
						imageLayout.setVisibility(View.VISIBLE);
						noteImage.setImageBitmap(b);
						ImageUtil.saveBitmapJpeg(b, storagePath
								+ "/perdata/images", "notephtot");
						
					} else {
						// A failed decode returns before super.onActivityResult is called.
						return;
					}
				}
			}
			break;

		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);

	}

	/**
	 * Posts device=1 and the file as "pic" to Contants.uploadImageUrl. Status 1 sends message 1
	 * with the response's "url". Any other status, a JSON error or a request failure sends message
	 * 0, and every path dismisses the progress dialog. A FileNotFoundException from put shows the
	 * nophoto toast and sends nothing.
	 */
	public void uploadImage(final File imageFile) {
		RequestParams rp = new RequestParams();
		if (imageFile == null) {
			Toast.makeText(AddNoteActivity.this, R.string.nophoto,
					Toast.LENGTH_SHORT).show();
		} else {
			try {
				rp.put("device", "1");
				rp.put("pic", imageFile);
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				Toast.makeText(AddNoteActivity.this, R.string.nophoto,
						Toast.LENGTH_SHORT).show();
				return;
			}
			String url = Contants.uploadImageUrl;
			showProgress(R.string.loading);
			HttpClient client = new HttpClient();
			client.post(url, rp, new JsonResponseHandler(){
				@Override
				public void onSuccess(JSONObject response) {
					super.onSuccess(response);
					
					try {
						int status = response.getInt("status");
						switch (status) {
						case 1:
							Message msg = new Message();
							msg.obj = response.getString("url");
							msg.what = 1;
							handler.sendMessage(msg);
							dismissProgress();
							break;
						default:
							dismissProgress();
							handler.sendEmptyMessage(0);
							break;
						}

					} catch (JSONException e) {
						dismissProgress();
						handler.sendEmptyMessage(0);
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(Throwable error, JSONObject errorResponse) {
					super.onFailure(error, errorResponse);
					dismissProgress();
					handler.sendEmptyMessage(0);
				}
			});
				


		}
	}
	
	/*
	 * 发布动态
	 * 
	 * @param text 动态内容
	 * @param img 图片地址
	 */
	public void publishNote(String text, String img) {
		// Both values are URL-encoded into a form body. An empty img gives "urls=". HttpUtil.post
		// runs on a new thread, and the outcome returns through the handler: status 1 sends 2, and
		// any other status or any exception, including an unparsable result, sends 0.
		final String url = Contants.actionUrl + "user/dynamic/add?";
		final String requestParams = "device=1&content=" + formValue(text)
				+ "&urls=" + formValue(img);

		new Thread() {
			@Override
			public void run() {
				String requestResult = HttpUtil.post(url, requestParams);
				JSONObject json;
				try {
					json = new JSONObject(requestResult);
					int status = json.getInt("status");
					switch (status) {
					case 1:
						handler.sendEmptyMessage(2);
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
	 * UTF-8 is always available in Java, so the checked exception is rethrown unchecked. "a b&c"
	 * encodes to "a+b%26c".
	 */
	private static String formValue(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Created during activity construction on the main thread, so messages from the upload
	 * callback and publishNote's thread are handled on the UI thread. Codes: 0 shows a failure
	 * toast, 1 publishes noteText with the uploaded URL, 2 clears the text and finishes, and 3
	 * replaces the text with the string in msg.obj. This handler is also passed to
	 * TranslationPopup2.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Toast.makeText(AddNoteActivity.this, R.string.infofailure,
						Toast.LENGTH_LONG).show();
				break;
			case 1:
				String img = (String) msg.obj;
				publishNote(noteText, img);
				break;
			case 2:
				noteText = "";
				Toast.makeText(AddNoteActivity.this, R.string.infosuccess,
						Toast.LENGTH_LONG).show();
				finish();
				break;
			case 3:
				String result = (String) msg.obj;
				noteMsg.setText(result);
				break;
			}
		}
	};

	@Override
	protected void onStart() {
		// The redirect check runs before super.onStart.
		if (Contants.genderMaleValue == null) {
			Intent intent = new Intent(AddNoteActivity.this,
					SplashActivity.class);
			startActivity(intent);
			finish();
		}
		super.onStart();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
