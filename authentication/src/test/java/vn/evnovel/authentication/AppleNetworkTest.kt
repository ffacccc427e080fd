/*
 * Drives Apple sign-in through the example activity against a FirebaseAuth whose provider page
 * each test finishes or fails by hand. Each test checks the activity's result strings, the token
 * held by the network in AuthenticationManager, and the stored token. The cases covered are locale
 * handling, a pending sign-in seen by a second network, linking to a signed-in Google user, and
 * logout.
 */
package vn.evnovel.authentication

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import vn.evnovel.authentication.datas.Network
import vn.evnovel.authentication.example.ExampleActivity
import vn.evnovel.authentication.network.AppleNetwork

class AppleNetworkTest : RobolectricTest() {
    private val locale = Locale.getDefault()
    private val auth = FirebaseAuth.getInstance()

    /**
     * Tests change the default locale, so the one seen at construction is restored after each
     * test.
     */
    @After
    fun restoreLocale() = Locale.setDefault(locale)

    private fun finishPage(activity: ExampleActivity, email: String = "an@icloud.com") {
        // Finishes the page with an id of apple.<email>, then waits for a result other than start.
        auth.finishProviderPage("apple.$email", email, "An Nguyen", "https://photo/an")
        idleUntil { activity.results.any { it != "start" } }
        settle()
    }

    @Test
    fun signsInThroughTheProvidersPage() {
        // The page must carry the locale current at login, vi, and the default must be vi again
        // once the page finishes, even though it is switched to English in between.
        Locale.setDefault(Locale("vi"))
        val activity = startApp()
        activity.login(Network.APPLE)
        assertEquals(listOf("email", "name"), auth.pendingProvider!!.scopes)
        assertEquals("vi", auth.pendingProvider!!.customParameters["locale"])
        Locale.setDefault(Locale.ENGLISH)

        finishPage(activity)

        assertEquals(listOf("start", "success APPLE"), activity.results)
        assertEquals(Locale("vi"), Locale.getDefault())
        val token = AuthenticationManager.getInstance().get<AppleNetwork>(Network.APPLE).getAccessToken()!!
        assertEquals(listOf("An Nguyen", "https://photo/an", "an@icloud.com"), listOf(token.fullName, token.avatar, token.email))
        // The part of the token before the first dot must equal the Firebase uid.
        assertEquals(auth.currentUser!!.uid, token.token!!.substringBefore('.'))
        idleUntil { stored(activity) == token }
    }

    @Test
    fun aFailedPageFails() {
        val activity = startApp()
        activity.login(Network.APPLE)

        auth.failProviderPage(Exception("closed"))
        idleUntil { activity.results.isNotEmpty() }

        assertEquals(listOf("failed APPLE Exception"), activity.results)
    }

    @Test
    fun aPendingSignInIsPickedUpByANetworkBuiltWhileItIsOpen() {
        // The first activity opens the page; the second activity's login finds it already open.
        startApp().login(Network.APPLE)
        val second = startApp()
        second.login(Network.APPLE)

        finishPage(second)

        // the second network hears it through its init and its login: no second page was opened
        assertEquals(listOf("start", "success APPLE"), second.results.distinct())
        idleUntil { stored(second)?.email == "an@icloud.com" }
    }

    @Test
    fun aCollisionWithTheSignedInUserLinksAppleToIt() {
        // A Google account with the same email is signed in first, so the Apple sign-in collides
        // and must be linked to that user instead.
        auth.registerAccount(GoogleAuthProvider.PROVIDER_ID, "g-token", "an@example.com", "An", null)
        auth.signInWithCredential(GoogleAuthProvider.getCredential("g-token", null))
        val user = auth.currentUser!!
        val activity = startApp()
        activity.login(Network.APPLE)

        finishPage(activity, "an@example.com")

        assertEquals(listOf("start", "success APPLE"), activity.results)
        assertEquals(listOf("google.com", "apple.com"), user.providerData.map { it.providerId })
        idleUntil { stored(activity)?.email == "an@example.com" }
        // Unlinking removes apple.com from the same user and leaves google.com.
        AuthenticationManager.getInstance().get<AppleNetwork>(Network.APPLE).unlink()
        assertEquals(listOf("google.com"), user.providerData.map { it.providerId })
    }

    @Test
    fun logoutSignsOutOnlyAnAppleUser() {
        val activity = startApp()
        val network = AuthenticationManager.getInstance().get<AppleNetwork>(Network.APPLE)
        auth.registerAccount(GoogleAuthProvider.PROVIDER_ID, "g-token", "binh@example.com", "Binh", null)
        auth.signInWithCredential(GoogleAuthProvider.getCredential("g-token", null))
        // With a Google user signed in, Apple logout must leave Firebase's current user in place.
        network.logout()
        assertNotNull(auth.currentUser)

        activity.login(Network.APPLE)
        finishPage(activity)
        idleUntil { stored(activity)?.email == "an@icloud.com" }
        // After an Apple sign-in, logout must clear the Firebase user and the held token at once,
        // and storage soon after.
        network.logout()

        assertNull(auth.currentUser)
        assertNull(network.getAccessToken())
        idleUntil { stored(activity) == null }
    }
}
