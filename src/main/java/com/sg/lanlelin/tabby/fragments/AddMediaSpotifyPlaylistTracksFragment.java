/*
 * Shows the tracks of one Spotify playlist, read from the "trackItems" fragment argument, in a
 * single-choice list. Rows have no click handling. On destroy it drops the covers theme from the
 * shared preference singleton when that theme is still flagged as added.
 */
package com.sg.lanlelin.tabby.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.sg.lanlelin.tabby.MyAppPreference;
import com.sg.lanlelin.tabby.R;
import com.sg.lanlelin.tabby.adapters.AddMediaSpotifyPlaylistTracksAdapter;
import com.sg.lanlelin.tabby.utils.LogUtils;

import java.util.ArrayList;

import kaaes.spotify.webapi.android.models.PlaylistTrack;

public class AddMediaSpotifyPlaylistTracksFragment extends Fragment {

    private ArrayList<PlaylistTrack> mTrackItems;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        Context mContext = getActivity().getBaseContext();

        // A missing bundle or key leaves mTrackItems null; the list then gets no adapter and stays
        // empty, and only a debug log records it.
        Bundle args = getArguments();
        if (args != null) {
            mTrackItems = (ArrayList<PlaylistTrack>) args.getSerializable("trackItems");
        }

        View v = inflater.inflate(R.layout.fragment_add_media_spotify_playlist_tracks,
                container, false);
        ListView lv = (ListView) v.findViewById(R.id.add_media_spotify_playlist_selection_tracks_list);

        if (mTrackItems != null) {
            lv.setAdapter(new AddMediaSpotifyPlaylistTracksAdapter(mContext, mTrackItems));
        } else {
            LogUtils.LOGD("mPlaylistItems", "Was not able to retrive playlist items.");
        }

        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        return v;
    }


    /**
     * Same teardown as the playlist selection fragment, guarded by the flag so the theme is not
     * removed when it is absent.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(MyAppPreference.getInstance().hasCoversThemeAdded) {
            MyAppPreference.getInstance().removeCoversTheme();
        }
    }
}
