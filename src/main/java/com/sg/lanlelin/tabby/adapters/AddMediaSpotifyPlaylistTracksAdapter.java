/*
 * Lists the tracks of a Spotify playlist as numbered rows showing artist and title, with the
 * thumbnail hidden.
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

import java.util.ArrayList;

import kaaes.spotify.webapi.android.models.PlaylistTrack;

public class AddMediaSpotifyPlaylistTracksAdapter extends ArrayAdapter<PlaylistTrack> {

    public AddMediaSpotifyPlaylistTracksAdapter(Context context, ArrayList<PlaylistTrack> objects) {
        super(context, R.layout.spotify_playlist_item, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View customView = inflater.inflate(R.layout.add_media_spotify_playlist_entry, parent, false);

        PlaylistTrack playlistTrackItem = getItem(position);

        TextView playlistTrackTitle = (TextView) customView.findViewById(R.id.add_media_spotify_playlist_title);
        ImageView playlistTrackThumb = (ImageView) customView.findViewById(R.id.add_media_spotify_playlist_thumb);

        // Only the first artist is shown, so each track needs at least one artist or get(0)
        // throws.
        playlistTrackTitle.setText(position + 1 + ". " + playlistTrackItem.track.artists.get(0).name + " - " + playlistTrackItem.track.name);
        playlistTrackThumb.setVisibility(View.GONE);

        return customView;
    }
}
