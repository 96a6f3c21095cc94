/*
 * Binds a drag-reorderable list of (id, MediaItem) pairs to rows that show a title and a cover,
 * keeps one row highlighted as selected, and reports taps to a listener. Spotify items load a
 * remote playlist cover through a Target kept on the row's holder, and other items load a local
 * file or a drawable resource. In admin mode each row's edit button opens AddMediaActivity for a
 * result, passing the item and its current position. When the throttle preference is on, one flag
 * shared by all rows blocks further taps until a Timer clears it after the configured delay.
 */
package com.sg.lanlelin.tabby.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.adobe.mobile.Analytics;
import com.sg.lanlelin.tabby.MediaItem;
import com.sg.lanlelin.tabby.MyAppPreference;
import com.sg.lanlelin.tabby.R;
import com.sg.lanlelin.tabby.activities.AddMediaActivity;
import com.sg.lanlelin.tabby.activities.MainActivity;
import com.sg.lanlelin.tabby.helpers.MyHelpers;
import com.sg.lanlelin.tabby.utils.LogUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.woxthebox.draglistview.DragItemAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MediaItemsListItemAdapter extends DragItemAdapter<Pair<Long, MediaItem>, MediaItemsListItemAdapter.ViewHolder> {

    private int mLayoutId;
    private int mGrabHandleId;
    private boolean mDragOnLongPress;
    private Context mContext;
    private Activity mActivity;

    /**
     * Index of the highlighted row. It starts at 0, so the first row shows as selected before any
     * tap, and it changes only in performClickActions.
     */
    private int selectedPos = 0;

    private MediaItemsListItemListener mListener;
    private String TAG = MediaItemsListItemAdapter.class.getSimpleName();

    /**
     * Shared by every row, so a throttled tap on one row blocks taps on all rows. It is set on the
     * main thread and cleared on a Timer thread.
     */
    private boolean mediaItemDisabled = false;

    public MediaItemsListItemAdapter(ArrayList<Pair<Long, MediaItem>> list,
                                     int layoutId,
                                     int grabHandleId,
                                     boolean dragOnLongPress,
                                     Context context,
                                     Activity activity,
                                     MediaItemsListItemListener listener) {
        super();

        mDragOnLongPress = dragOnLongPress;
        mLayoutId = layoutId;
        mGrabHandleId = grabHandleId;
        mContext = context;
        mActivity = activity;
        mListener = listener;

        // With stable ids, RecyclerView tracks rows by the Long in each pair (see getUniqueItemId)
        // rather than by index, which lets rows keep their identity while they are dragged.
        setHasStableIds(true);
        setItemList(list);
    }


    @Override
    public void changeItemPosition(int fromPosition, int toPosition) {
        super.changeItemPosition(fromPosition, toPosition);
        LogUtils.LOGD(TAG, "changeItemPosition: "+String.valueOf(fromPosition)+" to "+String.valueOf(toPosition));
    }

    @Override
    public List<Pair<Long, MediaItem>> getItemList() {
        return super.getItemList();
    }

    @Override
    public void swapItems(int fromPosition, int toPosition) {
        super.swapItems(fromPosition, toPosition);
        LogUtils.LOGD(TAG, "swapItems: "+String.valueOf(fromPosition)+" to "+String.valueOf(toPosition));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(mLayoutId, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        // A row is selected only when its bound position equals selectedPos. For example, with
        // selectedPos 3 only the row bound at position 3 is highlighted.
        holder.itemView.setSelected((selectedPos == position));

        // mItemList is the base class's list and reflects any reordering done by drags.
        final MediaItem item = mItemList.get(position).second;
        String text = item.getFormattedAlbumName();
        // The background depends on the position, not the item, so a moved item takes the
        // background of its new slot.
        holder.itemView.setBackgroundResource(MyHelpers.getMediaItemDrawableByPosition(position));

        if (item.isSpotifyItem()) {
            holder.mTitle.setText(item.spotifyPlayListName);
            // Assigning the new Target to the holder replaces the target this row held from its
            // previous binding.
            Picasso.with(mContext)
                    .load(item.spotifyPlayListCoverUrl)
                    .placeholder(R.drawable.ic_launcher)
                    .resize(mContext.getResources().getInteger(R.integer.media_item_photo_width), mContext.getResources().getInteger(R.integer.media_item_photo_height))
                    .into(holder.mCoverTarget = new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            // A cover fetched from the network is shown and the whole list is
                            // redrawn 200 ms later. A cover served from a cache is only shown.
                            if (from == Picasso.LoadedFrom.NETWORK) {
                                holder.mThumb.setImageBitmap(bitmap);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        notifyDataSetChanged();
                                    }
                                }, 200);
                            } else {
                                holder.mThumb.setImageBitmap(bitmap);
                            }
                        }
                        @Override
                        public void onBitmapFailed(Drawable errorDrawable) {
                            // On failure mThumb is left unchanged, so a recycled row keeps the
                            // image it showed before.
                            LogUtils.LOGE(TAG, "Error loading");
                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                        }
                    });
        } else {
            holder.mTitle.setText(text);

            if (item.usesAlbumCover) {
                // The path is turned into a file URI. With an empty or null path nothing is loaded
                // and the row keeps its old image.
                if (!TextUtils.isEmpty(item.imageResourcePath)) {
                    Picasso.with(mContext)
                            .load("file://"+item.imageResourcePath)
                            .placeholder(R.drawable.ic_launcher)
                            .resize(mContext.getResources().getInteger(R.integer.media_item_photo_width), mContext.getResources().getInteger(R.integer.media_item_photo_height))
                            .into(holder.mThumb);
                }
            } else {
                // An imageResourceId of -1 means there is no bundled cover, so no load is started.
                if (item.imageResourceId != -1) {
                    Picasso.with(mContext)
                            .load(item.imageResourceId)
                            .resize(mContext.getResources().getInteger(R.integer.media_item_photo_width), mContext.getResources().getInteger(R.integer.media_item_photo_height))
                            .into(holder.mThumb);
                }
            }

        }

        // The edit button's visibility and click listener are set only in admin mode.
        if (MyAppPreference.getInstance().isAdminMode()) {

            holder.mEditButton
                    .setVisibility((MyAppPreference.getInstance().isAdminMode()) ? View.VISIBLE : View.INVISIBLE);

            holder.mEditButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Analytics.trackAction("Main - Click 'Edit MediaItem'", null);

                    Bundle b = new Bundle();
                    b.putSerializable("mediaItem", item);
                    // getAdapterPosition is read at click time, so it reflects any moves since the
                    // row was bound.
                    b.putInt("mediaItemIndex", holder.getAdapterPosition());

                    Intent i = new Intent(mContext, AddMediaActivity.class);
                    i.putExtras(b);
                    // The result comes back to mActivity under EDIT_MEDIA_REQUEST_CODE, so
                    // mActivity must be an Activity that handles that code.
                    mActivity.startActivityForResult(i, MainActivity.EDIT_MEDIA_REQUEST_CODE);

                }
            });
        }

        // The tag is the formatted album name even for Spotify rows, whose visible title is the
        // playlist name.
        holder.itemView.setTag(text);

    }

    @Override
    public long getUniqueItemId(int position) {
        // The id is the Long half of the pair, so ids stay with the items when they move.
        return mItemList.get(position).first;
    }

    /**
     * This is an inner class, so each holder reads the adapter's drag settings, selectedPos,
     * mediaItemDisabled and mListener.
     */
    class ViewHolder extends DragItemAdapter.ViewHolder {
        private TextView mTitle;
        private ImageView mThumb;
        private ImageView mEditButton;
        // Picasso holds its targets weakly: the row keeps the cover's target until it is bound again
        private Target mCoverTarget;

        ViewHolder(final View itemView) {
            // The grab handle id and the long-press flag tell the drag library which view starts a
            // drag and how.
            super(itemView, mGrabHandleId, mDragOnLongPress);
            mTitle = (TextView) itemView.findViewById(R.id.textView);
            mThumb = (ImageView) itemView.findViewById(R.id.imageView);
            mEditButton = (ImageView) itemView.findViewById(R.id.icon_edit_album);
        }

        /**
         * The old row is notified, then selectedPos is updated, then the new row is notified, so
         * both rows rebind. For example, going from 2 to 5, row 2 loses the highlight and row 5
         * gains it. The listener receives the media items stored in MyAppPreference, not this
         * adapter's list.
         */
        void performClickActions(View itemView) {
            notifyItemChanged(selectedPos);
            selectedPos = getLayoutPosition();
            notifyItemChanged(selectedPos);

            MyAppPreference.getInstance().performHapticFeedback();
            itemView.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK);

            mListener.onMediaItemsListItemAdapterItemClicked(getLayoutPosition(),
                    MyAppPreference.getInstance().getCurrentMediaItems());

            Map<String, Object> analyticsContextData = new HashMap<String, Object>();
            analyticsContextData.put("mediaItem position", getLayoutPosition());
            analyticsContextData.put("mediaItems total", MyAppPreference.getInstance().getCurrentMediaItems().size());
            Analytics.trackAction("Main - Click MediaItem", analyticsContextData);

            LogUtils.LOGD(TAG, "Media item clicked"+getLayoutPosition());
        }

        @Override
        public void onItemClicked(final View itemView) {
            // With throttling on, the first tap sets the flag and runs the click, and later taps
            // are only logged until the reset. For example, with a 500 ms delay, taps at 0 and 300
            // ms give one click, and a tap at 600 ms gives another.
            if (MyAppPreference.getInstance().getPreferenceThrottleTouches()){
                LogUtils.LOGD("onItemClicked", "mediaItemDisabled: "+mediaItemDisabled);
                if (!mediaItemDisabled) {
                    mediaItemDisabled = true;

        /*
        * Disable clicks for the configured throttle delay
        */
                    final Timer timer = new Timer();
                    // The delay is in milliseconds. The reset runs on the Timer's own thread, and
                    // each accepted click creates a new Timer, whose thread ends after the reset.
                    timer.schedule(
                            new TimerTask() {

                                @Override
                                public void run() {
                                    mediaItemDisabled = false;
                                    // Cancelling the Timer after its only task ends its thread.
                                    timer.cancel();
                                }
                            }, MyAppPreference.getInstance().getPreferencesKeyThrottleTouchesDelay()
                    );
                    performClickActions(itemView);
                }


            } else {
                performClickActions(itemView);
            }

        }

        @Override
        public boolean onItemLongClicked(View view) {
            // Returning true reports the long click as handled, and no action is taken here.
            return true;
        }
    }

    /**
     * Implemented by the screen that owns the list, which receives each accepted tap.
     */
    public interface MediaItemsListItemListener {
        void onMediaItemsListItemAdapterItemClicked(int position, ArrayList<MediaItem> currentMediaItems);
    }
}
