// Stand-in for the Spotify Android auth library's LoginActivity (the user signing in).
package com.spotify.sdk.android.authentication;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

/**
 * Signs the user in at once: answers RESULT_OK with a new authorization code and finishes.
 */
public class LoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        result.putExtra(AuthenticationClient.EXTRA_CODE, UUID.randomUUID().toString());
        setResult(RESULT_OK, result);
        finish();
    }
}
