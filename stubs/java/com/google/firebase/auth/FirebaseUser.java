// Stand-in for the Firebase Authentication client: the signed-in user.
package com.google.firebase.auth;

public abstract class FirebaseUser {

    public abstract String getUid();

    public abstract String getEmail();
}
