// Stand-in for the Spotify Web API wrapper's model PlaylistTracksInformation (only the fields the app reads).
package kaaes.spotify.webapi.android.models;

import java.io.Serializable;

/**
 * The track count of a listed playlist.
 */
public class PlaylistTracksInformation implements Serializable {
    public int total;
}
