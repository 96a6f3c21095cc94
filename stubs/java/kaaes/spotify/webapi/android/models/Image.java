// Stand-in for the Spotify Web API wrapper's model Image (only the fields the app reads).
package kaaes.spotify.webapi.android.models;

import java.io.Serializable;

/**
 * A cover image.
 */
public class Image implements Serializable {
    public String url;
}
