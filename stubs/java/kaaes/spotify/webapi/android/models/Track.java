// Stand-in for the Spotify Web API wrapper's model Track (only the fields the app reads).
package kaaes.spotify.webapi.android.models;

import java.io.Serializable;
import java.util.List;

/**
 * A track with its artists.
 */
public class Track implements Serializable {
    public String name;
    public List<ArtistSimple> artists;
}
