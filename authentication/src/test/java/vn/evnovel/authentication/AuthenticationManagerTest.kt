/*
 * Checks AuthenticationManager on its own using networks that record calls, then through the
 * example app. The app-level cases are Facebook logout, fetching sign-in methods for an email, and
 * a token written to storage before any network is built.
 */
package vn.evnovel.authentication

import android.app.Activity
import android.content.Intent
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.FacebookLoginScreen
import vn.evnovel.authentication.datas.AccessToken
import vn.evnovel.authentication.datas.Network
import vn.evnovel.authentication.network.AppleNetwork
import vn.evnovel.authentication.network.FacebookNetwork

class AuthenticationManagerTest : RobolectricTest() {
    private val manager = AuthenticationManager.getInstance()

    /** A network that records what the manager asks of it. */
    private class Recorder(private val network: Network, private val connected: Boolean = false) : ICoreNetwork {
        // Each entry names one call the manager made, in order.
        val calls = mutableListOf<String>()
        override fun isConnected() = connected
        override fun login(callback: SocialNetworkCallback?) = Unit
        override fun linkWithCredential(credential: AuthCredential) = Unit
        override fun unlink() = Unit
        override fun logout() {
            calls += "logout"
        }
        override fun getNetwork() = network
        override fun getAccessToken(): AccessToken? = null
        override fun onActivityForResult(requestCode: Int, resultCode: Int, data: Intent?) {
            calls += "result $requestCode"
        }
    }

    @Test
    fun keepsOneNetworkPerCodeForwardsResultsAndLogsOutTheConnectedOne() {
        // The manager is one shared instance, so it is reset before and after this test to keep
        // other tests' networks out.
        manager.reset()
        val apple = Recorder(Network.APPLE)
        val google = Recorder(Network.GOOGLE, connected = true)
        val newerApple = Recorder(Network.APPLE)
        // Two networks share the APPLE code; the later one must replace the earlier, and an
        // unregistered code must throw.
        listOf(apple, google, newerApple).forEach(manager::addNetwork)
        assertSame(newerApple, manager.get<ICoreNetwork>(Network.APPLE))
        assertThrows(RuntimeException::class.java) { manager.get<ICoreNetwork>(Network.WECHAT) }

        // Must reach every kept network but not the replaced one, which is why apple records
        // nothing.
        manager.onActivityForResult(7, Activity.RESULT_OK, null)
        // hasLoggedIn is true because google reports connected. logout must then go to google
        // alone.
        assertTrue(manager.hasLoggedIn())
        manager.logout()

        assertEquals(listOf<String>(), apple.calls)
        assertEquals(listOf("result 7"), newerApple.calls)
        assertEquals(listOf("result 7", "logout"), google.calls)
        manager.reset()
        // After reset, no network is connected and lookups throw again.
        assertFalse(manager.hasLoggedIn())
        assertThrows(RuntimeException::class.java) { manager.get<ICoreNetwork>(Network.GOOGLE) }
    }

    @Test
    fun logoutSignsOutAFacebookUserThroughTheExampleApp() {
        val activity = startApp()
        activity.login(Network.FACEBOOK)
        // The Facebook login screen started by the activity is answered with a logged-in result
        // built by FacebookLoginScreen.
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
            FacebookLoginScreen.logIn(started.intent, "1001", "an@example.com", "An", "Van", "Nguyen"))
        idleUntil { stored(activity) != null }

        // Logout through the manager must clear the Firebase user, the network's connection and
        // storage.
        manager.logout()
        settle()

        assertEquals(null, FirebaseAuth.getInstance().currentUser)
        assertFalse(manager.get<FacebookNetwork>(Network.FACEBOOK).isConnected())
        assertEquals(null, stored(activity))
    }

    @Test
    fun fetchesTheSignInMethodsOfAnEmailAndNothingOnFailure() {
        val auth = FirebaseAuth.getInstance()
        auth.registerAccount(GoogleAuthProvider.PROVIDER_ID, "g-token", "an@example.com", "An", null)
        auth.signInWithCredential(GoogleAuthProvider.getCredential("g-token", null))
        val answers = mutableListOf<List<String>>()

        // A known email, an unknown one and null must each produce exactly one answer, with the
        // empty list for the last two.
        for (email in listOf("an@example.com", "nobody@example.com", null)) {
            manager.fetchSignInMethodsForEmail(email) { answers += it }
        }
        idleUntil { answers.size >= 3 }

        // Answers are compared as an ordered list, so they must arrive in call order.
        assertEquals(listOf(listOf("google.com"), listOf(), listOf()), answers)
    }

    @Test
    fun storesTheTokenAsJsonForNetworksBuiltLater() {
        val app = RuntimeEnvironment.getApplication()
        val token = AccessToken(token = "t-1", userId = "u-1", email = "an@example.com")
        // Gson leaves out null fields, so only token, userId, email and expiresIn appear, with
        // expiresIn written as its default 0. The value is stored under ITokenPrefs.ACCESS_TOKEN.
        runBlocking { AccessTokenPrefsImpl(app).setAccessToken(token) }
        assertEquals("""{"token":"t-1","userId":"u-1","email":"an@example.com","expiresIn":0}""",
            runBlocking { app.dataStore.data.first()[ITokenPrefs.ACCESS_TOKEN] })

        // An Apple network built after the write must read the token back and count as connected,
        // since its token string is t-1.
        startApp()
        val apple = manager.get<AppleNetwork>(Network.APPLE)
        assertTrue(apple.isConnected())
        assertEquals(token, apple.getAccessToken())

        // Removing the token from storage must reach the network already built, which then reports
        // disconnected.
        runBlocking { AccessTokenPrefsImpl(app).removeAccessToken() }
        idleUntil { !apple.isConnected() }
        assertEquals(null, stored(app))
    }
}
