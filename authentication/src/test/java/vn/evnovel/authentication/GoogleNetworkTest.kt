/*
 * Drives Google sign-in end to end through the example activity. pick starts the login and takes
 * the picker request that Robolectric recorded. It answers that request with RESULT_OK and the
 * intent the GoogleAccountPicker stub builds, then waits for the outcome and for pending token
 * writes. Each test then checks the callbacks, the stub Firebase user, the token's fields and what
 * the store holds.
 */
package vn.evnovel.authentication

import android.app.Activity
import android.content.Intent
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.GoogleAccountPicker
import vn.evnovel.authentication.datas.Network
import vn.evnovel.authentication.network.GoogleNetwork

class GoogleNetworkTest : RobolectricTest() {
    private val activity by lazy { startApp() }
    private val network by lazy { AuthenticationManager.getInstance().get<GoogleNetwork>(Network.GOOGLE) }

    private fun pick(result: () -> Intent) {
        activity.login(Network.GOOGLE)
        val picker = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, result())
        // Two results mean "start" plus the success or failure, and that outcome can arrive only
        // after work on other threads.
        idleUntil { activity.results.size >= 2 }
        settle()
    }

    @Test
    fun signsInWithTheAccountPicked() {
        pick { GoogleAccountPicker.choose(activity, "42", "an@example.com", "An", "Nguyen", "https://photo/an") }

        assertEquals(listOf("start", "success GOOGLE"), activity.results)
        assertTrue(network.isConnected())
        val user = FirebaseAuth.getInstance().currentUser!!
        val token = network.getAccessToken()!!
        assertEquals(listOf("42", "an@example.com", "An Nguyen", "An", "Nguyen", "https://photo/an"),
            listOf(token.userId, token.email, token.username, token.firstName, token.lastName, token.avatar))
        assertTrue(token.idToken!!.startsWith("google."))
        // The stub Firebase makes ID tokens from the user's uid, a dot and a random UUID, so this
        // prefix ties the token to the signed-in user.
        assertTrue(token.token!!.startsWith(user.uid))
        idleUntil { stored(activity) == token }
    }

    @Test
    fun aCancelledPickerFails() {
        pick { GoogleAccountPicker.cancel() }

        assertEquals(listOf("start", "failed GOOGLE ApiException"), activity.results)
        assertFalse(network.isConnected())
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun logoutSignsOutAndRemovesTheToken() {
        pick { GoogleAccountPicker.choose(activity, "7", "binh@example.com", "Binh", "Tran", null) }
        // The sign-in's token write is awaited first, so the later null check sees logout's
        // removal rather than a write still under way.
        idleUntil { stored(activity)?.token != null }

        network.logout()

        assertFalse(network.isConnected())
        assertNull(network.getAccessToken())
        idleUntil { stored(activity) == null }
    }
}
