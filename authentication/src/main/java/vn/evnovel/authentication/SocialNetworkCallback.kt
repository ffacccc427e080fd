/*
 * Callbacks reporting when a social-network sign-in starts, succeeds or fails, naming the Network.
 */
package vn.evnovel.authentication

import vn.evnovel.authentication.datas.Network

interface SocialNetworkCallback {
    fun onAuthenticationStart()

    fun onAuthenticationSuccess(network: Network)

    fun onAuthenticationFailed(network: Network, throwable: Throwable?)
}
