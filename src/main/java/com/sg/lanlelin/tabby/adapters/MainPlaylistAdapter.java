/*
 * Builds the rows of an album's playlist, each with a number, title, thumbnail and a background
 * chosen by the album's position. A click on a row's container gives haptic feedback and forwards
 * the row position to MainPlaylistAdapterListener. That forwarding can be throttled through the
 * shared playlistItemDisabled flag and a Timer that clears it after the configured delay.
 * Thumbnails come from the file's embedded ID3 picture when that is enabled, and otherwise from a
 * drawable loaded by Picasso.
 */
package com.sg.lanlelin.tabby.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sg.lanlelin.tabby.MediaFile;
import com.sg.lanlelin.tabby.MyAppPreference;
import com.sg.lanlelin.tabby.R;
import com.sg.lanlelin.tabby.helpers.MyHelpers;
import com.sg.lanlelin.tabby.utils.LogUtils;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MainPlaylistAdapter extends BaseAdapter {
    private final ArrayList<MediaFile> mFilesList;
    private LayoutInflater mLayoutInflater;
    private int mAlbumPosition;
    private Context mContext;

    private MainPlaylistAdapterListener mListener;

    /**
     * Shared by every row: while it is true, throttled taps on any row are dropped. A Timer thread
     * clears it.
     */
    public boolean playlistItemDisabled;

    public MainPlaylistAdapter(Context context, ArrayList<MediaFile> filesList, int albumPosition, MainPlaylistAdapterListener listener) {
        mFilesList = filesList;
        mLayoutInflater = LayoutInflater.from(context);
        mAlbumPosition = albumPosition;
        mContext = context;
        mListener = listener;
    }

    @Override
    public int getCount() {
        return mFilesList.size();
    }

    @Override
    public Object getItem(int position) {
        return mFilesList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // List.indexOf returns the first equal element, so the ID equals the position unless an
        // earlier entry is equal to this one.
        return mFilesList.indexOf(getItem(position));
    }

    /**
     * The single place that forwards a row tap to the listener, used by both the throttled and
     * unthrottled paths.
     */
    void performPlaylistItemClickActions(int position) {
        mListener.onItemClick(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        MainPlaylistViewHolder holder = null;

        // holder pattern
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.playlist_item, parent, false);
            holder = new MainPlaylistViewHolder();
            holder.number = (TextView) convertView.findViewById(R.id.text1);
            holder.title = (TextView) convertView.findViewById(R.id.text2);
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.container = (RelativeLayout) convertView.findViewById(R.id.playlist_item_container);

            convertView.setTag(holder);
        } else {
            holder = (MainPlaylistViewHolder) convertView.getTag();
        }

        final MediaFile mediaFile = (MediaFile) getItem(position);

        // The row itself only marks itself selected; the listener call is on the container's
        // listener below.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(true);
            }
        });

        if (holder != null) {

            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Runs before the throttle check, so it happens for dropped taps too.
                    MyAppPreference.getInstance().performHapticFeedback();

                    // Throttle Touches
                    if(MyAppPreference.getInstance().getPreferenceThrottleTouches()){
                        if (playlistItemDisabled) {
                            LogUtils.LOGD("MainPlaylistAdapter", "'playlistItemDisabled' found true. Returning...");
                            return;
                        }
                        // Example: with a delay of 500 ms, a second tap on any row within 500 ms
                        // of the first returns early, while the first tap's action still runs
                        // immediately below.
                        playlistItemDisabled = true;
                        final Timer timer = new Timer();
                        timer.schedule(new TimerTask() {
                                                 @Override
                                                 public void run() {
                                                     playlistItemDisabled = false;
                                                     // Ends the timer's thread
                                                     timer.cancel();
                                                 }
                                             },
                                MyAppPreference.getInstance().getPreferencesKeyThrottleTouchesDelay());

                        performPlaylistItemClickActions(position);

                    } else {
                        performPlaylistItemClickActions(position);
                    }
                }
            });

            // Row numbers are one-based.
            holder.number.setText(String.valueOf(position + 1));

            // handle icons
            if (mediaFile.hasId3Art && mediaFile.isUseId3ArtThumb()) {
                // The embedded picture is read and decoded on the UI thread each time the row is
                // bound, and the retriever is released as soon as the bytes are out.
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                mmr.setDataSource(mediaFile.file.getAbsolutePath());

                byte[] art = mmr.getEmbeddedPicture();
                try {
                    mmr.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (art != null) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(art, 0, art.length);
                    holder.icon.setImageBitmap(bitmap);
                }

            } else {
                Picasso.with(mContext).load(mediaFile.getThumbId()).placeholder(R.drawable.ic_launcher).into(holder.icon);
            }

            holder.title.setText(mediaFile.getFormattedTitle());
            // Every row in this adapter gets the same background, picked from the album position
            // given at construction.
            holder.container.setBackgroundResource(MyHelpers.getMediaItemDrawableByPosition(mAlbumPosition));
        }

        return convertView;
    }

    /**
     * Receives the zero-based position of each accepted row tap.
     */
    public interface MainPlaylistAdapterListener {
        void onItemClick(int position);
    }
}
