/*
 * Builds a reorderable list of a media item's audio files from the folder on disk and lets the
 * user reorder rows, hide tracks and pick each row's thumbnail. On view creation the folder is
 * rescanned: files gone from disk are removed from the item, new ones are appended and counted,
 * and tags are re-read before the rows are built. The static item and counters are shared with the
 * headline, the list adapter and the thumbnail dialog, which reaches the item through getItem()
 * and reports choices back through the two listener callbacks. A drag that changes position hands
 * the reordered list back to the item.
 */
package com.sg.lanlelin.tabby.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.adobe.mobile.Analytics;
import com.sg.lanlelin.tabby.MediaFile;
import com.sg.lanlelin.tabby.MediaItem;
import com.sg.lanlelin.tabby.MyAppPreference;
import com.sg.lanlelin.tabby.R;
import com.sg.lanlelin.tabby.activities.AddMediaActivity;
import com.sg.lanlelin.tabby.dialogs.AddMediaChooseFileThumbDialogFragment;
import com.sg.lanlelin.tabby.utils.LogUtils;
import com.squareup.picasso.Picasso;
import com.woxthebox.draglistview.DragItemAdapter;
import com.woxthebox.draglistview.DragListView;

import java.io.File;
import java.io.FileFilter;
import java.text.MessageFormat;
import java.util.ArrayList;

import pl.bclogic.pulsator4droid.library.PulsatorLayout;

public class AddMediaFilesFragment extends Fragment implements AddMediaChooseFileThumbDialogFragment.AddMediaChooseFileThumbFragmentListener {

    private static final String TAG = "AddMediaFilesFragment";
    /**
     * Static, so every instance and the thumbnail dialog share one item; onCreateView replaces it
     * only when the arguments bundle carries one.
     */
    public static MediaItem item;
    /**
     * Both counters are zeroed, then filled by the folder rescan, and must be set before
     * updateHeadline reads them.
     */
    public static int newlyAddedFilesCount;
    public static int removedFilesCount;
    private Context mContext;
    private DragListView mDragListView;
    /**
     * Each row pairs a stable id with its file; the adapter is built on this list, so drags
     * reorder these pairs.
     */
    private ArrayList<Pair<Long, MediaFile>> mItemArray;
    private ItemAdapter listAdapter;
    /**
     * False while rows show their chosen icons, true after the toggle button has switched files
     * with embedded art over to that art.
     */
    private boolean hasToggledId3Icons = false;
    public AddMediaChooseFileThumbDialogFragment dialog;

