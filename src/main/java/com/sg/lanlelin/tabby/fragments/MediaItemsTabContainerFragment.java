/*
 * Builds one tab page of media items as a draggable grid, chosen by the section number passed to
 * newInstance. onCreateView finds the layout "fragment_tab" + n and the list id "drag_list_view" +
 * n by name. It fills the grid from MyAppPreference.getMediaItems(n) and writes the list back to
 * preferences after each drag that changes an item's position. A tapped item comes back through
 * the adapter listener, which posts a transaction replacing the player controls fragment with one
 * built for that item's position and list.
 */
package com.sg.lanlelin.tabby.fragments;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.DimenRes;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.Pair;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.adobe.mobile.Analytics;
import com.sg.lanlelin.tabby.MediaItem;
import com.sg.lanlelin.tabby.MyAppPreference;
import com.sg.lanlelin.tabby.R;
import com.sg.lanlelin.tabby.adapters.MediaItemsListItemAdapter;
import com.sg.lanlelin.tabby.utils.LogUtils;
import com.woxthebox.draglistview.DragListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The adapter reports item clicks here through MediaItemsListItemListener.
 */
public class MediaItemsTabContainerFragment extends Fragment
        implements MediaItemsListItemAdapter.MediaItemsListItemListener {

    /**
     * The fragment argument representing the section number for a tab.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    private Context mContext;
    private String TAG = "MediaItemsTabContainerFragment";

    private DragListView mDragListView;
    private DragListView mDragListView2;
    private DragListView mDragListView3;
    private DragListView mDragListView4;
    private DragListView mDragListView5;
    private DragListView tmpDragList;

    public MediaItemsTabContainerFragment() {
    }

    /**
     * Stores the section number as an argument so the Fragment's no-argument constructor can be
     * used when the system recreates it.
     */
    public static MediaItemsTabContainerFragment newInstance(int sectionNumber) {
        MediaItemsTabContainerFragment fragment = new MediaItemsTabContainerFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        mContext = getActivity();
        // Assumes arguments are set, which newInstance always does.
        int tabSectionNumber = getArguments().getInt(ARG_SECTION_NUMBER);
        String tabLayoutName = "fragment_tab";

        // Check if TabName (Label) of this section is empty.
        // If so, do not return a View for the TabFragment.
        if (TextUtils.isEmpty(MyAppPreference.getInstance().getMediaTabLabel(tabSectionNumber))) {
            // Returning null means the pager page for an unlabelled tab has no view.
            return null;
        }

        // For section 3 this resolves layout fragment_tab3 and, below, list id drag_list_view3.
        tabLayoutName += String.valueOf(tabSectionNumber);
        View rootView = inflater.inflate(getResources()
                        .getIdentifier(tabLayoutName, "layout", mContext.getPackageName()),
                container, false);

        String dragListID = "drag_list_view";
        dragListID += String.valueOf(tabSectionNumber);
        int tmpID = getResources().getIdentifier(dragListID, "id", mContext.getPackageName());

        tmpDragList = getDragListBySection(tabSectionNumber);
        tmpDragList = (DragListView) rootView.findViewById(tmpID);
        tmpDragList.getRecyclerView().setVerticalScrollBarEnabled(true);
        // Items can be reordered only in admin mode.
        tmpDragList.setDragEnabled(MyAppPreference.getInstance().isAdminMode());
        tmpDragList.setCustomDragItem(null);
        tmpDragList.setDisableReorderWhenDragging(false);
        tmpDragList.setCanDragHorizontally(true);

        ItemOffsetDecoration itemDecoration = new ItemOffsetDecoration(mContext,
                R.dimen.media_item_spacing);
        tmpDragList.getRecyclerView().addItemDecoration(itemDecoration);

        tmpDragList.setDragListListener(new DragListView.DragListListenerAdapter() {
            @Override
            public void onItemDragStarted(int position) {
                LogUtils.LOGI(TAG, "onItemDragStarted Start - position: " + position);
                // The returned list is not used here.
                tmpDragList.getAdapter().getItemList();
            }

            @Override
            public void onItemDragEnded(int fromPosition, int toPosition) {
                // A drop back onto the starting position writes nothing.
                if (fromPosition != toPosition) {
                    LogUtils.LOGI(TAG, "onItemDragEnded Drag ended. Moved item " + fromPosition
                            + " to position " + toPosition);
                    // The list is read after the drop, so it already holds the new order; the
                    // whole list, not just the moved item, is passed to rewriteMediaItems.
                    List<Pair<Long, MediaItem>> currentList = tmpDragList.getAdapter().getItemList();

                    MyAppPreference.getInstance().rewriteMediaItems(
                            new ArrayList<>(currentList), mContext);

                    Analytics.trackAction("Main - Dragged MediaItem", null);
                }
            }
        });

        // Each item is paired with its index as a Long id for the drag adapter, so the first item
        // gets id 0. getMediaItems is called again on every loop pass.
        ArrayList<Pair<Long, MediaItem>> mediaItems = new ArrayList<Pair<Long, MediaItem>>();
        for (long i = 0; i < MyAppPreference.getInstance().getMediaItems(tabSectionNumber).size(); i++) {
            mediaItems.add(new Pair<Long, MediaItem>(i, MyAppPreference.getInstance()
                    .getMediaItems(tabSectionNumber).get((int) i)));
        }

        setupGridVerticalRecyclerView(mediaItems);

        return rootView;
    }

    /**
     * Puts the same pixel offset on all four sides of every item, so two neighbouring items end up
     * twice the offset apart.
     */
    public class ItemOffsetDecoration extends RecyclerView.ItemDecoration {

        private int mItemOffset;

        ItemOffsetDecoration(int itemOffset) {
            mItemOffset = itemOffset;
        }

        /**
         * Converts a dimension resource to whole pixels before storing it as the offset.
         */
        ItemOffsetDecoration(@NonNull Context context, @DimenRes int itemOffsetId) {
            this(context.getResources().getDimensionPixelSize(itemOffsetId));
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            outRect.set(mItemOffset, mItemOffset, mItemOffset, mItemOffset);
        }
    }

    /**
     * The column count comes from an integer resource, so it can vary by device configuration.
     */
    private void setupGridVerticalRecyclerView(ArrayList<Pair<Long, MediaItem>> mediaItems) {
        tmpDragList.setLayoutManager(new GridLayoutManager(mContext,
                getResources().getInteger(R.integer.gridview_media_items_num_columns)));

        MediaItemsListItemAdapter listAdapter = new MediaItemsListItemAdapter(
                mediaItems, R.layout.media_item_draggable, R.id.albumContainer,
                true, mContext, getActivity(), this);
        tmpDragList.setAdapter(listAdapter, true);
    }

    /**
     * Hands the click's position and list to a new PlayerControlsFragment as "position" and
     * "mediaItems". That fragment replaces whatever is in fragment_container_playercontrols.
     */
    public void updatePlaylist(final int position, final ArrayList<MediaItem> playlist) {

        // A no-argument Handler posts to the calling thread's Looper, so the transaction runs
        // after the current click callback has returned.
        final Handler handler = new Handler();
        handler.post(new Runnable() {

            @Override
            public void run() {
                FragmentManager fm = getFragmentManager();
                Bundle bundle = new Bundle();
                bundle.putInt("position", position);
                bundle.putSerializable("mediaItems", playlist);

                final FragmentTransaction transaction = fm.beginTransaction();
                transaction.setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

                PlayerControlsFragment playerControlsFragment = new PlayerControlsFragment();
                playerControlsFragment.setArguments(bundle);
                transaction
                        .replace(R.id.fragment_container_playercontrols, playerControlsFragment)
                        .commit();
            }
        });
    }

    /**
     * Maps sections 1 to 5 to their own fields; any other number falls back to the first list.
     */
    private DragListView getDragListBySection(int tabSectionNumber) {
        switch (tabSectionNumber) {
            case 1:
                return mDragListView;
            case 2:
                return mDragListView2;
            case 3:
                return mDragListView3;
            case 4:
                return mDragListView4;
            case 5:
                return mDragListView5;
            default:
                return mDragListView;
        }
    }

    @Override
    public void onMediaItemsListItemAdapterItemClicked(int position, ArrayList<MediaItem> mediaItems) {
        updatePlaylist(position, mediaItems);
    }
}
