// Stand-in for the Spotify Web API wrapper's model ArtistSimple (only the fields the app reads).
package kaaes.spotify.webapi.android.models;

import java.io.Serializable;

/**
 * An artist as named on a track.
 */
public class ArtistSimple implements Serializable {
    public String name;
}
