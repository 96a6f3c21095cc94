// Stand-in for the Spotify Android auth library's AuthenticationClient (only what the app calls).
package com.spotify.sdk.android.authentication;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts {@link LoginActivity} for result and reads its answer back.
 */
public class AuthenticationClient {

    static final String EXTRA_CLIENT_ID = "client_id";
    static final String EXTRA_RESPONSE_TYPE = "response_type";
    static final String EXTRA_REDIRECT_URI = "redirect_uri";
    static final String EXTRA_SCOPES = "scopes";
    static final String EXTRA_SHOW_DIALOG = "show_dialog";
    static final String EXTRA_CODE = "code";

    public static void openLoginActivity(Activity activity, int requestCode, AuthenticationRequest request) {
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra(EXTRA_CLIENT_ID, request.clientId);
        intent.putExtra(EXTRA_RESPONSE_TYPE, request.responseType.name());
        intent.putExtra(EXTRA_REDIRECT_URI, request.redirectUri);
        intent.putExtra(EXTRA_SCOPES, request.scopes);
        intent.putExtra(EXTRA_SHOW_DIALOG, request.showDialog);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * CODE for RESULT_OK with a code; EMPTY for a cancelled login or one without data.
     */
    public static AuthenticationResponse getResponse(int resultCode, Intent data) {
        String code = data == null ? null : data.getStringExtra(EXTRA_CODE);
        if (resultCode == Activity.RESULT_OK && code != null) {
            return new AuthenticationResponse(AuthenticationResponse.Type.CODE, code);
        }
        return new AuthenticationResponse(AuthenticationResponse.Type.EMPTY, null);
    }
}
