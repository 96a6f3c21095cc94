/*
 * Fills one page of the cover pager. The page's "position" argument picks a theme by its index in
 * the shared theme list, and the "currentMediaItem" argument is handed with it to the grid
 * adapter. A tapped cell is reported to the attached activity.
 */
package com.sg.lanlelin.tabby.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.sg.lanlelin.tabby.MediaItem;
import com.sg.lanlelin.tabby.MyAppPreference;
import com.sg.lanlelin.tabby.R;
import com.sg.lanlelin.tabby.adapters.TabViewImagesAdapter;

/**
 * One page of the cover pager: a grid with the covers of the theme at "position". A tapped cover
 * goes to the host activity.
 */
public class AddMediaAlbumCoversPageFragment extends Fragment {

    public interface OnCoverClickedListener {
        void onCoverSelected(int position);
    }

    OnCoverClickedListener mCallback;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails early with a clear message when the host activity does not implement the
            // listener.
            mCallback = (OnCoverClickedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnCoverClickedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_add_media_album_covers_page, container, false);
        // The page index is used directly as a theme index, so while a covers theme is inserted at
        // index 0, page 0 shows the album covers.
        int position = getArguments().getInt("position");
        MediaItem mediaItem = (MediaItem) getArguments().getSerializable("currentMediaItem");

        GridView grid = (GridView) rootView.findViewById(R.id.covers_grid);
        grid.setAdapter(new TabViewImagesAdapter(getActivity(),
                MyAppPreference.getInstance().getThemeById(position), mediaItem));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // Only the cell's index within this page's grid is reported, not the page or theme
                // it came from.
                mCallback.onCoverSelected(pos);
            }
        });
        return rootView;
    }
}
