/*
 * Signs a user in through the WeChat app and keeps the result as an AccessToken. login sends an
 * OAuth request to the WeChat app, and its answer reaches onResp through the SDK's handleIntent. A
 * success code is exchanged for a token and openid, then for a profile, both on the IO dispatcher,
 * and the result is written to ITokenPrefs. The stored token is also read back as a flow from
 * construction on, so mAccessToken follows storage, including after logout removes it. Failures go
 * to the callback set by the last login, and the scope, receiver and SDK registration end when the
 * activity is destroyed.
 */
package vn.evnovel.authentication.network

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import androidx.annotation.Keep
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.google.firebase.auth.AuthCredential
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.lang.ref.WeakReference
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collectLatest
import vn.evnovel.authentication.AccessTokenPrefsImpl
import vn.evnovel.authentication.ICoreNetwork
import vn.evnovel.authentication.ITokenPrefs
import vn.evnovel.authentication.R
import vn.evnovel.authentication.SocialNetworkCallback
import vn.evnovel.authentication.datas.AccessToken
import vn.evnovel.authentication.datas.Network
import vn.evnovel.authentication.datas.apis.WeChatAPIGenerator
import vn.evnovel.authentication.datas.parameters.WechatAccessToken
import vn.evnovel.authentication.datas.parameters.WechatProfile
import vn.evnovel.authentication.datas.repo.IWeChatRepository
import vn.evnovel.authentication.datas.repo.WeChatRepositoryImpl

/**
 * Wechat login wrapper class
 *
 * This class holds [IWeChatRepository] as its main network access gateway,
 * dealing with flow to get [WechatAccessToken] and [WechatProfile] from server
 * then store only simplest data in the [ITokenPrefs] as [AccessToken].
 *
 * @param activity [FragmentActivity] hosting the login.
 *
 * Failures are reported to the [SocialNetworkCallback]: [WeChatFinishRequestException] when
 * the auth request has failed, [WeChatNotInstalledException] when the device has not
 * installed wechat.
 */
