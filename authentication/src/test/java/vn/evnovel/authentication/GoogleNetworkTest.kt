package vn.evnovel.authentication

import android.app.Activity
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.GoogleAccountPicker
import vn.evnovel.authentication.datas.Network
import vn.evnovel.authentication.example.ExampleActivity
import vn.evnovel.authentication.network.GoogleNetwork

@RunWith(RobolectricTestRunner::class)
class GoogleNetworkTest {
    @Before
    fun reset() = FirebaseAuth.reset()

    @Test
    fun signsInWithTheAccountPicked() {
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        activity.login(Network.GOOGLE)
        val picker = shadowOf(activity).nextStartedActivityForResult
        val result = GoogleAccountPicker.choose(activity, "42", "an@example.com", "An", "Nguyen", "https://photo/an")
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, result)
        idleUntil { activity.results.size >= 2 }
        assertEquals(listOf("start", "success GOOGLE"), activity.results)
        val network = AuthenticationManager.getInstance().get<GoogleNetwork>(Network.GOOGLE)
        println(network.getAccessToken())
    }
}
