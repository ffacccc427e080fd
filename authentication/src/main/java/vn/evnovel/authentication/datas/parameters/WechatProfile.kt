/*
 * Holds the request and the reply of WeChat's profile lookup, keyed by the serialized names. An
 * errorCode of 0, which is also its default, is the only value both WeChat network classes accept
 * as success; any other value fails the login.
 */
package vn.evnovel.authentication.datas.parameters

import com.google.gson.annotations.SerializedName

/**
 * WeChat's sns/userinfo: the profile of the user an access token belongs to.
 */
class WechatProfile {
    data class Request(
        @SerializedName("access_token") val accessToken: String,
        @SerializedName("openid") val openId: String,
        @SerializedName("lang") val lang: String
    )

    data class Response(
        @SerializedName("errcode") val errorCode: Int = 0,
        @SerializedName("openid") val openId: String = "",
        @SerializedName("nickname") val nickname: String = "",
        @SerializedName("headimgurl") val avatar: String = ""
    )
}
