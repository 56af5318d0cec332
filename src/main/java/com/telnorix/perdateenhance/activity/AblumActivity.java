/*
 * Shows a user's photo albums as a grid, opens one album into a photo grid, and lets the owner add
 * photos, add albums and delete albums. Album data is parsed from the JSON string passed in the
 * launch intent. When no id extra is given, the viewer's own photos are fetched with a Volley POST
 * instead. Parse and network results reach the main-thread handler as message codes: 200 means
 * albums are ready, 400 means photos are ready, 1001 means an upload is done, and 100 and 101
 * report the delete outcome; the handler then rebuilds the grids or resets selection state.
 * Selection mode, entered by long-pressing the album grid when page is 0, collects album ids in
 * selectedIds and selectedPositions, and the delete button sends them from a background thread.
 */
package com.telnorix.perdateenhance.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;
import com.telnorix.perdateenhance.adapter.AlbumAdapter;
import com.telnorix.perdateenhance.adapter.AlbumGridAdapter;
import com.telnorix.perdateenhance.http.HttpClient;
import com.telnorix.perdateenhance.http.JsonResponseHandler;
import com.telnorix.perdateenhance.http.RequestParams;
import com.telnorix.perdateenhance.model.Label;
import com.telnorix.perdateenhance.model.SectionGroup;
import com.telnorix.perdateenhance.util.AppUtils;
import com.telnorix.perdateenhance.util.BitmapCache;
import com.telnorix.perdateenhance.util.HttpUtil;
import com.telnorix.perdateenhance.util.ImageUtil;
import com.telnorix.perdateenhance.widget.ActionSheetWidget;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Two grids share one screen area: albumGrid lists SectionGroup albums and photoGrid shows one
 * album's Labels. Their visibility decides which one the back button and onBackPressed step out
 * of.
 */
public class AblumActivity extends BaseActivity {
    /**
     * Photos of the album currently open in photoGrid; PhotoItemClickListener builds the viewer's
     * URL list from it, so it has to be set before a photo tap arrives.
     */
    public List<Label> photos;
    private GridView photoGrid;
    private GridView albumGrid;
    public AlbumAdapter adapter;

    /**
     * Scratch file the camera bitmap is written to before upload; each upload overwrites it.
     */
    private File tempImage;
    /**
     * Grid positions picked in selection mode, kept in step with selectedIds so a second tap on
     * the same position can find and undo the pick.
     */
    private List<Integer> selectedPositions = new ArrayList<Integer>();
    private Button addButton;
    private Button backButton;
    private Button deleteButton;
    private TextView cancelText;
    private TextView titleText;
    /**
     * True while the album grid is in multi-select delete mode; it is only switched on when page
     * is 0.
     */
    private boolean selectionMode = false;
    private boolean suppressItemClick = false;

