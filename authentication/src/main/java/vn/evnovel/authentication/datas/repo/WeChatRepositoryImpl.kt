/*
 * Implements the WeChat repository by flattening each request into a string map with toMap and
 * handing it to the matching call on service.api.
 */
package vn.evnovel.authentication.datas.repo

import vn.evnovel.authentication.datas.apis.WeChatAPIGenerator
import vn.evnovel.authentication.datas.parameters.WechatAccessToken
import vn.evnovel.authentication.datas.parameters.WechatProfile
import vn.evnovel.authentication.ext.toMap

class WeChatRepositoryImpl constructor(private val service: WeChatAPIGenerator) :
    IWeChatRepository {

    override suspend fun getAccessToken(request: WechatAccessToken.Request): WechatAccessToken.Response {
        // The request goes to JSON and back as a map of strings; an empty map is sent if that
        // parse yields null.
        return service.api.getAccessToken(request.toMap())
    }

    override suspend fun getProfile(request: WechatProfile.Request): WechatProfile.Response {
        return service.api.getProfile(request.toMap())
    }
}
