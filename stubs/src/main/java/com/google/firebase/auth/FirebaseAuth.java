// Stand-in for Firebase Auth (com.google.firebase:firebase-auth is not served here): users in memory,
// signed in with the accounts that the stand-ins playing the providers registered by the token
// they handed out. A provider's web page (Apple's) stays pending until finishProviderPage or
// failProviderPage is called.
package com.google.firebase.auth;

import android.app.Activity;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

public class FirebaseAuth {
    private static final FirebaseAuth sInstance = new FirebaseAuth();

    /** A provider's account, known by the token the provider handed out. */
    static final class Account {
        final String provider;
        final String email;
        final String name;
        final String photoUrl;
        FirebaseUser user;

        Account(String provider, String email, String name, String photoUrl) {
            this.provider = provider;
            this.email = email;
            this.name = name;
            this.photoUrl = photoUrl;
        }
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final List<FirebaseUser> users = new ArrayList<>();
    private FirebaseUser currentUser;
    private TaskCompletionSource<AuthResult> pendingPage;
    private OAuthProvider pendingProvider;

    public static FirebaseAuth getInstance() {
        return sInstance;
    }

    /** Forgets every account and user. */
    public static void reset() {
        sInstance.accounts.clear();
        sInstance.users.clear();
        sInstance.currentUser = null;
        sInstance.pendingPage = null;
    }

    /** Called by the stand-in of a provider when it hands out a token for an account. */
    public void registerAccount(String provider, String token, String email, String name, String photoUrl) {
        accounts.put(provider + " " + token, new Account(provider, email, name, photoUrl));
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        // The task is already complete when returned, unlike Firebase, which completes it after a
        // call to its servers.
        return task(() -> signIn(credential));
    }

    public Task<SignInMethodQueryResult> fetchSignInMethodsForEmail(String email) {
        return task(() -> {
            if (!email.contains("@")) {
                // A badly formatted email gives an IllegalArgumentException here, where Firebase
                // gives a FirebaseAuthInvalidCredentialsException.
                throw new IllegalArgumentException("The email address is badly formatted.");
            }
            FirebaseUser user = userWithEmail(email);
            return new SignInMethodQueryResult(
                    user == null ? new ArrayList<>() : new ArrayList<>(user.providers.keySet()));
        });
    }

    /**
     * The activity is ignored and no page opens, unlike Firebase, which shows the provider's
     * sign-in page.
     */
    public Task<AuthResult> startActivityForSignInWithProvider(Activity activity, OAuthProvider provider) {
        if (pendingPage != null) {
            return Tasks.forException(new IllegalStateException("A sign-in is already in progress."));
        }
        pendingProvider = provider;
        pendingPage = new TaskCompletionSource<>();
        return pendingPage.getTask();
    }

    /** The sign-in through a provider's page that is still open, or null. */
    public Task<AuthResult> getPendingAuthResult() {
        return pendingPage == null ? null : pendingPage.getTask();
    }

    /** The provider whose page is open, or null. */
    public OAuthProvider getPendingProvider() {
        return pendingPage == null ? null : pendingProvider;
    }

    /** The open page signed the user in with this account: the pending sign-in goes on with it. */
    public void finishProviderPage(String token, String email, String name, String photoUrl) {
        registerAccount(pendingProvider.getProviderId(), token, email, name, photoUrl);
        TaskCompletionSource<AuthResult> page = pendingPage;
        pendingPage = null;
        try {
            page.setResult(signIn(new AuthCredential(pendingProvider.getProviderId(), token)));
        } catch (Exception e) {
            page.setException(e);
        }
    }

    /** The open page failed or was closed. */
    public void failProviderPage(Exception exception) {
        TaskCompletionSource<AuthResult> page = pendingPage;
        pendingPage = null;
        page.setException(exception);
    }

    static <T> Task<T> task(Callable<T> work) {
        try {
            return Tasks.forResult(work.call());
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    String newIdToken(FirebaseUser user) {
        // ID tokens here are the uid, a dot and a random UUID, not the signed JWT that Firebase
        // issues.
        return user.uid + "." + UUID.randomUUID();
    }

    private AuthResult signIn(AuthCredential credential) throws Exception {
        Account account = account(credential);
        if (account.user == null) {
            if (userWithEmail(account.email) != null) {
                throw new FirebaseAuthUserCollisionException(account.email, credential);
            }
            account.user = new FirebaseUser(UUID.randomUUID().toString(), account);
            account.user.providers.put(account.provider, account);
            users.add(account.user);
        }
        currentUser = account.user;
        return new AuthResult(currentUser);
    }

    AuthResult link(FirebaseUser user, AuthCredential credential) throws Exception {
        Account account = account(credential);
        FirebaseUser owner = account.user != null ? account.user : userWithEmail(account.email);
        if (owner != null && owner != user) {
            throw new FirebaseAuthUserCollisionException(account.email, credential);
        }
        account.user = user;
        user.providers.put(account.provider, account);
        return new AuthResult(user);
    }

    AuthResult unlink(FirebaseUser user, String provider) throws Exception {
        Account account = user.providers.remove(provider);
        if (account == null) {
            throw new IllegalStateException("User was not linked to an account with the given provider.");
        }
        account.user = null;
        return new AuthResult(user);
    }

    private Account account(AuthCredential credential) throws Exception {
        Account account = accounts.get(credential.provider + " " + credential.token);
        if (account == null) {
            throw new IllegalArgumentException("The supplied auth credential is malformed or has expired.");
        }
        return account;
    }

    private FirebaseUser userWithEmail(String email) {
        for (FirebaseUser user : users) {
            if (email != null && email.equals(user.email)) {
                return user;
            }
        }
        return null;
    }
}
