/*
 * Stand-in for the sign-in service (com.google.firebase.auth), which no registry serves here. It
 * keeps the account signed in through the stand-in sign-in screen (com.firebase.ui.auth) for the
 * life of the process.
 */
package com.google.firebase.auth;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Signs the account with this email in; the stand-in sign-in screen calls it. */
    public synchronized FirebaseUser signIn(String email) {
        String uid = UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)).toString();
        currentUser = new FirebaseUser(uid, email, email.split("@")[0]);
        return currentUser;
    }

    public synchronized void signOut() {
        currentUser = null;
    }
}
