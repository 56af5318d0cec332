/*
 * Shows search results as rows, each with a name, an avatar and an online or offline marker. The
 * adapter copies the given results into its own list, which updateItems replaces in place before
 * notifying the list. Rows are recycled through a holder kept in each view's tag, and each bind
 * resets the name, image and both markers. The adapter also holds the ListView it feeds, so
 * imageCallback can find a row's image view by tag when a bitmap arrives.
 */
package com.telnorix.perdateenhance.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;
import android.widget.TextView;

import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;
import com.telnorix.perdateenhance.model.Contact2;
import com.telnorix.perdateenhance.util.ImageUtil;

import java.util.ArrayList;
import java.util.List;

public class SearchAdapter extends BaseAdapter {
    private Context context;
    private List<Contact2> items = new ArrayList<Contact2>();
    /**
     * Kept so imageCallback can search the list's current rows for an image view tagged with an
     * image path.
     */
    private ListView listView;

    public SearchAdapter(Context context, List<Contact2> items, ListView listView) {
        this.items.addAll(items);
        this.context =context;
        this.listView = listView;
    }
    public void updateItems(List<Contact2> items) {
        this.items.clear();
        this.items.addAll(items);
        this.notifyDataSetChanged();
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SearchViewHolder viewHolder = null;
        if (convertView != null) {
            viewHolder = (SearchViewHolder) convertView.getTag();
        } else {
            // New rows are inflated and their four child views looked up only here; recycled rows
            // reuse the holder from their tag.
            convertView = View.inflate(context, R.layout.search_adpter, null);
            viewHolder = new SearchViewHolder();
            viewHolder.nameText = (TextView) convertView.findViewById(R.id.tv_search_name);
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.iv_search_icon);
            viewHolder.onlineIcon = (ImageView)convertView.findViewById(R.id.iv_search_head_isonline);
            viewHolder.offlineIcon = (ImageView)convertView.findViewById(R.id.iv_search_head_isunonline);
            convertView.setTag(viewHolder);
        }

        viewHolder.nameText.setText(items.get(position).getNickname());
        // The avatar field is the image address, and a null or blank value uses the shared default
        // male avatar.
        String headUrl = items.get(position).getAvatar();

        Contants.imageLoader.defaultImage(R.drawable.pageman).loadImage(headUrl == null || headUrl.trim().equals("") ? Contants.defaultMaleAvatarUri
                : headUrl, viewHolder.icon, ScaleType.FIT_XY, ScaleType.FIT_XY);
        // Only the exact string "1" counts as online. GONE removes the hidden marker from the
        // layout, so it takes no space.
        if("1".equals(items.get(position).getOnlineStatus())) {
            viewHolder.onlineIcon.setVisibility(View.VISIBLE);
            viewHolder.offlineIcon.setVisibility(View.GONE);
        } else {
            viewHolder.onlineIcon.setVisibility(View.GONE);
            viewHolder.offlineIcon.setVisibility(View.VISIBLE);
        }
        return convertView;
    }
    static class  SearchViewHolder {
        private TextView nameText;
        private ImageView icon;
        private ImageView onlineIcon;
        private ImageView offlineIcon;
    }
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }
    /**
     * Puts a loaded bitmap into the image view whose tag equals the image path. If no such view is
     * in the list, because the row scrolled away or was rebound, findViewWithTag returns null and
     * the bitmap is dropped. A null path, bitmap or list view also drops it.
     */
    ImageUtil.OnBitmapLoadedListener imageCallback = new ImageUtil.OnBitmapLoadedListener() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, String imagePath) {
            if (imagePath != null && bitmap != null && listView != null) {
                ImageView imageView = (ImageView) listView.findViewWithTag(imagePath);
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    };
}
