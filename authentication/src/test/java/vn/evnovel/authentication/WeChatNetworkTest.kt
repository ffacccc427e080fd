/*
 * Tests WeChatNetwork on bare FragmentActivity screens against the WeChatApp and WeChatWebApi
 * stubs. request starts a login on one screen and returns the intent sent to WeChat. An answer is
 * delivered by opening another screen with WeChat's answer intent and building a WeChatNetwork on
 * it. Outcomes are read from the store and from failures, which the callback fills.
 */
package vn.evnovel.authentication

import android.content.Intent
import androidx.fragment.app.FragmentActivity
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.WeChatApp
import stubs.WeChatWebApi
import vn.evnovel.authentication.datas.Network
import vn.evnovel.authentication.datas.apis.BASE_URL_PROPERTY
import vn.evnovel.authentication.network.WeChatNetwork

class WeChatNetworkTest : RobolectricTest() {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set while the test object is built, so the stub web API's address is in place before any
     * WeChatNetwork exists; each test gets its own server, stopped after it.
     */
    private val api = WeChatWebApi().also { System.setProperty(BASE_URL_PROPERTY, it.start()) }
    private val weChat = WeChatApp(api)
    private val failures = mutableListOf<Throwable?>()
    private val callback = object : SocialNetworkCallback {
        override fun onAuthenticationStart() = Unit
        override fun onAuthenticationSuccess(network: Network) = Unit
        override fun onAuthenticationFailed(network: Network, throwable: Throwable?) {
            failures += throwable
        }
    }

    @After
    fun stopApi() = api.stop()

    private fun screen(intent: Intent = Intent()) = Robolectric.buildActivity(FragmentActivity::class.java, intent).setup()

    private fun request(): Intent? {
        val login = screen().get()
        WeChatNetwork(login).login(callback)
        // Null when nothing was started, as when WeChat is not installed.
        return shadowOf(login).nextStartedActivity
    }

    @Test
    fun anActivityStartedWithWeChatsAnswerFetchesAndStoresTheToken() {
        weChat.install(app)
        val answer = weChat.authorize(request()!!, "o-7", "Binh", "https://avatar/binh")

        val answered = screen(answer)
        // No login call here: building the network on the answered screen is what handles the
        // answer, and the test then waits for the stored token.
        WeChatNetwork(answered.get())
        idleUntil { stored(app)?.userId == "o-7" }

        val later = WeChatNetwork(screen().get())
        settle()
        assertTrue(later.isConnected())
        assertEquals(listOf("Binh", "https://avatar/binh"), listOf(later.getAccessToken()!!.username, later.getAccessToken()!!.avatar))
        // Counts receivers whose class is nested in WeChatNetwork; destroying the answered screen
        // must drop exactly one, for example from 3 to 2.
        val receivers = { shadowOf(app).registeredReceivers.count { it.broadcastReceiver.javaClass.enclosingClass == WeChatNetwork::class.java } }
        val before = receivers()
        answered.destroy()
        assertEquals(before - 1, receivers())
        assertEquals(listOf<Throwable?>(), failures)
    }

    @Test
    fun withoutWeChatLoginFails() {
        request()
        assertTrue(failures.single() is WeChatNetwork.WeChatNotInstalledException)
    }

    @Test
    fun aRefusalOrAnUnknownCodeStoresNothing() {
        weChat.install(app)
        WeChatNetwork(screen(weChat.deny(request()!!)).get())
        // The extra replaces the answer's code with one the stub web API never issued.
        WeChatNetwork(screen(weChat.authorize(request()!!, "o-1", "An", "a").putExtra("_wxapi_sendauth_resp_token", "x")).get())
        idleUntil { api.requestCount() == 2 }
        settle()
        assertNull(stored(app))

        val network = WeChatNetwork(screen().get())
        network.login(callback)
        network.onResp(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_USER_CANCEL })
        assertTrue(failures.single() is WeChatNetwork.WeChatFinishRequestException)
    }
}