class WeChatNetwork(activity: FragmentActivity) : ICoreNetwork, IWXAPIEventHandler,
    androidx.lifecycle.LifecycleObserver {

    /**
     * Weak so that this object does not keep the activity alive. It is only used to unregister the
     * receiver on destroy, and that step is skipped if the activity is already gone.
     */
    private val mWeakActivity = WeakReference(activity)

    /**
     * Set by login and read by every failure and success path. It is null before the first login,
     * so outcomes arriving earlier are not reported.
     */
    private var mCallback: SocialNetworkCallback? = null

    /**
     * Set by the storage flow and by a finished login; isConnected looks only at whether it is
     * non-null.
     */
    private var mAccessToken: AccessToken? = null

    private val mWeChatAPI: IWXAPI

    /**
     * The supervisor job keeps one failed launch from cancelling the others. The main dispatcher
     * means code after each withContext, including the callbacks, runs back on the main thread.
     */
    private val mCoroutineScope: CoroutineScope

    private val mWechatApplicationID: String

    private val mWeChatSecretID: String

    private val mWechatRepository: IWeChatRepository

    private val mPrefs: ITokenPrefs = AccessTokenPrefsImpl(activity)

    /**
     * Reports anything thrown in a launch that passes this handler, such as a failed web call, as
     * a WECHAT failure to the current callback.
     */
    private val mCoroutineScopeHandler = object : CoroutineExceptionHandler,
            AbstractCoroutineContextElement(CoroutineExceptionHandler) {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            mCallback?.onAuthenticationFailed(this@WeChatNetwork.getNetwork(), exception)
            exception.printStackTrace()
        }
    }

    private val mReceiver: BroadcastReceiver

    @Keep
    companion object {
        const val TAG = "WeChatTag"

        const val WECHAT_DATA_ARG = "wechat.sign_in:data"
    }

    /**
     * Order matters here. The scope and mWeChatAPI must exist before handleIntent, because onResp
     * may launch a fetch in that scope. mReceiver must be assigned before it is registered.
     */
    init {
        mWechatRepository = WeChatRepositoryImpl(WeChatAPIGenerator(activity))
        // This observer's onDestroy releases the receiver, the scope and the app registration.
        activity.lifecycle.addObserver(LifecycleObserver())
        mWechatApplicationID = activity.getString(R.string.wechat_app_id)
        mWeChatSecretID = activity.getString(R.string.wechat_secret_id)
        mWeChatAPI = WXAPIFactory.createWXAPI(activity, mWechatApplicationID, true)
        mWeChatAPI.registerApp(mWechatApplicationID)
        mCoroutineScope = CoroutineScope(SupervisorJob().plus(Dispatchers.Main.immediate))
        // Handles a WeChat answer the activity was opened with. mCallback is still null at this
        // point, so neither failure nor success is reported, though a successful exchange still
        // stores the token.
        handleIntent(activity.intent)
        // Registers the app id again each time the refresh broadcast arrives.
        mReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                mWeChatAPI.registerApp(mWechatApplicationID)
            }
        }
        activity.registerReceiver(
            mReceiver,
            IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP")
        )
        // Runs until the scope is cancelled, replacing mAccessToken with each value read from
        // storage.
        reloadAccessTokenFromDisk()
    }

    /**
     * True whenever a token object is held, without looking at its token string.
     */
    override fun isConnected(): Boolean {
        return mAccessToken != null
    }

    override fun login(callback: SocialNetworkCallback?) {
        // Stored before the install check, so the not-installed failure reaches this callback.
        mCallback = callback
        if (isWeChatAppInstalled()) {
            // send oauth request
            if (isConnected()) {
                // Clearing storage is launched and not awaited, so the request may go out while
                // the old token is still held.
                logout()
            }
            val req = SendAuth.Req()
            // This scope asks for profile access, which the later sns/userinfo call depends on.
            req.scope = "snsapi_userinfo"
            req.state = "wechat_sdk_xb_live_state"
            mWeChatAPI.sendReq(req)
        } else {
            mCallback?.onAuthenticationFailed(
                this.getNetwork(),
                WeChatNotInstalledException()
            )
        }
    }

    override fun logout() {
        mCoroutineScope.launch {
            mPrefs.removeAccessToken()
        }
    }

    override fun getNetwork(): Network = Network.WECHAT

    override fun getAccessToken(): AccessToken? {
        return mAccessToken
    }

    override fun onActivityForResult(requestCode: Int, resultCode: Int, data: Intent?) {}

    override fun linkWithCredential(credential: AuthCredential) {
        //Nothing here
    }

    override fun unlink() {
        //Nothing here
    }

    override fun onResp(resp: BaseResp?) {
        // A null response counts as code -1 and fails. Only ERR_OK together with a SendAuth.Resp
        // goes on to the server exchange; any other OK response also fails, carrying ERR_OK as its
        // code.
        val result = resp?.errCode ?: -1
        if (result == BaseResp.ErrCode.ERR_OK) {
            if (resp is SendAuth.Resp) {
                Log.d(TAG, "wechat code received")
                fetchingDataFromWechatServer(resp)
            } else {
                mCallback?.onAuthenticationFailed(
                    this@WeChatNetwork.getNetwork(),
                    WeChatFinishRequestException(result)
                )
            }

        } else {
            mCallback?.onAuthenticationFailed(
                this@WeChatNetwork.getNetwork(),
                WeChatFinishRequestException(result)
            )
        }
    }

    override fun onReq(req: BaseReq?) {
        // Every request WeChat sends to the app is logged and answered as a failure with code -1.
        Log.d(TAG, "wechat_request=$req")
        mCallback?.onAuthenticationFailed(
            this.getNetwork(),
            WeChatFinishRequestException(code = -1)
        )
    }

    // Returns true when the WeChat app is installed.
    private fun isWeChatAppInstalled(): Boolean = mWeChatAPI.isWXAppInstalled

    private fun fetchingDataFromWechatServer(response: SendAuth.Resp) {
        // Fetches the token, then the profile, one after the other on IO, with thrown errors
        // turned into failures by the handler. Example: code c returns token t and openid o; the
        // profile for o is requested in English; a reply with errcode 0 becomes AccessToken(token
        // = t) holding the profile's nickname, avatar and openid.
        mCoroutineScope.launch(mCoroutineScopeHandler) {
            val token = getWechatAccessToken(response.code)
            // A null token reply ends the login with code -1.
            if (token == null) {
                mCallback?.onAuthenticationFailed(
                    this@WeChatNetwork.getNetwork(),
                    WeChatFinishRequestException(-1)
                )
                return@launch
            }
            val profile = getProfile(
                accessToken = token.accessToken,
                openId = token.openId,
                lang = "en"
            )
            // The failure code is the profile's errcode, or -1 when there was no reply at all.
            if (profile == null || profile.errorCode != 0) {
                mCallback?.onAuthenticationFailed(
                    this@WeChatNetwork.getNetwork(),
                    WeChatFinishRequestException(profile?.errorCode ?: -1)
                )
                return@launch
            }
            // userId comes from the profile's openid, not from the token reply's openid.
            mAccessToken = AccessToken(
                token = token.accessToken,
                avatar = profile.avatar,
                username = profile.nickname,
                userId = profile.openId
            )
            // Awaited before success is reported.
            saveToFile()
            mCallback?.onAuthenticationSuccess(this@WeChatNetwork.getNetwork())
        }
    }

    private suspend fun saveToFile() {
        withContext(Dispatchers.IO) { mPrefs.setAccessToken(mAccessToken) }
    }

    private suspend fun getWechatAccessToken(code: String) =
        withContext(Dispatchers.IO) {
            // authorization_code is the grant type that trades the app's one-time code for a
            // token; the app secret is sent along with it.
            mWechatRepository.getAccessToken(
                WechatAccessToken.Request(
                    appId = mWechatApplicationID,
                    appSecret = mWeChatSecretID,
                    code = code,
                    grantType = "authorization_code"
                )
            )
        }


    private suspend fun getProfile(accessToken: String, openId: String, lang: String) =
        withContext(Dispatchers.IO) {
            mWechatRepository.getProfile(
                WechatProfile.Request(
                    accessToken = accessToken,
                    openId = openId,
                    lang = lang
                )
            )
        }


    private fun handleIntent(intent: Intent) {
        mWeChatAPI.handleIntent(intent, this)
    }

    private fun reloadAccessTokenFromDisk() {
        mCoroutineScope.launch(mCoroutineScopeHandler) {
            // collectLatest sets mAccessToken to each value storage emits, including null after
            // removal. A read error is only printed, and the collection stops there.
            mPrefs.getAccessToken()
                .catch { it.printStackTrace() }
                .collectLatest {
                    mAccessToken = it
                }
        }
    }

    /**
     * After onDestroy, nothing launched in the cancelled scope runs and the app id is
     * unregistered, so this object cannot log in again.
     */
    inner class LifecycleObserver : DefaultLifecycleObserver {
        override fun onDestroy(owner: LifecycleOwner) {
            super.onDestroy(owner)
            mWeakActivity.get()?.unregisterReceiver(mReceiver)
            mCoroutineScope.cancel()
            mWeChatAPI.unregisterApp()
        }
    }

    class WeChatFinishRequestException(code: Int) : Exception()

    class WeChatNotInstalledException : Exception()
}
