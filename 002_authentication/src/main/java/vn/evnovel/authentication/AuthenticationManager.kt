package vn.evnovel.authentication

import android.content.Intent
import vn.evnovel.authentication.datas.Network

class AuthenticationManager private constructor() {
    companion object {
        @Volatile
        private var sInstance: AuthenticationManager? = null

        val instance: AuthenticationManager
            get() {
                if (sInstance == null) {
                    synchronized(this) {
                        if (sInstance == null) {
                            sInstance = AuthenticationManager()
                        }
                    }
                }
                return sInstance!!
            }
    }

    private val mNetwork = HashMap<Int, ICoreNetwork>()

    fun addNetwork(network: ICoreNetwork) {
        // A network with the same code replaces the one registered earlier.
        if (mNetwork[network.network.code()] != null) {
            mNetwork.remove(network.network.code())
        }
        mNetwork[network.network.code()] = network
    }

    fun <T : ICoreNetwork> get(network: Network): T {
        if (!mNetwork.containsKey(network.code())) {
            throw RuntimeException("$network not found")
        }
        // Unchecked cast: if T differs from the registered type, a ClassCastException surfaces at
        // the caller.
        return mNetwork[network.code()] as T
    }

    fun onActivityForResult(requestCode: Int, resultCode: Int, data: Intent?) {
        mNetwork.values.forEach {
            it.onActivityForResult(requestCode, resultCode, data)
        }
    }

    fun logout() {
        // Only the first connected network found is logged out, and HashMap iteration order is
        // unspecified.
        mNetwork.values.firstOrNull { it.isConnected() }
            ?.logout()
    }

    fun hasLoggedIn(): Boolean {
        return mNetwork.values.any { it.isConnected() }
    }

    fun reset() {
        mNetwork.clear()
    }
}
