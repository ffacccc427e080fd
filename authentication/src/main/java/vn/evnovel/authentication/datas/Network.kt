/*
 * Lists the four sign-in networks; each code is the declaration position, so APPLE is 0 and WECHAT
 * is 3.
 */
package vn.evnovel.authentication.datas

enum class Network {
    APPLE, FACEBOOK, GOOGLE, WECHAT;

    /**
     * The key AuthenticationManager keeps the network under.
     */
    fun code(): Int = ordinal
}
