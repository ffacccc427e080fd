/*
 * Signs a user in through the WeChat app, but leaves the SDK callbacks to other code: onRequest
 * and onResponse are internal and must be called by whatever receives WeChat's answer. login sends
 * an OAuth request carrying a fresh random state. onResponse goes on only when the returned state
 * matches, then exchanges the code for a token and a profile on IO and saves the AccessToken.
 * mAccessToken follows the stored token through a flow started in init, and every failure is
 * reported to the callback from the last login.
 */
package vn.evnovel.authentication.network

import android.content.Intent
import android.util.Log

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import com.google.firebase.auth.AuthCredential
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import java.security.SecureRandom
import java.util.Locale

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

class WechatNetwork(activity: FragmentActivity) : ICoreNetwork {
    class WeChatNotInstalledException: Exception()
    /**
     * Used for every rejected response: a non-OK code, a response that is not an auth response, a
     * state mismatch, or a non-zero profile errcode.
     */
    class WechatCancelledException: Exception()

    /**
     * Set by login; before any login, outcomes are not reported to anyone.
     */
    internal var mCallback: SocialNetworkCallback? = null
    internal var mAccessToken: AccessToken? = null

    private var mLocale: Locale = Locale.getDefault()

    /**
     * Holds the state of the one outstanding request. It is null when no login is pending.
     */
    private var mState: String? = null

    private val mWeChatAPI: IWXAPI
    private val mWechatApplicationID: String
    private val mWeChatSecretID: String
    private val mWechatRepository: IWeChatRepository

    private val mPrefs: ITokenPrefs

    private val mCoroutineScope: CoroutineScope
    private val mCoroutineScopeHandler: CoroutineExceptionHandler

    init {
        mPrefs = AccessTokenPrefsImpl(activity)

        // The supervisor job keeps one failed launch from cancelling the others. Work starts on
        // the main thread, immediately when the caller is already on it.
        mCoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

        // Turns exceptions from launches that pass this handler, such as failed web calls, into a
        // WECHAT failure for the current callback.
        mCoroutineScopeHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler),
            CoroutineExceptionHandler {
            override fun handleException(context: CoroutineContext, exception: Throwable) {
                mCallback?.onAuthenticationFailed(this@WechatNetwork.getNetwork(), exception)
            }
        }

        mWechatApplicationID = activity.getString(R.string.wechat_app_id)
        mWeChatSecretID = activity.getString(R.string.wechat_secret_id)

        mWechatRepository = WeChatRepositoryImpl(WeChatAPIGenerator(activity))

        mWeChatAPI = WXAPIFactory.createWXAPI(activity, mWechatApplicationID, true)

        activity.lifecycle.addObserver(LifecycleObserver())

