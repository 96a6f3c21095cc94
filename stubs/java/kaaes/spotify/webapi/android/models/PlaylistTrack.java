// Stand-in for the Spotify Web API wrapper's model PlaylistTrack (only the fields the app reads).
package kaaes.spotify.webapi.android.models;

import java.io.Serializable;

/**
 * One entry of a playlist.
 */
public class PlaylistTrack implements Serializable {
    public Track track;
}
