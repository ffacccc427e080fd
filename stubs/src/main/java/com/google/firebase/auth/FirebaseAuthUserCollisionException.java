// Stand-in for Firebase Auth (com.google.firebase:firebase-auth is not served here): a provider account
// whose email, or the account itself, belongs to another user.
package com.google.firebase.auth;

/**
 * Extends Exception directly here; in Firebase it extends FirebaseAuthException.
 */
public class FirebaseAuthUserCollisionException extends Exception {
    private final String email;
    private final AuthCredential updatedCredential;

    FirebaseAuthUserCollisionException(String email, AuthCredential updatedCredential) {
        super("An account already exists with the same email address: " + email);
        this.email = email;
        this.updatedCredential = updatedCredential;
    }

    public String getEmail() {
        return email;
    }

    public AuthCredential getUpdatedCredential() {
        return updatedCredential;
    }
}
