/*
 * Shows a list of Spotify playlists passed in as fragment arguments and reports the tapped row's
 * position to the host activity. onAttach binds the activity as the click listener, and
 * onCreateView builds the list from the "playListItems" argument. onDestroy drops the covers theme
 * from the shared preference singleton if it is still added.
 */
package com.sg.lanlelin.tabby.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.sg.lanlelin.tabby.MyAppPreference;
import com.sg.lanlelin.tabby.R;
import com.sg.lanlelin.tabby.adapters.AddMediaSpotifyPlaylistSelectionAdapter;
import com.sg.lanlelin.tabby.utils.LogUtils;

import java.util.ArrayList;

import kaaes.spotify.webapi.android.models.PlaylistSimple;

public class AddMediaSpotifyPlaylistSelectionFragment extends Fragment {

    private Context mContext;
    private ArrayList<PlaylistSimple> mPlaylistItems;

    /**
     * Callback the host activity must implement; it receives the adapter position of the tapped
     * playlist row.
     */
    public static interface onAddMediaSpotifyParamsChangedListener {
        public void onAddMediaSpotifyPlaylistEntryClicked(int position);
    }

    onAddMediaSpotifyParamsChangedListener mCallback;

    /**
     * Fails at attach time with a ClassCastException naming the activity, so a host without the
     * listener is caught before any click can reach a null callback.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (onAddMediaSpotifyParamsChangedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement onAddMediaSpotifyParamsChangedListener");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        mContext = getActivity().getBaseContext();

        // With no arguments or no "playListItems" entry, mPlaylistItems stays null and the list is
        // left without an adapter, so it shows nothing.
        Bundle args = getArguments();
        if (args != null) {
            mPlaylistItems = (ArrayList<PlaylistSimple>) args.getSerializable("playListItems");
        }

        View v = inflater.inflate(R.layout.fragment_add_media_spotify_playlist_selection,
                container, false);
        ListView lv = (ListView) v.findViewById(R.id.add_media_spotify_playlist_selection_list);

        if (mPlaylistItems != null) {
            lv.setAdapter(new AddMediaSpotifyPlaylistSelectionAdapter(mContext, mPlaylistItems));
        } else {
            LogUtils.LOGD("mPlaylistItems", "Was not able to retrieve playlist items.");
        }

        // Single-choice mode lets the list mark at most one row as checked at a time.
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {


                // The position is the row index, so it also indexes mPlaylistItems in the order
                // the list was passed.
                mCallback.onAddMediaSpotifyPlaylistEntryClicked(position);
            }

        });

        return v;
    }


    /**
     * The theme is removed only when the flag says it is present, so destroying this fragment
     * twice does not remove it twice.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(MyAppPreference.getInstance().hasCoversThemeAdded) {
            MyAppPreference.getInstance().removeCoversTheme();
        }
    }
}
