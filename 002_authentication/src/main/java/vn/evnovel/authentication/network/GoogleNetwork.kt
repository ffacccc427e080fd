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
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collectLatest
import java.lang.ref.WeakReference
import java.util.Locale
import vn.evnovel.authentication.AccessTokenPrefsImpl
import vn.evnovel.authentication.ICoreNetwork
import vn.evnovel.authentication.ITokenPrefs
import vn.evnovel.authentication.R
import vn.evnovel.authentication.SocialNetworkCallback
import vn.evnovel.authentication.datas.AccessToken
import vn.evnovel.authentication.datas.Network
import vn.evnovel.authentication.ext.WeakReferenceDelegate

class GoogleNetwork(
    activity: FragmentActivity
) : ICoreNetwork {
    /**
     * Held weakly so this object does not keep the activity alive. Calls that need it do nothing,
     * or return false, once it is collected.
     */
    private val activity by WeakReferenceDelegate(activity)

    private var mSignInButton: WeakReference<View>? = null
    private var mCallback: SocialNetworkCallback? = null
    private val mGoogleSignInClient: GoogleSignInClient
    private val mAuth = FirebaseAuth.getInstance()
    private var mLocale = Locale.getDefault()
    private val mPrefs: ITokenPrefs
    private val mLauncher: ActivityResultLauncher<Intent>
    internal var mAccessToken: AccessToken? = null

    init {
        val acti = activity

        mPrefs = AccessTokenPrefsImpl(acti)
        // Keep the in-memory token in sync with the stored one
        acti.lifecycleScope.launchWhenCreated {
            mPrefs.getAccessToken()
                .catch {
                    it.printStackTrace()
                }
                .collectLatest {
                    mAccessToken = it
                }
        }

        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestProfile()
            .requestServerAuthCode(acti.getString(R.string.default_web_client_id))
            .requestIdToken(acti.getString(R.string.default_web_client_id))
            .build()

        mGoogleSignInClient = GoogleSignIn.getClient(acti, gso)

        // registerForActivityResult must run before the activity reaches STARTED, so this object
        // has to be constructed while the activity is being created.
        mLauncher = acti.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // Every launcher result is tagged with RC_SIGN_IN, so the request-code check in
            // onActivityForResult always passes for it.
            onActivityForResult(RC_SIGN_IN, it.resultCode, it.data)
        }
    }

    override fun login(callback: SocialNetworkCallback?) {
        // A connected account is signed out first, so each login starts from a signed-out client
        // and a cleared stored token.
        if (isConnected()) {
            logout()
        }

        mCallback = callback
        // The default locale captured here is restored on each result path, putting back the
        // locale that was in force before the sign-in screen opened.
        mLocale = Locale.getDefault()
        mLauncher.launch(mGoogleSignInClient.signInIntent)
    }

    override fun logout() {
        if (isConnected()) {
            mGoogleSignInClient.signOut()
            activity?.lifecycleScope?.launchWhenCreated {
                mPrefs.removeAccessToken()
            }
            // Memory is cleared at once, while the stored copy is removed later in the activity's
            // scope.
            mAccessToken = null
            setSignInButtonEnabled(true)
        }
    }

    override fun isConnected(): Boolean {
        val current = activity ?: return false
        return null != GoogleSignIn.getLastSignedInAccount(current)
    }

    override val network: Network
        get() = Network.GOOGLE

    override val accessToken: AccessToken?
        get() = mAccessToken

    override fun onActivityForResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != RC_SIGN_IN)
            return

        val task = GoogleSignIn.getSignedInAccountFromIntent(data)
        handleSignInResult(task)
    }

    private fun handleSignInResult(task: Task<GoogleSignInAccount>) {
        try {
            Locale.setDefault(mLocale)
            if (null != mCallback) {
                mCallback?.onAuthenticationStart()
            }
            // getResult throws ApiException when sign-in failed or was cancelled. That is handled
            // below, and onAuthenticationStart has already been sent by then.
            val account: GoogleSignInAccount? = task.getResult(ApiException::class.java)

            updateAccessToken { accessToken ->
                accessToken.userId = account?.id ?: ""
                accessToken.username = account?.displayName
                accessToken.firstName = account?.givenName
                accessToken.lastName = account?.familyName
                accessToken.avatar = account?.photoUrl.toString()
                accessToken.email = account?.email
            }

            // The Google ID token is exchanged for a Firebase sign-in. The stored token is only
            // filled in once Firebase issues its own ID token.
            val credential = GoogleAuthProvider.getCredential(account?.idToken, null)
            mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this::resolveAuthResult)
                .addOnFailureListener {
                    mCallback?.onAuthenticationFailed(network, it)
                }
        } catch (e: ApiException) {
            e.printStackTrace()
            Locale.setDefault(mLocale)
            mCallback?.onAuthenticationFailed(network, e)
        }
    }

    private fun resolveAuthResult(task: Task<AuthResult?>) {
        Locale.setDefault(mLocale)
        // Failed tasks are reported by the failure listener attached in handleSignInResult, so
        // this branch sends nothing for them.
        if (task.isSuccessful) {
            val user = mAuth.currentUser
            // Passing true forces a refresh instead of returning a cached token.
            user?.getIdToken(true)
                ?.addOnSuccessListener { result ->
                    updateAccessToken { accessToken ->
                        accessToken.token = result.token
                    }
                    mCallback?.onAuthenticationSuccess(network)
                }
                ?.addOnFailureListener {
                    mCallback?.onAuthenticationFailed(network, it)
                }
        }
    }

    /**
     * Creates the token when absent, mutates it in place, then persists the whole object
     * asynchronously. The write is skipped once the activity is gone.
     */
    private fun updateAccessToken(callback: (accessToken: AccessToken) -> Unit) {
        if (null == mAccessToken)
            mAccessToken = AccessToken()

        mAccessToken?.run {
            callback(this)
        }

        activity?.lifecycleScope?.launchWhenCreated {
            mPrefs.setAccessToken(this@GoogleNetwork.mAccessToken)
        }
    }

    private fun setSignInButtonEnabled(enabled: Boolean) {
        if (null != mSignInButton?.get() && null != mSignInButton?.get()) {
            mSignInButton?.get()?.isEnabled = enabled
        }
    }

    companion object {
        const val RC_SIGN_IN = 100
        private const val ACCESS_TOKEN: String = "access_token#google"
    }
}
