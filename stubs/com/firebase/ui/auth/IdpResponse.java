/*
 * Stand-in for the sign-in screens' result (com.firebase.ui.auth): the email that
 * SignInActivity signed in, carried in the result intent.
 */
package com.firebase.ui.auth;

import android.content.Intent;

public class IdpResponse {
    static final String EXTRA_EMAIL = "com.firebase.ui.auth.EMAIL";
    public static IdpResponse fromResultIntent(Intent data) {
        if (data == null || data.getStringExtra(EXTRA_EMAIL) == null) {
            return null;
        }
        return new IdpResponse();
    }

    /** The stand-in screen returns a response only for a finished sign-in, so none has an error. */
    public Exception getError() {
        return null;
    }
}
