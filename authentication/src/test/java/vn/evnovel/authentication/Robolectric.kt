/*
 * Shared setup for the Robolectric tests: every test class extends RobolectricTest, whose reset
 * and settle bracket each test, while idleUntil and stored let tests wait for asynchronous work
 * and read the saved token.
 */
package vn.evnovel.authentication

import android.content.Context
import android.os.Looper
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.edit
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import vn.evnovel.authentication.datas.AccessToken
import vn.evnovel.authentication.example.ExampleActivity

/**
 * Each test starts with no Firebase users and no stored token, and ends once the token writes it
 * started are done: DataStore runs each edit on its caller's thread, the main one here, whose
 * queue Robolectric drops between tests.
 */
@RunWith(RobolectricTestRunner::class)
abstract class RobolectricTest {
    @Before
    fun reset() {
        FirebaseAuth.reset()
        edit { it.clear() }
    }

    /**
     * The example app, once its networks have read the stored token.
     */
    fun startApp(): ExampleActivity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get().also { settle() }

    @After
    fun settle() = edit { }

    @OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
    private fun edit(change: (MutablePreferences) -> Unit) {
        // Runs on an IO thread so the main looper stays free for idleUntil to pump while the edit
        // waits on it.
        val probe = GlobalScope.async(Dispatchers.IO) { RuntimeEnvironment.getApplication().dataStore.edit(change) }
        idleUntil { probe.isCompleted }
        // One more pass runs whatever the finished edit posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/**
 * Runs the main looper until the condition holds, while the DataStore and web threads work.
 */
fun idleUntil(condition: () -> Boolean) {
    // Ten seconds at most: about a thousand rounds of idle, check and a 10 ms sleep, after which
    // check throws IllegalStateException with "timed out".
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}

/**
 * The token in the store now.
 */
fun stored(context: Context): AccessToken? = runBlocking { AccessTokenPrefsImpl(context).getAccessToken().first() }
