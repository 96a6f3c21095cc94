/*
 * Builds a grid of cover choices for one theme and dims each cover except the media item's current
 * one, using an XOR color filter. When the theme is titled "Album Covers", the items are image
 * files matched by absolute path against imageResourcePath. Otherwise they are drawable resource
 * ids from theme.covers matched against imageResourceId. getCount uses the same split between the
 * two kinds of theme.
 */
package com.sg.lanlelin.tabby.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.sg.lanlelin.tabby.MediaItem;
import com.sg.lanlelin.tabby.R;
import com.sg.lanlelin.tabby.Theme;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Custom adapter to display images.
 */
public class TabViewImagesAdapter extends BaseAdapter {

    private Context mContext;
    private List<Integer> mCovers;


    private Theme mCurrentTheme;
    private MediaItem mCurrentMediaItem;

    public TabViewImagesAdapter(Context c, Theme theme, MediaItem mediaItem) {
        mContext = c;
        mCovers = theme.covers;
        mCurrentMediaItem = mediaItem;
        mCurrentTheme = theme;
    }

    @Override
    public int getCount() {

        // The title check is an exact, case-sensitive string match and is repeated in getView.
        if (mCurrentTheme.getTitle().equals("Album Covers")) {
            return mCurrentTheme.coverFiles.length;
        } else {
            return mCovers.size();
        }
    }

    @Override
    public Object getItem(int position) {
        return mCovers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it is not stable if the cover list changes.
        return position;
    }

    // create a new ImageView for each item referenced by the Adapter
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ImageView imageView;
        TabViewImagesViewHolder holder;

        // A recycled view is reused as it is; every view then gets the image and filter of its
        // position.
        if (convertView == null) {

            convertView = LayoutInflater.from(mContext).inflate(R.layout.add_media_tabs_pager_image_item, parent, false);

            holder = new TabViewImagesViewHolder();
            holder.imageView = ((ImageView) convertView.findViewById(R.id.imageViewsss));

            convertView.setTag(holder);

            // if it's not recycled, initialize some attributes
            imageView = new ImageView(mContext);
            // A new ImageView is made square, with media_item_photo_height in pixels (truncated to
            // int) used as both width and height.
            imageView.setPadding(12, 12, 12, 12);
            imageView.setAdjustViewBounds(false);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.setLayoutParams(new AbsListView.LayoutParams(((int) mContext.getResources().getDimension(R.dimen.media_item_photo_height)),
                    ((int) mContext.getResources().getDimension(R.dimen.media_item_photo_height))));
            imageView.requestLayout();
        } else {
            imageView = (ImageView) convertView;
            // A recycled view may carry the filter from a dimmed cover. Clearing it here matters
            // because a filter is only ever added, never removed, later in this method.
            imageView.clearColorFilter();
        }

        if (mCurrentTheme.getTitle().equals("Album Covers")) {

            // TextUtils.equals accepts null, so an item with no image path matches no file and
            // every file cover is dimmed.
            if (!TextUtils.equals(mCurrentMediaItem.imageResourcePath, mCurrentTheme.coverFiles[position].getAbsolutePath())) {
                imageView.setColorFilter(mContext.getResources().getColor(R.color.add_media_cover_selected_album), PorterDuff.Mode.XOR);
            }

            // fit() waits until the view is measured and then scales the image to its bounds.
            Picasso.with(mContext)
                    .load("file://"+mCurrentTheme.coverFiles[position].getAbsolutePath())
                    .placeholder(R.drawable.ic_launcher)
                    .fit()
                    .into(imageView);
        } else {

            // The item's resource id is compared with this position's cover id, and only the
            // matching cover stays undimmed.
            if (mCurrentMediaItem.imageResourceId != mCovers.get(position)) {
                imageView.setColorFilter(mContext.getResources().getColor(R.color.add_media_cover_selected_album), PorterDuff.Mode.XOR);
            }

            Picasso.with(mContext)
                    .load(mCovers.get(position))
                    .placeholder(R.drawable.ic_launcher)
                    .fit()
                    .into(imageView);
        }

        return imageView;
    }
}
