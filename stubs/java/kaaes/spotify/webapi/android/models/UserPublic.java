// Stand-in for the Spotify Web API wrapper's model UserPublic (only the fields the app reads).
package kaaes.spotify.webapi.android.models;

import java.io.Serializable;

/**
 * A user as others see it.
 */
public class UserPublic implements Serializable {
    public String id;
    public String display_name;
    public String type;
}
