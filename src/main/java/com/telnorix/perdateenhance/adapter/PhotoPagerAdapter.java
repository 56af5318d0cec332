/*
 * Backs a full-screen photo ViewPager in which each page is a zoomable image created on demand
 * from a copied URL list. A long press opens an action sheet. Choosing save downloads the same URL
 * on a new thread, decodes it, writes it as a JPEG into a download folder on external storage and
 * asks the media scanner to index it. Results go to the handler created with the adapter, which
 * shows a success or failure toast on that handler's thread.
 */
package com.telnorix.perdateenhance.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;
import com.telnorix.perdateenhance.util.ImageLoaderHelper;
import com.telnorix.perdateenhance.widget.ActionSheetWidget;
import com.telnorix.perdateenhance.zoom.ZoomImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * 相册 viewPager适配器
 */
public class PhotoPagerAdapter extends PagerAdapter {
    private Context context;

    private List<String> imageUrls;

    /**
     * Computed once when the class loads; saveBitmap appends the file name directly to this string
     * and adds no separator.
     */
    private static final String savePath = Environment.getExternalStorageDirectory().toString() + Contants.downloadDirName;
    /**
     * Message codes for the toast handler; they only need to differ from each other.
     */
    private int successWhat = 1;
    private int failureWhat = 2;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the adapter, so
     * that thread needs a looper, usually the main thread, for the toasts to appear.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(android.os.Message msg) {
            if (msg.what == successWhat) {
                Toast.makeText(context, R.string.infosuccess, Toast.LENGTH_SHORT).show();
            } else if (msg.what == failureWhat) {
                Toast.makeText(context, R.string.infofailure, Toast.LENGTH_SHORT).show();
            }
            super.handleMessage(msg);
        }

    };

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = createImageView(container, position);
        return view;
    }

    public PhotoPagerAdapter(Context context, List<String> imageUrls) {
        this.context = context;
        // The list is copied, so later changes by the caller only take effect through setUrls.
        this.imageUrls = new ArrayList<String>();
        this.imageUrls.addAll(imageUrls);
    }

    @Override
    public int getCount() {
        return imageUrls.size();
    }

    /**
     * 设置图片uri集合，并通知视图进行更新
     */
    public void setUrls(List<String> imageUrls) {
        this.imageUrls.clear();
        this.imageUrls.addAll(imageUrls);
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        // Makes notifyDataSetChanged in setUrls rebuild every page, so each page picks up its new
        // URL.
        return POSITION_NONE;
    }

    public View createImageView(ViewGroup container, final int position) {

        // The view uses the container's context, while image loading and the action sheet use the
        // adapter's context.
        ZoomImageView imageView = new ZoomImageView(container.getContext());
        // 加载图片
        Contants.imageLoader
                .defaultImage(R.drawable.bigpicdefault)
                .loadImage(
                        imageUrls.get(position) == null || imageUrls.get(position).trim().equals("") ? ImageLoaderHelper
                                .getResourceUri(context, R.drawable.bigpicdefault) : imageUrls.get(position),
                        imageView, ImageView.ScaleType.FIT_CENTER, ImageView.ScaleType.FIT_CENTER);

        // -1 is MATCH_PARENT for both width and height, so the image fills the page.
        container.addView(imageView, -1, -1);
        imageView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // Contants.photoSheetOpen stays 1 while the sheet is open. Either button resets
                // it to 0.
                Contants.photoSheetOpen = 1;
                ActionSheetWidget.ActionSheetBuilder builder = new ActionSheetWidget.ActionSheetBuilder(context);
                builder.setNegativeButton(R.string.alert_dialog_cancel, new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Contants.photoSheetOpen = 0;
                        dialog.dismiss();
                    }

                });
                builder.setPositiveButton(R.string.save, new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Contants.photoSheetOpen = 0;
                        dialog.dismiss();
                        // Download and disk writes run on a new thread; the captured position
                        // selects the URL, so the long-pressed page is the one saved.
                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    String imgUrl = imageUrls.get(position);
                                    // The file name is the text after the last slash, e.g.
                                    // a/b/c.jpg gives c.jpg; with no slash, lastIndexOf gives -1
                                    // and the whole string is kept.
                                    String name = imgUrl.substring(imgUrl.lastIndexOf("/") + 1, imgUrl.length());
                                    // 打开一个连接

                                    InputStream in = openStream(imageUrls.get(position));
                                    Bitmap bitmap;
                                    // The finally block closes the stream whether or not decoding
                                    // throws.
                                    try {
                                        bitmap = BitmapFactory.decodeStream(in);
                                    } finally {
                                        if (in != null) {
                                            in.close();
                                        }
                                    }
                                    // A null bitmap, from a non-200 response or undecodable data,
                                    // makes saveBitmap throw IOException, which leads to the
                                    // failure path below.
                                    saveBitmap(bitmap, name);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    // Both catch blocks send failureWhat, so an error in the
                                    // download, decode or write shows the failure toast.
                                    Message msg = new Message();
                                    msg.what = failureWhat;
                                    handler.sendMessage(msg);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Message msg = new Message();
                                    msg.what = failureWhat;
                                    handler.sendMessage(msg);
                                }
                            }
                        }.start();

                    }

                });
                builder.create().show();
                return true;
            }

        });
        return imageView;
    }

    /**
     * Sends a GET request with a 5000 ms connect timeout; only HTTP 200 returns the body stream,
     * and any other status returns null.
     */
    public InputStream openStream(String url) throws Exception {
        URL map_url = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) map_url.openConnection();
        conn.setConnectTimeout(5000);
        conn.setRequestMethod("GET");
        int code = conn.getResponseCode();
        if (code == 200) {
            return conn.getInputStream();
        }
        return null;
    }

    public void saveBitmap(Bitmap map, String name) throws IOException {
        File dir = new File(savePath);
        // mkdir creates only the last directory level; if the parent is missing, opening the
        // output file below throws.
        if (!dir.exists()) {
            dir.mkdir();
        }
        // The directory is prepared before this check, so it can be created even when nothing gets
        // saved.
        if (map == null) {
            throw new IOException("Image could not be decoded");
        }
        String avater = savePath + name;
        File file = new File(avater);
        FileOutputStream output = new FileOutputStream(file);
        try {
            // Always writes JPEG at quality 100, whatever extension the name carries.
            map.compress(Bitmap.CompressFormat.JPEG, 100, output);
            output.flush();
        } finally {
            output.close();
        }
        // Asks the media scanner to index the new file so it appears in galleries; success is
        // reported only after the stream is closed.
        MediaScannerConnection.scanFile(context, new String[] { file.toString() }, null, null);
        Message msg = new Message();
        msg.what = successWhat;
        handler.sendMessage(msg);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object arg2) {
        container.removeView((View) arg2);
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        return arg0 == arg1;
    }

}
