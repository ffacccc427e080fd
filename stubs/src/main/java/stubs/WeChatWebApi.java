// Stand-in for WeChat's web API on MockWebServer: sns/oauth2/access_token gives an access token and
// openid for a code that WeChatApp handed out (once), sns/userinfo the profile for that token;
// anything else an errcode, as WeChat answers.
package stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.json.JSONException;
import org.json.JSONObject;

public final class WeChatWebApi extends Dispatcher {
    private final MockWebServer server = new MockWebServer();
    private final Map<String, JSONObject> codes = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> tokens = new ConcurrentHashMap<>();

    /** Starts on this machine; returns the base address. */
    public String start() throws IOException {
        server.setDispatcher(this);
        // Serves plain HTTP on loopback, not WeChat's HTTPS host.
        server.start(InetAddress.getLoopbackAddress(), 0);
        return server.url("/").toString();
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    /** How many requests have come in. */
    public int requestCount() {
        return server.getRequestCount();
    }

    /** A one-time code with which the app appId gets this user's token. */
    public String newCode(String appId, String openId, String nickname, String avatar) throws JSONException {
        String code = UUID.randomUUID().toString();
        codes.put(code, new JSONObject().put("appid", appId).put("openid", openId).put("nickname", nickname)
                .put("headimgurl", avatar));
        return code;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        try {
            if (url.encodedPath().equals("/sns/oauth2/access_token")) {
                String code = url.queryParameter("code");
                // Codes are single-use here but never expire, unlike WeChat's.
                JSONObject user = code == null ? null : codes.remove(code);
                if (user == null || !user.getString("appid").equals(url.queryParameter("appid"))
                        || url.queryParameter("secret") == null
                        || !"authorization_code".equals(url.queryParameter("grant_type"))) {
                    return error(40029, "invalid code");
                }
                String token = UUID.randomUUID().toString();
                tokens.put(token, user);
                // There is no refresh_token or unionid, and the token never actually expires
                // despite expires_in.
                return json(new JSONObject().put("access_token", token).put("expires_in", 7200)
                        .put("openid", user.getString("openid")).put("scope", "snsapi_userinfo"));
            }
            if (url.encodedPath().equals("/sns/userinfo")) {
                String token = url.queryParameter("access_token");
                JSONObject user = token == null ? null : tokens.get(token);
                if (user == null || !user.getString("openid").equals(url.queryParameter("openid"))) {
                    return error(40003, "invalid openid");
                }
                // Only three fields are returned, whereas WeChat's userinfo also gives sex,
                // province, city, country and privilege.
                return json(new JSONObject().put("openid", user.getString("openid"))
                        .put("nickname", user.getString("nickname")).put("headimgurl", user.getString("headimgurl")));
            }
            return new MockResponse().setResponseCode(404);
        } catch (JSONException e) {
            return new MockResponse().setResponseCode(500);
        }
    }

    private static MockResponse error(int code, String message) throws JSONException {
        return json(new JSONObject().put("errcode", code).put("errmsg", message));
    }

    private static MockResponse json(JSONObject body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString());
    }
}
