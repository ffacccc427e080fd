/*
 * Runs Facebook sign-in through the example activity, answering the started login screen with a
 * result from FacebookLoginScreen. It checks the token fields, a profile that arrives late, SDK
 * errors, linking to a signed-in Google user, logout, and the logged key hash.
 */
package vn.evnovel.authentication

import android.app.Activity
import android.content.Intent
import android.content.pm.Signature
import android.util.Base64
import com.facebook.Profile
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.FacebookLoginScreen
import vn.evnovel.authentication.datas.Network
import vn.evnovel.authentication.network.FacebookNetwork

class FacebookNetworkTest : RobolectricTest() {
    /**
     * Lazy, so the app starts only when a test first touches it, after any Firebase setup done
     * earlier in that test.
     */
    private val activity by lazy { startApp() }
    private val network by lazy { AuthenticationManager.getInstance().get<FacebookNetwork>(Network.FACEBOOK) }
    private val auth = FirebaseAuth.getInstance()

    /**
     * By default waits for any result other than start; tests can pass their own wait condition or
     * screen answer.
     */
    private fun logIn(done: () -> Boolean = { activity.results.any { it != "start" } }, screen: (Intent) -> Intent = {
        FacebookLoginScreen.logIn(it, "1001", "an@example.com", "An", "Van", "Nguyen")
    }) {
        activity.login(Network.FACEBOOK)
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, screen(started.intent))
        idleUntil(done)
        settle()
    }

    @Test
    fun signsInWithTheLoginScreensAnswer() {
        logIn()

        assertEquals(listOf("start", "success FACEBOOK"), activity.results)
        val token = network.getAccessToken()!!
        // The expected mapping of the screen's values is: username An Nguyen, fullName Van An,
        // lastName Nguyen.
        assertEquals(listOf("an@example.com", "An Nguyen", "Van An", "Nguyen"),
            listOf(token.email, token.username, token.fullName, token.lastName))
        // Only the prefix is checked: the graph picture address for id 1001 at 128 by 128.
        assertTrue(token.avatar!!.startsWith("https://graph.facebook.com/v16.0/1001/picture?height=128&width=128"))
        assertEquals(auth.currentUser!!.uid, token.token!!.substringBefore('.'))
        idleUntil { stored(activity) == token }
    }

    @Test
    fun aProfileLoadedAfterTheFirebaseSignInStillEndsTheLogin() {
        var profile: Profile? = null
        // The current profile is cleared right after the screen answers, so Firebase sign-in
        // finishes without one; the test waits only for the Firebase user.
        logIn({ auth.currentUser != null }) {
            FacebookLoginScreen.logIn(it, "1001", "an@example.com", "An", "Van", "Nguyen").also {
                profile = Profile.getCurrentProfile()
                Profile.setCurrentProfile(null)
            }
        }
        // With no profile yet, only start has been reported.
        assertEquals(listOf("start"), activity.results)

        // Restoring the profile must finish the login with success and a fullName taken from it.
        Profile.setCurrentProfile(profile)
        idleUntil { activity.results.size == 2 }

        assertEquals(listOf("start", "success FACEBOOK"), activity.results)
        assertEquals("Van An", network.getAccessToken()!!.fullName)
    }

    @Test
    fun anSdkErrorFails() {
        // The error answer must fail with the SDK's FacebookAuthorizationException and leave
        // Firebase signed out.
        logIn { FacebookLoginScreen.error(it, "no network") }

        assertEquals(listOf("failed FACEBOOK FacebookAuthorizationException"), activity.results)
        assertNull(auth.currentUser)
    }

    @Test
    fun aCollisionWithTheSignedInUserLinksFacebookToIt() {
        auth.registerAccount(GoogleAuthProvider.PROVIDER_ID, "g-token", "an@example.com", "An", null)
        auth.signInWithCredential(GoogleAuthProvider.getCredential("g-token", null))
        val user = auth.currentUser!!

        logIn()

        assertEquals(listOf("start", "success FACEBOOK"), activity.results)
        assertEquals(listOf("google.com", "facebook.com"), user.providerData.map { it.providerId })
        idleUntil { stored(activity) == network.getAccessToken() }
        network.unlink()
        assertEquals(listOf("google.com"), user.providerData.map { it.providerId })
    }

    @Test
    fun logoutSignsOutOnlyAFacebookUser() {
        auth.registerAccount(GoogleAuthProvider.PROVIDER_ID, "g-token", "binh@example.com", "Binh", null)
        auth.signInWithCredential(GoogleAuthProvider.getCredential("g-token", null))
        // With a Google user signed in, Facebook logout must leave that user signed in.
        network.logout()
        assertNotNull(auth.currentUser)

        logIn()
        idleUntil { stored(activity) != null }
        network.logout()

        assertNull(auth.currentUser)
        assertNull(network.getAccessToken())
        idleUntil { stored(activity) == null }
    }

    @Test
    fun keyHashLogsTheHashOfEachSigningCertificate() {
        // A three-byte certificate set as the package's only signature.
        val certificate = byteArrayOf(1, 2, 3)
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).signatures =
            arrayOf(Signature(certificate))

        FacebookNetwork.keyHash(activity)

        // The expected log line is key_hash= followed by the SHA digest of the certificate bytes,
        // Base64-encoded with flags 0, logged once under the tag FacebookNetwork.
        val hash = Base64.encodeToString(MessageDigest.getInstance("SHA").digest(certificate), 0)
        assertEquals(listOf("key_hash=$hash"), ShadowLog.getLogsForTag("FacebookNetwork").map { it.msg })
    }
}
