// Stand-in for Firebase Auth (com.google.firebase:firebase-auth is not served here): the user a sign-in or link gives.
package com.google.firebase.auth;

public class AuthResult {
    private final FirebaseUser user;

    AuthResult(FirebaseUser user) {
        this.user = user;
    }

    public FirebaseUser getUser() {
        return user;
    }
}
