// Stand-in for Firebase Instance ID (firebase-iid): this app instance is never registered with
// Firebase Cloud Messaging here, so it has no token, as before registration.
package com.google.firebase.iid;

public final class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return null;
    }
}
