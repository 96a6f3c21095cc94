/*
 * Shows drawable resource IDs as icons and reports which one the user picks. Picasso loads each
 * resource into a possibly recycled row. A click passes the chosen resource ID, together with the
 * file index given at construction, to FileIconsAdapterListener and then records an analytics
 * action. That file index never changes, so one adapter serves one file.
 */
package com.sg.lanlelin.tabby.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.adobe.mobile.Analytics;
import com.sg.lanlelin.tabby.R;
import com.sg.lanlelin.tabby.utils.LogUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class FileIconsAdapter extends ArrayAdapter<Integer> {
    private String TAG = "FileIconsAdapter";
    private LayoutInflater mLayoutInflater;
    private ArrayList<Integer> icons;
    private int selectedFileIndex;
    private FileIconsAdapterListener mListener;
    private Context mContext;

    public FileIconsAdapter(Context context, ArrayList<Integer> objects, FileIconsAdapterListener mListener,
                            int selectedFileIndex) {
        super(context, R.layout.add_media_file_icon_item, objects);

        mLayoutInflater = LayoutInflater.from(context);
        this.mListener = mListener;
        this.selectedFileIndex = selectedFileIndex;
        // This is the same list the ArrayAdapter was given, so icons.get(position) matches
        // getItem(position).
        this.icons = objects;
        this.mContext = context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        FileIconsViewHolder holder = null;

        // holder pattern
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.add_media_file_icon_item, parent, false);
            holder = new FileIconsViewHolder();
            holder.thumb = (ImageView) convertView.findViewById(R.id.file_icon);
            convertView.setTag(holder);
        } else {
            holder = (FileIconsViewHolder) convertView.getTag();
        }

        Integer currentFileEntry = getItem(position);

        // The launcher icon shows until Picasso has loaded the resource into the ImageView.
        Picasso.with(mContext)
                .load(currentFileEntry.intValue())
                .placeholder(R.drawable.ic_launcher)
                .into(holder.thumb);


        // Replaced on every call because a recycled view may have shown another position; the
        // listener captures the final position for the click.
        holder.thumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.LOGD(TAG, "Onclick imageview " + position);
                mListener.onFileIconsAdapterListenerIconClicked(icons.get(position), selectedFileIndex);
                Analytics.trackAction("Add Media - Selected icon (from Dialog)", null);
            }
        });

        return convertView;
    }

    /**
     * Implemented by the host to receive the picked drawable resource ID and the file index it
     * belongs to.
     */
    public interface FileIconsAdapterListener {
        void onFileIconsAdapterListenerIconClicked(int resource, int selectedFileIndex);
    }
}