        // Runs for the object's whole life: each emitted token, or null after removal, replaces
        // mAccessToken. A read error is reported as a failure and ends the collection.
        mCoroutineScope.launch {
            mPrefs.getAccessToken().catch {
                mCallback?.onAuthenticationFailed(this@WechatNetwork.getNetwork(), it)
            }.collectLatest { mAccessToken = it }
        }
    }

    override fun login(callback: SocialNetworkCallback?) {
        if (isConnected()) {
            // The launched logout is not awaited, so the old token may still be held while the new
            // request is sent.
            logout()
        }
        mCallback = callback

        if (isWeChatAppInstalled().not()) {
            mCallback?.onAuthenticationFailed(getNetwork(), WeChatNotInstalledException())
            return
        }

        mLocale = Locale.getDefault()

        val request = SendAuth.Req()
        request.scope = "snsapi_userinfo"
        // A new state is made for each request and stored before sending, so that the response can
        // be matched against it.
        val state = newState()
        mState = state
        request.state = state
        mWeChatAPI.sendReq(request)
    }

    private fun newState(): String {
        // Sixteen random bytes, each formatted as two lowercase hex digits, give a 32-character
        // string. For example, bytes 10 and -1 become 0a and ff.
        val bytes = ByteArray(16)
        SecureRandom().nextBytes(bytes)
        return bytes.joinToString("") { "%02x".format(it) }
    }

    override fun logout() {
        // Only storage is cleared; mAccessToken becomes null when the collector started in init
        // sees the removal.
        mCoroutineScope.launch(mCoroutineScopeHandler) {
            mPrefs.removeAccessToken()
        }
    }

    override fun isConnected(): Boolean {
        // Requires a held token whose token string is non-empty; a null token counts as not
        // connected.
        return mAccessToken?.isAccessTokenValid() ?: false
    }

    override fun getNetwork(): Network = Network.WECHAT

    override fun getAccessToken(): AccessToken? = mAccessToken

    override fun onActivityForResult(requestCode: Int, resultCode: Int, data: Intent?) {

    }

    override fun linkWithCredential(credential: AuthCredential) {
        //Nothing here
    }

    override fun unlink() {
        //Nothing here
    }

    private fun isWeChatAppInstalled(): Boolean {
        return mWeChatAPI.isWXAppInstalled
    }

    internal fun onRequest(request: BaseReq?) {
        // Only logs: a request from WeChat neither fails nor ends the pending login.
        Log.d(TAG, "wechat_request=$request")
    }

    internal fun onResponse(response: BaseResp?){
        // A null response counts as -1 and fails. Example: login stored state s. A SendAuth.Resp
        // with ERR_OK and state s goes on to the server, while state t, or no pending state at
        // all, fails with WechatCancelledException.
        if((response?.errCode ?: -1) == BaseResp.ErrCode.ERR_OK ) {
            if(response is SendAuth.Resp)
            {
                val expectedState = mState
                // Cleared before the check, so a repeated or late response fails even if its state
                // matched once.
                mState = null
                if (expectedState == null || response.state != expectedState) {
                    mCallback?.onAuthenticationFailed(getNetwork(),
                        WechatCancelledException()
                    )
                    return
                }
                Log.d(TAG, "wechat code=${response.code}")
                fetchingDataFromWechatServer(response)
            }
            else {
                mCallback?.onAuthenticationFailed(getNetwork(),
                    WechatCancelledException()
                )
            }
        } else {
            mCallback?.onAuthenticationFailed(getNetwork(),
                WechatCancelledException()
            )
        }
    }

    private fun fetchingDataFromWechatServer(response: SendAuth.Resp) {
        // The whole body runs on IO, so mAccessToken is set there and the profile failure reaches
        // the callback on an IO thread; only success switches back to Main. Exceptions from the
        // web calls go to the handler.
        mCoroutineScope.launch(mCoroutineScopeHandler) {
            withContext(Dispatchers.IO) {
                val wRes = getWechatAccessToken(response.code)

                val profile = getProfile(
                    wRes.accessToken, wRes.openId, "en"
                )

                // A non-zero errcode stops the login before anything is stored or set.
                // return@withContext leaves the block, and the launch then ends.
                if (profile.errorCode != 0) {
                    mCallback?.onAuthenticationFailed(
                        getNetwork(),
                        WechatCancelledException()
                    )
                    return@withContext
                }

                // Only the token, nickname, avatar and the profile's openid are kept.
                mAccessToken = AccessToken(
                    token = wRes.accessToken,
                    username = profile.nickname,
                    avatar = profile.avatar,
                    userId = profile.openId
                )

                // Awaited before success is reported.
                saveToFile()

                withContext(Dispatchers.Main) {
                    mCallback?.onAuthenticationSuccess(getNetwork())
                }
            }
        }
    }

    /**
     * Switches to IO itself, so a caller on any dispatcher can await it. It writes whatever
     * mAccessToken holds at that moment.
     */
    internal suspend fun saveToFile() {
        withContext(Dispatchers.IO) { mPrefs.setAccessToken(mAccessToken) }
    }

    internal suspend fun getWechatAccessToken(code: String): WechatAccessToken.Response {
        val request = WechatAccessToken.Request(
            appId = mWechatApplicationID,
            appSecret = mWeChatSecretID,
            code = code,
            grantType = "authorization_code"
        )

        return withContext(Dispatchers.IO) {
            mWechatRepository.getAccessToken(request)
        }
    }

    internal suspend fun getProfile(
        token: String,
        openId: String,
        lang: String
    ): WechatProfile.Response {
        val request =
            WechatProfile.Request(
                accessToken = token,
                openId = openId,
                lang = lang
            )

        return withContext(Dispatchers.IO) {
            mWechatRepository.getProfile(request)
        }
    }


    /**
     * Only cancels the scope on destroy, which stops the storage collection and any login still in
     * progress.
     */
    inner class LifecycleObserver : DefaultLifecycleObserver {
        override fun onDestroy(owner: LifecycleOwner) {
            super.onDestroy(owner)

            mCoroutineScope.cancel()
        }
    }

    companion object {
        const val TAG = "WeChatTag"
    }
}
