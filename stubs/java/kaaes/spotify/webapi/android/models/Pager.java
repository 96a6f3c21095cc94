// Stand-in for the Spotify Web API wrapper's model Pager (only the fields the app reads).
package kaaes.spotify.webapi.android.models;

import java.io.Serializable;
import java.util.List;

/**
 * One page of a list answer.
 */
public class Pager<T> implements Serializable {
    public List<T> items;
    public int total;
}
