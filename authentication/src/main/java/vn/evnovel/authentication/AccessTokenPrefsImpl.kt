/*
 * Keeps one access token as a JSON string in the library's Preferences DataStore and reads it back
 * as a flow. setAccessToken serializes with toJson and writes it under ITokenPrefs.ACCESS_TOKEN.
 * removeAccessToken deletes that key. getAccessToken turns each preferences snapshot into a parsed
 * AccessToken.
 */
package vn.evnovel.authentication

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.preferencesDataStore
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import vn.evnovel.authentication.datas.AccessToken
import vn.evnovel.authentication.ext.toJson
import vn.evnovel.authentication.utility.JsonGenerator

/**
 * The one Preferences DataStore of the library, in the app's files.
 */
internal val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "authentication")

class AccessTokenPrefsImpl(private val context: Context) : ITokenPrefs {
    override suspend fun removeAccessToken() {
        context.dataStore.edit {
            try {
                it.remove(ITokenPrefs.ACCESS_TOKEN)
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    override suspend fun setAccessToken(token: AccessToken?) {
        context.dataStore.edit {
            it[ITokenPrefs.ACCESS_TOKEN] = token.toJson()
        }
    }

    override suspend fun getAccessToken(): Flow<AccessToken?> {
        // DataStore's data flow emits the current snapshot and emits again after each edit, so
        // collectors see later sets and removals.
        return context.dataStore.data.catch { exp ->
            // Read failures fall back to empty preferences; other errors are only logged
            if (exp is IOException) {
                emit(emptyPreferences())
            } else {
                // Because the error is not rethrown, the flow completes here and stops delivering
                // token changes.
                exp.printStackTrace()
            }
        }.map {
            val json = it[ITokenPrefs.ACCESS_TOKEN]
            // If the key is missing, json is null; the emitted value is whatever parse returns for
            // that.
            JsonGenerator.parse<AccessToken>(json)
        }
    }
}
