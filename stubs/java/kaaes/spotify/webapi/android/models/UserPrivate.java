// Stand-in for the Spotify Web API wrapper's model UserPrivate (only the fields the app reads).
package kaaes.spotify.webapi.android.models;

/**
 * The signed-in user (GET /me).
 */
public class UserPrivate extends UserPublic {
}
