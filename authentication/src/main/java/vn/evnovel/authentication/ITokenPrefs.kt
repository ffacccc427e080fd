/*
 * Declares how an access token is stored, read as a flow and cleared, plus the shared preference
 * key.
 */
package vn.evnovel.authentication

import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import vn.evnovel.authentication.datas.AccessToken

interface ITokenPrefs {
    companion object {
        val ACCESS_TOKEN = stringPreferencesKey("access_token")
    }

    suspend fun removeAccessToken()
    suspend fun setAccessToken(token: AccessToken?)
    suspend fun getAccessToken(): Flow<AccessToken?>
}
