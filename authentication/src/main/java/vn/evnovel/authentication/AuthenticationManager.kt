/*
 * Keeps one process-wide registry of sign-in providers, keyed by the code of their Network, so
 * there is at most one provider per code. Callers register providers with addNetwork and fetch
 * them by Network with get. Activity results go to every registered provider, and login state and
 * logout are answered through each provider's isConnected. The email sign-in method lookup skips
 * the providers and asks FirebaseAuth directly.
 */
package vn.evnovel.authentication

import android.content.Intent
import com.google.firebase.auth.FirebaseAuth
import vn.evnovel.authentication.datas.Network

class AuthenticationManager private constructor() {
    private val mNetwork: HashMap<Int, ICoreNetwork> = HashMap()

    fun addNetwork(network: ICoreNetwork) {
        // A provider whose code is already registered replaces the earlier one.
        if (mNetwork[network.getNetwork().code()] != null) {
            mNetwork.remove(network.getNetwork().code())
        }
        mNetwork[network.getNetwork().code()] = network
    }

    /**
     * Throws RuntimeException for an unregistered network. The cast to T is unchecked, so asking
     * for the wrong provider type fails with ClassCastException at the caller rather than here.
     */
    operator fun <T : ICoreNetwork> get(network: Network): T {
        if (!mNetwork.containsKey(network.code())) {
            throw RuntimeException("$network not found")
        } else {
            return mNetwork[network.code()] as T
        }
    }

    fun fetchSignInMethodsForEmail(email: String?, callback: (methods: List<String>) -> Unit) {
        FirebaseAuth.getInstance().fetchSignInMethodsForEmail(email ?: "")
                .addOnCompleteListener {
                    // Failed and cancelled tasks are answered by the listeners below
                    if (it.isSuccessful) {
                        callback(it.result.signInMethods ?: emptyList())
                    }
                }.addOnFailureListener {
                    callback(emptyList())
                }.addOnCanceledListener {
                    callback(emptyList())
                }
    }

    fun onActivityForResult(requestCode: Int, resultCode: Int, data: Intent?) {
        for (network in mNetwork.values) {
            network.onActivityForResult(requestCode, resultCode, data)
        }
    }

    fun logout() {
        // Every connected network is logged out; each signs out only its own provider.
        mNetwork.values.filter {
            it.isConnected()
        }.forEach { it.logout() }
    }

    fun hasLoggedIn() = if (mNetwork.isEmpty()) false else mNetwork.values.any { it.isConnected() }

    fun reset() {
        mNetwork.clear()
    }

    companion object {
        @Volatile
        private var sInstance: AuthenticationManager? = null
        fun getInstance(): AuthenticationManager =
                sInstance ?: synchronized(this) {
                    sInstance ?: AuthenticationManager().also { sInstance = it }
                }
    }
}
