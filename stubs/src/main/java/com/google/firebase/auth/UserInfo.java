// Stand-in for Firebase Auth (com.google.firebase:firebase-auth is not served here): one provider of a user.
package com.google.firebase.auth;

/**
 * Declares only getProviderId, unlike Firebase's UserInfo, which also has getUid, getEmail,
 * getDisplayName and more.
 */
public interface UserInfo {
    String getProviderId();
}
