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
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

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

class FacebookNetwork(activity: FragmentActivity, vararg permissions: String) : ICoreNetwork {

    companion object {
        private const val TAG = "FacebookNetwork"

        // Logs the Base64 SHA hash of each signing certificate of the app.
        @JvmStatic
        @SuppressLint("PackageManagerGetSignatures")
        fun keyHash(context: Context) {
            try {
                // Reads the legacy signatures field; every certificate is hashed separately.
                val info: PackageInfo =
                    context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
                for (signature in info.signatures) {
                    val md: MessageDigest = MessageDigest.getInstance("SHA")
                    md.update(signature.toByteArray())
                    Log.e(TAG, "key_hash=${String(Base64.encode(md.digest(), 0))}")
                }
            } catch (e: PackageManager.NameNotFoundException) {
                Log.e(TAG, "name not found= $e")
            } catch (e: NoSuchAlgorithmException) {
                Log.e(TAG, "no such an algorithm= $e")
            } catch (e: Exception) {
                Log.e(TAG, "exception= $e")
            }
        }
    }

    private val permissions: Array<out String> = permissions
    private var mLocale: Locale = Locale.getDefault()
    private val mWeakActivity: FragmentActivity?
            by WeakReferenceDelegate(activity)
    private val mCallbackManager: CallbackManager = CallbackManager.Factory.create()
    private var mCallback: SocialNetworkCallback? = null
    private var mAccessToken: AccessToken? = null
    private val mAuth = FirebaseAuth.getInstance()
    private val mPrefs: ITokenPrefs = AccessTokenPrefsImpl(activity)

    private val mLoginCallback = object : FacebookCallback<LoginResult> {
        override fun onSuccess(result: LoginResult) {
            // Every callback first restores the default locale captured in login(), so any locale
            // change made during the Facebook flow does not outlive it.
            Locale.setDefault(mLocale)
            mCallback?.onAuthenticationStart()
            mAuth.signInWithCredential(FacebookAuthProvider.getCredential(result.accessToken.token))
                .addOnCompleteListener { updateAccessToken(it) }
                .addOnCanceledListener { onCancel() }
        }

        override fun onCancel() {
            Locale.setDefault(mLocale)
        }

        override fun onError(error: FacebookException) {
            Locale.setDefault(mLocale)
            mCallback?.onAuthenticationFailed(network, error)
        }
    }

    init {
        LoginManager.getInstance()
            .registerCallback(mCallbackManager, mLoginCallback)

        // Keeps mAccessToken in step with the stored token, including values written later by
        // setAccessToken or removeAccessToken; errors are only printed.
        mWeakActivity
            ?.lifecycleScope
            ?.launchWhenCreated {
                mPrefs.getAccessToken()
                    .catch { it.printStackTrace() }
                    .collectLatest {
                        mAccessToken = it
                    }
            }
    }

    private fun updateAccessToken(task: Task<AuthResult>) {
        if (task.isSuccessful) {
            // With no cached Facebook profile, neither success nor failure reaches mCallback.
            val profile = Profile.getCurrentProfile() ?: return
            mAuth.currentUser
                ?.getIdToken(true)
                ?.addOnSuccessListener {
                    val token = it.token ?: ""
                    val firstName = profile.lastName
                    val lastName = listOfNotNull(profile.middleName, profile.firstName).joinToString(" ")
                    val name = profile.name
                    val url = profile.getProfilePictureUri(128, 128).toString()
                    mAccessToken = AccessToken(token,
                        avatarUrl = url,
                        email = mAuth.currentUser?.email,
                        fullName = name,
                        displayName = lastName,
                        firstName = firstName)

                    // Persisting waits until the activity is at least CREATED and is skipped if
                    // the activity has been collected, while success is reported at once.
                    mWeakActivity
                        ?.lifecycleScope
                        ?.launchWhenCreated {
                            mPrefs.setAccessToken(mAccessToken)
                        }

                    mCallback?.onAuthenticationSuccess(network)
                }
                ?.addOnFailureListener { mCallback?.onAuthenticationFailed(network, it) }
        }
    }

    override fun login(callback: SocialNetworkCallback?) {
        mCallback = callback
        mLocale = Locale.getDefault()
        // An active Facebook token is dropped first, so each call starts a fresh login and clears
        // the Firebase user and stored token.
        if (isConnected())
            logout()
        mWeakActivity?.let {
            LoginManager.getInstance()
                .logIn(it, mCallbackManager, permissions.toList())
        }

    }

    override fun getAccessToken(): AccessToken? {
        return mAccessToken
    }

    override fun onActivityForResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Must be forwarded from the host activity, otherwise mLoginCallback never receives the
        // login result.
        mCallbackManager.onActivityResult(requestCode, resultCode, data)
    }

    override fun isConnected(): Boolean {
        return com.facebook.AccessToken.isCurrentAccessTokenActive()
    }

    override fun logout() {
        mAuth.signOut()
        mAccessToken = null
        // Activity-bound steps do nothing once the weak reference is cleared; the in-memory token
        // and both sign-outs still happen.
        mWeakActivity
            ?.lifecycleScope
            ?.launchWhenCreated {
                mPrefs.removeAccessToken()
            }
        LoginManager.getInstance().logOut()
    }

    override val network: Network
        get() = Network.FACEBOOK
}
