/*
 * Receives WeChat SDK callbacks. The launching intent (in onCreate) and later intents (in
 * onNewIntent) go to handleIntent, which calls back onReq or onResp. Both callbacks look up the
 * WechatNetwork registered under Network.WECHAT and forward the event to it, and a response also
 * finishes the activity. While the activity lives, a receiver registered in onCreate and removed
 * in onDestroy re-registers the app id on the SDK's refresh broadcast.
 */
package vn.evnovel.authentication.wxapi

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import vn.evnovel.authentication.AuthenticationManager
import vn.evnovel.authentication.R
import vn.evnovel.authentication.datas.Network
import vn.evnovel.authentication.network.WechatNetwork

open class HandlingEventActivity : AppCompatActivity(), IWXAPIEventHandler {
    private val wechatAppId: String by lazy { getString(R.string.wechat_app_id) }
    private val wechatApi: IWXAPI by lazy { WXAPIFactory.createWXAPI(application, wechatAppId, true) }
    private val mReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            wechatApi.registerApp(wechatAppId)
        }
    }

    /**
     * Later callbacks that reach this instance are dispatched the same way as the launching one.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        wechatApi.handleIntent(intent, this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        wechatApi.handleIntent(intent, this)
        registerReceiver(mReceiver, IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"))
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(mReceiver)
    }

    override fun onStart() {
        // Removes the transition animation.
        overridePendingTransition(0, 0)
        super.onStart()
    }

    override fun onReq(request: BaseReq?) {
        // If the lookup throws, the error is printed and the request is ignored.
        val network: WechatNetwork? = try {
            AuthenticationManager.getInstance().get<WechatNetwork>(Network.WECHAT)
        } catch (ex: Throwable) {
            ex.printStackTrace()
            null
        }
        network?.onRequest(request)
    }

    override fun onResp(response: BaseResp?) {
        val network: WechatNetwork? = try {
            AuthenticationManager.getInstance().get<WechatNetwork>(Network.WECHAT)
        } catch (ex: Throwable) {
            ex.printStackTrace()
            null
        }
        network?.onResponse(response)

        // Finishes after every response, even when no handler was found.
        finish()
    }
}
