/*
 * Holds one signed-in user's token and profile fields; the token counts as usable only when its
 * string is neither null nor empty, whatever the other fields hold.
 */
package vn.evnovel.authentication.datas

/**
 * The signed-in user as a network keeps it, stored as JSON by AccessTokenPrefsImpl.
 */
data class AccessToken(
    var token: String? = null,
    var idToken: String? = null,
    var userId: String = "",
    var username: String? = null,
    var fullName: String? = null,
    var firstName: String? = null,
    var lastName: String? = null,
    var avatar: String? = null,
    var email: String? = null,
    var expiresIn: Long = 0L
) {
    fun isAccessTokenValid(): Boolean = !token.isNullOrEmpty()
}
