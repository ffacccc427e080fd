/*
 * Each onCreate registers fresh Google, Facebook, Apple and WeChat networks, built on this
 * activity, in the AuthenticationManager singleton. login looks a network up by its Network value
 * and starts it with this activity as callback, so every outcome lands in results, which the tests
 * compare with lists of strings. Results coming back to the activity are handed to the manager.
 */
package vn.evnovel.authentication.example

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import vn.evnovel.authentication.AuthenticationManager
import vn.evnovel.authentication.ICoreNetwork
import vn.evnovel.authentication.SocialNetworkCallback
import vn.evnovel.authentication.datas.Network
import vn.evnovel.authentication.network.AppleNetwork
import vn.evnovel.authentication.network.FacebookNetwork
import vn.evnovel.authentication.network.GoogleNetwork
import vn.evnovel.authentication.network.WechatNetwork

/**
 * The example app: its four networks in AuthenticationManager, a login on request, and the
 * activity results forwarded to the networks.
 */
class ExampleActivity : AppCompatActivity(), SocialNetworkCallback {
    /** What the networks answered, in order: "start", "success GOOGLE", "failed APPLE <error>". */
    val results = mutableListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val manager = AuthenticationManager.getInstance()
        manager.addNetwork(GoogleNetwork(this))
        manager.addNetwork(FacebookNetwork(this, "email", "public_profile"))
        manager.addNetwork(AppleNetwork(this))
        manager.addNetwork(WechatNetwork(this))
    }

    fun login(network: Network) {
        AuthenticationManager.getInstance().get<ICoreNetwork>(network).login(this)
    }

    @Deprecated("Forwarded to the networks, as their sign-in answers arrive here")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is passed on, whatever its request code, so the Google picker's answer can
        // reach its network.
        AuthenticationManager.getInstance().onActivityForResult(requestCode, resultCode, data)
    }

    override fun onAuthenticationStart() {
        results += "start"
    }

    override fun onAuthenticationSuccess(network: Network) {
        results += "success $network"
    }

    override fun onAuthenticationFailed(network: Network, throwable: Throwable?) {
        // A failure without a throwable reads "failed GOOGLE null"; otherwise only the class's
        // simple name is kept.
        results += "failed $network ${throwable?.javaClass?.simpleName}"
    }
}
