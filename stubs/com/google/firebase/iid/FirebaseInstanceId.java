package com.google.firebase.iid;

import java.util.UUID;

/**
 * Stand-in for Firebase's instance id: holds this app's current push token.
 */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private String token;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /** The current push token. */
    public String getToken() {
        // Null until renew runs; Firebase generates tokens itself.
        return token;
    }

    void renew() {
        token = UUID.randomUUID().toString();
    }
}
