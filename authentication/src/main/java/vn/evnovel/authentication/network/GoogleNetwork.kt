/*
 * Signs a user in with Google Sign-In, then into Firebase with the Google ID token, and keeps an
 * AccessToken filled first from the Google account and then with the Firebase ID token. login
 * registers a one-shot launcher on the activity's result registry and feeds its result to
 * onActivityForResult as RC_SIGN_IN. From there handleSignInResult saves the account fields and
 * signs into Firebase, and resolveAuthResult adds the Firebase token and reports success. Every
 * change goes through updateAccessToken, which also stores the token through ITokenPrefs; the
 * stored value is read back into mAccessToken as it changes.
 */
package vn.evnovel.authentication.network

import android.content.Intent
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import java.lang.ref.WeakReference
import java.util.Locale
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collectLatest
import vn.evnovel.authentication.AccessTokenPrefsImpl
import vn.evnovel.authentication.ICoreNetwork
import vn.evnovel.authentication.ITokenPrefs
import vn.evnovel.authentication.R
import vn.evnovel.authentication.SocialNetworkCallback
import vn.evnovel.authentication.datas.AccessToken
import vn.evnovel.authentication.datas.Network
import vn.evnovel.authentication.ext.WeakReferenceDelegate

class GoogleNetwork constructor(activity: FragmentActivity) : ICoreNetwork {

    private val mAuth = FirebaseAuth.getInstance()
    private val activity: FragmentActivity? by WeakReferenceDelegate(activity)
    private val mGoogleSignInClient: GoogleSignInClient
    private var mSignInButton: WeakReference<View>? = null
    private var mCallback: SocialNetworkCallback? = null
    private var mLocale: Locale = Locale.getDefault()
    private val mPrefs: ITokenPrefs = AccessTokenPrefsImpl(activity)
    private var mLauncher: ActivityResultLauncher<Intent>? = null

    private var mAccessToken: AccessToken? = null

    init {
        // The collect keeps mAccessToken equal to the latest stored token; catch swallows errors
        // from the flow.
        activity.lifecycleScope.launchWhenCreated {
            mPrefs.getAccessToken().catch {
            }.collectLatest {
                mAccessToken = it
            }
        }

        // Configure Google Sign In
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestProfile()
            .requestServerAuthCode(activity.getString(R.string.default_web_client_id))
            .requestIdToken(activity.getString(R.string.default_web_client_id))
            .build()
        // The ID token requested above is what handleSignInResult turns into a Firebase
        // credential.
        mGoogleSignInClient = GoogleSignIn.getClient(activity, gso)
    }

    override fun login(callback: SocialNetworkCallback?) {
        // An account already signed in is signed out first, which also clears the cached and
        // stored token.
        if (isConnected()) {
            logout()
        }
        mCallback = callback
        mLocale = Locale.getDefault()
        val googleSignIn = mGoogleSignInClient.signInIntent

        // Registered without a lifecycle owner, so the callback unregisters it after one result.
        // With no activity, nothing is launched and mCallback is never called.
        mLauncher = activity?.activityResultRegistry?.register(
            "google-sign-in",
            ActivityResultContracts.StartActivityForResult()
        ) {
            // Routing through onActivityForResult lets launcher results and forwarded results
            // share one path.
            onActivityForResult(RC_SIGN_IN, it.resultCode, it.data)
            mLauncher?.unregister()
            mLauncher = null
        }
        mLauncher?.launch(googleSignIn)
    }

    override fun linkWithCredential(credential: AuthCredential) {
    }

    override fun unlink() {
    }

    override fun logout() {
        if (isConnected()) {
            // The Google sign-out is not awaited; the cached token is dropped at once, and the
            // stored copy is removed once the activity is created.
            mGoogleSignInClient.signOut()
            activity?.lifecycleScope?.launchWhenCreated { mPrefs.removeAccessToken() }
            mAccessToken = null
            setSignInButtonEnabled(true)
        }
    }

    override fun isConnected(): Boolean {
        // False once the activity is gone, whatever Google has stored.
        return activity?.let { GoogleSignIn.getLastSignedInAccount(it) != null } == true
    }

    override fun getNetwork(): Network = Network.GOOGLE

    override fun getAccessToken(): AccessToken? = mAccessToken

    override fun onActivityForResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent()
        if (requestCode == RC_SIGN_IN) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleSignInResult(task)
        }
    }

    private fun handleSignInResult(task: Task<GoogleSignInAccount>) {
        try {
            Locale.setDefault(mLocale)
            mCallback?.onAuthenticationStart()
            // Throws ApiException when sign-in failed or was cancelled; the catch below reports it
            // as a failure.
            val account: GoogleSignInAccount? = task.getResult(ApiException::class.java)
            // Google fields are saved before the Firebase sign-in, so they stay stored even if
            // Firebase then fails.
            updateAccessToken { accessToken ->
                accessToken.idToken = account?.idToken
                accessToken.userId = account?.id ?: ""
                accessToken.username = account?.displayName
                accessToken.firstName = account?.givenName
                accessToken.lastName = account?.familyName
                accessToken.avatar = account?.photoUrl?.toString()
                accessToken.email = account?.email
            }
            // The credential is built from the ID token alone, with no access token.
            val credential = GoogleAuthProvider.getCredential(account?.idToken, null)
            // resolveAuthResult ignores unsuccessful tasks, so the failure listener is the only
            // one that reports a failed sign-in.
            mAuth.signInWithCredential(credential).addOnCompleteListener { authTask ->
                resolveAuthResult(authTask)
            }.addOnFailureListener {
                mCallback?.onAuthenticationFailed(getNetwork(), it)
            }
        } catch (e: ApiException) {
            e.printStackTrace()
            Locale.setDefault(mLocale)
            mCallback?.onAuthenticationFailed(getNetwork(), e)
        }
    }

    private fun resolveAuthResult(authTask: Task<AuthResult>) {
        Locale.setDefault(mLocale)
        if (authTask.isSuccessful) {
            val user = mAuth.currentUser
            if (user != null) {
                // forceRefresh true fetches a new ID token, which is added to the same AccessToken
                // without clearing the Google fields.
                user.getIdToken(true)?.run {
                    addOnSuccessListener { it ->
                        updateAccessToken { accessToken ->
                            accessToken.token = it.token
                        }
                        mCallback?.onAuthenticationSuccess(getNetwork())
                    }.addOnFailureListener {
                        mCallback?.onAuthenticationFailed(getNetwork(), it)
                    }
                }
            }
        }
    }

    /**
     * Creates the AccessToken on first use, edits it in place, then stores the whole object. After
     * one sign-in, two saves have happened: first with the Google fields, then with the token
     * added.
     */
    private fun updateAccessToken(callback: (accessToken: AccessToken) -> Unit) {
        if (mAccessToken == null) {
            mAccessToken = AccessToken()
        }
        mAccessToken?.run {
            callback.invoke(this)
        }
        activity?.lifecycleScope?.launchWhenCreated {
            mPrefs.setAccessToken(mAccessToken)
        }
    }

    private fun setSignInButtonEnabled(flag: Boolean) {
        mSignInButton?.get()?.isEnabled = flag
    }

    companion object {
        /**
         * Request code that login passes to onActivityForResult; other codes are ignored there, so
         * results forwarded for other activities do nothing here.
         */
        const val RC_SIGN_IN = 100
    }
}
