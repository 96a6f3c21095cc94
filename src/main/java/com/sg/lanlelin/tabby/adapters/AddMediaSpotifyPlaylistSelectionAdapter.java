/*
 * Lists Spotify playlists for selection, showing each one as its name followed by its track count
 * in parentheses.
 */
package com.sg.lanlelin.tabby.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sg.lanlelin.tabby.R;

import java.util.List;

import kaaes.spotify.webapi.android.models.PlaylistSimple;

public class AddMediaSpotifyPlaylistSelectionAdapter extends ArrayAdapter<PlaylistSimple> {

    /**
     * Hold the most recent row's item and thumbnail view; each getView call overwrites them.
     */
    private PlaylistSimple playListItem;
    private ImageView thumb;

    public AddMediaSpotifyPlaylistSelectionAdapter(Context context, List<PlaylistSimple> objects) {
        super(context, R.layout.spotify_playlist_item, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View customView = inflater.inflate(R.layout.add_media_spotify_playlist_entry, parent, false);

        playListItem = getItem(position);

        TextView playlistTitle = (TextView) customView.findViewById(R.id.add_media_spotify_playlist_title);
        thumb = (ImageView) customView.findViewById(R.id.add_media_spotify_playlist_thumb);

        playlistTitle.setText(playListItem.name + " (" + String.valueOf(playListItem.tracks.total) + ")");

        return customView;
    }
}
