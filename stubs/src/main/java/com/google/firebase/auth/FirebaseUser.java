// Stand-in for Firebase Auth (com.google.firebase:firebase-auth is not served here): a user, with the
// provider accounts linked to it.
package com.google.firebase.auth;

import android.net.Uri;
import com.google.android.gms.tasks.Task;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseUser implements UserInfo {
    final String uid;
    final String email;
    final String displayName;
    final String photoUrl;
    final Map<String, FirebaseAuth.Account> providers = new LinkedHashMap<>();

    FirebaseUser(String uid, FirebaseAuth.Account account) {
        this.uid = uid;
        email = account.email;
        displayName = account.name;
        photoUrl = account.photoUrl;
    }

    public String getUid() {
        return uid;
    }

    @Override
    public String getProviderId() {
        return "firebase";
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return photoUrl == null ? null : Uri.parse(photoUrl);
    }

    public List<? extends UserInfo> getProviderData() {
        List<UserInfo> data = new ArrayList<>();
        for (String provider : providers.keySet()) {
            data.add(() -> provider);
        }
        return data;
    }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        // forceRefresh is ignored and every call makes a new token, unlike Firebase, which reuses
        // an unexpired one unless forced.
        return FirebaseAuth.task(() -> new GetTokenResult(FirebaseAuth.getInstance().newIdToken(this)));
    }

    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        return FirebaseAuth.task(() -> FirebaseAuth.getInstance().link(this, credential));
    }

    public Task<AuthResult> unlink(String provider) {
        return FirebaseAuth.task(() -> FirebaseAuth.getInstance().unlink(this, provider));
    }
}
