/*
 * Holds the request and the reply of WeChat's exchange of a one-time code for a token. The
 * serialized names are the wire keys, and every reply field defaults to an empty string.
 */
package vn.evnovel.authentication.datas.parameters

import com.google.gson.annotations.SerializedName

/**
 * WeChat's sns/oauth2/access_token: a code from the WeChat app for an access token and openid.
 */
class WechatAccessToken {
    data class Request(
        @SerializedName("appid") val appId: String,
        @SerializedName("secret") val appSecret: String,
        @SerializedName("code") val code: String,
        @SerializedName("grant_type") val grantType: String
    )

    data class Response(
        @SerializedName("access_token") val accessToken: String = "",
        @SerializedName("openid") val openId: String = ""
    )
}
