// Stand-in for the Spotify Web API wrapper's model PlaylistSimple (only the fields the app reads).
package kaaes.spotify.webapi.android.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * A playlist as listed, with only the total of its tracks.
 */
public class PlaylistSimple implements Serializable {
    public String id;
    public String name;
    public String href;
    public String type;
    public Boolean collaborative;
    @SerializedName("public")
    public Boolean is_public;
    public UserPublic owner;
    public List<Image> images;
    public PlaylistTracksInformation tracks;
}
