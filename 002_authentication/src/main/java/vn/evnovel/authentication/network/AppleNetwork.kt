package vn.evnovel.authentication.network

import android.content.Intent
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.OAuthProvider
import java.util.Locale
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collectLatest
import vn.evnovel.authentication.AccessTokenPrefsImpl
import vn.evnovel.authentication.ICoreNetwork
import vn.evnovel.authentication.ITokenPrefs
import vn.evnovel.authentication.SocialNetworkCallback
import vn.evnovel.authentication.datas.AccessToken
import vn.evnovel.authentication.datas.Network
import vn.evnovel.authentication.ext.WeakReferenceDelegate

class AppleNetwork(activity: FragmentActivity) : ICoreNetwork {
    private val mWeakActivity by WeakReferenceDelegate(activity)

    private val mAuth: FirebaseAuth

    internal var mAccessToken: AccessToken? = null
    private var mCallback: SocialNetworkCallback? = null
    private val mProvider: OAuthProvider.Builder
    private var mLocale = Locale.getDefault()
    internal val mPrefs: ITokenPrefs

    override val isConnected: Boolean
        get() = mAccessToken != null

    init {
        mAuth = FirebaseAuth.getInstance()

        mProvider = OAuthProvider.newBuilder("apple.com")
        mProvider.setScopes(listOf("email", "name"))
        mProvider.addCustomParameter("locale", Locale.getDefault().language)

        mPrefs = AccessTokenPrefsImpl(activity)

        // A sign-in started before the activity was recreated finishes here. mCallback is still
        // null, so the token is stored but no callback fires.
        mAuth.pendingAuthResult?.addOnSuccessListener(::addOnSuccessListener)?.addOnFailureListener(::addOnFailureListener)

        // Keep the in-memory token in sync with the stored one
        mWeakActivity?.lifecycleScope?.launchWhenCreated {
            mPrefs.getAccessToken()
                .catch { it.printStackTrace() }
                .collectLatest {
                    mAccessToken = it
                }
        }
    }

    override fun login(callback: SocialNetworkCallback?) {
        // If the activity is gone, nothing happens and the callback is never invoked.
        val act = mWeakActivity ?: return

        // Captured so both listeners can put the default locale back to this value, whatever the
        // sign-in flow left behind.
        mLocale = Locale.getDefault()
        mCallback = callback

        val pending = mAuth.pendingAuthResult

        // Attach to the flow already in progress instead of opening a second Apple sign-in.
        if (pending != null) {
            pending.addOnSuccessListener(::addOnSuccessListener)
                .addOnFailureListener(::addOnFailureListener)
        } else {
            mAuth.startActivityForSignInWithProvider(act, mProvider.build())
                .addOnSuccessListener(::addOnSuccessListener)
                .addOnFailureListener(::addOnFailureListener)
        }
    }

    private fun addOnSuccessListener(auth: AuthResult) {
        Locale.setDefault(mLocale)

        mCallback?.onAuthenticationStart()

        val user = auth.user
        if (user != null) {
            // Passing true forces a fresh token instead of a cached one.
            user.getIdToken(true).addOnSuccessListener { result ->
                mAccessToken = AccessToken(
                    accessToken = result.token.orEmpty(),
                    idToken = user.displayName,
                    photoUrl = user.photoUrl?.toString(),
                    email = user.email,
                    userId = "",
                    userName = "",
                    expiresIn = 0L
                )

                // Saving runs asynchronously, so success is reported without waiting for it.
                mWeakActivity?.lifecycleScope?.launchWhenCreated {
                    mPrefs.setAccessToken(mAccessToken)
                }

                mCallback?.onAuthenticationSuccess(getNetwork())
            }.addOnFailureListener(::addOnFailureListener)
        } else {
            // A result with no user is reported as a cancellation.
            addOnFailureListener(AppleCancelException())
        }
    }

    private fun addOnFailureListener(exception: Exception) {
        Locale.setDefault(mLocale)

        mCallback?.onAuthenticationFailed(getNetwork(), exception)
    }

    override fun onActivityForResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }

    override fun logout() {
        // Cleared at once so isConnected is false before the stored copy is removed.
        mAccessToken = null
        mWeakActivity?.lifecycleScope?.launchWhenCreated {
            mPrefs.removeAccessToken()
        }
        mAuth.signOut()
    }

    override fun getNetwork(): Network = Network.APPLE

    override fun getAccessToken(): AccessToken? = mAccessToken

    class AppleCancelException : Exception()
}
