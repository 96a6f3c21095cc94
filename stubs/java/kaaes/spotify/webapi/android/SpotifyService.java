// Stand-in for the Spotify Web API wrapper's SpotifyService (only the calls the app makes).
package kaaes.spotify.webapi.android;

import java.util.Map;

import kaaes.spotify.webapi.android.models.Pager;
import kaaes.spotify.webapi.android.models.PlaylistSimple;
import kaaes.spotify.webapi.android.models.PlaylistTrack;
import kaaes.spotify.webapi.android.models.UserPrivate;
import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.QueryMap;

/**
 * Retrofit interface of the Web API endpoints the app uses.
 */
public interface SpotifyService {

    @GET("/me")
    void getMe(Callback<UserPrivate> callback);

    /** The options (e.g. limit, offset) are sent as query parameters. */
    @GET("/users/{user_id}/playlists")
    Pager<PlaylistSimple> getPlaylists(@Path("user_id") String userId, @QueryMap Map<String, Object> options);

    @GET("/users/{user_id}/playlists/{playlist_id}/tracks")
    void getPlaylistTracks(@Path("user_id") String userId, @Path("playlist_id") String playlistId,
                           Callback<Pager<PlaylistTrack>> callback);
}
