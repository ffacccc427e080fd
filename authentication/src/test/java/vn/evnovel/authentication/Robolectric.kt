package vn.evnovel.authentication

import android.content.Context
import android.os.Looper
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import vn.evnovel.authentication.datas.AccessToken

/**
 * Runs the main looper until the condition holds, while the DataStore and web threads work.
 */
fun idleUntil(condition: () -> Boolean) {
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
