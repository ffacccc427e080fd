/*
 * Tests WechatNetwork as the example activity registers it, with WeChat's answers arriving through
 * WXEntryActivity. loginRequest starts a login and returns the intent sent to WeChat. answer
 * clears the activity's results, opens WXEntryActivity with an answer intent and returns the
 * single result that follows, failing if there is more than one.
 */
package vn.evnovel.authentication

import android.content.Intent
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.WeChatApp
import stubs.WeChatWebApi
import vn.evnovel.authentication.datas.Network
import vn.evnovel.authentication.datas.apis.BASE_URL_PROPERTY
import vn.evnovel.authentication.example.ExampleActivity
import vn.evnovel.authentication.network.WechatNetwork
import vn.evnovel.authentication.wxapi.WXEntryActivity

class WechatNetworkTest : RobolectricTest() {
    /**
     * The stub web API's address goes into the system property before startApp builds the
     * networks.
     */
    private val api = WeChatWebApi().also { System.setProperty(BASE_URL_PROPERTY, it.start()) }
    private val weChat = WeChatApp(api)

    @After
    fun stopApi() = api.stop()

    private fun loginRequest(activity: ExampleActivity): Intent {
        activity.login(Network.WECHAT)
        return shadowOf(activity).nextStartedActivity
    }

    private fun answer(activity: ExampleActivity, answer: Intent): String {
        activity.results.clear()
        Robolectric.buildActivity(WXEntryActivity::class.java, answer).setup()
        idleUntil { activity.results.isNotEmpty() }
        return activity.results.single()
    }

    @Test
    fun signsInWithWeChatsAnswer() {
        weChat.install(org.robolectric.RuntimeEnvironment.getApplication())
        val activity = startApp()
        val network: WechatNetwork = AuthenticationManager.getInstance()[Network.WECHAT]
        var mainThread: Boolean? = null
        network.login(object : SocialNetworkCallback {
            override fun onAuthenticationStart() = Unit
            override fun onAuthenticationSuccess(network: Network) {
                // Records whether success was reported on the main looper; the assertion below
                // requires true.
                mainThread = Looper.myLooper() == Looper.getMainLooper()
            }
            override fun onAuthenticationFailed(network: Network, throwable: Throwable?) = throw AssertionError(throwable)
        })
        val answer = weChat.authorize(shadowOf(activity).nextStartedActivity, "o-42", "An", "https://avatar/an")
        assertEquals(WXEntryActivity::class.java.name, answer.component!!.className)

        Robolectric.buildActivity(WXEntryActivity::class.java, answer).setup()
        idleUntil { mainThread != null }

        assertEquals(true, mainThread)
        val token = network.getAccessToken()!!
        assertEquals(listOf("o-42", "An", "https://avatar/an"), listOf(token.userId, token.username, token.avatar))
        // The store is written asynchronously, so the test polls until it holds the same token.
        idleUntil { stored(activity) == token }
        network.logout()
        idleUntil { stored(activity) == null }
    }

    @Test
    fun withoutWeChatLoginFails() {
        val activity = startApp()
        activity.login(Network.WECHAT)
        idleUntil { activity.results.isNotEmpty() }
        assertEquals(listOf("failed WECHAT WeChatNotInstalledException"), activity.results)
    }

    @Test
    fun aStaleStateARefusalOrAnUnknownCodeCancels() {
        weChat.install(org.robolectric.RuntimeEnvironment.getApplication())
        val activity = startApp()
        // The first request's answer is kept while a second login starts, so the answer delivered
        // next belongs to an older request and must cancel.
        val stale = weChat.authorize(loginRequest(activity), "o-1", "An", "a")
        loginRequest(activity)
        assertEquals("failed WECHAT WechatCancelledException", answer(activity, stale))

        assertEquals("failed WECHAT WechatCancelledException", answer(activity, weChat.deny(loginRequest(activity))))

        val forged = weChat.authorize(loginRequest(activity), "o-1", "An", "a")
            .putExtra("_wxapi_sendauth_resp_token", "not-a-code")
        assertEquals("failed WECHAT WechatCancelledException", answer(activity, forged))
        // None of the three answers left a token in the network.
        assertNull(AuthenticationManager.getInstance().get<WechatNetwork>(Network.WECHAT).getAccessToken())
    }
}
