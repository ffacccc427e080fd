/*
 * Signs a user in with Facebook, then into Firebase with the Facebook token, and keeps an
 * AccessToken built from the Firebase ID token and the Facebook profile. login starts the Facebook
 * SDK login. The activity must pass its results through onActivityForResult into mCallbackManager,
 * which then calls mLoginCallback, and that callback turns the token into a Firebase credential. A
 * sign-in that collides with an existing account is retried as a link to the current Firebase
 * user. updateAccessToken waits for the Facebook profile, then saves the token through
 * ITokenPrefs, whose stored value is read back into mAccessToken; work that needs the activity is
 * skipped when mWeakActivity yields null.
 */
package vn.evnovel.authentication.network

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.util.Base64
import android.util.Log
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.Profile
import com.facebook.ProfileTracker
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collectLatest
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale
import vn.evnovel.authentication.AccessTokenPrefsImpl
import vn.evnovel.authentication.ICoreNetwork
import vn.evnovel.authentication.ITokenPrefs
import vn.evnovel.authentication.SocialNetworkCallback
import vn.evnovel.authentication.datas.AccessToken
import vn.evnovel.authentication.datas.Network
import vn.evnovel.authentication.ext.WeakReferenceDelegate

class FacebookNetwork(activity: FragmentActivity, private vararg val permissions: String) : ICoreNetwork {

    private val mWeakActivity by WeakReferenceDelegate<FragmentActivity>(activity)
    /**
     * Set by login and put back in each outcome of the Facebook callback and of the Firebase
     * sign-in that follows.
     */
    private var mLocale = Locale.getDefault()
    /**
     * Only receives results that onActivityForResult passes to it; without that, mLoginCallback
     * never runs.
     */
    private val mCallbackManager = CallbackManager.Factory.create()
    private var mCallback: SocialNetworkCallback? = null
    private var mAccessToken: AccessToken? = null
    private val mAuth = FirebaseAuth.getInstance()
    private val mPrefs : ITokenPrefs = AccessTokenPrefsImpl(activity)

    private val mLoginCallback = object : FacebookCallback<LoginResult> {
        override fun onSuccess(result: LoginResult) {

            Locale.setDefault(mLocale)
            mCallback?.onAuthenticationStart()
            // Firebase success goes to updateAccessToken, a user collision to
            // handleCollisionException, and any other failure straight to mCallback.
            val credential = FacebookAuthProvider.getCredential(result.accessToken.token)

            mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this@FacebookNetwork::updateAccessToken)
                .addOnFailureListener { exception ->

                    if (exception is FirebaseAuthUserCollisionException) {
                        handleCollisionException(exception)
                    } else {
                        mCallback?.onAuthenticationFailed(getNetwork(), exception)
                    }
                }
                .addOnCanceledListener {
                    // A cancelled Firebase sign-in only restores the locale; mCallback is not
                    // told.
                    onCancel()
                }
        }

        override fun onCancel() {
            Locale.setDefault(mLocale)
        }