    public AddMediaFilesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_add_media_files, container, false);
        mContext = getContext();
        Bundle arguments = getArguments();
        if (arguments != null) {
            item = (MediaItem) arguments.getSerializable("item");
        }

        newlyAddedFilesCount = 0;
        removedFilesCount = 0;

        Button toggleId3ArtButton = (Button) rootView.findViewById(R.id.add_media_files_buttons_toggle_id3_icons);

        mDragListView = (DragListView) rootView.findViewById(R.id.drag_listview_view);

        // Without an item the inflated layout is returned bare: no scan, no headline change and no
        // list adapter.
        if (item != null) {
            mDragListView.getRecyclerView().setVerticalScrollBarEnabled(true);
            mDragListView.getRecyclerView().setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
            mDragListView.setDragListListener(new DragListView.DragListListenerAdapter() {
                @Override
                public void onItemDragStarted(int position) {
                    LogUtils.LOGI(TAG, "onItemDragStarted Start - position: " + position);
                }

                @Override
                public void onItemDragEnded(int fromPosition, int toPosition) {
                    // A drop back on the starting row changes nothing, so the item is not
                    // rewritten.
                    if (fromPosition != toPosition) {
                        LogUtils.LOGD(TAG, "Drag ended. Moved item " + fromPosition + " to position " + toPosition);
                        // A copy of the adapter's current order is passed, so the item does not
                        // hold the adapter's own list.
                        item.rewriteFiles(new ArrayList<>(mDragListView.getAdapter().getItemList()), mContext);
                        Analytics.trackAction("Add Media - Dragged file", null);
                    }
                }
            });
            // The scan must run first: it sets the counters the headline shows and builds
            // mItemArray, which the adapter is created from.
            determineAudioFiles();
            updateHeadline(rootView);
            setupListRecyclerView();

            // The toggle appears only for pro users when at least one file has embedded art;
            // otherwise it keeps its layout visibility and has no listener.
            if (MyAppPreference.getInstance().isPro() && item.hasFilesWithId3Art()) {
                // make button visible and set click listener
                toggleId3ArtButton.setVisibility(View.VISIBLE);
                toggleId3ArtButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Only files with embedded art are switched; files without art keep
                        // whatever flag they had.
                        for (MediaFile file : item.files) {
                            if (!hasToggledId3Icons) {
                                if (file.hasId3Art) {
                                    file.setUseId3ArtThumb(true);
                                }
                            } else {
                                if (file.hasId3Art) {
                                    file.setUseId3ArtThumb(false);
                                }
                            }
                        }

                        // The label names the next action: on the first tap the flag is still
                        // false, so files turn to their art and the button then offers the icons
                        // label.
                        String buttonLabel = hasToggledId3Icons ? getResources().getString(R.string.add_media_label_use_id3_artwork) : getResources().getString(R.string.add_media_label_use_icons);
                        toggleId3ArtButton.setText(buttonLabel);
                        hasToggledId3Icons = !hasToggledId3Icons;
                        // Rows are rebound so onBindViewHolder picks its thumbnail branch from the
                        // new flags.
                        listAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
        return rootView;
    }

    private void updateHeadline(View rootView) {
        TextView headline = (TextView) rootView.findViewById(R.id.add_media_files_headline);
        // The count is prepended to the headline's current text, so a second call on the same view
        // would prepend another count.
        headline.setText(item.files.size() + " " + headline.getText().toString());
        // With 12 files, 2 new and 1 removed the suffix reads "(2 new, 1 removed since last
        // save)"; with only 1 removed it reads "(1 removed since last save)".
        if (newlyAddedFilesCount > 0 || removedFilesCount > 0) {
            String newlyAddedAndRemoveString = "(";
            if (newlyAddedFilesCount > 0) {
                newlyAddedAndRemoveString = "(" + newlyAddedFilesCount + " new";
            }
            if (removedFilesCount > 0) {
                if (newlyAddedFilesCount > 0) {
                    newlyAddedAndRemoveString += ", ";
                }
                newlyAddedAndRemoveString += removedFilesCount + " removed";
            }
            newlyAddedAndRemoveString += " since last save)";
            headline.setText(headline.getText().toString() + " " + newlyAddedAndRemoveString);
        }
    }

    private void refreshFileMetaData() {
        try {
            MediaMetadataRetriever metaRetriver;
            metaRetriver = new MediaMetadataRetriever();
            // One retriever is reused for every file and released once after the loop.
            for (MediaFile file : item.files) {

                // only treat mp3, ogg and aac files
                if (!(file.getAbsolutePath().toLowerCase().contains(".mp3") || file.getAbsolutePath().toLowerCase().contains(".ogg") || file.getAbsolutePath().toLowerCase().contains(".aac"))) {
                    continue;
                }

                // An unreadable file keeps its earlier metadata, and the other files are still read.
                try {
                    metaRetriver.setDataSource(file.getAbsolutePath());
                } catch (RuntimeException e) {
                    LogUtils.LOGD(TAG, "Cannot read " + file.getAbsolutePath(), e);
                    continue;
                }

                // Each tag is copied only when present, so a missing tag leaves the file's earlier
                // value.
                if (metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null) {
                    file.artist = String.valueOf(metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
                }
                if (metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE) != null) {
                    file.title = String.valueOf(metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
                }
                if (metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION) != null) {
                    file.duration = String.valueOf(metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                }

                if (metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM) != null) {
                    file.duration = String.valueOf(metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                }
                // Recomputed on every scan, so a file whose art was stripped loses the flag here.
                if (metaRetriver.getEmbeddedPicture() != null) {
                    file.hasId3Art = true;
                } else {
                    file.hasId3Art = false;
                }
            }
            metaRetriver.release();
        } catch (java.io.IOException e) {
            // Only release() throws it; it declares IOException from SDK 29 on.
            e.printStackTrace();
        }
    }

    private void determineAudioFiles() {

        newlyAddedFilesCount = 0;
        removedFilesCount = 0;
        File dir = null;
        // The stored folder path wins; without one the folder is taken from the first file's
        // parent.
        if (item.getFolderPath() != null) {
            dir = new File(item.getFolderPath());
        } else {
            dir = item.containingFilesArray.get(0).getParentFile();
        }

        // When the folder is missing, the item's files, the counters and mItemArray are left
        // untouched.
        if (dir.isDirectory() && dir.exists()) {

            FileFilter filter = new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    String name = pathname.getName().toLowerCase();
                    // Only regular files with these extensions, compared in lower case, count as
                    // tracks; subfolders are excluded by isFile.
                    return (name.endsWith(".mp3") || name.endsWith(".ogg")
                            || name.endsWith(".wav") || name.endsWith(".flac")
                            || name.endsWith(".m4a") || name.endsWith(".mp4") || name.endsWith(".aac"))
                            && pathname.isFile();
                }
            };

            File[] files = dir.listFiles(filter);

            // Check removed files
            checkRemovedFiles(files, item.files);

            // Check newly added files
            checkNewlyAddedFiles(files, item.files);

            // Refresh metadata
            refreshFileMetaData();

            // Ids are the positions at build time: three files get ids 0, 1 and 2, and dragging
            // the last row to the top leaves the order 2, 0, 1, so each id stays with its file.
            mItemArray = new ArrayList<>();

            for (int i = 0; i < item.files.size(); i++) {
                mItemArray.add(new Pair<Long, MediaFile>((long) i, item.files.get(i)));
            }
        }
    }

    private void checkNewlyAddedFiles(File[] files, ArrayList<MediaFile> containingMediaFilesArray) {

        ArrayList<File> newlyAddedFiles = new ArrayList<>();

        // Matching is exact absolute-path equality, checking each listed file against every stored
        // file.
        for (File file : files) {

            boolean foundMediaFile = false;
            for (MediaFile existingFile : item.files) {
                if (file.getAbsolutePath().equals(existingFile.getAbsolutePath())) {
                    foundMediaFile = true;
                    break;
                }
            }
            if (!foundMediaFile) {
                newlyAddedFiles.add(file);
            }
        }

        if (newlyAddedFiles.size() > 0) {
            for (File file : newlyAddedFiles) {
                newlyAddedFilesCount++;
                // New files go to the end of the item's list in listing order, after the tracks
                // the user had already ordered.
                item.files.add(AddMediaActivity.convertFileToMediaFile(file));
            }
        }
    }


    private void checkRemovedFiles(File[] files, ArrayList<MediaFile> containingMediaFilesArray) {

        // Removals are collected first and applied after the loop, because removing from
        // item.files while iterating it would throw ConcurrentModificationException.
        ArrayList<MediaFile> removedFiles = new ArrayList<>();

        for (MediaFile existingFile : item.files) {

            String filePath = existingFile.getAbsolutePath();

            boolean foundFile = false;
            for (File file : files) {
                if (file.getAbsolutePath().equals(filePath)) {
                    foundFile = true;
                    break;
                }
            }
            if (!foundFile) {
                removedFiles.add(existingFile);
            }
        }

        if (removedFiles.size() > 0) {
            for (MediaFile file : removedFiles) {
                removedFilesCount++;
                // Removal is by object, taking out the first element equal to the stale file.
                item.files.remove(file);
            }
        }
    }


    private void setupListRecyclerView() {
        mDragListView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Rows are dragged from the drag_handle view, and the true flag is passed on to each
        // holder as its long-press setting.
        listAdapter = new ItemAdapter(mItemArray, R.layout.playlist_item_draggable, R.id.drag_handle, true);
        mDragListView.setAdapter(listAdapter, true);
        mDragListView.setCanDragHorizontally(false);
        mDragListView.setDisableReorderWhenDragging(false);
        mDragListView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        mDragListView.setScrollbarFadingEnabled(false);
    }

    /**
     * filePosition is the row's adapter position and comes back unchanged in the callbacks, where
     * it indexes item.files.
     */
    public void openChooseFileIconDialog(int filePosition) {
        dialog = AddMediaChooseFileThumbDialogFragment.filePosition(filePosition, this, getItem());
        dialog.show(getActivity().getFragmentManager(), "AddMediaChooseFileThumbDialog");
    }

    public static MediaItem getItem() {
        return item;
    }

    @Override
    public void onAddMediaChooseFileThumbFragmentIconClicked(int thumbId, int filePosition) {
        // A chosen icon also turns off embedded art for that file, so the rebind takes the Picasso
        // branch and shows the icon.
        getItem().files.get(filePosition).setThumbId(thumbId);
        getItem().files.get(filePosition).setUseId3ArtThumb(false); // set to false if there is a custom thumb set
        dialog.dismiss();
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public void onAddMediaChooseFileThumbFragmentId3ArtIconClicked(int filePosition) {
        // The file's icon id is left as is, so switching art off later shows that icon again.
        getItem().files.get(filePosition).setUseId3ArtThumb(true);
        dialog.dismiss();
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Binds each row's number, title, visibility box and thumbnail, and supplies the stable ids
     * the drag list needs.
     */
    public class ItemAdapter extends DragItemAdapter<Pair<Long, MediaFile>, ItemAdapter.ViewHolder> {

        private int mLayoutId;
        private int mGrabHandleId;
        private boolean mDragOnLongPress;

        public ItemAdapter(ArrayList<Pair<Long, MediaFile>> list, int layoutId, int grabHandleId, boolean dragOnLongPress) {
            super();
            mDragOnLongPress = dragOnLongPress;
            mLayoutId = layoutId;
            mGrabHandleId = grabHandleId;
            // Stable ids come from getUniqueItemId, so a moved row keeps its id and the list can
            // follow it while dragging.
            setHasStableIds(true);
            setItemList(list);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(mLayoutId, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            MediaFile file = mItemList.get(position).second;
            String text = file.getFormattedTitle();

            // Numbers are 1-based positions, so after a drag rows show their new numbers only once
            // they are rebound.
            holder.trackNumber.setText(MessageFormat.format("{0}", String.valueOf(position + 1)));
            holder.title.setText(text);
            holder.checkbox.setChecked(file.visible);

            // The art is read again from the file on every bind and never cached, and if the read
            // yields no picture the view keeps whatever image it already had.
            if (file.hasId3Art && file.isUseId3ArtThumb()) {
                MediaMetadataRetriever metaRetriver;
                metaRetriver = new MediaMetadataRetriever();
                metaRetriver.setDataSource(file.file.getAbsolutePath());
                byte[] art = metaRetriver.getEmbeddedPicture();
                try {
                    metaRetriver.release();
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                }
                if (art != null) {
                    Bitmap songImage = BitmapFactory.decodeByteArray(art, 0, art.length);
                    holder.thumb.setImageBitmap(songImage);
                }
            } else {
                // Draws the file's thumbnail resource, with the launcher icon as placeholder while
                // loading.
                Picasso
                        .with(mContext)
                        .load(file.getThumbId())
                        .placeholder(R.drawable.ic_launcher)
                        .into(holder.thumb);
            }

            // The tutorial pulse runs only on the first row, until an icon tap stores the seen
            // flag; a recycled row stops it.
            if (holder.getAdapterPosition() == 0 && !MyAppPreference.getInstance().getTutorialPulsatorFileIconSeen()) {
                holder.pulsator.start();
            } else {
                holder.pulsator.stop();
            }

            holder.thumb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // stop pulsating
                    holder.pulsator.stop();
                    MyAppPreference.getInstance().setTutorialPulsatorFileIconSeen(true);

                    // The position is read when tapped rather than captured at bind time, so it
                    // stays right after drags.
                    openChooseFileIconDialog(holder.getAdapterPosition());
                    holder.container.setSelected(true);
                    Analytics.trackAction("Add Media - Click track icon'", null);

                }
            });


            holder.checkbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // When onClick runs the box has already changed state, so isChecked is the new
                    // value and is copied into the file's visible flag.
                    CheckBox cb = (CheckBox) v;
                    if (!cb.isChecked()) {

                        // uncheck
                        cb.setChecked(false);
                        mItemList.get(holder.getAdapterPosition()).second.visible = false;
                    } else {
                        // check
                        cb.setChecked(true);
                        mItemList.get(holder.getAdapterPosition()).second.visible = true;

                    }   // if no file is visible anymore, switch track back on and show toast

                    // At least one track must stay visible: with two visible tracks one can be
                    // hidden, but hiding the last leaves zero, so it is rechecked and a toast
                    // explains why.
                    if (getVisibleFiles() == 0) {
                        // revert
                        cb.setChecked(true);
                        mItemList.get(holder.getAdapterPosition()).second.visible = true;
                        Toast.makeText(mDragListView.getContext(), getResources().getString(R.string.add_media_one_file_required_in_playlist), Toast.LENGTH_SHORT).show();
                    }
                    Analytics.trackAction("Add Media - Click track 'visibility'", null);

                }
            });

            holder.itemView.setTag(text);
        }

        /**
         * Counts over the adapter's rows, which are the files shown in the list.
         */
        public int getVisibleFiles() {
            int visibleCount = 0;
            for (Pair<Long, MediaFile> pair : mItemList) {
                if (pair.second.visible) {
                    visibleCount++;
                }
            }
            return visibleCount;
        }

        @Override
        public long getUniqueItemId(int position) {
            // Returns the id stored in the pair, not the position, which keeps ids stable across
            // reorders.
            return mItemList.get(position).first;
        }

        class ViewHolder extends DragItemAdapter.ViewHolder {
            public ImageView thumb;
            public TextView title;
            public TextView trackNumber;
            public CheckBox checkbox;
            public PulsatorLayout pulsator;
            public LinearLayout container;

            public ViewHolder(final View itemView) {
                // The grab handle id and long-press flag are handed to the library's holder
                // together with the row view.
                super(itemView, mGrabHandleId, mDragOnLongPress);
                thumb = (ImageView) itemView.findViewById(R.id.icon);
                trackNumber = (TextView) itemView.findViewById(R.id.track_number);
                title = (TextView) itemView.findViewById(R.id.title);
                checkbox = (CheckBox) itemView.findViewById(R.id.checkbox);
                pulsator = (PulsatorLayout) itemView.findViewById(R.id.pulsator);
                container = (LinearLayout) itemView.findViewById(R.id.playlist_draggable_item_container);
            }

            @Override
            public void onItemClicked(View view) {
            }

            @Override
            public boolean onItemLongClicked(View view) {
                // Returning true consumes the long click, so no other long-click handling runs for
                // the row.
                return true;
            }
        }
    }

}
