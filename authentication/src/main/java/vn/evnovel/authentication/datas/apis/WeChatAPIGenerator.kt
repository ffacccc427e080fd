/*
 * Declares WeChat's two web calls as a Retrofit interface and builds one client for them. The base
 * address is read from a system property when the generator is built, with WeChat's public host as
 * the fallback. Query parameters go in as plain maps, and the shared Gson instance parses replies
 * into the Response classes.
 */
package vn.evnovel.authentication.datas.apis

import android.content.Context
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.QueryMap
import vn.evnovel.authentication.datas.parameters.WechatAccessToken
import vn.evnovel.authentication.datas.parameters.WechatProfile
import vn.evnovel.authentication.utility.JsonGenerator

interface WeChatAPI {
    /**
     * The relative path is appended to the base URL. Both calls are suspend functions, so Retrofit
     * throws on a non-2xx reply rather than returning a value.
     */
    @GET("sns/oauth2/access_token")
    suspend fun getAccessToken(@QueryMap request: Map<String, String>): WechatAccessToken.Response

    @GET("sns/userinfo")
    suspend fun getProfile(@QueryMap request: Map<String, String>): WechatProfile.Response
}

/**
 * Builds the client of WeChat's web API; the system property [BASE_URL_PROPERTY] points it at
 * another address, such as a stand-in on this machine.
 */
class WeChatAPIGenerator(@Suppress("UNUSED_PARAMETER") context: Context) {
    /**
     * The property is read once per generator, so changing it later does not move a client already
     * built. Retrofit rejects a base URL without a trailing slash, and the default has one.
     */
    val api: WeChatAPI = Retrofit.Builder()
        .baseUrl(System.getProperty(BASE_URL_PROPERTY, "https://api.weixin.qq.com/"))
        .addConverterFactory(GsonConverterFactory.create(JsonGenerator.mGSon))
        .build()
        .create(WeChatAPI::class.java)
}

const val BASE_URL_PROPERTY = "vn.evnovel.authentication.wechat_api_url"
