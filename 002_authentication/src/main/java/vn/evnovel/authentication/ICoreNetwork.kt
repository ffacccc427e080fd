package vn.evnovel.authentication

import android.content.Intent
import vn.evnovel.authentication.datas.AccessToken
import vn.evnovel.authentication.datas.Network

interface ICoreNetwork {
    val network: Network
    val accessToken: AccessToken?

    fun login(callback: SocialNetworkCallback?)

    /**
     * Called on every registered network, whatever the request code.
     */
    fun onActivityForResult(requestCode: Int, resultCode: Int, data: Intent?)

    fun logout()

    fun isConnected(): Boolean
}
