// Stand-in for the WeChat app (com.tencent.mm) on Robolectric: installed in the package manager
// with the signature the WeChat SDK checks, and answering a SendAuth request with the intent that
// WeChat sends back to the app's wxapi.WXEntryActivity, its code handed out by WeChatWebApi.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import java.lang.reflect.Field;

public final class WeChatApp {
    private final WeChatWebApi api;

    public WeChatApp(WeChatWebApi api) {
        this.api = api;
    }

    public void install(Context context) throws ReflectiveOperationException {
        // The package gets whatever signature the SDK compares against, read from the SDK itself,
        // rather than WeChat's own signing certificate.
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm")
                .getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = MMessageActV2.MM_ENTRY_PACKAGE_NAME;
        info.signatures = new Signature[] {new Signature((String) signature.get(null))};
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /** The user agreed to sign in to the requesting app as this WeChat user. */
    public Intent authorize(Intent request, String openId, String nickname, String avatar) throws Exception {
        SendAuth.Resp response = response(request, BaseResp.ErrCode.ERR_OK);
        // The code comes from WeChatWebApi rather than WeChat's servers, so it is only good there.
        response.code = api.newCode(appId(request), openId, nickname, avatar);
        return answer(request, response);
    }

    /** The user refused. */
    public Intent deny(Intent request) {
        return answer(request, response(request, BaseResp.ErrCode.ERR_AUTH_DENIED));
    }

    private static SendAuth.Resp response(Intent request, int errCode) {
        SendAuth.Req req = new SendAuth.Req(request.getExtras());
        SendAuth.Resp response = new SendAuth.Resp();
        response.errCode = errCode;
        response.state = req.state;
        response.transaction = req.transaction;
        return response;
    }

    private static String appId(Intent request) {
        return Uri.parse(request.getStringExtra("_mmessage_content")).getQueryParameter("appid");
    }

    private static Intent answer(Intent request, SendAuth.Resp response) {
        String app = request.getStringExtra("_mmessage_appPackage");
        String content = "weixin://sendresp?appid=" + appId(request);
        Bundle extras = new Bundle();
        response.toBundle(extras);
        // The intent is returned for the caller to deliver, whereas the real WeChat app starts the
        // requesting app's entry activity itself.
        return new Intent().setClassName(app, app + MMessageActV2.DEFAULT_ENTRY_CLASS_NAME).putExtras(extras)
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", Build.SDK_INT)
                .putExtra("_mmessage_appPackage", MMessageActV2.MM_ENTRY_PACKAGE_NAME)
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, Build.SDK_INT,
                        MMessageActV2.MM_ENTRY_PACKAGE_NAME))
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token");
    }
}
