package com.telnorix.perdateenhance.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.brilazo.common.image.ImageTools;
import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;
import com.telnorix.perdateenhance.http.HttpClient;
import com.telnorix.perdateenhance.http.JsonResponseHandler;
import com.telnorix.perdateenhance.http.RequestParams;
import com.telnorix.perdateenhance.util.ImageUtil;
import com.telnorix.perdateenhance.util.StreamUtils;

import java.io.File;

import org.json.JSONObject;

/**
 * Picks a photo from the album ("type" 1) or the camera ("type" 2; ChatActivity passes only
 * "mIndex", where "-2" means the camera), shrinks it for upload and uploads it to the upload
 * server. Result code 100 carries the picture's url as "temporarySendImage" and a small copy of
 * the bitmap as "data" (AblumActivity adds that to the open album). Cancelling or a failed upload
 * returns no data.
 */
public class PreviewActivity extends BaseActivity {
	/** Where the camera writes the photo; null for the album. */
	private Uri cameraUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A screen recreated while the picker is open only waits for the picker's result.
		if (savedInstanceState != null) {
			cameraUri = savedInstanceState.getParcelable("cameraUri");
			return;
		}
		Intent intent;
		int type = getIntent().getIntExtra("type", "-2".equals(getIntent().getStringExtra("mIndex")) ? 2 : 1);
		if (type == 2) {
			cameraUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
			intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
		} else {
			intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		}
		startActivityForResult(intent, type);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("cameraUri", cameraUri);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK) {
			if (cameraUri != null) {
				getContentResolver().delete(cameraUri, null, null);
			}
			finish();
			return;
		}
		// The picked image is copied next to the app's images, then downsampled and turned by
		// its EXIF angle into the file that is uploaded.
		String name = ImageUtil.getImageDir() + System.currentTimeMillis();
		File photo = new File(name + ".jpg");
		try {
			ImageUtil.writeBytesToFile(name + "_src.jpg", StreamUtils.readStreamBytes(
					getContentResolver().openInputStream(cameraUri != null ? cameraUri : data.getData())));
			ImageTools.saveBefore(name + "_src.jpg", photo.getPath());
			upload(photo);
		} catch (Exception e) {
			e.printStackTrace();
			showToast(R.string.photoerror);
			finish();
		}
	}

	/**
	 * Same request as IconUploader: the file goes to Contants.uploadServerUrl as "filedata" and a
	 * status 1 reply gives its "url".
	 */
	private void upload(File photo) throws Exception {
		// At most 480 px on the long side, so the bitmap fits into the result intent.
		Bitmap bitmap = ImageUtil.decodeSampled(photo.getPath());
		float scale = Math.min(1f, 480f / Math.max(bitmap.getWidth(), bitmap.getHeight()));
		final Bitmap thumb = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
				Math.round(bitmap.getHeight() * scale), true);
		RequestParams params = new RequestParams();
		params.put("Filename", photo.getName());
		params.put("filedata", photo);
		params.put("device", "1");
		showProgress(R.string.loading);
		new HttpClient().post(Contants.uploadServerUrl, params, new JsonResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				dismissProgress();
				if (response.optInt("status") == 1) {
					Intent result = new Intent();
					result.putExtra("temporarySendImage", response.optString("url"));
					result.putExtra("data", thumb);
					setResult(100, result);
				} else {
					showToast(R.string.photoerror);
				}
				finish();
			}

			@Override
			public void onFailure(Throwable error, JSONObject errorResponse) {
				dismissProgress();
				showToast(R.string.photoerror);
				finish();
			}
		});
	}
}