        override fun onError(error: FacebookException) {
            Locale.setDefault(mLocale)
            mCallback?.onAuthenticationFailed(getNetwork(), error)
        }
    }

    /**
     * Registering here lets logins started by login reach mLoginCallback. The collect keeps
     * mAccessToken equal to the latest stored token, and catch swallows errors from the flow.
     */
    init {
        LoginManager.getInstance().registerCallback(mCallbackManager, mLoginCallback)
        mWeakActivity?.lifecycleScope?.launchWhenCreated {
            mPrefs.getAccessToken().catch { }.collectLatest {
                mAccessToken = it
            }
        }
    }

    private fun handleCollisionException(exception: FirebaseAuthUserCollisionException) {

        val credential = exception.updatedCredential
        val email = exception.email
        val currentUser = mAuth.currentUser

        // Linking needs the updated credential, the email and a signed-in Firebase user; if any is
        // null, the collision is reported as a failure. The email is only checked, never used.
        if (credential == null || email == null || currentUser == null) {
            mCallback?.onAuthenticationFailed(getNetwork(), exception)
        } else {
            linkWithCredential(credential)
        }
    }

    override fun linkWithCredential(credential: AuthCredential) {
        // Success runs updateAccessToken just as a sign-in does. With no current Firebase user,
        // the run block reports a NullPointerException instead.
        mAuth.currentUser?.linkWithCredential(credential)
            ?.addOnCompleteListener(this::updateAccessToken)
            ?.addOnFailureListener {
                mCallback?.onAuthenticationFailed(getNetwork(), it)
            }
            ?.addOnCanceledListener {
                mLoginCallback.onCancel()
            } ?: run {
            mCallback?.onAuthenticationFailed(getNetwork(), NullPointerException("Firebase Current User is null."))
        }
    }

    override fun unlink() {
        // Removes facebook.com from the current Firebase user; the result is not observed, and
        // nothing happens without a user.
        mAuth.currentUser?.unlink(providerId)
    }

    override fun login(callback: SocialNetworkCallback?) {

        mCallback = callback
        mLocale = Locale.getDefault()

        // isConnected checks the Facebook token, but logout only acts when the Firebase user also
        // has a facebook.com provider.
        if (isConnected()) {
            logout()
        }

        mWeakActivity?.run {
            LoginManager.getInstance().logIn(this, mCallbackManager, permissions.toList())
        }
    }

    override fun getAccessToken(): AccessToken? {
        return mAccessToken
    }

    override fun onActivityForResult(requestCode: Int, resultCode: Int, data: Intent?) {
        mCallbackManager.onActivityResult(requestCode, resultCode, data)
    }

    override fun isConnected(): Boolean {
        // Reflects the Facebook SDK's current token, not the Firebase session.
        return com.facebook.AccessToken.isCurrentAccessTokenActive()
    }

    override fun logout() {

        mAuth.currentUser?.run {

            val isSignInWithFacebook = providerData.map { it.providerId }.contains(FacebookNetwork.providerId)

            if (isSignInWithFacebook) {

                // Signs the whole Firebase user out, so sessions of other providers on the same
                // Firebase user end too.
                mAuth.signOut()
                mAccessToken = null
                mWeakActivity?.lifecycleScope?.launchWhenCreated {
                    mPrefs.removeAccessToken()
                }
                LoginManager.getInstance().logOut()
            }
        }
    }

    override fun getNetwork(): Network = Network.FACEBOOK

    private fun updateAccessToken(task: Task<AuthResult>) {

        // Unsuccessful tasks are ignored here because the failure listeners next to each call
        // report them.
        if (task.isSuccessful) {

            // Without a loaded Facebook profile, no token is built or saved.
            // The SDK loads it after the login, so this runs again once it has.
            val profile = Profile.getCurrentProfile() ?: run {
                object : ProfileTracker() {
                    override fun onCurrentProfileChanged(oldProfile: Profile?, currentProfile: Profile?) {
                        stopTracking()
                        updateAccessToken(task)
                    }
                }
                return
            }

            // forceRefresh true asks Firebase for a new ID token rather than a cached one; a null
            // token is stored as an empty string.
            mAuth.currentUser?.getIdToken(true)
                ?.addOnSuccessListener { result ->
                    val tokenId = result.token ?: ""
                    val lastName = profile.lastName
                    // Skips null parts and joins the rest with a space: middle null and first
                    // "Ann" gives "Ann"; middle "Lee" and first "Ann" gives "Lee Ann".
                    val fullName = listOfNotNull(profile.middleName, profile.firstName).joinToString(" ")
                    val username = profile.name
                    val profileUrl = profile.getProfilePictureUri(128, 128).toString()
                    val email = mAuth.currentUser?.email

                    mAccessToken = AccessToken(
                            token = tokenId,
                            avatar = profileUrl,
                            email = email,
                            username = username,
                            lastName = lastName,
                            fullName = fullName,
                            expiresIn = 0L
                    )
                    // Save token
                    mWeakActivity?.lifecycleScope?.launchWhenCreated {
                        // The save is queued until the activity is at least created, so
                        // onAuthenticationSuccess is called without waiting for it.
                        mPrefs.setAccessToken(mAccessToken)
                    }
                    mCallback?.onAuthenticationSuccess(getNetwork())
                }
                ?.addOnFailureListener { exception ->
                    mCallback?.onAuthenticationFailed(getNetwork(), exception)
                }
        }
    }

    companion object {

        private const val TAG = "FacebookNetwork"

        private const val providerId = "facebook.com"

        @JvmStatic
        @SuppressLint("PackageManagerGetSignatures")
        fun keyHash(context: Context) {

            var info: PackageInfo? = null

            try {

                @Suppress("DEPRECATION")
                info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)

                info.signatures?.forEach {
                    val md = MessageDigest.getInstance("SHA")
                    md.update(it.toByteArray())
                    val key = String(Base64.encode(md.digest(), Base64.DEFAULT))
                    Log.e(TAG, "key_hash=$key")

                }
            } catch (e1: PackageManager.NameNotFoundException) {
                Log.e(TAG, "name not found= $e1")
            } catch (e: NoSuchAlgorithmException) {
                Log.e(TAG, "no such an algorithm= $e")
            } catch (e: Exception) {
                Log.e(TAG, "exception= $e")
            }
        }
    }
}
