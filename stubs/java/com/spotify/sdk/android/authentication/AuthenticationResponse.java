// Stand-in for the Spotify Android auth library's AuthenticationResponse (only what the app calls).
package com.spotify.sdk.android.authentication;

/**
 * The answer of a sign-in: CODE with an authorization code, or EMPTY when the login ended
 * without one.
 */
public class AuthenticationResponse {

    public enum Type { CODE, EMPTY }

    private final Type type;
    private final String code;

    AuthenticationResponse(Type type, String code) {
        this.type = type;
        this.code = code;
    }

    public Type getType() {
        return type;
    }

    public String getCode() {
        return code;
    }
}