    /**
     * Holds two different things: in selection mode a comma-led id list such as ",7,9", and after
     * an album is opened that album's subtitle, which showPhotos uses to pick the title.
     */
    String selectedIds;
    /**
     * Subtitle of the opened album; sent as "index" with uploads and as "mIndex" to
     * PreviewActivity.
     */
    private String albumIndex;
    /**
     * loadAlbums puts the two built-in groups with subtitles "1" and "2" first, then one group per
     * server album; new albums from onActivityResult are appended at the end.
     */
    private List<SectionGroup> albums = new ArrayList<SectionGroup>();
    public String albumId;
    /**
     * Read from the "page" extra (default 1) and forced to 0 on the friend-photos path; 0 enables
     * selection mode and makes photo taps pass position minus one to the image viewer.
     */
    public int page;
    private Activity activity = this;
    /**
     * True when launched without an "id" extra; then only photoGrid is ever shown, so back
     * finishes the activity directly.
     */
    private boolean isNewAlbum = false;
    /**
     * Created with no Looper argument while the activity is constructed on the main thread, so
     * messages sent from the delete thread are handled on the UI thread.
     */
    public Handler handler = new Handler() {
        @Override

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100:
                    Toast.makeText(AblumActivity.this,
                            R.string.infosuccess, Toast.LENGTH_SHORT).show();
                    // selectedIds arrives here without its leading comma, because the delete
                    // button strips it; "7,9" splits into "7" and "9", and an album whose subtitle
                    // matches one of them is removed from albums.
                    String[] array = selectedIds.split(",");
                    for (int i = 0; i < array.length; i++) {
                        for (int j = 0; j < albums.size(); j++) {
                            if (albums.get(j).getSubtitle().equals(array[i])) {
                                albums.remove(j);
                            }
                        }
                    }
                    // Leaves selection mode and restores the normal toolbar; -10 is the same reset
                    // value passed to setSelectedIndex on the cancel, long-press and back paths.
                    selectedIds = "";
                    selectedPositions.clear();
                    selectionMode = false;
                    addButton.setVisibility(View.VISIBLE);
                    backButton.setVisibility(View.VISIBLE);
                    cancelText.setVisibility(View.INVISIBLE);
                    deleteButton.setVisibility(View.INVISIBLE);
                    adapter.setShowDelete(selectionMode);
                    adapter.setSelectedIndex(-10);
//已删除
                    break;
                // Delete failed or its reply could not be parsed: selection is reset the same way,
                // but albums is left unchanged.
                case 101:
                    BaseActivity.showToast(R.string.infofailure);

                    selectedIds = "";
                    selectedPositions.clear();
                    selectionMode = false;
                    addButton.setVisibility(View.VISIBLE);
                    backButton.setVisibility(View.VISIBLE);
                    cancelText.setVisibility(View.INVISIBLE);
                    deleteButton.setVisibility(View.INVISIBLE);
                    adapter.setShowDelete(selectionMode);
                    adapter.setSelectedIndex(-10);
                    break;
                // Sent by loadAlbums after albums has been rebuilt.
                case 200:
                    initAlbumGrid();
                    break;
                // Sent by the friend-photos callback once currentPhotos is filled; that list
                // becomes photos so photo taps resolve against it.
                case 400:
                    photos = currentPhotos;
                    showPhotos(currentPhotos, selectedIds);
                    break;
                // Sent after a successful upload: sets Contants.profileChanged, re-parses jsonData
                // into albums and switches back to the album grid.
                case 1001:
                    Contants.profileChanged = 1;
                    showProgress(R.string.loading);
                    loadAlbums(albumId, jsonData);
                    addButton.setVisibility(View.VISIBLE);
                    photoGrid.setVisibility(View.GONE);
                    albumGrid.setVisibility(View.VISIBLE);

                    break;
            }
        }
    };
    String albumName;
    /**
     * Scratch list filled by the parsers; loadAlbums assigns a new list for each group, so after
     * it runs this holds the last group built.
     */
    private List<Label> currentPhotos;
    /**
     * JSON text from the "JSONDATA" extra; loadAlbums parses albums from it rather than from the
     * network.
     */
    public String jsonData;

    /**
     * Stops the Volley queue and, when albumId equals Contants.genderMaleValue, sets result code
     * 103 once more before closing.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) {
            requestQueue.cancelAll(this);
            requestQueue.stop();
        }
        if (albumId != null && albumId.equals(Contants.genderMaleValue)) {
            setResult(103, new Intent());
        }
    }

    /**
     * Setup runs only when Contants.genderMaleValue is non-null; otherwise onStart redirects to
     * SplashActivity. The grids are looked up after loading starts, which works because both
     * loading paths report back through a handler message or a Volley callback that runs after
     * onCreate returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ablum);
        if (Contants.genderMaleValue != null) {
            // Drops cached bitmaps from any earlier album screen before new thumbnails load.
            BitmapCache.getInstance().clear();
            Intent intent = getIntent();
            albumId = intent.getStringExtra("id");
            page = intent.getIntExtra("page", 1);
            jsonData = intent.getStringExtra("JSONDATA");
            requestQueue = Volley.newRequestQueue(this);
            tempImage = new File(ImageUtil.getImageDir().concat("IMGXEXSEM.jpg"));

            TextView titleLabel = (TextView) findViewById(R.id.tv_back_title);
            titleLabel.setText(R.string.album);
            addButton = (Button) findViewById(R.id.add_ablum);
            backButton = (Button) findViewById(R.id.bt_back_mean);
            deleteButton = (Button) findViewById(R.id.delete_ablum);
            cancelText = (TextView) findViewById(R.id.bt_cancle_mean);
            titleText = (TextView) findViewById(R.id.tv_back_title);

            // Contants.genderMaleValue can be non-null but empty here; it is then filled from
            // AppUtils.getUserId so the ownership comparisons below have a value to match.
            if (TextUtils.isEmpty(Contants.genderMaleValue)) {
                Contants.genderMaleValue = AppUtils.getUserId(this);
            }
            // The add button is shown only when albumId matches Contants.genderMaleValue; with no
            // id extra its visibility stays as the layout sets it.
            if (!TextUtils.isEmpty(albumId)) {
                if (albumId.equals(Contants.genderMaleValue)) {
                    addButton.setVisibility(View.VISIBLE);
                    addButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // AddAblumActivity is not opened while Contants.currentPageIndex
                            // equals Contants.loadStateFailed; a result code of 200 coming back is
                            // handled in onActivityResult by appending the new album.
                            if (Contants.currentPageIndex != Contants.loadStateFailed) {

                                Intent addAblumIntent = new Intent(AblumActivity.this,
                                        AddAblumActivity.class);
                                startActivityForResult(addAblumIntent, 200);
                            }

                        }
                    });
                } else {
                    addButton.setVisibility(View.INVISIBLE);
                }
            }
            findViewById(R.id.bt_back_mean).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In the friend-photos path there is no album grid behind photoGrid, so back
                    // closes the screen.
                    if (isNewAlbum) {
                        finish();
                        return;
                    }
                    // From an open album, back returns to the album grid and restores the title
                    // and the owner-only add button; from the album grid it finishes.
                    if (photoGrid.getVisibility() == View.VISIBLE) {
                        TextView titleTextView = (TextView) findViewById(R.id.tv_back_title);
                        titleTextView.setText(R.string.album);

                        photoGrid.setVisibility(View.GONE);
                        albumGrid.setVisibility(View.VISIBLE);
                        if (addButton != null) {
                            if (albumId.equals(Contants.genderMaleValue)) {
                                addButton.setVisibility(View.VISIBLE);
                            } else {
                                addButton.setVisibility(View.INVISIBLE);
                            }
                        }
                    } else {
                        finish();
                    }
                }
            });

            // With an id extra, albums come from jsonData; without one, albumId becomes the
            // viewer's id, page becomes 0 and the viewer's photos are fetched.
            if (albumId != null) {
                showProgress(R.string.loading);
                loadAlbums(albumId, jsonData);
                isNewAlbum = false;
            } else {
                albumId = AppUtils.getUserId(this);
                page = 0;
                isNewAlbum = true;
                loadFriendPhotos();
            }
            if (Contants.genderMaleValue.equals(albumId)) {
                setResult(103, new Intent());
            }
            albumGrid = ((GridView) findViewById(R.id.lv_ablum));
            photoGrid = ((GridView) findViewById(R.id.gd_ablum_photoes));
            photoGrid.setOnItemClickListener(new PhotoItemClickListener());
        }
    }

    /**
     * Handles photo-grid taps: for the viewer's own album, position 0 is the leading placeholder
     * Label and opens the photo-source sheet, and any other tap opens ViewImageActivity over the
     * whole list.
     */
    class PhotoItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {

            if (position == 0
                    && AppUtils.getUserId(AblumActivity.this).equals(albumId)) {

                // The sheet is not shown while Contants.currentPageIndex equals
                // Contants.loadStateFailed.
                if (Contants.currentPageIndex != Contants.loadStateFailed) {
                    showPhotoSourceDialog();
                }

            } else {
                List<String> imageUrls = new ArrayList<String>();
                for (int i = 0; i < photos.size(); i++) {
                    // Removes suffixes of "_P" followed by digits, so "abc_P180.jpg" becomes
                    // "abc.jpg".
                    imageUrls.add(photos.get(i).getLanguage().replaceAll("_P\\d+", ""));
                }
                Contants.galleryPhotos = photos;
                // With page 0 the tapped position is reduced by one to get the start index, e.g.
                // position 3 becomes index 2; otherwise it is passed unchanged.
                if (page == 0) {
                    showImages(imageUrls, position - 1);
                } else {
                    showImages(imageUrls, position);
                }
            }
        }
    }

    /**
     * A null Contants.genderMaleValue means onCreate skipped its setup, so the screen hands over
     * to SplashActivity and closes.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (Contants.genderMaleValue == null) {
            Intent intent = new Intent(this, SplashActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Refreshes the photo grid and hands albums to the album adapter again, so albums appended in
     * onActivityResult appear.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (photoGrid.getAdapter() != null) {
            ((BaseAdapter) photoGrid.getAdapter()).notifyDataSetChanged();
        }
        if (adapter != null) {
            adapter.setAlbums(albums);
        }
        MobclickAgent.onResume(this);
    }

    /**
     * Back steps out in this order: open album to album grid, then selection mode (page 0 only)
     * back to normal, then the default back behaviour.
     */
    @Override
    public void onBackPressed() {
        if (photoGrid.getVisibility() == View.VISIBLE) {
            TextView titleTextView = (TextView) findViewById(R.id.tv_back_title);
            titleTextView.setText(R.string.album);

            photoGrid.setVisibility(View.GONE);
            albumGrid.setVisibility(View.VISIBLE);
            if (addButton != null) {
                if (albumId.equals(Contants.genderMaleValue)) {
                    addButton.setVisibility(View.VISIBLE);
                } else {
                    addButton.setVisibility(View.INVISIBLE);
                }
            }
        } else if (selectionMode && page == 0) {
            selectedIds = "";
            selectedPositions.clear();
            selectionMode = false;
            addButton.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.VISIBLE);
            cancelText.setVisibility(View.INVISIBLE);
            deleteButton.setVisibility(View.INVISIBLE);
            adapter.setShowDelete(selectionMode);
            adapter.setSelectedIndex(-10);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Starts ViewImageActivity with the URL list, the start index as "page" and this screen's page
     * value as "note"; the cast requires imageUrls to be an ArrayList, which
     * PhotoItemClickListener supplies.
     */
    void showImages(List<String> imageUrls, int imageIndex) {
        Intent i = new Intent(this, ViewImageActivity.class);
        i.putStringArrayListExtra("images", (ArrayList<String>) imageUrls);
        i.putExtra("page", imageIndex);
        i.putExtra("note", page);

        startActivity(i);
    }

    /**
     * Fills photoGrid with a new AlbumGridAdapter and picks the title from key: "1" and "2" are
     * the built-in albums from loadAlbums, and any other key uses albumName. The add button is
     * hidden because adding inside an open album goes through position 0 of the photo grid.
     */
    private void showPhotos(List<Label> imageList, String key) {
        photoGrid.setAdapter(new AlbumGridAdapter(this, imageList,
                (GridView) photoGrid));

        if ("1".equals(key)) {
            titleText.setText(R.string.defaultalbum);
        } else if ("2".equals(key)) {
            titleText.setText(R.string.icon);
        } else {
            titleText.setText(albumName);

        }
        albumGrid.setVisibility(View.GONE);
        if (addButton != null) {
            addButton.setVisibility(View.INVISIBLE);
        }
        photoGrid.setVisibility(View.VISIBLE);
    }

    /**
     * Action sheet offering gallery or camera; both start PreviewActivity with request code 300
     * and the open album's index, differing only in "type".
     */
    void showPhotoSourceDialog() {
        ActionSheetWidget.ActionSheetBuilder sheeBuilder = new ActionSheetWidget.ActionSheetBuilder(
                AblumActivity.this);
        sheeBuilder.setCancelButton(R.string.alert_dialog_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        sheeBuilder.setFirstButton(R.string.registAlbum,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        Intent mIntent = new Intent(AblumActivity.this,
                                PreviewActivity.class);
                        mIntent.putExtra("mIndex", albumIndex);
                        mIntent.putExtra("type", 1);// 1相册 2 相机

                        startActivityForResult(mIntent, 300);
                    }
                });
        sheeBuilder.setSecondButton(R.string.registcamera,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent mIntent = new Intent(AblumActivity.this,
                                PreviewActivity.class);
                        mIntent.putExtra("mIndex", albumIndex);
                        mIntent.putExtra("type", 2);// 1相册 2 相机

                        startActivityForResult(mIntent, 300);
                    }
                });
        ActionSheetWidget photoSourceDialog = sheeBuilder.create();
        photoSourceDialog.show();
    }

    /**
     * Rebuilds albums from data, expected as status plus data holding a photo array (id, url,
     * albumId) and an album array (id, name). Status 1 builds the two built-in groups, then one
     * group per album entry; any other status leaves albums empty and shows the load-error toast,
     * as a JSON error also does.
     */
    void loadAlbums(String userId, String data) {
        albums.clear();
        try {
            JSONObject json = new JSONObject(data);
            int status = json.getInt("status");
            switch (status) {
                case 1:
                    albums.clear();
                    JSONObject object1 = json.getJSONObject("data");
                    JSONArray imagesArray = object1.getJSONArray("photo");
                    JSONArray albumsArray = object1.getJSONArray("album");
                    // Built-in groups: i = 0 gives subtitle "1" named default, and i = 1 gives
                    // subtitle "2" named icon.
                    for (int i = 0; i < 2; i++) {
                        String title = "" + (i + 1);
                        String name = "";
                        if (i == 0) {
                            name = "default";
                        } else if (i == 1) {
                            name = "icon";
                        }
                        // When the viewer owns the album, a placeholder Label with no URL goes
                        // first; that is what makes position 0 of the photo grid the add-photo
                        // entry.
                        currentPhotos = new ArrayList<Label>();
                        if (AppUtils.getUserId(this).equals(albumId)) {
                            currentPhotos.add(new Label("20141314", "", "",
                                    title));
                        }
                        // Every photo is checked for every group; a photo lands in the group whose
                        // subtitle equals its albumId, so albumId "2" goes to icon. Its URL is
                        // first passed through ImageUtil.getPagedFileName with 180.
                        for (int j = 0; j < imagesArray.length(); j++) {

                            JSONObject photo = imagesArray.getJSONObject(j);
                            String id = photo.getString("id");
                            String description = "";
                            String url = photo.getString("url");

                            String urlInMeduim = ImageUtil.getPagedFileName(
                                    url, 180);
                            if (photo.getString("albumId").equals(title)) {
                                currentPhotos.add(new Label(id, description,
                                        urlInMeduim, title));
                            }
                        }

                        albums.add(new SectionGroup(name, title, currentPhotos));
                    }
                    // Server albums: name becomes the group title and id becomes its subtitle,
                    // matched against photo albumId the same way, so an album with id "7" collects
                    // the photos whose albumId is "7".
                    for (int i = 0; i < albumsArray.length(); i++) {
                        JSONObject object = albumsArray.getJSONObject(i);
                        String title = object.getString("name");
                        String subTitle = object.getString("id");

                        currentPhotos = new ArrayList<Label>();
                        if (AppUtils.getUserId(this).equals(albumId)) {
                            currentPhotos.add(new Label("20141314", "", "",
                                    subTitle));
                        }
                        for (int j = 0; j < imagesArray.length(); j++) {

                            JSONObject photo = imagesArray.getJSONObject(j);
                            String id = photo.getString("id");
                            String description = "";
                            String url = photo.getString("url");

                            String urlInMeduim = ImageUtil.getPagedFileName(
                                    url, 180);
                            if (photo.getString("albumId").equals(subTitle)) {
                                currentPhotos.add(new Label(id, description,
                                        urlInMeduim, subTitle));
                            }
                        }

                        albums.add(new SectionGroup(title, subTitle,
                                currentPhotos));

                    }
                    dismissProgress();

                    // Grid setup is posted rather than called, so it runs after the current call
                    // returns; in onCreate that is after albumGrid has been looked up.
                    Message msg = new Message();
                    msg.what = 200;
                    handler.sendMessage(msg);
                    break;
                default:
                    dismissProgress();
                    showToast(Contants.appContext.getResources().getString(
                            R.string.loadalumerror));
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            String message = Contants.appContext.getResources().getString(
                    R.string.loadalumerror);
            dismissProgress();
            showToast(message);

        }

    }

    /**
     * Both switches run for every result, one on the result code and one on the request code, so a
     * single reply can hit a case in each.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode) {
            // Result 100 carries a bitmap in the "data" extra, which is uploaded to the open
            // album.
            case 100:
                handleCameraResult(data);

                break;
            // Result 200 carries the id, name and userId of a new album; it is appended with a
            // placeholder Label only when userId equals Contants.genderMaleValue.
            case 200:

                if (albumId != null) {
                    showProgress(R.string.loading);
                    dismissProgress();
                    Bundle bundle1 = data.getExtras();
                    String title = bundle1.getString("id");
                    String name = bundle1.getString("name");
                    String userId = bundle1.getString("userId");
                    if (Contants.genderMaleValue.equals(userId)) {


                        List<Label> currentPhotos = new ArrayList<Label>();
                        Label label = new Label("20141314", "", "", title);
                        currentPhotos.add(label);

                        albums.add(new SectionGroup(name, title, currentPhotos));
                        adapter.setAlbums(albums);
                    }
                }

                break;
        }
        switch (requestCode) {
            // Returning from PreviewActivity shows the open album again from Contants.photoList,
            // the list stored when that album was opened.
            case 300:
                showPhotos(Contants.photoList, albumIndex);

                break;
        }

    }

    /**
     * Friend-photos path: POSTs to actionUrl + "friend_photos" with id and index=1 in the query
     * string and no body. On status 1, a placeholder Label goes first, then each entry becomes a
     * Label with albumId "1", and message 400 shows them; other statuses and network errors show
     * the load-error toast.
     */
    private void loadFriendPhotos() {
        String url = Contants.actionUrl + "friend_photos";

        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }

        String id = AppUtils.getUserId(this);

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                url + "?id=" + id + "&index=1",
                (JSONObject) null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject object) {
                try {
                    int status = object.getInt("status");
                    switch (status) {
                        case 1:
                            String descriptionAlbum = object.getString("name");
                            JSONArray array = object.getJSONArray("data");
                            currentPhotos = new ArrayList<Label>();
                            Label label = new Label("20141314", "", "", albumIndex);
                            currentPhotos.add(label);

                            for (int i = 0; i < array.length(); i++) {
                                JSONObject photo = array.getJSONObject(i);
                                String id = photo.getString("id");
                                String description = photo
                                        .getString("description");
                                String url = photo.getString("url");
                                label = new Label(id, description, url, "1");
                                currentPhotos.add(label);
                            }
                            dismissProgress();
                            Message msg = new Message();
                            msg.what = 400;
                            handler.sendMessage(msg);
                            break;
                        default:
                            dismissProgress();
                            Toast.makeText(AblumActivity.this,
                                    Contants.appContext.getResources().getString(R.string.loadalumerror),
                                    Toast.LENGTH_SHORT).show();
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    dismissProgress();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                String message = Contants.appContext.getResources()
                        .getString(R.string.loadalumerror);
                dismissProgress();
                Toast.makeText(AblumActivity.this, message, Toast.LENGTH_SHORT)
                        .show();
            }

        });

        // The progress dialog is shown after queuing; Volley delivers the response on the main
        // thread later, so the dismissProgress calls in the callbacks run after it.
        requestQueue.add(request);
        requestQueue.start();
        showProgress(R.string.loading);

    }

    /**
     * Created in onCreate, or lazily by loadFriendPhotos, and stopped in onDestroy.
     */
    public RequestQueue requestQueue;

    /**
     * Expects the bitmap under the "data" extra; with no extras nothing is uploaded.
     */
    private void handleCameraResult(Intent data) {
        Bundle extras = data.getExtras();
        if (extras != null) {
            Bitmap bitmap = (Bitmap) extras.getParcelable("data");
            uploadPhoto(bitmap);
        }
    }

    /**
     * Posts to Contants.uploadServerUrl with id set to Contants.genderMaleValue and the open
     * album's index. The bitmap is first written as PNG to tempImage and attached as "icon"; if
     * the bitmap is null or the file cannot be opened, the request goes out without it.
     */
    private void uploadPhoto(final Bitmap bitmap) {
        RequestParams params = new RequestParams();
        params.put("id", Contants.genderMaleValue);
        params.put("index", "" + albumIndex);

        if (bitmap != null) {
            if (tempImage == null) {
                tempImage = new File(ImageUtil.getImageDir().concat("IMGXEXSEM.jpg"));
            }
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(tempImage);

                bitmap.compress(Bitmap.CompressFormat.PNG, 70, out);
                out.flush();
                out.close();

                if (tempImage != null) {
                    params.put("icon", tempImage);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // The upload address is built on Contants.uploadServerUrl, not on actionUrl.
        String url = Contants.uploadServerUrl + "user/photo/add";
        showProgress(R.string.loading);
        HttpClient httpClient = new HttpClient();
        httpClient.post(url, params, new JsonResponseHandler() {
            @Override
            public void onSuccess(JSONObject data) {
                super.onSuccess(data);
                try {
                    int status = data.getInt("status");
                    switch (status) {
                        case 1:
                            dismissProgress();
                            Toast.makeText(
                                    activity,
                                    activity.getResources().getString(
                                            R.string.infosuccess),
                                    Toast.LENGTH_SHORT).show();
                            // The reply's data array holds strings; for each one, the uploaded
                            // bitmap is also written into the image dir under the MD5 of that
                            // string, giving a local copy under that name.
                            JSONArray array = data.getJSONArray("data");

                            for (int i = 0; i < array.length(); i++) {
                                String result = array.getString(i);

                                String mbItem = ImageUtil
                                        .getImageDir()
                                        .concat(
                                                ImageUtil
                                                        .md5(result));
                                byte[] compressed = ImageUtil
                                        .compressToBytes(bitmap);
                                if (mbItem != null && compressed != null) {
                                    try {
                                        ImageUtil.writeBytesToFile(
                                                mbItem, compressed);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }

                            }

                            // Message 1001 then rebuilds the album grid from jsonData.
                            handler.sendEmptyMessage(1001);
                            break;
                        default:
                            dismissProgress();

                            Toast.makeText(
                                    activity,
                                    activity.getResources().getString(
                                            R.string.adderror),
                                    Toast.LENGTH_SHORT).show();
                            break;
                    }
                } catch (JSONException e) {
                    dismissProgress();
                    Toast.makeText(
                            activity,
                            activity.getResources().getString(
                                    R.string.adderror), Toast.LENGTH_SHORT)
                            .show();

                    e.printStackTrace();
                }

            }

            // Transport failures show the same add-error toast as a status other than 1.
            @Override
            public void onFailure(Throwable throwable, JSONObject errorResponse) {
                dismissProgress();
                Toast.makeText(
                        activity,
                        activity.getResources().getString(R.string.adderror),
                        Toast.LENGTH_SHORT).show();
                super.onFailure(throwable, errorResponse);
            }
        });
    }

    /**
     * Builds the album grid adapter and wires four listeners: long click enters or leaves
     * selection mode, item click opens an album or toggles its selection, and the delete and
     * cancel buttons act on the selection. Each handler message 200 calls this again, replacing
     * the adapter and listeners.
     */
    private void initAlbumGrid() {
        if (albumId == null) {
            albumId = AppUtils.getUserId(this);
        }
        for (int i = 0; i < albums.size(); i++) {
            logInfo("ablum : " + albums.get(i).getTitle());
        }
        adapter = new AlbumAdapter(this, albums, albumId);
        adapter.notifyDataSetChanged();
        albumGrid.setAdapter(adapter);

        albumGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {


                // Selection mode exists only when page is 0; otherwise a long press changes
                // nothing and is not consumed.
                if (page == 0) {

                    // On entering selection mode the long click returns false, so the grid also
                    // delivers a normal item click when the press ends. This flag makes that one
                    // click be ignored in selection mode instead of toggling a selection.
                    suppressItemClick = true;

                    // A long press while already selecting leaves selection mode, clears the flag
                    // set just above, and drops all picks.
                    if (selectionMode) {
                        selectedIds = "";
                        selectedPositions.clear();
                        selectionMode = false;
                        suppressItemClick = false;
                        adapter.setSelectedIndex(-10);
                        addButton.setVisibility(View.VISIBLE);
                        backButton.setVisibility(View.VISIBLE);

                        cancelText.setVisibility(View.INVISIBLE);
                        deleteButton.setVisibility(View.INVISIBLE);
                    } else {

                        addButton.setVisibility(View.INVISIBLE);
                        backButton.setVisibility(View.INVISIBLE);
                        cancelText.setVisibility(View.VISIBLE);
                        deleteButton.setVisibility(View.VISIBLE);
                        selectionMode = true;
                    }
                    adapter.setShowDelete(selectionMode);

                }
                // Returns true only when leaving selection mode, which consumes the press so no
                // item click follows it.
                return page == 0 && !selectionMode;
            }
        });

        albumGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // positions 0 and 1 are the built-in albums and cannot be selected
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Normal mode opens the tapped album: its items become photos and
                // Contants.photoList, and its subtitle goes to albumIndex and selectedIds, which
                // showPhotos uses for the title.
                if (!selectionMode) {
                    BitmapCache.getInstance().clear();
                    photos = albums.get(position).getItems();
                    albumIndex = albums.get(position).getSubtitle();
                    albumName = albums.get(position).getTitle();
                    Contants.photoList = photos;
                    selectedIds = albums.get(position).getSubtitle();
                    showPhotos(photos, selectedIds);
                } else {
                    // The first click after the long press only clears suppressItemClick; later
                    // clicks toggle the selection.
                    if (!suppressItemClick && page == 0) {
                        if (position != 0 && position != 1) {
                            boolean canelSelect = false;

                            // The adapter is given the tapped position on both select and
                            // deselect.
                            adapter.setSelectedIndex(position);

                            // A position already in selectedPositions is deselected: with
                            // selectedIds ",7,9" and album 7 tapped, ",7,9," has ",7," replaced by
                            // ",", giving ",9,", and cutting the trailing comma leaves ",9".
                            if (selectedPositions.size() != 0) {
                                for (int p = 0; p < selectedPositions.size(); p++) {
                                    if (position == selectedPositions.get(p)) {
                                        canelSelect = true;
                                        selectedPositions.remove(p);

                                        String str = "," + albums.get(position).getSubtitle();
                                        if (selectedIds.split(",").length < 1) {
                                            selectedIds = "";
                                            selectedPositions.clear();
                                        } else {

                                            String rest = (selectedIds + ",").replace(str + ",", ",");
                                            selectedIds = rest.substring(0, rest.length() - 1);
                                        }
                                        return;
                                    }
                                }
                                // A new position is appended, so picking 7 and then 9 builds
                                // ",7,9".
                                if (!canelSelect) {
                                    selectedPositions.add(position);
                                    selectedIds += ","
                                            + albums.get(position).getSubtitle();

                                }

                            } else {
                                // The first pick overwrites selectedIds, discarding any album
                                // subtitle it held from opening an album.
                                selectedPositions.add(position);
                                selectedIds = ","
                                        + albums.get(position).getSubtitle();
                            }
                        }

                    } else {
                        suppressItemClick = false;
                    }
                }
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Delete does nothing while Contants.currentPageIndex equals
                // Contants.loadStateFailed or while nothing is selected.
                if (Contants.currentPageIndex != Contants.loadStateFailed) {
                    if (selectedPositions.size() > 0) {
                        showProgress(R.string.loading);
                        // Drops the leading comma, e.g. ",7,9" becomes "7,9", which is both the
                        // request value and the string message 100 splits.
                        selectedIds = selectedIds.substring(1, selectedIds.length());
                        final String data = "device=1&albumIds=" + selectedIds;
                        // The blocking HttpUtil.post runs off the main thread; the outcome returns
                        // as message 100 on status 1, or 101 on any other status or an unparseable
                        // reply.
                        new Thread() {
                            private String result;

                            @Override
                            public void run() {
                                result = HttpUtil.post(Contants.actionUrl + "user/album/remove?", data);
                                try {
                                    JSONObject jsonObj = new JSONObject(result);
                                    int status = jsonObj.getInt("status");
                                    switch (status) {
                                        case 1:
                                            dismissProgress();
                                            handler.sendEmptyMessage(100);
                                            break;
                                        default:
                                            dismissProgress();
                                            handler.sendEmptyMessage(101);
                                            break;
                                    }

                                } catch (JSONException e) {
                                    dismissProgress();
                                    handler.sendEmptyMessage(101);
                                    e.printStackTrace();
                                }
                            }
                        }.start();
                    }


                }
            }
        });

        // Cancel leaves selection mode without sending anything.
        cancelText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectedIds = "";
                selectedPositions.clear();
                selectionMode = false;
                addButton.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.VISIBLE);
                cancelText.setVisibility(View.INVISIBLE);
                deleteButton.setVisibility(View.INVISIBLE);
                adapter.setShowDelete(selectionMode);
                adapter.setSelectedIndex(-10);

            }
        });

    }

    /**
     * Pairs with the MobclickAgent.onResume call in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);

    }

}
