// Stand-in for the Spotify Web API wrapper's SpotifyApi (only what the app calls), on Retrofit 1.9.
package kaaes.spotify.webapi.android;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;

/**
 * Builds a {@link SpotifyService} whose requests carry the access token as a Bearer header.
 * The base URL is the system property spotify.webapi.url, read when the service is built.
 */
public class SpotifyApi {

    public static final String SPOTIFY_WEB_API_ENDPOINT = "https://api.spotify.com/v1";

    private String accessToken;

    public SpotifyApi setAccessToken(String accessToken) {
        this.accessToken = accessToken;
        return this;
    }

    public SpotifyService getService() {
        return new RestAdapter.Builder()
                .setEndpoint(System.getProperty("spotify.webapi.url", SPOTIFY_WEB_API_ENDPOINT))
                .setRequestInterceptor(new RequestInterceptor() {
                    @Override
                    public void intercept(RequestFacade request) {
                        if (accessToken != null) {
                            request.addHeader("Authorization", "Bearer " + accessToken);
                        }
                    }
                })
                .build()
                .create(SpotifyService.class);
    }
}
