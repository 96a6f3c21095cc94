// Stand-in for the Spotify Android auth library's AuthenticationRequest (only what the app calls).
package com.spotify.sdk.android.authentication;

/**
 * What the app asks the sign-in screen for: client id, response type, redirect URI, scopes.
 */
public class AuthenticationRequest {

    /**
     * AuthenticationClient reads these fields directly; the library's request exposes them through
     * public getters instead.
     */
    final String clientId;
    final AuthenticationResponse.Type responseType;
    final String redirectUri;
    final String[] scopes;
    final boolean showDialog;

    private AuthenticationRequest(Builder b) {
        clientId = b.clientId;
        responseType = b.responseType;
        redirectUri = b.redirectUri;
        scopes = b.scopes;
        showDialog = b.showDialog;
    }

    public static class Builder {
        private final String clientId;
        private final AuthenticationResponse.Type responseType;
        private final String redirectUri;
        private String[] scopes = new String[0];
        private boolean showDialog;

        public Builder(String clientId, AuthenticationResponse.Type responseType, String redirectUri) {
            this.clientId = clientId;
            this.responseType = responseType;
            this.redirectUri = redirectUri;
        }

        public Builder setScopes(String[] scopes) {
            this.scopes = scopes;
            return this;
        }

        public Builder setShowDialog(boolean showDialog) {
            this.showDialog = showDialog;
            return this;
        }

        public AuthenticationRequest build() {
            return new AuthenticationRequest(this);
        }
    }
}
