/*
 * Contract a sign-in provider implements so AuthenticationManager can store it under its Network,
 * forward activity results to it, and query or end its session.
 */
package vn.evnovel.authentication

import android.content.Intent
import com.google.firebase.auth.AuthCredential
import vn.evnovel.authentication.datas.AccessToken
import vn.evnovel.authentication.datas.Network

interface ICoreNetwork {
    fun isConnected(): Boolean
    fun login(callback: SocialNetworkCallback?)
    fun linkWithCredential(credential: AuthCredential)
    fun unlink()
    fun logout()
    fun getNetwork(): Network
    fun getAccessToken(): AccessToken?

    fun onActivityForResult(requestCode: Int, resultCode: Int, data: Intent?)
}
