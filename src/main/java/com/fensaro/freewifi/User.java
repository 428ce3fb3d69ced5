package com.fensaro.freewifi;

import androidx.annotation.NonNull;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

/**
 * The signed-in user, kept under users/&lt;id&gt; in the realtime database, and whether an ad-free
 * purchase made through billing has been recorded for them.
 */
public class User {
    private static User instance;
    private String userId = "";
    private boolean adBlocking;

    private User() {
        createUserFromFirebase();
    }

    public static synchronized User getInstance() {
        if (instance == null) {
            instance = new User();
        }
        return instance;
    }

    /** Empty while signed out. */
    public String getUserId() {
        return userId;
    }

    public boolean isAdBlocking() {
        return adBlocking;
    }

    /** Takes the signed-in account and records its email and name under users/&lt;id&gt;. */
    public void createUserFromFirebase() {
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser == null) {
            return;
        }
        userId = firebaseUser.getUid();
        Map<String, Object> details = new HashMap<>();
        details.put("email", firebaseUser.getEmail());
        details.put("name", firebaseUser.getDisplayName());
        userReference().updateChildren(details);
    }

    /** Called for a purchase that billing reported; recorded with its order id when signed in. */
    public void setAdBlocking(boolean adBlocking, String orderId) {
        this.adBlocking = adBlocking;
        if (!userId.isEmpty()) {
            Map<String, Object> purchase = new HashMap<>();
            purchase.put("adBlocking", adBlocking);
            purchase.put("orderId", orderId);
            userReference().updateChildren(purchase);
        }
    }

    /** Reads back the purchase recorded for this user: ad-free only with an order id. */
    public void validateAdBlocking() {
        if (userId.isEmpty()) {
            return;
        }
        userReference().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                Object value = dataSnapshot.getValue();
                if (value instanceof Map) {
                    Map<?, ?> user = (Map<?, ?>) value;
                    adBlocking = Boolean.TRUE.equals(user.get("adBlocking")) && user.get("orderId") != null;
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    public void signout() {
        FirebaseAuth.getInstance().signOut();
        userId = "";
        adBlocking = false;
    }

    private DatabaseReference userReference() {
        return FirebaseDatabase.getInstance().getReference("users").child(userId);
    }
}
