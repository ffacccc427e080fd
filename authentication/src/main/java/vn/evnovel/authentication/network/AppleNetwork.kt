/*
 * Signs a user in with Apple through Firebase Auth's OAuth provider flow and keeps the resulting
 * Firebase ID token as an AccessToken, in memory and in token prefs. Setup configures scopes and
 * locale, picks up any pending sign-in result, and loads the stored token so isConnected reflects
 * it. Every sign-in path ends in onAuthSuccess or onAuthFailure, which report through the callback
 * set by login. A user-collision failure can turn into linking the Apple credential to the current
 * user.
 */
package vn.evnovel.authentication.network

import android.content.Intent
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.OAuthProvider
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collectLatest
import vn.evnovel.authentication.AccessTokenPrefsImpl
import vn.evnovel.authentication.ICoreNetwork
import vn.evnovel.authentication.ITokenPrefs
import vn.evnovel.authentication.SocialNetworkCallback
import vn.evnovel.authentication.datas.AccessToken
import vn.evnovel.authentication.datas.Network
import vn.evnovel.authentication.ext.WeakReferenceDelegate
import java.util.Locale

class AppleNetwork(activity: FragmentActivity) : ICoreNetwork {

    class AppleCancelException : Exception()

    /**
     * Held weakly, so each use is null-checked and quietly does nothing once the activity is gone.
     */
    private val mWeakActivity by WeakReferenceDelegate(activity)

    private val mAuth: FirebaseAuth = FirebaseAuth.getInstance()

    private var mAccessToken: AccessToken? = null

    private var mCallback: SocialNetworkCallback? = null

    private val mProvider: OAuthProvider.Builder = OAuthProvider.newBuilder(providerId)

    /**
     * Captured at login; both result handlers reset the default locale to it before anything else.
     */
    private var mLocale: Locale = Locale.getDefault()

    private val mPrefs: ITokenPrefs = AccessTokenPrefsImpl(activity)

    companion object {
        private const val providerId = "apple.com"
    }

    init {
        mProvider.scopes = listOf("email", "name")
        mProvider.addCustomParameter("locale", Locale.getDefault().language)

        // Resumes a sign-in already in progress; mCallback is still null here, so only the token
        // is stored and nothing is reported.
        mAuth.pendingAuthResult
            ?.addOnSuccessListener(::onAuthSuccess)
            ?.addOnFailureListener(::onAuthFailure)

        mWeakActivity?.lifecycleScope?.launchWhenCreated {
            // Read errors are swallowed and leave the token unchanged; each emission replaces the
            // in-memory token.
            mPrefs.getAccessToken()
                .catch { }
                .collectLatest { mAccessToken = it }
        }
    }

    override fun isConnected(): Boolean = mAccessToken?.isAccessTokenValid() ?: false

    override fun onActivityForResult(requestCode: Int, resultCode: Int, data: Intent?) {

    }

    override fun login(callback: SocialNetworkCallback?) {
        val act = mWeakActivity ?: return
        mLocale = Locale.getDefault()
        mCallback = callback

        // Both listener calls return the pending task itself, so the run block starts a new
        // provider sign-in only when there is no pending result.
        mAuth.pendingAuthResult
            ?.addOnSuccessListener(::onAuthSuccess)
            ?.addOnFailureListener(::onAuthFailure) ?: run {
            mAuth.startActivityForSignInWithProvider(act, mProvider.build())
                .addOnSuccessListener(::onAuthSuccess)
                .addOnFailureListener(::onAuthFailure)
        }
    }

    private fun handleCollisionException(exception: FirebaseAuthUserCollisionException) {
        val credential = exception.updatedCredential
        val errorEmail = exception.email
        val currentUser = mAuth.currentUser

        // Linking needs the updated credential, an email and a signed-in user; without all three
        // the collision is reported as an ordinary failure.
        if (credential != null && errorEmail != null && currentUser != null) {
            linkWithCredential(credential)
            return
        }
        mCallback?.onAuthenticationFailed(getNetwork(), exception)
    }

    override fun linkWithCredential(credential: AuthCredential) {
        // Failures here go straight to the callback rather than through onAuthFailure, so a second
        // collision is not linked again. With no current user, the elvis reports a
        // NullPointerException.
        mAuth.currentUser?.linkWithCredential(credential)
            ?.addOnCompleteListener {
                if (it.isSuccessful) onAuthSuccess(it.result)
            }
            ?.addOnFailureListener {
                mCallback?.onAuthenticationFailed(getNetwork(), it)
            }
            ?.addOnCanceledListener {
                onAuthFailure(AppleCancelException())
            } ?: mCallback?.onAuthenticationFailed(
            getNetwork(),
            NullPointerException("Firebase Current User is null.")
        )
    }

    override fun unlink() {
        mAuth.currentUser?.unlink(providerId)
    }

    private fun onAuthSuccess(authResult: AuthResult) {
        Locale.setDefault(mLocale)
        mCallback?.onAuthenticationStart()
        val firebaseUser = authResult.user
        // Forces a token refresh; a null user is reported as AppleCancelException, and a missing
        // token becomes an empty string.
        firebaseUser?.getIdToken(true)?.addOnSuccessListener {
            val idToken = it.token ?: ""
            val fullName = firebaseUser.displayName
            val avatar = firebaseUser.photoUrl?.toString()
            val email = firebaseUser.email
            mAccessToken = AccessToken(
                idToken,
                fullName = fullName,
                avatar = avatar,
                email = email,
                firstName = "",
                lastName = "",
                expiresIn = 0L
            )

            mWeakActivity?.lifecycleScope?.launchWhenCreated {
                mPrefs.setAccessToken(mAccessToken)
            }
            // Reported right away, without waiting for the prefs write to finish.
            mCallback?.onAuthenticationSuccess(getNetwork())
        }
            ?.addOnFailureListener(::onAuthFailure)
            ?: onAuthFailure(AppleCancelException())
    }

    private fun onAuthFailure(exception: Throwable?) {
        Locale.setDefault(mLocale)
        if (exception is FirebaseAuthUserCollisionException) {
            handleCollisionException(exception)
        } else {
            mCallback?.onAuthenticationFailed(getNetwork(), exception)
        }
    }

    override fun logout() {
        val currentUser = mAuth.currentUser
        // Acts only when Apple is one of the user's linked providers; a user signed in only
        // through another provider stays signed in.
        if (currentUser?.providerData?.map { it.providerId }?.contains(providerId) == true) {
            mAccessToken = null
            mWeakActivity?.lifecycleScope?.launchWhenCreated {
                mPrefs.removeAccessToken()
            }
            mAuth.signOut()
        }
    }

    override fun getNetwork() = Network.APPLE

    override fun getAccessToken() = mAccessToken
}
