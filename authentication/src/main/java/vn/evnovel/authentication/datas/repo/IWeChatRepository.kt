/*
 * Declares two suspending WeChat calls, each turning a request object into its matching response:
 * one fetches an access token, one fetches a profile.
 */
package vn.evnovel.authentication.datas.repo

import vn.evnovel.authentication.datas.parameters.WechatAccessToken
import vn.evnovel.authentication.datas.parameters.WechatProfile

interface IWeChatRepository {

    suspend fun getAccessToken(request: WechatAccessToken.Request): WechatAccessToken.Response

    suspend fun getProfile(request: WechatProfile.Request): WechatProfile.Response
}
